package com.meldelix.messaging.notifications;

/**
 * What the game hands to AndroidPushNotifications.initialize (in Unity an AndroidJavaProxy).
 */
public interface GameCallback {
    void PushOpened(NotificationData data);

    void PushNotificationReceived(NotificationData[] data);

    /** sender is "GCM" for FCM tokens and "ADM" for ADM registration ids. */
    void PushTokenReceived(String sender, String token);

    void PushRegistrationFailed(String message);

    void PushConsentStatus(boolean granted, String source);
}
