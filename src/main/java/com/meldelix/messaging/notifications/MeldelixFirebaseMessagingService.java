package com.meldelix.messaging.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands each Firebase message's data to the game's push handling.
 */
public class MeldelixFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AndroidPushNotifications.processPushNotification(this, remoteMessage.getData());
    }
}
