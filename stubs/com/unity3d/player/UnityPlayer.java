// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt): holds the game's
// activity and writes each message meant for a game object to the Android log under one tag.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The tag under which every UnitySendMessage call is logged. */
    public static final String LOG_TAG = "UnitySendMessage";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(LOG_TAG, gameObject + "." + method + " " + message);
    }
}
