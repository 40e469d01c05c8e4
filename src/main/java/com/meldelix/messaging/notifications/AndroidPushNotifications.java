/*
 * Bridges push notifications between Amazon or Firebase messaging, the Android notification tray
 * and a Unity game callback. Token requests and the on/off switch use Amazon messaging when it is
 * available, and Firebase otherwise. Each incoming payload is parsed and shown in the tray. It
 * then goes straight to the game while the lifecycle listener reports the app active, or is
 * stored, as tapped notifications also are, for fetchUpdates to replay after the next initialize.
 * All state is static and shared: the callback, the listener, the foreground flag and lazily
 * loaded display preferences.
 */
package com.meldelix.messaging.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

public class AndroidPushNotifications {

    /**
     * Actions carried by a notification's tap intent. Each value equals the constant's ordinal, so
     * the ordinal written into the intent maps back through fromInt, and any other number gives
     * null.
     */
    public enum NotificationAction {
        ACTION_LAUNCH(0),
        ACTION_DISMISS(1);

        private final Integer value;

        NotificationAction(Integer value) {
            this.value = value;
        }

        public static NotificationAction fromInt(int value) {
            switch (value) {
                case 0:
                    return ACTION_LAUNCH;
                case 1:
                    return ACTION_DISMISS;
            }
            return null;
        }
    }

    private final static String LOG_TAG = "ZdkNotificationsLog";

    /**
     * A small icon id of 0 means the manifest settings are not loaded yet. After loading it is
     * never 0, because a platform icon is the fallback, so the lookup runs once per process.
     */
    private static class DisplayPrefs{
        int smallIconResId = 0;
        String soundFileName = "";
        int largeIconId = 0;
        int color_argb = 0;
    }

    private static final String NOTIFICATION_SOUND_META_DATA_KEY = "com.meldelix.messaging.notifications.default_notification_sound";
    private static final String NOTIFICATION_SMALL_ICON_META_DATA_KEY = "com.meldelix.messaging.notifications.default_notification_icon";
    private static final String NOTIFICATION_LARGE_ICON_META_DATA_KEY = "com.meldelix.messaging.notifications.default_large_notification_icon";

    private static final DisplayPrefs userDisplayPrefs = new DisplayPrefs();
    private static final NotificationsStore notifStore = new NotificationsStore();
    private static final ActivityLifeCycleListener lifeCycleListener = new ActivityLifeCycleListener();
    /**
     * When false, tray notifications are suppressed while the app is active, though the payload is
     * still passed on to the game.
     */
    private static boolean displayNotificationInForeground = true;

    /**
     * While this is null, processPushToken, processPushRegistrationFailed and
     * processPushConsentStatus drop their results, and received or tapped payloads are stored
     * instead of delivered.
     */
    private static GameCallback callbackInstance;

    public static void initialize(GameCallback cB, boolean displayNotificationInFG){
        Log.i(LOG_TAG,"AndroidNativePlugin initialize " + cB);
        callbackInstance = cB;
        displayNotificationInForeground = displayNotificationInFG;

        // Replays payloads stored while no callback was set, so it needs the callback assigned
        // just above.
        fetchUpdates();

        if (UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.getApplication() != null){
            // Registered lifecycle callbacks only see later events, so the already started current
            // activity is reported by hand to make the listener count it right away.
            lifeCycleListener.onActivityStarted(UnityPlayer.currentActivity);
            UnityPlayer.currentActivity.getApplication().registerActivityLifecycleCallbacks(lifeCycleListener);
        }else{
            Log.e(LOG_TAG,"ActivityLifeCycle callback not registered");
        }
    }

    /**
     * After this, deliveries that check the callback stop. The listener is unregistered only while
     * an activity and its application are still reachable.
     */
    public static void deInitialize(){
        callbackInstance = null;
        if (UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.getApplication() != null && lifeCycleListener != null){
            UnityPlayer.currentActivity.getApplication().unregisterActivityLifecycleCallbacks(lifeCycleListener);
        }
    }

    public static boolean setPushNotifications(boolean pushNotificationsOn){
        Context context = null;
        if (UnityPlayer.currentActivity != null){
            context = UnityPlayer.currentActivity.getApplicationContext();
        }
        if(null == context){
            Log.e(LOG_TAG, "No valid context available in setPushNotifications");
            return false;
        }

        // Amazon messaging takes precedence: when it is available Firebase is not touched, and the
        // result is true whatever happens to the registration later.
        if (ADMHelper.IS_ADM_AVAILABLE) {
            ADM adm = new ADM(context);
            if (pushNotificationsOn) {
                Log.i(LOG_TAG, "enabling ADM push notifications");
                adm.startRegister();
            } else {
                Log.i(LOG_TAG, "disabling ADM push notifications");
                adm.startUnregister();
            }
            return true;
        }

        // Without Play services nothing changes, yet the method still returns true; false comes
        // only when no context exists.
        if (FirebaseHelper.checkPlayServices(context)) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(pushNotificationsOn);
            if (pushNotificationsOn) {
                Log.i(LOG_TAG, "enabling FCM push notifications");
                fetchFCMToken();
            } else {
                Log.i(LOG_TAG, "disabling FCM push notifications");
                // Disabling turns auto-init off and deletes the current token, so re-enabling has
                // to fetch a fresh token, which the other branch does.
                FirebaseMessaging.getInstance().deleteToken();
            }
        }
        return true;
    }

    public static void fetchPushToken(){
        if (ADMHelper.IS_ADM_AVAILABLE) {
            if (UnityPlayer.currentActivity != null) {
                Log.d(LOG_TAG,"Initializing ADM");

                ADM adm = new ADM(UnityPlayer.currentActivity.getApplicationContext());

                // An existing registration id is reported at once under sender "ADM". A null id
                // starts registration, and this method reports no token for it.
                String admRegistrarId = adm.getRegistrationId();
                if (admRegistrarId == null){
                    Log.d(LOG_TAG, "ADM registration started");
                    adm.startRegister();
                }else{
                    callbackInstance.PushTokenReceived("ADM", admRegistrarId);
                }
            }else{
                Log.e(LOG_TAG,"UnityPlayer not active in ADM registration");
                callbackInstance.PushRegistrationFailed("UnityPlayer not active in ADM registration");
            }
            return;	
        }

        Context context = UnityPlayer.currentActivity != null ? UnityPlayer.currentActivity.getApplicationContext() : null;
        if (context == null){
            Log.e(LOG_TAG,"UnityPlayer activity is not available");
            callbackInstance.PushRegistrationFailed("UnityPlayer activity is not available/live");
            return;
        }
        if (!FirebaseHelper.checkPlayServices(context)){
            Log.e(LOG_TAG,"PlayServices not available on this device, so no push notifications");
            callbackInstance.PushRegistrationFailed("No push notifications support on this device");
            return;
        }

        // On Android 13 and later, a missing notification permission hands control to
        // NotificationPermissionActivity. The method then returns without requesting a token or
        // calling the callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            Log.i(LOG_TAG,"Checking Notifications permission on Andriod13+");
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Log.i(LOG_TAG,"Notifications permission on Andriod13+ is NOT granted");
                Intent intent = new Intent(context, NotificationPermissionActivity.class);
                UnityPlayer.currentActivity.startActivity(intent);
                return;
            }
        }

        Log.i(LOG_TAG, "fetchPushToken invoked");
        // Auto-init is switched back on in case setPushNotifications(false) turned it off.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        fetchFCMToken();
    }

    public static void processPushToken(String sender, String registrationId){
        if (callbackInstance != null){
            callbackInstance.PushTokenReceived(sender, registrationId);
        }
    }

    public static void processPushRegistrationFailed(String msg) {
        if (callbackInstance != null){
            callbackInstance.PushRegistrationFailed(msg);
        }
    }

    public static void fetchUpdates(){
        Log.d(LOG_TAG, "fetchUpdates invoked");

        Context context = UnityPlayer.currentActivity.getApplicationContext();
        // A tapped notification saved by processNotificationAction while the app was inactive is
        // handed to the game as opened. An empty string means none is stored.
        String clickedPN = notifStore.getClickedPN(context);
        if (!clickedPN.isEmpty()){
            try {
                NotificationData data = new NotificationData(clickedPN, false);
                callbackInstance.PushOpened(data);
            }
            catch (org.json.JSONException jsonExp) {
                Log.e(LOG_TAG, "Fetching clicked pn failed");
            }
        }

        // Payloads queued by processPushNotificationInternal while the game could not take them
        // are delivered together in one PushNotificationReceived call.
        String receivedPNs = notifStore.getReceivedPN(context, true);
        if (!receivedPNs.isEmpty()) {
            Log.d(LOG_TAG, "Received PN from store " + receivedPNs);
            try {
                // The stored string is payload JSONs joined by newlines, e.g. "{a}\n{b}" gives two
                // entries; an entry never holds one, as JSON text escapes it.
                String[] pnStrList = receivedPNs.split("\n");
                NotificationData[] notifDataList = new NotificationData[pnStrList.length];
                for (int i =0; i < pnStrList.length; i++) {
                    Log.d(LOG_TAG, "Processing received pn " + pnStrList[i]);
                    notifDataList[i] = new NotificationData(pnStrList[i], false);
                }
                // The callback runs only after every entry parses, so a single malformed entry
                // means no entry of the batch is delivered.
                callbackInstance.PushNotificationReceived(notifDataList);
            }
            catch (org.json.JSONException jsonExp) {
                Log.e(LOG_TAG, "JSONException in received pn's data");
            }
            catch (Exception exp) {
                Log.e(LOG_TAG, "Fetching received pn's failed");
            }
        }
    }

    public static void processNotificationAction(Context context, NotificationAction action, NotificationData notificationData) {
        Log.i(LOG_TAG, "processNotificationAction " + action.toString() + " " + callbackInstance);
        switch(action) {
            case ACTION_LAUNCH:
                    // A tap while the app is active and a callback is set is reported at once.
                    // Otherwise it is saved so fetchUpdates reports it after the next initialize.
                    if (lifeCycleListener.isAppActive() && callbackInstance != null) {
                        callbackInstance.PushOpened(notificationData);
                        break;
                    }
                    notifStore.setClickedPN(context, notificationData);
                    break;
            case ACTION_DISMISS:
                    break;
            default:
                    Log.e(LOG_TAG,"Invalid NotificationAction received");
                    break;
        }
    }

    public static void processPushNotification(Context context, Map<String, String> notifDataMap){
        // Null or empty payload maps are ignored before any parsing.
        if (notifDataMap == null || notifDataMap.size() == 0){
            Log.e(LOG_TAG, "Invalid pn payload");
            return;
        }
        // On Android 13 and later, if the user has not allowed notifications the payload is
        // dropped entirely: it is not shown, forwarded or stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                Log.i(LOG_TAG, "Notifications are not allowed. Skipping.");
                return;
            }
        }
        try {
            NotificationData data = new NotificationData(notifDataMap);
            processPushNotificationInternal(context, data);
        }
        catch (org.json.JSONException jsonExp) {
            Log.e(LOG_TAG,"PN parsing exception " + jsonExp.toString());
        }
    }

    /**
     * Same flow for a payload already in JSON form. A null string returns silently, without the
     * log the map variant writes.
     */
    public static void processPushNotification(Context context, String userDataJsonString){
        if (null == userDataJsonString) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                Log.i(LOG_TAG, "Notifications are not allowed. Skipping.");
                return;
            }
        }
        try {
            NotificationData data = new NotificationData(userDataJsonString, true);
            processPushNotificationInternal(context, data);
        }
        catch (org.json.JSONException jsonExp) {
            Log.e(LOG_TAG,"PN parsing exception " + jsonExp.toString());
        }
    }

    private static void processPushNotificationInternal(Context context, NotificationData notificationData) {
        // The tray notification comes first. Even when showSimpleNotification suppresses it, the
        // payload still goes on to the game or the store.
        showSimpleNotification(context, notificationData);
        if (lifeCycleListener.isAppActive() && callbackInstance != null) {
            NotificationData[] notifData = { notificationData };
            callbackInstance.PushNotificationReceived(notifData);
        } else {
            // Add the received PN to local storage
            Log.d(LOG_TAG, "Setting received PN to sharedPrefs");
            // Appending with a newline builds the queue that fetchUpdates splits: a first payload
            // A is stored as "A", and a second payload B makes it "A\nB".
            String notifDataJsonString = notificationData.toJsonString();
            String existingPNStr = notifStore.getReceivedPN(context, false);
            if (!existingPNStr.isEmpty()) {
                notifDataJsonString = existingPNStr + "\n" + notifDataJsonString;
            }
            notifStore.setReceivedPN(context, notifDataJsonString);
        }
    }

    private static void showSimpleNotification(Context context, NotificationData notificationObj) {
        if (!displayNotificationInForeground && lifeCycleListener.isAppActive()) {
            Log.i(LOG_TAG, "discarding PN in foreground");
            return;
        }
        if (userDisplayPrefs.smallIconResId == 0){
            fetchAndSetDisplayPreferences(context);
        }
        // The package name doubles as the channel id, matching the channel setNotificationChannel
        // creates.
        String channelId = context.getPackageName();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(userDisplayPrefs.smallIconResId)
                .setContentTitle(notificationObj.title)
                .setContentText(notificationObj.text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        // An empty icon URL selects the manifest large icon instead. A URL whose download fails
        // leaves the notification with no large icon rather than falling back.
        if (!Objects.equals(notificationObj.mediaIconURL, "")) {
            // download icon and set
            Bitmap iconBitmap = downloadMedia(notificationObj.mediaIconURL);
            if (iconBitmap != null) {
                notificationBuilder.setLargeIcon(iconBitmap);
            }
        }else if (userDisplayPrefs.largeIconId != 0){
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), userDisplayPrefs.largeIconId));
        }

        // A picture URL gives the expanded picture style, and without one the expanded view shows
        // the full text. A failed picture download leaves the default style.
        if (!Objects.equals(notificationObj.mediaURL, "")) {
            //download image and set
            Bitmap notifBitmap = downloadMedia(notificationObj.mediaURL);
            if (notifBitmap != null) {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(notifBitmap));
            }
        }else{
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationObj.text));
        }

        if (!userDisplayPrefs.soundFileName.isEmpty()) {
            // On Android 8.0+ the sound set on the notification channel is used instead
            notificationBuilder.setSound(Uri.parse("android.resource://" + channelId + "/raw/" + userDisplayPrefs.soundFileName));
        }

        // A fresh id each time keeps earlier notifications, and their tap intents, from being replaced.
        int uniqueNotifId = notifStore.getAndIncrementPNId(context);
        PendingIntent clickIntent = createNotificationClickIntent(context, notificationObj.toJsonString(), uniqueNotifId);
        notificationBuilder.setContentIntent(clickIntent);

        // On Android 8.0 and later a notification posted to a channel that does not exist is not
        // shown, so the channel is ensured before notify.
        setNotificationChannel(context);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(uniqueNotifId, notificationBuilder.build());
    }

    /**
     * Fetches and decodes an image synchronously. It returns null on any I/O error, including a
     * malformed URL, or when the data does not decode as a bitmap. The finally block releases the
     * connection whether or not the download succeeds.
     */
    private static Bitmap downloadMedia(String mediaUrl) {
        Bitmap mediaBitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(mediaUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            mediaBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "Error while downloading the media" + e.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return mediaBitmap;
    }

    private static void setNotificationChannel(Context context) {
        String channelId = context.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            NotificationChannel existingChannel = notificationManager.getNotificationChannel(channelId);
            // A channel is created only once. The system fixes its sound and importance after
            // creation, so later changes to the sound meta-data do not reach an existing channel.
            if (existingChannel == null) {
                Log.d(LOG_TAG, "created new notification channel with id " + channelId);
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Meldelix PN Channel",
                        NotificationManager.IMPORTANCE_HIGH);

                if (!userDisplayPrefs.soundFileName.isEmpty()) {
                    channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + userDisplayPrefs.soundFileName),
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .build());
                }
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private static PendingIntent createNotificationClickIntent(Context context, String userDataJsonString, int requestCode) {
        Intent intent = new Intent(context, NotificationTrampolineActivity.class);
        // ACTION_LAUNCH's ordinal is 0, the same number fromInt maps back to ACTION_LAUNCH; the
        // whole payload travels as JSON under PAYLOAD.
        intent.putExtra("ACTION", NotificationAction.ACTION_LAUNCH.ordinal());
        intent.putExtra("PAYLOAD", userDataJsonString);

        // FLAG_UPDATE_CURRENT replaces the extras when a request code repeats. FLAG_IMMUTABLE is
        // added from Android 6.0, where it exists, and Android 12 and later require a mutability
        // flag.
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, pendingIntentFlags);
    }

    /**
     * Reads icon and sound settings from the application's manifest meta-data. A missing entry
     * leaves 0 or an empty name, and a missing small icon falls back to a platform icon so
     * notifications can still be built.
     */
    private static void fetchAndSetDisplayPreferences(Context context){
        String packageName = context.getPackageName();
        int smallIconId = 0, largeIconId = 0;
        String soundFileName = "";
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            smallIconId = applicationInfo.metaData.getInt(NOTIFICATION_SMALL_ICON_META_DATA_KEY, 0);
            largeIconId = applicationInfo.metaData.getInt(NOTIFICATION_LARGE_ICON_META_DATA_KEY, 0);
            soundFileName = applicationInfo.metaData.getString(NOTIFICATION_SOUND_META_DATA_KEY, "");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Error while fetching the application metadata " + e.toString());
        }

        if (smallIconId == 0) {
            Log.e(LOG_TAG, "Notification small icon resource not found, falling back to default icon");
            Log.d(LOG_TAG,"Please set " + NOTIFICATION_SMALL_ICON_META_DATA_KEY + " meta-data in AndroidManifest.xml");
            smallIconId = android.R.drawable.ic_popup_reminder;
        }

        userDisplayPrefs.smallIconResId = smallIconId;
        userDisplayPrefs.largeIconId = largeIconId;
        userDisplayPrefs.soundFileName = soundFileName;
    }

    /**
     * Requests the Firebase token asynchronously. The listener reports success through
     * processPushToken with sender label "GCM", and failure through processPushRegistrationFailed
     * with the exception's message.
     */
    public static void fetchFCMToken(){
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                Log.i(LOG_TAG, "fetchPushToken Task completed " + task.isSuccessful());
                if (task.isSuccessful()) {
                    // Get the token
                    String token = task.getResult();

                    // send the token to unity
                    processPushToken("GCM", token);
                } else {
                    // Something went wrong
                    processPushRegistrationFailed(Objects.requireNonNull(task.getException()).getMessage());
                }
            }
        });
    }

    public static void FetchNotificationsConsentStatus(){
        Log.d(LOG_TAG, "FetchNotificationsConsentStatus invoked");
        // Below Android 13 consent is reported as granted without any check, and the source is
        // always "settings".
        boolean enabled = true;
        String source = "settings";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (UnityPlayer.currentActivity != null) {
                enabled = NotificationManagerCompat.from(UnityPlayer.currentActivity.getApplicationContext()).areNotificationsEnabled();
            }else{
                Log.i(LOG_TAG,"FetchNotificationsConsentStatus: UnitPlayer activity is not available");
                // Without an activity there is no context to check, so consent is reported as
                // withheld.
                enabled = false;
            }
        }
        processPushConsentStatus(enabled, source);
    }

    public static void processPushConsentStatus(boolean granted, String source){
        if (callbackInstance == null) {
            Log.e(LOG_TAG, "callbackInstance null in processPushConsentStatus");
            return;
        }
        callbackInstance.PushConsentStatus(granted, source);
    }

    /**
     * Returns true only when the payload parses and its flag equals 1. A null, empty or malformed
     * string gives false.
     */
    public static boolean evaluateZDKSupportedPN(String userDataJsonString){
        Log.d(LOG_TAG, "evaluateZDKSupportedPN invoked");
        if (userDataJsonString == null || userDataJsonString.isEmpty()) {
            Log.e(LOG_TAG, "userDataJsonString is null");
            return false;
        }
        try {
            NotificationData data = new NotificationData(userDataJsonString, true);
            return (1 == data.getZdkRichPnFlag());
        }
        catch (org.json.JSONException jsonExp) {
            Log.e(LOG_TAG,"PN parsing exception " + jsonExp.toString());
        }
        return false;
    }
}
