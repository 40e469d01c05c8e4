/*
 * Turns incoming cloud messages into status-bar notifications, or hands them to Helpshift when
 * their origin is "helpshift". onHandleIntent runs on the IntentService worker thread. It sorts
 * the message by type, then parses the JSON "payload" extra into a title, a message and an
 * optional rich asset name, and posts either a text notification or, after downloading two images,
 * an image notification. Every resource lookup and the notification manager used after download go
 * through the static currentContext, which MeldelixGCMManager sets during registration. Each path
 * posts under notification id 1, so a new notification replaces the one already shown.
 */
package com.meldelix.GCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.helpshift.supportCampaigns.InitializeHelpshiftUtil;
import com.helpshift.supportCampaigns.UnityAPIDelegate;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixGCMIntentService extends IntentService {

    private static final String TAG = "MeldelixGCMIntentService";

    // PN Payload-specific constants.
    public static final String BUNDLE_KEY_ALERT = "alert",
            BUNDLE_KEY_TITLE = "title",
            BUNDLE_KEY_ORIGIN = "origin",
            BUNDLE_KEY_PAYLOAD = "payload",
            PAYLOAD_JSON_KEY_TITLE = "title",
            PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android",
            PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert",
            PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE = "et",
            PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA = "ud",
            PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE = "badge",
            PAYLOAD_JSON_KEY_RICH_ASSET = "android_rich";

    /**
     * Application context shared with MeldelixGCMManager, which sets it in _RegisterForGCM. Icons,
     * layouts and fallback titles are all resolved through it. While it is null, the service shows
     * no notification for a standard push.
     */
    public static Context currentContext = null;
    /**
     * Assigned at the start of showPushnotification, so it is set before postNotificationImmediate
     * uses it.
     */
    private NotificationManager mNotificationManager = null;

    /**
     * Holds the most recently parsed payload. It is reset to null when parsing fails, so a stale
     * payload from an earlier intent is never reused.
     */
    private JSONObject json = null;

    /**
     * Rich image URLs are built as this base + "/" + RICH_PN_PATH + "/" + asset name +
     * "_collapsed.png" or "_expanded.png".
     */
    public static final String
            RICH_PN_BASE_ASSET_URL = "https://cdn.example/mobile_shared/streaming_assets/Images";
    private static final String
            RICH_PN_PATH = "rich_pn";

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public MeldelixGCMIntentService() {
        super("MeldelixGCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, and the whole notification path, including any image
        // download, finishes here before the wake lock is released below.
        handleNotification(intent);
        Log.v(TAG, "*******onHandleIntent called");

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        MeldelixGcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Dispatches the incoming message to the matching handler.
    private void handleNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        Log.v(TAG, "Bundle keys " + Arrays.toString(extras.keySet().toArray()));
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An intent with no extras is ignored entirely, whatever its type.
        if (!extras.isEmpty()) {

            /**
             * Filter messages based on message type; message types that are
             * not recognized are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.d(TAG, "Send error: " + extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d(TAG, "Deleted messages on server: " + extras);
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                Log.i(TAG, "Received: " + extras);

                // A missing origin defaults to "N/A", which sends the message down the standard
                // notification path.
                String origin = extras.getString(BUNDLE_KEY_ORIGIN, "N/A");
                Log.i(TAG, "Android payload origin = " + origin);

                // Helpshift gets its dex installed and is initialised before handlePush runs, and
                // all three calls receive the shared context and the original intent.
                if (origin.equals("helpshift")) {
                    UnityAPIDelegate.installDex(currentContext);
                    InitializeHelpshiftUtil.initHelpshift(currentContext);
                    UnityAPIDelegate.handlePush(currentContext, intent);
                } else {
                    showPushnotification(extras);
                }
            }
        }

    }

    /**
     * Shows a push notification, called for a standard push notification.
     */
    private void showPushnotification(Bundle bundle) {
        // Fetched on every call because postNotificationImmediate depends on this field being set.
        mNotificationManager = (NotificationManager) this.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // The payload path needs both the payload key and a context. With a payload but no
        // context, control falls through to the final error log and nothing is shown.
        if (bundle.containsKey(BUNDLE_KEY_PAYLOAD) && currentContext != null) {

            // We should parse the JSON payload

            Log.i(TAG, "<GCM> PN bundle contains payload");

            try {
                // When the payload is not valid JSON, json becomes null and the whole block below
                // is skipped, so no notification is posted for that message.
                json = new JSONObject(bundle.getString(BUNDLE_KEY_PAYLOAD));
            } catch (JSONException e) {
                json = null;
                e.printStackTrace();
            }

            if (json != null) {
                Log.i(TAG, "Payload JSON successfully parsed");

                JSONObject android = null;
                try {
                    // If the "android" object is missing, android stays null. The title and image
                    // URLs below are still computed, but the check at the end then posts nothing.
                    android = json.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String title = "";
                try {
                    // Title precedence: the payload's "title", then the "pushNotifTitle" string
                    // resource, then a literal default. If any lookup throws, the app_name
                    // resource is used instead.
                    if (json.has(PAYLOAD_JSON_KEY_TITLE)) {
                        title = json.getString(PAYLOAD_JSON_KEY_TITLE);
                    } else {
                        Resources res = currentContext.getResources();
                        int titleId = res.getIdentifier("pushNotifTitle", "string", currentContext.getPackageName());
                        if (titleId != 0) {
                            title = res.getString(titleId);
                        } else {
                            title = "You got a new message!";
                        }
                    }
                } catch (Exception e) {
                    title = currentContext.getResources().getText(
                            currentContext.getResources().getIdentifier("app_name", "string",
                                    currentContext.getPackageName())
                    ).toString();
                    e.printStackTrace();
                }

                // all the info we need for a rich payload
                String collapsedImageURL = "";
                String expandedImageURL = "";

                try {

                    // The top-level "android_rich" value of the payload is
                    // used as the PN asset filename.
                    String richAssetName = json.optString(PAYLOAD_JSON_KEY_RICH_ASSET);
                    Log.d(TAG, "Rich PN payload query " + PAYLOAD_JSON_KEY_RICH_ASSET);

                    // optString returns an empty string when "android_rich" is absent, so both
                    // URLs stay empty and the text notification is chosen below.
                    if (!richAssetName.isEmpty()) {
                        Log.i(TAG, "Android Rich PN payload found: " + richAssetName);

                        // For an asset name "summer", the URLs end in
                        // /rich_pn/summer_collapsed.png and /rich_pn/summer_expanded.png.
                        collapsedImageURL = RICH_PN_BASE_ASSET_URL + "/" + RICH_PN_PATH + "/"
                                + richAssetName + "_collapsed.png";
                        expandedImageURL = RICH_PN_BASE_ASSET_URL + "/" + RICH_PN_PATH + "/"
                                + richAssetName + "_expanded.png";

                        Log.i(TAG, "Android Rich PN collapsed image: " + collapsedImageURL);
                        Log.i(TAG, "Android Rich PN expanded image: " + expandedImageURL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (android != null) {
                    Log.i(TAG, "Android part of the payload JSON successfully parsed");
                    String message = android.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);
                    // The plain text notification is used when either URL is empty or the OS is
                    // older than Jelly Bean. Otherwise both images are downloaded first.
                    if (collapsedImageURL.isEmpty() || expandedImageURL.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        postNotificationImmediate(title, message, bundle);
                    } else {
                        // The images are downloaded on this worker thread, before onHandleIntent
                        // returns and releases the wake lock. Posting happens in
                        // onNotifImageDownloaded, on the main thread.
                        new downloadNotificationImage(this, title, message, bundle, collapsedImageURL, expandedImageURL).executeOnExecutor(Runnable::run);
                    }
                }
            }

        } else if (currentContext != null) {
            // Missing required payload!
            String origin = bundle.getString(BUNDLE_KEY_ORIGIN, "UNKNOWN");
            Log.i(TAG, "Warning: Push Notification Bundle does not contain BUNDLE_KEY_PAYLOAD, origin = " + origin);

            // Without a payload, the title and message come straight from the "title" and "alert"
            // extras, and a missing alert falls back to "Come play!".
            String message = bundle.getString(BUNDLE_KEY_ALERT, "Come play!");
            String title = bundle.getString(BUNDLE_KEY_TITLE, "");

            // An empty or missing title is replaced by the app_name string resource.
            if (title.length() == 0) {
                title = currentContext.getResources().getText(
                        currentContext.getResources().getIdentifier("app_name", "string",
                                currentContext.getPackageName())
                ).toString();
            }

            postNotificationImmediate(title, message, bundle);

        } else {
            Log.e(TAG, "Error: CurrentContext cannot be null inside the MeldelixGCMIntentService");
        }

    }

    /**
     * Always using notification id 1 means each new push replaces the notification currently
     * shown, not one stacked beside it.
     */
    private void postNotificationImmediate(String title, String message, Bundle bundle) {
        Notification notification = constructNotification(title, message, bundle);
        mNotificationManager.notify(1, notification);

    }

    /**
     * Builds the standard text notification.
     */
    private Notification constructNotification(String title, String message, Bundle bundle) {
        Log.d(TAG, "constructNotification");

        // Icon ids are looked up by name in the app's package at runtime. A missing resource
        // yields id 0.
        int iconId = currentContext.getResources().getIdentifier("notification_icon", "drawable",
                currentContext.getPackageName());
        int largeIconId = currentContext.getResources()
                .getIdentifier("app_logo", "drawable", currentContext.getPackageName());

        Intent intent = new Intent(this, MeldelixUnityActivity.class);
        // The opened activity receives the bundle only as its toString() text under the "gcm"
        // extra, not as a Bundle.
        intent.putExtra("gcm", bundle.toString());

        // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its extras
        // are overwritten by the newest bundle. Apps targeting Android 12+ must set a mutability flag.
        PendingIntent contentIntent = PendingIntent.getActivity(currentContext,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The message is set as both the content text and BigTextStyle text, so it stays readable
        // when expanded. The action button reuses the content intent and shows the title as its
        // label.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).
                setSmallIcon(iconId)
                .setLargeIcon(
                        BitmapFactory.decodeResource(
                                currentContext.getResources(), largeIconId))
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(message))
                .setAutoCancel(true)
                .setContentText(message).addAction(iconId, title, contentIntent);
        builder.setDefaults(Notification.DEFAULT_SOUND);

        builder.setContentIntent(contentIntent);
        return builder.build();
    }


    private Notification constructImageNotification(String title, String message, Bundle bundle, Bitmap collapsedImage, Bitmap expandedImage) {
        Log.d(TAG, "constructImageNotification");

        int iconId = currentContext.getResources().getIdentifier("notification_icon", "drawable", currentContext.getPackageName());
        int largeIconId = currentContext.getResources().getIdentifier("app_logo", "drawable", currentContext.getPackageName());

        Intent intent = new Intent(this, MeldelixUnityActivity.class);
        intent.putExtra("gcm", bundle.toString());

        PendingIntent contentIntent = PendingIntent.getActivity(currentContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // No content title or text is set here because the custom RemoteViews below replace the
        // standard layout. The message appears only as the ticker.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).
                setSmallIcon(iconId).
                setLargeIcon(BitmapFactory.decodeResource(currentContext.getResources(),
                        largeIconId)).setTicker(message).
                setAutoCancel(true).
                addAction(iconId, title, contentIntent);

        builder.setDefaults(Notification.DEFAULT_SOUND);

        builder.setContentIntent(contentIntent);

        // The layout and view ids are also resolved by name: layout "notification", image view
        // "notification_image" and icon view "notification_icon".
        int layoutNotificationResource = currentContext.getResources().getIdentifier("notification", "layout",
                currentContext.getPackageName());

        int rc_image_view = currentContext.getResources().getIdentifier("notification_image", "id",
                currentContext.getPackageName());

        int rc_image_icon_view = currentContext.getResources().getIdentifier("notification_icon", "id",
                currentContext.getPackageName());
        RemoteViews contentView = new RemoteViews(currentContext.getPackageName(), layoutNotificationResource);
        if (collapsedImage == null) {
            Log.i(TAG, "Collapsed image is null");
        }
        contentView.setImageViewBitmap(rc_image_view, collapsedImage);
        contentView.setImageViewResource(rc_image_icon_view, largeIconId);
        // The notification is built first and its contentView replaced afterwards, so the custom
        // collapsed layout overrides whatever the builder produced.
        Notification notif = builder.build();
        notif.contentView = contentView;

        // The expanded view needs both Jelly Bean or later and a downloaded expanded image.
        // Otherwise only the collapsed custom view is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && expandedImage != null) {
            Log.d(TAG, "Expanded content view notification.");
            // The ratio uses integer division. A 512x256 or 600x256 image gives 2 and uses the
            // "_200" layout, while 400x256 gives 1 and uses the "_100" layout.
            if (expandedImage.getWidth() / expandedImage.getHeight() == 2) {
                int layoutExpandedNotificationResource200 = currentContext.getResources().getIdentifier("notification_expanded_200", "layout",
                        currentContext.getPackageName());
                int rc_image_view_expanded_200 = currentContext.getResources().getIdentifier("notification_expanded_image_200", "id",
                        currentContext.getPackageName());

                RemoteViews expanded_contentView = new RemoteViews(currentContext.getPackageName(), layoutExpandedNotificationResource200);
                expanded_contentView.setImageViewBitmap(rc_image_view_expanded_200, expandedImage);
                notif.bigContentView = expanded_contentView;
            } else {
                int layoutExpandedNotificationResource100 = currentContext.getResources().getIdentifier("notification_expanded_100", "layout",
                        currentContext.getPackageName());
                int rc_image_view_expanded_100 = currentContext.getResources().getIdentifier("notification_expanded_image_100", "id",
                        currentContext.getPackageName());

                RemoteViews expanded_contentView = new RemoteViews(currentContext.getPackageName(), layoutExpandedNotificationResource100);
                expanded_contentView.setImageViewBitmap(rc_image_view_expanded_100, expandedImage);
                notif.bigContentView = expanded_contentView;
            }
        } else {
            if (expandedImage == null) {
                Log.d(TAG, "Skipping expanded view because expandedImage is null");
            } else {
                Log.d(TAG, "Skipping expanded view because OS version is too low: " + Build.VERSION.SDK_INT);
            }
        }
        return notif;
    }

    /**
     * AsyncTask that downloads the rich notification images in the background
     * and hands them to the service.
     */
    public class downloadNotificationImage extends AsyncTask<Void, Void, Void> {
        /**
         * The constructor fills these inputs. doInBackground then fills the two bitmaps, and
         * onPostExecute passes them all back to the service.
         */
        private String title;
        private String message;
        private String collapsedImageUrl;
        private String expandedImageUrl;
        private Bundle bundle;
        private Bitmap collapsedImage;
        private Bitmap expandedImage;

        /**
         * The service instance that receives the downloaded images through onNotifImageDownloaded.
         */
        private MeldelixGCMIntentService service;

        public downloadNotificationImage(MeldelixGCMIntentService notificationService, String title, String message, Bundle bundle, String collapsedImageURL, String expandedImageURL) {
            this.service = notificationService;
            this.title = title;
            this.message = message;
            this.bundle = bundle;
            this.collapsedImageUrl = collapsedImageURL;
            this.expandedImageUrl = expandedImageURL;
            Log.d(TAG, "downloadNotificationImage");
        }

        /**
         * Downloads the collapsed image and then the expanded image over HTTP, one after the
         * other. Any failure leaves the remaining bitmap fields null instead of throwing.
         */
        @Override
        protected Void doInBackground(Void... param) {
            Log.d(TAG, "doInBackground");
            HttpURLConnection connection = null;
            InputStream inputStream;
            try {
                // Both URLs are parsed before any connection opens, so a malformed expanded URL
                // also prevents the collapsed download.
                URL collapsedUrl = new URL(collapsedImageUrl);
                URL expandedUrl = new URL(expandedImageUrl);

                connection = (HttpURLConnection) collapsedUrl.openConnection();

                connection.setDoInput(true);
                connection.connect();

                inputStream = connection.getInputStream();

                // decodeStream returns null for data it cannot decode, so a non-image response
                // leaves collapsedImage null.
                collapsedImage = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                connection.disconnect();
                if (collapsedImage == null) {
                    Log.i(TAG, "Collapsed image returned null");
                }

                // If the collapsed request threw an IOException, control has already jumped to the
                // catch block and this expanded request never runs.
                connection = (HttpURLConnection) expandedUrl.openConnection();

                connection.setDoInput(true);
                connection.connect();

                inputStream = connection.getInputStream();


                expandedImage = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                if (expandedImage == null) {
                    Log.i(TAG, "Expanded image returned null");
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Disconnects whichever connection was opened last, which covers the expanded
                // request that is not disconnected in the try block.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        /**
         * Called after doInBackground returns and hands the results to the service whether or not
         * the downloads succeeded.
         */
        @Override
        protected void onPostExecute(Void param) {
            Log.d(TAG, "onPostExecute");
            service.onNotifImageDownloaded(title, message, bundle, collapsedImage, expandedImage);
        }
    }

    /**
     * A non-null collapsed image selects the custom image layouts. An expanded image alone is not
     * enough, and without a collapsed image the plain text notification is built. The notification
     * manager is taken from currentContext, not from the service field.
     */
    void onNotifImageDownloaded(String title, String message, Bundle bundle, Bitmap collapsedImage, Bitmap expandedImage) {
        Log.d(TAG, "onNotifImageDownloaded");
        NotificationManager nm = (NotificationManager) currentContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            Notification notification;
            if (collapsedImage != null) {
                // use the custom image layouts
                notification = constructImageNotification(title, message, bundle, collapsedImage, expandedImage);
            } else {
                notification = constructNotification(title, message, bundle);
            }

            if (notification != null) {
                try {
                    Log.i(TAG, "posting notif after image download");
                    // Posts under the same id 1 as postNotificationImmediate, so it also replaces
                    // any notification already shown. Exceptions from notify are logged and not
                    // rethrown.
                    nm.notify(1, notification);
                } catch (Exception e) {
                    Log.e(TAG, "Exception caught adding notification: " + e.getMessage());
                }
            }
        }
    }

}
