/*
 * Checks that a Firebase message is routed by its origin extra. A helpshift message gives a
 * notification tagged with Helpshift's tag; any other gives an untagged notification carrying the
 * game's title. deliver() builds the event from key/value pairs, runs the service until it stops
 * itself, and returns the one notification left showing.
 */
package com.meldelix.helpshift.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.helpshift.unityproxy.HelpshiftUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeldelixHelpshiftMessagingServiceTest {

    /** Delivers a Firebase message as Android does and returns the one notification it shows. */
    private StatusBarNotification deliver(String... data) throws InterruptedException {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the previous message's notification so the count of one below covers only this
        // delivery.
        manager.cancelAll();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "1234");
        // The arguments alternate key, value, so an even count is needed; an odd count reads past
        // the end of the array.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        MeldelixHelpshiftMessagingService service = Robolectric
                .buildService(MeldelixHelpshiftMessagingService.class, intent).create().startCommand(0, 1).get();
        // Waits at most 5000 rounds of 10 ms, about 50 seconds, idling the main looper each round
        // so posted work runs.
        for (int i = 0; i < 5000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StatusBarNotification[] shown = manager.getActiveNotifications();
        assertEquals(1, shown.length);
        return shown[0];
    }

    @Test
    public void helpshiftMessagesGoToHelpshiftAloneOthersToTheGame() throws Exception {
        StatusBarNotification support = deliver("origin", "helpshift", "alert", "Agent replied");
        assertEquals(HelpshiftUnity.NOTIFICATION_TAG, support.getTag());
        assertEquals("Agent replied", support.getNotification().extras.getString(Notification.EXTRA_TEXT));

        StatusBarNotification game = deliver("title", "Bonus", "text", "Spin now");
        // A null tag marks a notification posted without Helpshift's tag, that is, the game's.
        assertEquals(null, game.getTag());
        assertEquals("Bonus", game.getNotification().extras.getString(Notification.EXTRA_TITLE));
    }
}
