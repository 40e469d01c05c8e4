/*
 * Launches MeldelixUnityActivity under Robolectric with chosen extras and checks what reaches the
 * game through the UnityPlayer and EasyTracker logs. That covers pushes under "gcm", local
 * notifications under "userInfo", launch URLs, activity results, memory warnings, and analytics
 * start and stop. The kept push data and launch URL are static and outlive each activity, so reset
 * clears them before every test.
 */
package com.meldelix.MeldelixUnityActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MeldelixUnityActivityTest {

    /**
     * Collects the messages logged under one tag, in logging order.
     */
    static List<String> log(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static ActivityController<MeldelixUnityActivity> launch(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        // Starting from the package's launch intent gives the activity a real launch's action and
        // category, with the test's extras added on top.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MeldelixUnityActivity.class, intent.putExtras(extras)).setup();
    }

    @Before
    public void reset() {
        MeldelixUnityActivity.resetExtraPushNotificationData();
        MeldelixUnityActivity.resetLaunchURL();
    }

    @Test
    public void gameActivityPassesPushesLinksResultsAndMemoryWarningsToTheGame() {
        ActivityController<MeldelixUnityActivity> controller = launch(new Intent().putExtra("gcm", "Bundle[{alert=hi}]"));
        MeldelixUnityActivity activity = controller.get();
        // Creating the activity makes it UnityPlayer.currentActivity, so messages to the game can
        // reach it.
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(log(UnityPlayer.LOG_TAG).contains("MeldelixUnityCallbacks.ReceivePushNotification Bundle[{alert=hi}]"));
        assertEquals("Bundle[{alert=hi}]", MeldelixUnityActivity.getExtraPushNotificationData());
        assertEquals("activityStart " + MeldelixUnityActivity.class.getName(), log(EasyTracker.LOG_TAG).get(0));

        // newIntent delivers to the running activity: userInfo is passed on as a local
        // notification, and the intent's data becomes the launch URL.
        controller.newIntent(new Intent().putExtra("userInfo", "{\"id\":7}").setData(Uri.parse("meldelix://bonus?c=5")));
        assertTrue(log(UnityPlayer.LOG_TAG).contains("MeldelixUnityCallbacks.ReceiveLocalNotification {\"id\":7}"));
        assertEquals("meldelix://bonus?c=5", MeldelixUnityActivity.getLaunchURL());

        List<Integer> notified = new ArrayList<>();
        // The listener records the request code of each activity result it is handed.
        MeldelixUnityActivity.registerListener((requestCode, resultCode, data, from) -> notified.add(requestCode));
        Session session = new Session(activity);
        Session.setActiveSession(session);
        Intent login = new Intent("com.facebook.LoginActivity");
        activity.startActivityForResult(login, Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE);
        // One result reaches both the active Facebook session, which opens, and the registered
        // listener.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertTrue(session.isOpened());
        assertEquals(List.of(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE), notified);

        // TRIM_MEMORY_RUNNING_LOW sends appDidReceiveMemoryWarning to the game, and back does not
        // finish the activity.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(log(UnityPlayer.LOG_TAG).contains("Managers.appDidReceiveMemoryWarning low memory"));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        controller.pause().stop();
        assertTrue(log(EasyTracker.LOG_TAG).contains("activityStop " + MeldelixUnityActivity.class.getName()));
    }

    @Test
    public void launchWithoutExtrasSendsNothingAndANewPushClearsTheKeptOne() {
        ActivityController<MeldelixUnityActivity> controller = launch(new Intent());
        // With no extras, nothing is kept and nothing is sent to the game.
        assertEquals("", MeldelixUnityActivity.getExtraPushNotificationData());
        assertTrue(log(UnityPlayer.LOG_TAG).isEmpty());

        // A push arriving through newIntent is sent to the game and clears the kept data, rather
        // than replacing it with the new push.
        MeldelixUnityActivity.extraPushNotificationData = "older";
        controller.newIntent(new Intent().putExtra("gcm", "newer"));
        assertTrue(log(UnityPlayer.LOG_TAG).contains("MeldelixUnityCallbacks.ReceivePushNotification newer"));
        assertEquals("", MeldelixUnityActivity.getExtraPushNotificationData());
        assertEquals("", MeldelixUnityActivity.getLaunchURL());
    }
}
