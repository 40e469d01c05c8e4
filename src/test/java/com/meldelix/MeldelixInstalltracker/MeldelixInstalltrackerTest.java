/*
 * Tests the device-id answers MeldelixInstalltracker sends to the game. setUp grants phone-state
 * and Wi-Fi-state permissions and gives the Wi-Fi connection a fixed MAC. Each test reads the JSON
 * replies back from the Unity log. One test fills in every id; the other clears ANDROID_ID to
 * check what is sent in its place.
 */
package com.meldelix.MeldelixInstalltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MeldelixInstalltrackerTest {
    private static final String MAC = "a4:5e:60:c1:22:3b";
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void setUp() {
        // Granted up front so the tracker can query the telephony and Wi-Fi managers for the ids
        // checked below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress(MAC);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void answersTheGameWithTheDeviceIds() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ec1a1d0f00d");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("350000000000001");
        shadowOf(tm).setNetworkOperatorName("Carrier");
        // The referrer goes through the INSTALL_REFERRER broadcast that ReferralReceiver handles.
        // The looper is idled so the referrer is stored before the args are read.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
        shadowOf(Looper.getMainLooper()).idle();

        MeldelixInstalltracker.GetAndroidId(activity, "k1");
        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "k2");
        // Replies come back in call order: GetAndroidId's first, then the default args.
        List<JSONObject> replies = replies();
        assertEquals("k1", replies.get(0).getString("callbackKey"));
        assertEquals("5ec1a1d0f00d", replies.get(0).getJSONObject("response").getString("data"));
        assertEquals("k2", replies.get(1).getString("callbackKey"));
        JSONObject r = replies.get(1).getJSONObject("response");
        // snuId, zDID and androidId all come from ANDROID_ID, and odin1 is its SHA-1 in lowercase
        // hex. deviceId and imei come from the telephony device id, and installReferrer from the
        // stored referrer.
        String[][] expected = {{"snuId", "5ec1a1d0f00d"}, {"zDID", "5ec1a1d0f00d"}, {"androidId", "5ec1a1d0f00d"},
                {"bundleId", "com.meldelix.hititrich"}, {"appVersion", "1.0"}, {"deviceName", Build.MODEL},
                {"deviceVersion", Build.VERSION.RELEASE}, {"mobileCarrier", "Carrier"}, {"deviceId", "350000000000001"},
                {"imei", "350000000000001"}, {"odin1", sha1("5ec1a1d0f00d")}, {"macId", MAC},
                {"installReferrer", "utm_source=ads"}};
        for (String[] e : expected) {
            // The key is the failure message, so a failing run names the field.
            assertEquals(e[0], e[1], r.getString(e[0]));
        }
    }

    @Test
    public void withoutAndroidIdTheSaltedMacStandsIn() throws Exception {
        // With ANDROID_ID null, androidId becomes the SHA-1 of the MAC followed by a fixed salt,
        // and odin1 hashes that again. deviceId falls back to Build.SERIAL and zDID is empty.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "k");
        JSONObject r = replies().get(0).getJSONObject("response");
        String salted = sha1(MAC + "a685664e2d0552c906d6ed0da38bc246cb16c036");
        assertEquals(salted, r.getString("androidId"));
        assertEquals(sha1(salted), r.getString("odin1"));
        assertEquals(Build.SERIAL, r.getString("deviceId"));
        assertEquals("", r.getString("zDID"));
        // No referrer broadcast was sent in this test, so the key is left out.
        assertFalse(r.has("installReferrer"));
    }

    private static List<JSONObject> replies() throws Exception {
        // Idled first, so that replies posted to the main thread have reached the log.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> replies = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            // Each log line is the Unity method, a space, then the JSON reply.
            replies.add(new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1)));
        }
        return replies;
    }

    private static String sha1(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes())) {
            // %02x writes each byte as two lowercase hex digits, padding values below 0x10 with a
            // leading zero, so 0x0a becomes "0a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
