// Stand-in for Firebase Cloud Messaging (the served AAR's tree does not resolve and its tokens come
// from Google's servers): the token is made on the device and kept until deleted; it needs Play
// services. The real one gets the app from its manifest's FirebaseInitProvider, which Robolectric
// does not create at start-up, so this one asks ActivityThread.currentApplication() (by reflection).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFS = "com.google.firebase.messaging";
    private static final String TOKEN = "token";
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    private static Context context() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application in this process", e);
        }
    }

    private SharedPreferences prefs() {
        return context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setAutoInitEnabled(boolean enabled) {
        prefs().edit().putBoolean("auto_init", enabled).apply();
    }

    public synchronized Task<String> getToken() {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context()) != ConnectionResult.SUCCESS) {
            return Task.forException(new IOException("MISSING_INSTANCEID_SERVICE: Google Play services is not available"));
        }
        String token = prefs().getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs().edit().putString(TOKEN, token).apply();
        }
        return Task.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        prefs().edit().remove(TOKEN).apply();
        return Task.forResult(null);
    }
}
