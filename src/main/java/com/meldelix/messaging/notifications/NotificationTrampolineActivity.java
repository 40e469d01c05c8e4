/*
 * Turns a tap's intent extras into a NotificationData and an action, reports them, then starts the
 * package's launch activity before finishing.
 */
package com.meldelix.messaging.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;

/**
 * The tap target of a notification: hands the tap on, opens the app and finishes, with no screen
 * of its own.
 */
public class NotificationTrampolineActivity extends Activity {
    private static final String LOG_TAG = "ZdkNotificationsLog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            NotificationData data = new NotificationData(intent.getStringExtra("PAYLOAD"), false);
            // A missing ACTION extra reads as 0 before NotificationAction.fromInt maps it.
            AndroidPushNotifications.processNotificationAction(this,
                    AndroidPushNotifications.NotificationAction.fromInt(intent.getIntExtra("ACTION", 0)), data);
        } catch (JSONException e) {
            // An unreadable payload only skips the report; the app is still opened below.
            Log.e(LOG_TAG, "Tapped pn's payload unreadable " + e);
        }
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Null when the package has no launcher activity, and then the trampoline just finishes.
        if (launchIntent != null) {
            startActivity(launchIntent);
        }
        finish();
    }
}
