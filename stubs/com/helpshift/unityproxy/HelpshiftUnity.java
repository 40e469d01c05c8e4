// Stand-in for Helpshift's Unity proxy (Helpshift is a hosted support service and its SDK is not
// served): a Helpshift push is shown as a notification with its "alert" text.
package com.helpshift.unityproxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.Map;

public class HelpshiftUnity {
    /** Helpshift's notifications carry this tag, apart from the game's own. */
    public static final String NOTIFICATION_TAG = "helpshift";
    private static final int NOTIFICATION_ID = 0;

    public static void handlePush(Context context, Map<String, String> data) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_TAG, "Support",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, NOTIFICATION_TAG);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(data.get("alert"))
                .setAutoCancel(true);
        nm.notify(NOTIFICATION_TAG, NOTIFICATION_ID, builder.build());
    }
}
