/*
 * Runs push notifications on a device whose manufacturer is Amazon, so tokens and pushes come
 * through ADM. The token arrives only once ADM's broadcasts are delivered, and a second fetch
 * gives the same token. A RECEIVE broadcast becomes a notification and a received callback.
 * Turning pushes off and fetching again yields a new token.
 */
package com.meldelix.messaging.notifications;

import static com.meldelix.messaging.notifications.AndroidPushNotificationsTest.idle;
import static com.meldelix.messaging.notifications.AndroidPushNotificationsTest.shown;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * On an Amazon device. ADMHelper reads the device once per class loader: the extra instrumented
 * package gives this class a sandbox of its own, where the manufacturer is set before that.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.amazon.device.messaging")
public class AndroidPushNotificationsAmazonTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Android's part: ADM's broadcasts reach the declared receiver, which starts the handler. */
    private void deliver() {
        // Idling delivers queued broadcasts; the receiver records the services it starts, and the
        // loop below runs them.
        idle();
        // Runs every recorded start, not just one, until none are left.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(ADMMessageHandler.class, started).create().handleIntent();
        }
    }

    @Test
    public void admTokenAndPushes() {
        // Must come before any step that reads the device, since the value is read only once.
        ShadowBuild.setManufacturer("Amazon");
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        AndroidPushNotificationsTest.Recorder game = new AndroidPushNotificationsTest.Recorder();
        AndroidPushNotifications.initialize(game, true);
        AndroidPushNotifications.fetchPushToken();
        // Nothing yet: the token comes back through a broadcast that deliver() has not run.
        assertEquals(asList(), game.calls);
        deliver();
        String id = game.token;
        AndroidPushNotifications.fetchPushToken();
        // Two token calls: the second fetch reports a token without another delivery, and 247
        // shows it is the same one.
        assertEquals(asList("token ADM", "token ADM"), game.calls);
        assertEquals(id, game.token);

        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("title", "Hi").putExtra("text", "Win"));
        deliver();
        assertEquals("Win", shadowOf(shown(app).get(0)).getContentText().toString());
        // Index 2 is the call after the two token calls.
        assertEquals("received Hi", game.calls.get(2));

        AndroidPushNotifications.setPushNotifications(false);
        deliver();
        AndroidPushNotifications.fetchPushToken();
        deliver();
        // One call added since 253: turning pushes off reports nothing, and the fetch after it
        // reports a fresh token.
        assertEquals(4, game.calls.size());
        assertNotEquals(id, game.token);
    }
}
