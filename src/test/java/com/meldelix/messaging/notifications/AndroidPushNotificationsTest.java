/*
 * Tests AndroidPushNotifications with Firebase against a Unity activity built before each test and
 * stopped, with push notifications deinitialized, after it. Recorder turns each callback into a
 * short line, so a test can compare the whole order of calls. firebasePush sends an event through
 * the service the manifest declares. tap() runs a notification's tap target through
 * NotificationTrampolineActivity. Together they cover the token, a push, a tap and consent
 * reaching the game; pushes held until initialize; each push keeping its own data; the Play
 * services and permission checks; and notifications turned off.
 */
package com.meldelix.messaging.notifications;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static com.meldelix.GCM.MeldelixGCMManagerTest.installPlayServices;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.meldelix.helpshift.notifications.MeldelixHelpshiftMessagingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidPushNotificationsTest {

    /** The game's callback: records each call as a line. */
    static class Recorder implements GameCallback {
        final List<String> calls = new ArrayList<>();
        String token;

        public void PushOpened(NotificationData d) { calls.add("opened " + d.title); }
        public void PushNotificationReceived(NotificationData[] ds) { for (NotificationData d : ds) calls.add("received " + d.title); }
        public void PushTokenReceived(String sender, String t) { calls.add("token " + sender); token = t; }
        public void PushRegistrationFailed(String msg) { calls.add("failed"); }
        public void PushConsentStatus(boolean granted, String source) { calls.add("consent " + granted + " " + source); }
    }

    /**
     * Static so the Amazon test can reuse it along with shown().
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Notification> shown(Application app) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder game = new Recorder();
    private ActivityController<UnityPlayerNativeActivity> unity;

    @Before
    public void startGame() {
        unity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
    }

    @After
    public void stopGame() {
        // Pauses and stops the game, then deinitializes, so the next test starts with push
        // notifications not yet initialized.
        unity.pause().stop();
        AndroidPushNotifications.deInitialize();
    }

    /** A Firebase push, delivered as Android does: the MESSAGING_EVENT starts the declared service. */
    private void firebasePush(String title) throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // A null title sends an event with no title or text, as the empty push in
        // pushesAndTapsWaitForInitialize.
        if (title != null) {
            event.putExtra("title", title).putExtra("text", title + "!");
        }
        // Checks that the manifest routes this action to the service, so the delivery below
        // matches Android's.
        assertEquals(MeldelixHelpshiftMessagingService.class.getName(),
                app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        Service service = Robolectric.buildService(MeldelixHelpshiftMessagingService.class, event).create().startCommand(0, 1).get();
        // At most 5000 rounds of 2 ms, idling between so posted callbacks run.
        for (int i = 0; i < 5000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(2);
            idle();
        }
    }

    /** A tap on the notification: runs its tap target and returns the activity that it opens. */
    private Intent tap(Notification notification) {
        // The intent wrapped by the notification's PendingIntent, which is what a tap would send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        NotificationTrampolineActivity trampoline = Robolectric.buildActivity(NotificationTrampolineActivity.class, tap).create().get();
        // The trampoline must finish itself at once and pass the tap on, as the started activity
        // it returns.
        assertTrue(trampoline.isFinishing());
        return shadowOf(trampoline).getNextStartedActivity();
    }

    @Test
    public void tokenPushTapAndConsentReachTheGame() throws Exception {
        installPlayServices(app);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        AndroidPushNotifications.initialize(game, true);
        AndroidPushNotifications.fetchPushToken();
        idle();
        firebasePush("Hi");
        Notification notification = shown(app).get(0);
        assertEquals("Hi", shadowOf(notification).getContentTitle().toString());
        assertEquals("Hi!", shadowOf(notification).getContentText().toString());
        // The tap happens while the game is paused, and the game resumes after it.
        unity.pause();
        Intent opened = tap(notification);
        // The tap ends at the app's launcher activity.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), opened.getComponent());
        unity.resume();
        AndroidPushNotifications.FetchNotificationsConsentStatus();
        assertEquals(asList("token GCM", "received Hi", "opened Hi", "consent true settings"), game.calls);
        assertFalse(game.token.isEmpty());
    }

    @Test
    public void pushesAndTapsWaitForInitialize() throws Exception {
        AndroidPushNotifications.initialize(game, true);
        AndroidPushNotifications.deInitialize();
        firebasePush("A");
        // While not initialized, push A is stored, not reported.
        assertEquals(asList(), game.calls);
        AndroidPushNotifications.initialize(game, true);
        unity.pause().stop();
        firebasePush("B");
        firebasePush(null);
        // The game is stopped, so B and the push without a title are shown as notifications, and
        // only B's tap is taken.
        assertEquals(2, shown(app).size());
        tap(shown(app).get(1));
        unity.restart().resume();
        // Only A, reported by the initialize at 385; B and the tap wait while the game is stopped.
        assertEquals(asList("received A"), game.calls);
        AndroidPushNotifications.initialize(game, true);
        AndroidPushNotifications.initialize(game, true);
        // The next initialize reports the tap before B. The repeated initialize and the push
        // without a title add nothing.
        assertEquals(asList("received A", "opened B", "received B"), game.calls);
    }

    @Test
    public void eachPushKeepsItsOwnDataWhenStoredAndWhenTapped() throws Exception {
        // A title containing | comes back whole, as received A|B, before C.
        firebasePush("A|B");
        firebasePush("C");
        AndroidPushNotifications.initialize(game, true);
        // Tapping the notification posted with id 0 opens A|B, so the tap carries that push's
        // data.
        tap(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0));
        assertEquals(asList("received A|B", "received C", "opened A|B"), game.calls);
    }

    @Test
    public void tokenNeedsPlayServicesAndPermission() throws Exception {
        AndroidPushNotifications.initialize(game, true);
        // No Play services package is installed yet, so this fetch gives the failed callback.
        AndroidPushNotifications.fetchPushToken();
        installPlayServices(app);
        // Answers the permission dialog twice, denied then granted; each fetch starts
        // NotificationPermissionActivity, which the test builds from the started intent.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            AndroidPushNotifications.fetchPushToken();
            Intent ask = shadowOf(unity.get()).getNextStartedActivity();
            NotificationPermissionActivity dialog = Robolectric.buildActivity(NotificationPermissionActivity.class, ask).create().get();
            PermissionsRequest request = shadowOf(dialog).getLastRequestedPermission();
            assertEquals(asList(POST_NOTIFICATIONS), asList(request.requestedPermissions));
            // Grants the permission before the result arrives, so a later check of the permission
            // sees it granted.
            if (answer == PackageManager.PERMISSION_GRANTED) {
                shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
            }
            dialog.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
            idle();
            assertTrue(dialog.isFinishing());
        }
        // The failed call comes from the fetch at 410. Each dialog answer reports consent from the
        // dialog, and only the granted answer leads on to a token.
        assertEquals(asList("failed", "consent false dialog", "consent true dialog", "token GCM"), game.calls);

        String first = game.token;
        assertTrue(AndroidPushNotifications.setPushNotifications(false));
        assertTrue(AndroidPushNotifications.setPushNotifications(true));
        idle();
        // Turning pushes off and back on fetches a new token, different from the first.
        assertNotEquals(first, game.token);
        UnityPlayer.currentActivity = null;
        // With no current activity, turning pushes on returns false.
        assertFalse(AndroidPushNotifications.setPushNotifications(true));
    }

    @Test
    public void notificationsTurnedOff() throws Exception {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        AndroidPushNotifications.initialize(game, true);
        firebasePush("A");
        AndroidPushNotifications.FetchNotificationsConsentStatus();
        // With notifications off, consent is reported false from settings and push A shows
        // nothing.
        assertEquals(asList("consent false settings"), game.calls);
        assertEquals(0, shown(app).size());
        // Only the string "1" counts; the number 2 gives false, and malformed JSON gives false
        // instead of throwing.
        assertTrue(AndroidPushNotifications.evaluateZDKSupportedPN("{\"zdkRichPnFlag\":\"1\"}"));
        assertFalse(AndroidPushNotifications.evaluateZDKSupportedPN("{\"zdkRichPnFlag\":2}"));
        assertFalse(AndroidPushNotifications.evaluateZDKSupportedPN("{"));
    }
}
