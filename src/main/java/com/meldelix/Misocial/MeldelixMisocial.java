package com.meldelix.Misocial;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

public class MeldelixMisocial {
    /**
     * Hands a Facebook login result to the active Facebook session; without one it is dropped.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
