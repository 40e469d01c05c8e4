/*
 * Tests _RegisterForGCM through the answer it sends to Unity. register runs the call with
 * AsyncTasks inline, then parses the JSON from the last MeldelixUnityCallbacks.HandleCallbacks log
 * line. installPlayServices is shared with the other test classes.
 */
package com.meldelix.GCM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeldelixGCMManagerTest {

    /** Installs the Play services app on the Robolectric device. */
    public static void installPlayServices(Context context) {
        // A PackageInfo for the Play services package, installed into Robolectric's package
        // manager, is what the tests use to make Play services present.
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.google.android.gms";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        shadowOf(context.getPackageManager()).installPackage(pi);
    }

    /** Registers as the game does and returns the JSON that reached HandleCallbacks. */
    static JsonObject register(Activity activity, String senderId, String callbackKey) {
        // Runs AsyncTask work on the calling thread, so registration finishes before the main
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MeldelixGCMManager._RegisterForGCM(activity, senderId, callbackKey);
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG);
        // Only the last log line is read, so an earlier registration in the same test does not
        // interfere.
        String msg = logs.get(logs.size() - 1).msg;
        assertTrue(msg.startsWith("MeldelixUnityCallbacks.HandleCallbacks "));
        // The message is the Unity method, a space, then the JSON, so everything after the first
        // space is parsed.
        return JsonParser.parseString(msg.substring(msg.indexOf(' ') + 1)).getAsJsonObject();
    }

    @Test
    public void registerSendsTokenAndStoresIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        installPlayServices(activity);
        JsonObject answer = register(activity, "1234", "k1");
        assertEquals("k1", answer.get("callbackKey").getAsString());
        assertFalse(answer.has("responseError"));
        String token = answer.getAsJsonObject("response").get("deviceToken").getAsString();
        assertFalse(token.isEmpty());
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        // The token is kept under registration_id, next to appVersion 1 for the app version it was
        // issued for.
        assertEquals(token, prefs.getString("registration_id", null));
        assertEquals(1, prefs.getInt("appVersion", 0));
    }

    @Test
    public void registerFailsWithoutPlayServicesOrSender() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without Play services installed, the answer carries responseError and no response.
        JsonObject answer = register(activity, "1234", "k2");
        assertEquals("k2", answer.get("callbackKey").getAsString());
        assertTrue(answer.has("responseError"));
        assertFalse(answer.has("response"));

        installPlayServices(activity);
        // An empty sender id gives an INVALID_SENDER error and stores no token.
        answer = register(activity, "", "k3");
        assertEquals("k3", answer.get("callbackKey").getAsString());
        assertTrue(answer.get("responseError").getAsString().contains("INVALID_SENDER"));
        assertFalse(answer.has("response"));
        assertFalse(activity.getSharedPreferences(activity.getPackageName(), 0).contains("registration_id"));
    }
}
