package com.meldelix.MeldelixUnityActivity;

import android.content.Context;

public class MeldelixUnityUtils {
    /**
     * True when the named class loads, so callers can pass over libraries that a build leaves out.
     */
    public static boolean isClass(Context context, String className) {
        try {
            Class.forName(className, false, context.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
