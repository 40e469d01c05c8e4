/*
 * True only when Google Play services reports SUCCESS; any other status, such as missing or
 * outdated, counts as unavailable.
 */
package com.meldelix.messaging.notifications;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class FirebaseHelper {
    public static boolean checkPlayServices(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
