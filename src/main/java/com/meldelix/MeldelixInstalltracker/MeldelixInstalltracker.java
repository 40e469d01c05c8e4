/*
 * Gathers device and app identifiers on the UI thread and hands them to a Unity scene as JSON
 * through UnitySendMessage. Each public entry point takes the calling Activity and a callbackKey.
 * It builds a map whose "callbackKey" entry echoes that key and whose "response" entry holds the
 * collected values, serializes it with Gson, and sends it to the fixed object and method in
 * mUnityObject and mUnityMethod. The private helpers read the telephony device id or build serial,
 * the Wi-Fi MAC, the secure Android ID and a content-provider value, and hash identifiers with
 * SHA-1 into lowercase hex.
 */
package com.meldelix.MeldelixInstalltracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

public class MeldelixInstalltracker {

    /**
     * Queried by getAttributionId, which asks only for the column named by
     * ATTRIBUTION_ID_COLUMN_NAME and reads the first row.
     */
    private static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    private static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
	/**
	 * Appended to the MAC before hashing in getSaltedMac, so the result is SHA-1 of the MAC plus
	 * this text rather than of the MAC alone.
	 */
	private static final String CASPER_SALT = "a685664e2d0552c906d6ed0da38bc246cb16c036";
    private final static String TAG = "MeldelixInstalltracker";

    /**
     * Every reply goes to this one object and method, so Unity tells replies apart only by the
     * callbackKey inside the JSON.
     */
    private static final String mUnityObject = "MeldelixUnityCallbacks";
    private static final String mUnityMethod = "HandleCallbacks";


    /**
     * Sends only the raw Android ID under response.data, with no MAC fallback and no empty check,
     * so it always replies even when the setting is empty.
     */
    public static void GetAndroidId(final Activity activity,final String callbackKey)
    {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG,"GetAndroidId called!!!");
                final Context context = activity.getApplicationContext();


                // Fetching Android ID
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                Log.d(TAG,"*****AndroidId is: " + androidId);

                final Map<String,Object> messageMap = new HashMap<String,Object>();
                messageMap.put("callbackKey", callbackKey);

                final Map<String,Object> response = new HashMap<String,Object>();
                response.put("data", androidId);
                messageMap.put("response", response);

                // convert map to json
                final Type stringObjectMap = new TypeToken<HashMap<String,Object>>(){}.getType();
                Gson gson = new Gson();
                String jsonResult = gson.toJson(messageMap,stringObjectMap);

                UnityPlayer.UnitySendMessage( mUnityObject, mUnityMethod, jsonResult );
            }
        });


    }


    /**
     * Order matters here: deviceIdValue takes its fallback from androidId before androidId may be
     * replaced by the salted MAC, so deviceId falls back to the unsalted Android ID. For example,
     * with no telephony id, an empty serial, an empty Android ID and a MAC present, deviceId stays
     * empty while androidId becomes the SHA-1 of the MAC plus CASPER_SALT.
     */
    public static void _GetDefaultArgsFromNativeCode(final Activity activity, final String callbackKey)
    {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
                Log.d(TAG,"_GetDefaultArgsFromNativeCode called!!!");
				final Context context = activity.getApplicationContext();
				
				// The id read here becomes the "imei" field, which differs from deviceIdValue
				// whenever getRawDeviceId falls back to the build serial.
				final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				final String carrier = tm.getNetworkOperatorName();
				final String deviceId = tm.getDeviceId();
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                String deviceIdValue =  getRawDeviceId(context);
                if(TextUtils.isEmpty(deviceIdValue))
                {
                   deviceIdValue = androidId;
                }

                if(TextUtils.isEmpty(androidId))
                {
                    androidId = getSaltedMac(context);
                }

                // Returning here means Unity gets no message at all for this callbackKey.
                if(TextUtils.isEmpty(androidId))
                {
                    Log.e(TAG, "No valid device unique identifier found!");
                    return;
                }

				// find zid
				String zid = getZDID(context);
				// zid is set to an empty string so snuId and zDID carry "" rather than null.
				if(TextUtils.isEmpty(zid))
                {
                    zid = "";
                }
				final Map<String,Object> messageMap = new HashMap<String,Object>();
                messageMap.put("callbackKey", callbackKey);

                final Map<String,Object> response = new HashMap<String,Object>();
				// Any exception in this block, such as getPackageInfo failing, leaves "response"
				// out of messageMap; Unity then gets "responseError" with the exception message
				// instead.
				try {

					final String bundleId = context.getApplicationInfo().packageName;
					// String.valueOf turns a null versionName into the text "null".
					final String appVersion = String.valueOf(context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionName);
					final String referrer = ReferralReceiver.getReferralString(context);
					final String fbAttributionId = getAttributionId(context);
					// we are putting zid for both
					response.put("snuId", zid);
					response.put("zDID", zid);
					response.put("bundleId", bundleId);
					response.put("appVersion", appVersion);
					response.put("deviceName", Build.MODEL);
					response.put("deviceVersion", Build.VERSION.RELEASE);
					response.put("mobileCarrier", carrier);
					response.put("deviceId", deviceIdValue);
					response.put("imei", deviceId);
					// androidId may already be the salted-MAC hash at this point, in which case
					// odin1 is a hash of that hash.
					response.put("odin1", getSHA1(androidId));
                    response.put("macId", getMacAddress(context));
					response.put("androidId", androidId);
					response.put("installReferrer", referrer);
					// facebook
					
					response.put("fbAttrId", fbAttributionId);
					messageMap.put("response",response);

				} catch (Exception e) {
					e.printStackTrace();
					messageMap.put("responseError",  e.getMessage());

				}

				// convert map to json
				final Type stringObjectMap = new TypeToken<HashMap<String,Object>>(){}.getType();
				Gson gson = new Gson();
				String jsonResult = gson.toJson(messageMap,stringObjectMap);
                Log.d(TAG,"******sending back the _GetDefaultArgsFromNativeCode in android: " + jsonResult);
				UnityPlayer.UnitySendMessage( mUnityObject, mUnityMethod, jsonResult );
			} 
			});
			
			
	}

	
    /**
     * Returns null when the provider is absent, has no row, or the query throws. The finally block
     * closes the cursor on every path, including the early return.
     */
    private static String getAttributionId(Context context) {
        String attributionId = null;

        Cursor c = null;
        try {
            String[] projection = {ATTRIBUTION_ID_COLUMN_NAME};
            c = context.getContentResolver().query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            // If the column is absent, getColumnIndex gives -1; any exception from the read is
            // caught below and the method returns null.
            attributionId = c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
        } catch (Exception e) {
            Log.w(TAG, "Exception getting facebook id:" + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return attributionId;
    }

    /**
     * Catching Throwable means a missing permission or absent service yields null instead of
     * ending the UI-thread runnable.
     */
    private static String getMacAddress(Context context) {
        String mac = null;
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                WifiInfo info = manager.getConnectionInfo();
                if (info != null) {
                    mac = info.getMacAddress();
                }
            }
        } catch (Throwable thr) {
            Log.w(TAG, "Error getting wifi mac address", thr);
        }

        return mac;
    }

    /**
     * Get the device id reported by the telephony manager, falling back to the
     * build serial on 2.3+ devices when it is empty.
     *
     * @param context The current context
     * @return The device id, if present
     */
    @SuppressLint("NewApi")
	private static String getRawDeviceId (Context context) {
        final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = tm.getDeviceId();
        Log.d(TAG,"TelephonyManager: deviceID - {0}, " + deviceId);

        // Fall back to the serial on 2.3+ devices
        if (TextUtils.isEmpty(deviceId) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Log.d(TAG,"Trying to get serial of 2.3+ device...");
            deviceId = android.os.Build.SERIAL;
            Log.d(TAG,"SERIAL: deviceID - {0}," + deviceId);
        }

        return deviceId;
    }
    /**
     * Get the sha1 hash of the given string as lowercase hex.
     *
     * @param unique The unique string to hash.
     * @return The hash of the unique string, if valid, null otherwise.
     */
    private static String getSHA1 (final String unique) {

        // Make sure the unique is valid
        if (!TextUtils.isEmpty(unique)) {

            // Create the SHA1 instance
            MessageDigest sha1 = null;
            try {
                sha1 = MessageDigest.getInstance("SHA1");
            } catch (NoSuchAlgorithmException nsae) {
                Log.e(TAG, "Error instantiating SHA1", nsae);
            }

            // If SHA1 is valid, update the digest and return the output
            if (sha1 != null) {
                // getBytes uses the platform default charset, so the digest of non-ASCII input
                // depends on that charset.
                sha1.update(unique.getBytes());
                return byteArray2Hex(sha1.digest());
            }
        }
        return null;
    }

	/**
	 * Each byte is written as two lowercase hex digits, with negative bytes taken as unsigned. For
	 * example, -1 becomes "ff", so a 20-byte SHA-1 digest gives 40 characters.
	 */
	private static String byteArray2Hex(final byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}

	/**
	 * Returns null when no MAC is available, so callers' isEmpty checks treat this as no
	 * identifier.
	 */
	private static String getSaltedMac(Context context) {
		String mac = getMacAddress(context);
		if (TextUtils.isEmpty(mac)) {
			return null;
		}
		return getSHA1(mac + CASPER_SALT);
	}
	private static String getZDID(final Context appContext) {
		String ZDID = null;
		// Attempt to get the ZDID if it has not yet been found and
		// the version of android is 2.3 (Gingerbread) or higher.

		if (TextUtils.isEmpty(ZDID) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Log.d(TAG,"Trying to get android id of 2.3+ device...");
			ZDID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			Log.d(TAG,"ZID: android id - {0}," + ZDID);
		} else {
			ZDID = getSaltedMac(appContext);
		}
		return ZDID;
	}
    }
