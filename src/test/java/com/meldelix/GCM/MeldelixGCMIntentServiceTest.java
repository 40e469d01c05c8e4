/*
 * Drives MeldelixGCMIntentService under Robolectric. Each test first registers the way the game
 * does. It then sends GCM broadcasts, which the receiver turns into service starts, runs the
 * service by hand and reads the notification it posts. The tests cover plain pushes, pushes with a
 * JSON payload, rich image layouts chosen by picture size, and messages that must not become a
 * game notification.
 */
package com.meldelix.GCM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.hititrich.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MeldelixGCMIntentServiceTest {
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void registerLikeTheGame() {
        app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Play services must be installed before registering; without it the manager answers with
        // an error, as MeldelixGCMManagerTest checks.
        MeldelixGCMManagerTest.installPlayServices(activity);
        MeldelixGCMManagerTest.register(activity, "1234", "k");
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Delivers a GCM broadcast with these extras and runs the service it starts, as Android does. */
    private Notification push(String... extras) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras come as key, value pairs, so the count passed in must be even.
        for (int i = 0; i < extras.length; i += 2) {
            gcm.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(gcm);
        // Lets the receiver run, so that its wakeful service start is queued before it is read
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // The service is created from the intent the receiver started, and onHandleIntent is
        // called directly on this thread.
        Robolectric.buildService(MeldelixGCMIntentService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        // Game notifications are posted under id 1, so each push replaces the last one; this is
        // null when nothing was posted under that id.
        return notifications.getNotification(1);
    }

    private static void assertShows(Notification n, String title, String text) {
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushBecomesNotification() {
        Notification n = push("alert", "Spin now", "title", "Bonus");
        assertShows(n, "Bonus", "Spin now");
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // A tap opens MeldelixUnityActivity and carries the push's data under the "gcm" extra.
        assertEquals(MeldelixUnityActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getStringExtra("gcm").contains("Spin now"));

        // Without a title extra, the title falls back to "Meldelix Slots".
        assertShows(push("alert", "Hi"), "Meldelix Slots", "Hi");
        // The second push reused id 1, so only one notification is shown.
        assertEquals(1, notifications.size());
    }

    @Test
    public void payloadPush() {
        // A payload's own title wins; without one the title is "News from Meldelix Slots". The
        // text comes from android.alert in both cases.
        assertShows(push("payload", "{\"title\":\"T\",\"android\":{\"alert\":\"A\"}}"), "T", "A");
        assertShows(push("payload", "{\"android\":{\"alert\":\"B\"}}"), "News from Meldelix Slots", "B");
        // The rich images' host can't be reached here: the plain notification is shown instead, and
        // before the service returns, with AsyncTasks on their own threads as on a device.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Notification n = push("payload", "{\"android_rich\":\"promo\",\"android\":{\"alert\":\"C\"}}");
        assertShows(n, "News from Meldelix Slots", "C");
        // A null contentView means the standard layout was used, not the rich custom one.
        assertNull(n.contentView);
    }

    @Test
    public void richImagesUseCustomLayouts() {
        MeldelixGCMIntentService service = Robolectric.buildService(MeldelixGCMIntentService.class).create().get();
        Bitmap collapsed = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        service.onNotifImageDownloaded("T", "A", new Bundle(), collapsed, Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        Notification n = notifications.getNotification(1);
        // The collapsed image gets R.layout.notification, and a 400x200 big image gets the
        // expanded 200 layout.
        assertEquals(R.layout.notification, n.contentView.getLayoutId());
        assertEquals(R.layout.notification_expanded_200, n.bigContentView.getLayoutId());
        service.onNotifImageDownloaded("T", "A", new Bundle(), collapsed, Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        // A 300x200 big image gets the expanded 100 layout instead.
        assertEquals(R.layout.notification_expanded_100, notifications.getNotification(1).bigContentView.getLayoutId());
    }

    @Test
    public void helpshiftAndServiceMessagesShowNoGameNotification() {
        // A helpshift push posts nothing under id 1, yet one notification with the push's text is
        // shown.
        assertNull(push("origin", "helpshift", "alert", "We replied"));
        assertEquals(1, notifications.size());
        assertEquals("We replied", notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        assertNull(push("message_type", "send_error", "alert", "x"));
        assertNull(push("message_type", "deleted_messages", "alert", "x"));
        // The send_error and deleted_messages service messages post nothing, so the count stays at
        // one.
        assertEquals(1, notifications.size());
    }
}
