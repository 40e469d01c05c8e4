package com.meldelix.messaging.notifications;

import android.os.Build;

public class ADMHelper {
    /** ADM is there on an Amazon device that has the ADM classes (Fire OS only). */
    public static final boolean IS_ADM_AVAILABLE = isAdmAvailable();

    private static boolean isAdmAvailable() {
        if (!"Amazon".equals(Build.MANUFACTURER)) {
            return false;
        }
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
