package com.meldelix.messaging.notifications;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Opened by fetchPushToken on Android 13+ to ask for POST_NOTIFICATIONS; on the answer it reports
 * the consent and, when granted, fetches the token.
 */
public class NotificationPermissionActivity extends Activity {
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        AndroidPushNotifications.processPushConsentStatus(granted, "dialog");
        if (granted) {
            AndroidPushNotifications.fetchFCMToken();
        }
        finish();
    }
}
