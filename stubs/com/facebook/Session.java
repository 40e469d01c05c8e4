// Stand-in for the Facebook SDK 3 Session (sign-in is not rebuilt): the active session, which a
// login activity's result opens.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Session {
    /** The request code of Facebook's login activity. */
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 64206;

    private static Session activeSession;
    private boolean opened;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isOpened() {
        return opened;
    }

    /** Takes the login activity's answer: the session opens when the user signed in. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            return false;
        }
        opened = resultCode == Activity.RESULT_OK;
        return true;
    }
}
