/*
 * Asks Google Play services to install or update the device's security provider, then builds a
 * TLSv1.2 context and engine. It returns an empty string on success and the exception's stack
 * trace as text when any step fails.
 */
package com.meldelix.EnableTLS;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class EnableTLS {
    public static String _EnableTLS(Activity activity) {

        Log.d("TLS PLUGIN", "Plugin Start");
        try {
            ProviderInstaller.installIfNeeded(activity);
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null key managers, trust managers and random source make the context use the
            // platform defaults.
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
            return "";
        }
        catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {
            return Log.getStackTraceString(e);
        }
    }
}
