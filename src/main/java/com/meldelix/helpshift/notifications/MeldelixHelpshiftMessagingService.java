/*
 * Routes incoming Firebase push messages. A message whose data has origin "helpshift" goes to the
 * Helpshift Unity handler, and every other non-null message falls through to the parent service's
 * handling.
 */
package com.meldelix.helpshift.notifications;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.unityproxy.HelpshiftUnity;
import com.meldelix.messaging.notifications.MeldelixFirebaseMessagingService;

import java.util.Map;

public class MeldelixHelpshiftMessagingService extends MeldelixFirebaseMessagingService {
    private static final String TAG = "Helpshift Native";

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived, A Notification received");
        if (remoteMessage != null) {
            String sender = remoteMessage.getFrom();
            // The null sender is replaced only for the log line below.
            sender = sender == null ? "empty" : sender;
            Map<String, String> remoteData = remoteMessage.getData();
            boolean isForHelpShift = false;
            String dataString = ", data: ";
            if (remoteData != null) {
                String origin = remoteData.get("origin");
                if (origin != null && origin.equals("helpshift")) {
                    isForHelpShift = true;
                }
                dataString += remoteData;
            }
            Log.d(TAG, "onMessageReceived, from: " + sender + dataString + ", isForHelpShift: " + isForHelpShift);
            if (isForHelpShift) {
                // Helpshift messages skip the parent's onMessageReceived, so the parent never
                // handles them.
                HelpshiftUnity.handlePush(this, remoteData);
            } else {
                Log.d(TAG, "Notification from non-helpshift service");
                super.onMessageReceived(remoteMessage);
            }
        }
    }
}
