package com.meldelix.MeldelixInstalltracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives Google Play's INSTALL_REFERRER broadcast and keeps its "referrer" extra, so
 * MeldelixInstalltracker can report it later.
 */
public class ReferralReceiver extends BroadcastReceiver {
    private static final String TAG = "ReferralReceiver";
    private static final String PREFS_NAME = "MeldelixInstalltracker";
    private static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra(KEY_REFERRER);
        Log.d(TAG, "Install referrer: " + referrer);
        if (referrer != null) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_REFERRER, referrer).apply();
        }
    }

    /** The referrer kept from the INSTALL_REFERRER broadcast, or null when none came. */
    public static String getReferralString(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_REFERRER, null);
    }
}
