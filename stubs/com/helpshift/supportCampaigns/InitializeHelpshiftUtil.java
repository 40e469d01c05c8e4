// Stand-in for Helpshift's initialiser (Helpshift is a hosted support service and its SDK is not
// served): there is no account to install, so it only remembers that it ran.
package com.helpshift.supportCampaigns;

import android.content.Context;

public class InitializeHelpshiftUtil {
    static boolean initialized;

    public static void initHelpshift(Context context) {
        initialized = true;
    }
}
