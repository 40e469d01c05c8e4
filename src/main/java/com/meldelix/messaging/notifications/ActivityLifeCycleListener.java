package com.meldelix.messaging.notifications;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The app is active while one of its activities is started (visible). Started rather than resumed:
 * the translucent NotificationTrampolineActivity pauses the game's activity before it hands on a
 * tap, but leaves it started. AndroidPushNotifications.initialize, which the game calls while its
 * activity is in front, counts that activity with onActivityStarted as it registers this listener.
 */
public class ActivityLifeCycleListener implements Application.ActivityLifecycleCallbacks {
    // A set, so that an activity counted at registration and started again counts once; synchronized,
    // as pushes ask isAppActive off the main thread.
    private final Set<Activity> startedActivities = Collections.synchronizedSet(new HashSet<>());

    public boolean isAppActive() {
        return !startedActivities.isEmpty();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities.add(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
