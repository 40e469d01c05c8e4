// Stand-in for Amazon Device Messaging (a Fire OS service, not served and not on this device): the
// registration id is made on the device and kept in SharedPreferences; like ADM, the answers reach
// the app's own handler as a REGISTRATION broadcast to its ADMMessageReceiver.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    private static final String PREFS = "com.amazon.device.messaging";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Null until registered. */
    public String getRegistrationId() {
        return prefs().getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        String id = getRegistrationId();
        if (id == null) {
            id = "amzn1.adm-registration.v3." + UUID.randomUUID();
            prefs().edit().putString(EXTRA_REGISTRATION_ID, id).apply();
        }
        sendRegistration(EXTRA_REGISTRATION_ID, id);
    }

    public void startUnregister() {
        String id = getRegistrationId();
        prefs().edit().remove(EXTRA_REGISTRATION_ID).apply();
        sendRegistration(EXTRA_UNREGISTERED, id);
    }

    private void sendRegistration(String extra, String value) {
        Intent intent = new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .addCategory(context.getPackageName())
                .putExtra(extra, value);
        context.sendBroadcast(intent);
    }
}
