// Stand-in for Helpshift's Unity delegate (Helpshift is a hosted support service and its SDK is not
// served): a push intent's extras go to HelpshiftUnity.handlePush.
package com.helpshift.supportCampaigns;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.helpshift.unityproxy.HelpshiftUnity;

import java.util.HashMap;
import java.util.Map;

public class UnityAPIDelegate {
    /** The real SDK loads its dex here; the stand-in's classes are already on the class path. */
    public static void installDex(Context context) {
    }

    public static void handlePush(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            data.put(key, extras.getString(key));
        }
        HelpshiftUnity.handlePush(context, data);
    }
}
