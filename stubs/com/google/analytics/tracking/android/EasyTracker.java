// Stand-in for Google Analytics v3's EasyTracker (not served): instead of sending a screen hit to
// Google, each activity start and stop is written to the Android log under the tag "EasyTracker".
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    public static final String LOG_TAG = "EasyTracker";

    private static EasyTracker instance;

    public static EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.i(LOG_TAG, "activityStart " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.i(LOG_TAG, "activityStop " + activity.getClass().getName());
    }
}
