/*
 * Calls each of the game's Java entry points once, in the order the game scripts would, and prints
 * what comes back, all inside Robolectric. The single test first sets up the device: an installed
 * Play services package, granted permissions, a fixed ANDROID_ID, and AsyncTasks that run at once.
 * It then launches the activity and walks through TLS, GCM registration and a GCM push, the
 * install tracker, Firebase pushes, and billing. After each step, answers() drains the main looper
 * and prints the UnitySendMessage log lines not printed yet. shown() prints the posted
 * notifications and clears them, so each step's output sits under its own heading.
 */
package com.meldelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.meldelix.EnableTLS.EnableTLS;
import com.meldelix.GCM.MeldelixGCMIntentService;
import com.meldelix.GCM.MeldelixGCMManager;
import com.meldelix.MeldelixInstalltracker.MeldelixInstalltracker;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.economy.MeldelixEconomy;
import com.meldelix.helpshift.notifications.MeldelixHelpshiftMessagingService;
import com.meldelix.messaging.notifications.AndroidPushNotifications;
import com.meldelix.messaging.notifications.GameCallback;
import com.meldelix.messaging.notifications.NotificationData;
import com.meldelix.payments.BillingServiceBase;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: plays the game scripts' part. Android's launcher starts the game's activity, then each
 * job's entry point is called once as the scripts call it, and what comes back is printed.
 * Run with: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Count of UnitySendMessage log lines already printed. answers() moves it forward so each line
     * prints once; it is never reset during the run.
     */
    private int printed;

    /** The game's push callback (in Unity an AndroidJavaProxy). */
    private final GameCallback game = new GameCallback() {
        public void PushOpened(NotificationData data) { System.out.println("  PushOpened " + data.toJsonString()); }
        public void PushNotificationReceived(NotificationData[] data) { for (NotificationData d : data) System.out.println("  PushNotificationReceived " + d.toJsonString()); }
        public void PushTokenReceived(String sender, String token) { System.out.println("  PushTokenReceived " + sender + " " + token); }
        public void PushRegistrationFailed(String message) { System.out.println("  PushRegistrationFailed " + message); }
        public void PushConsentStatus(boolean granted, String source) { System.out.println("  PushConsentStatus " + granted + " " + source); }
    };

    /** Runs what is queued on the main thread, then prints the messages that reached the game. */
    private void answers() {
        // Idling first lets posted work run, so its messages are logged before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG);
        // Starts where the last call stopped: with 3 lines printed and 5 logged, this prints the
        // 4th and 5th and leaves printed at 5.
        for (; printed < messages.size(); printed++) {
            System.out.println("  UnitySendMessage " + messages.get(printed).msg);
        }
    }

    private void shown() {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Cancelling everything empties the list, so the next shown() prints only notifications
        // posted after this one.
        app.getSystemService(NotificationManager.class).cancelAll();
    }

    @Test
    public void play() throws Exception {
        // The device: Play services installed, the user's answers to the game's permission requests.
        PackageInfo playServices = new PackageInfo();
        // Registers a package under Play services' name with its ApplicationInfo, so lookups for
        // that package find it.
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // Granted up front, so no permission dialog is started during the run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        // A fixed ANDROID_ID, so GetAndroidId has a set value to read.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Runs each AsyncTask's background work inline on the calling thread, so its results exist
        // before the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        System.out.println("Launcher starts MeldelixUnityActivity");
        // The package's launcher intent, so the activity starts as the launcher would start it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so it is the resumed
        // activity the plugins see.
        MeldelixUnityActivity activity = Robolectric.buildActivity(MeldelixUnityActivity.class, launch).setup().get();
        answers();

        System.out.println("EnableTLS._EnableTLS -> \"" + EnableTLS._EnableTLS(activity) + "\"");

        System.out.println("MeldelixGCMManager._RegisterForGCM");
        MeldelixGCMManager._RegisterForGCM(activity, "1234567890", "gcm-1");
        answers();

        System.out.println("A GCM push reaches MeldelixGcmBroadcastReceiver");
        // Action RECEIVE with the app's package as category is how the GCM broadcast is addressed;
        // title and alert become the notification's text.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", "Daily bonus").putExtra("alert", "Your free coins are waiting"));
        // Idling delivers the broadcast; the receiver only starts a service, which Robolectric
        // records rather than runs.
        answers();
        Intent started = shadowOf(app).getNextStartedService();
        // The recorded intent is handed to the intent service, and handleIntent runs its work here
        // on the test thread.
        Robolectric.buildIntentService(MeldelixGCMIntentService.class, started).create().handleIntent();
        shown();

        System.out.println("MeldelixInstalltracker.GetAndroidId and _GetDefaultArgsFromNativeCode");
        MeldelixInstalltracker.GetAndroidId(activity, "id-1");
        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "args-1");
        answers();

        System.out.println("AndroidPushNotifications.initialize, fetchPushToken");
        AndroidPushNotifications.initialize(game, true);
        AndroidPushNotifications.fetchPushToken();
        answers();
        System.out.println("Firebase pushes reach MeldelixHelpshiftMessagingService: the game's, then Helpshift's");
        // The same event is sent twice, differing only in origin, to show the game's notification
        // and then Helpshift's.
        for (String origin : new String[] {"game", "helpshift"}) {
            Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("origin", origin)
                    .putExtra("title", "Jackpot").putExtra("text", "A new slot is open").putExtra("alert", "We answered you");
            // startCommand(0, 1) delivers the event with no flags and start id 1.
            Service service = Robolectric.buildService(MeldelixHelpshiftMessagingService.class, event).create().startCommand(0, 1).get();
            // Waits until the service stops itself, draining the main looper every 5 ms so the
            // messages it posts reach the game in between; there is no round limit here.
            while (!shadowOf(service).isStoppedBySelf()) {
                Thread.sleep(5);
                answers();
            }
            shown();
        }
        AndroidPushNotifications.FetchNotificationsConsentStatus();

        System.out.println("MeldelixEconomy.getBillingService: bindService, getItemSkus, purchase");
        // PurchasingService.readCatalogue reads this file. It lists coins_1000 but not coins_5000,
        // so getItemSkus reports only the first.
        Files.write(new File(Environment.getExternalStorageDirectory(), "amazon.sdktester.json").toPath(),
                "{\"coins_1000\":{\"title\":\"1,000 coins\",\"description\":\"A bag of coins\",\"price\":\"0.99\",\"itemType\":\"CONSUMABLE\"}}".getBytes());
        // The name prefixes every billing callback, as in MeldelixIAP.OnIAPGetProductsCallback.
        BillingServiceBase billing = MeldelixEconomy.getBillingService("MeldelixIAP");
        billing.bindService();
        billing.getItemSkus("[\"coins_1000\",\"coins_5000\"]");
        // setPurchasesSucceedForTest is never switched on here, so this purchase is answered with
        // a FAILED status.
        billing.purchase("{\"product_id\":\"coins_1000\"}");
        answers();
    }
}
