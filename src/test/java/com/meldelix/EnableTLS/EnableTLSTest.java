/*
 * Checks that EnableTLS._EnableTLS returns an empty string once Play services is installed, and
 * before that a trace naming GooglePlayServicesNotAvailableException.
 */
package com.meldelix.EnableTLS;

import static org.junit.Assert.*;

import android.app.Activity;

import com.meldelix.GCM.MeldelixGCMManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnableTLSTest {
    @Test
    public void enableTLS() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String trace = EnableTLS._EnableTLS(activity);
        // The trace doubles as the failure message, so a failing run shows what was thrown.
        assertTrue(trace, trace.contains("GooglePlayServicesNotAvailableException"));

        MeldelixGCMManagerTest.installPlayServices(activity);
        assertEquals("", EnableTLS._EnableTLS(activity));
    }
}
