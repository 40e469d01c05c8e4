package com.meldelix.messaging.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Gets ADM's registration answers and messages and hands them to AndroidPushNotifications.
 */
public class ADMMessageHandler extends ADMMessageHandlerBase {
    private static final String LOG_TAG = "ZdkNotificationsLog";

    /** The receiver of ADM's broadcasts, declared in the manifest; it starts this handler. */
    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            super(ADMMessageHandler.class);
        }
    }

    public ADMMessageHandler() {
        super(ADMMessageHandler.class.getName());
    }

    /** The message's extras become the payload's JSON object; an empty message is ignored. */
    @Override
    protected void onMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty()) {
            Log.e(LOG_TAG, "Empty ADM message");
            return;
        }
        Map<String, Object> payload = new HashMap<>();
        for (String key : extras.keySet()) {
            payload.put(key, extras.get(key));
        }
        AndroidPushNotifications.processPushNotification(this, new JSONObject(payload).toString());
    }

    @Override
    protected void onRegistrationError(String error) {
        Log.e(LOG_TAG, "ADM registration failed " + error);
        AndroidPushNotifications.processPushRegistrationFailed(error);
    }

    @Override
    protected void onRegistered(String registrationId) {
        AndroidPushNotifications.processPushToken("ADM", registrationId);
    }

    @Override
    protected void onUnregistered(String registrationId) {
        Log.i(LOG_TAG, "ADM unregistered " + registrationId);
    }
}
