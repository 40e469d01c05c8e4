package com.meldelix.economy;

import android.content.Intent;

import com.meldelix.payments.AmazonBillingService;
import com.meldelix.payments.BillingServiceBase;

/**
 * Holds the game's billing service. The game gets it for its game object once Unity has a
 * current activity; MeldelixUnityActivity hands activity results to it.
 */
public class MeldelixEconomy {
    private static BillingServiceBase billingService;

    /** The billing service answering to the given game object (Amazon's, the only store here). */
    public static BillingServiceBase getBillingService(String gameObjectName) {
        billingService = new AmazonBillingService(gameObjectName);
        return billingService;
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingService != null) {
            billingService.handleActivity(requestCode, resultCode, data);
        }
    }
}
