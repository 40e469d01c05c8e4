/*
 * Registers the device for cloud messaging on behalf of Unity and reports the outcome back to it.
 * _RegisterForGCM runs on the UI thread, stores the application context for
 * MeldelixGCMIntentService, checks Play Services, and then starts a background registration. The
 * background task saves the new ID together with the app's versionCode in SharedPreferences. Every
 * outcome is serialised by createRegistrationResponse into JSON and sent through
 * UnityPlayer.UnitySendMessage.
 */
package com.meldelix.GCM;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Static bridge called from Unity. Every result goes back as a JSON string to
 * MeldelixUnityCallbacks.HandleCallbacks.
 */
public class MeldelixGCMManager {
    private static final String TAG = "MeldelixGCM";
    /**
     * SharedPreferences keys for the saved registration ID and the versionCode it was saved under.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * The Unity GameObject and method that receive every JSON response.
     */
    private static final String mUnityObject = "MeldelixUnityCallbacks";
    private static final String mUnityMethod = "HandleCallbacks";

    /**
     * Created lazily on the first registration and then shared by later calls.
     */
    private static GoogleCloudMessaging gcm = null;

    /**
     * Entry point for Unity. The callbackKey is echoed back in the response so the caller can
     * match the reply to its request.
     */
    public static void _RegisterForGCM(final Activity activity, final  String senderId, final String callbackKey) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "******Calling _RegisterForGCM" );
                // Must run before any push arrives, since the intent service needs this context to
                // build notifications.
                MeldelixGCMIntentService.currentContext = activity.getApplicationContext();
                if (checkPlayServices(activity)) {

                    Log.d(TAG, "******checkPlayServices is available");        
                    // The stored ID is only logged. Registration below runs whether or not a valid
                    // ID is already saved.
                    String registrationId = getRegistrationId(activity);
                    Log.d(TAG, "******registrationId from getRegistrationId in sharedpreferences is: "+registrationId);

                    registerInBackground(activity,senderId,callbackKey);
                } else {
                    Log.d(TAG, "You cannot register for GCM since the device is not supported");

                    // An unsupported device gets a response with "responseError" and no "response"
                    // entry.
                    String registrationResponse = createRegistrationResponse(null, callbackKey, "You cannot register for GCM since the device is not supported");
                    Log.d(TAG, "******sending back the registrationId after registering with GCM: "+registrationResponse);
                    UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, registrationResponse);
                }
            }
        });
    }

    private static void registerInBackground(final Activity activity, final String senderId, final String callbackKey) {

        // doInBackground does the blocking registration off the UI thread, and onPostExecute
        // delivers the JSON response to Unity back on the UI thread.
        AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                String registrationId = null;
                String errorMessage = null;

                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
                    }
                    // Blocking network call, which is why it runs in doInBackground.
                    registrationId = gcm.register(senderId);
                    Log.d(TAG, "******registrationId from gcm.register is: "+registrationId);

                    Log.d(TAG, "******storing registrationId in sharedpreferences");
                    // Stored only after a successful register, so a failed attempt leaves the
                    // earlier saved ID in place.
                    storeRegistrationId(activity, registrationId);
                } catch (IOException ex) {
                    registrationId = null;
                    // On IOException the response carries only the error text and no deviceToken.
                    errorMessage = "Error while registering for GCM: " + ex.getMessage();
                }

                return createRegistrationResponse(registrationId, callbackKey, errorMessage);
            }

            @Override
            protected void onPostExecute(Object response) {
                String registrationResponse = (String)response;
                Log.d(TAG, "******sending back the registrationId after registering with GCM: "+registrationResponse);
                UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, registrationResponse);
            }

        };

        // The parameters passed here go unused, because doInBackground reads the captured final
        // variables instead.
        asyncTask.execute(activity, senderId, callbackKey);
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Recoverable and unsupported errors are both
     * logged and treated as unavailable.
     */
    private static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.i(TAG, "UserrecoverableError in Google Playservices: " + resultCode);
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
    }

    /**
     * Returns an empty string when no ID is stored or when the stored versionCode differs from the
     * installed one. For example, an ID saved under versionCode 5 reads as "" after an update to
     * 6.
     */
    private static String getRegistrationId(Activity activity) {
        final SharedPreferences prefs = getGCMPreferences(activity);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            registrationId = "";
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new app version.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(activity);
            // An ID saved without a version compares against the default Integer.MIN_VALUE.
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * Saves the ID together with the current versionCode, which getRegistrationId later compares
     * against.
     */
    private static void storeRegistrationId(Activity activity, String regId) {
        final SharedPreferences prefs = getGCMPreferences(activity);
        int appVersion = getAppVersion(activity);
        Log.i(TAG, "Saving regId: " + regId + " on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously. This runs on the background thread, so it does not block
        // the UI.
        editor.commit();
    }

    /**
     * Preferences file named after the application's package, in private mode.
     */
    private static SharedPreferences getGCMPreferences(Activity activity) {
        return activity.getSharedPreferences(activity.getApplicationContext().getPackageName(),
                Context.MODE_PRIVATE);
    }

    /**
     * A NameNotFoundException for the app's own package is turned into an unchecked
     * RuntimeException.
     */
    private static int getAppVersion(Activity activity) {
        try {
            Context context = activity.getApplicationContext();

            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Builds JSON such as {"callbackKey":"k","response":{"deviceToken":"t"}} on success, or
     * {"callbackKey":"k","responseError":"..."} on failure. Both keys can appear together if both
     * arguments are non-null.
     */
    private static String createRegistrationResponse(String token, String callbackKey, String errorMessage) {
        Map<String, Object> responseDictionary = new HashMap<String, Object>();
        responseDictionary.put("callbackKey", callbackKey);

        if(errorMessage != null) {
            responseDictionary.put("responseError", errorMessage);
        }
        if (token != null) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("deviceToken", token);
            responseDictionary.put("response", data);
        }

        // The TypeToken gives Gson the full generic map type, so the nested data map is serialised
        // as a JSON object.
        Type typeObj = new TypeToken<HashMap<String, Object>>(){}.getType();
        return new Gson().toJson(responseDictionary, typeObj);
    }
}
