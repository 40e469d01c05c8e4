package com.meldelix.messaging.notifications;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps, in SharedPreferences, what arrived while the game could not take it, and the next
 * notification id.
 */
public class NotificationsStore {
    private static final String PREFS_NAME = "com.meldelix.messaging.notifications";
    private static final String KEY_CLICKED_PN = "clickedPN";
    private static final String KEY_RECEIVED_PN = "receivedPN";
    private static final String KEY_PN_ID = "pnId";

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Replaces any earlier clicked notification. */
    public void setClickedPN(Context context, NotificationData data) {
        prefs(context).edit().putString(KEY_CLICKED_PN, data.toJsonString()).apply();
    }

    /** Hands the clicked notification out once; "" where there is none. */
    public String getClickedPN(Context context) {
        String clickedPN = prefs(context).getString(KEY_CLICKED_PN, "");
        if (!clickedPN.isEmpty()) {
            prefs(context).edit().remove(KEY_CLICKED_PN).apply();
        }
        return clickedPN;
    }

    /** The stored received notifications; "" where there are none. */
    public String getReceivedPN(Context context, boolean clear) {
        String receivedPN = prefs(context).getString(KEY_RECEIVED_PN, "");
        if (clear) {
            prefs(context).edit().remove(KEY_RECEIVED_PN).apply();
        }
        return receivedPN;
    }

    public void setReceivedPN(Context context, String receivedPN) {
        prefs(context).edit().putString(KEY_RECEIVED_PN, receivedPN).apply();
    }

    public int getAndIncrementPNId(Context context) {
        int id = prefs(context).getInt(KEY_PN_ID, 0);
        prefs(context).edit().putInt(KEY_PN_ID, id + 1).apply();
        return id;
    }
}
