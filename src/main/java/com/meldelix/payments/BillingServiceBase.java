package com.meldelix.payments;

import android.content.Intent;

/**
 * A store's billing service as the game calls it. Answers go to the game object as Unity messages
 * on the callback methods below.
 */
public abstract class BillingServiceBase {
    // The Unity methods of the game object that receive the answers.
    public static final String OnIAPInitializationCallback = "OnIAPInitializationCallback";
    public static final String OnIAPGetProductsCallback = "OnIAPGetProductsCallback";
    public static final String OnIAPPurchaseCallback = "OnIAPPurchaseCallback";
    public static final String OnIAPFinishPurchaseCallback = "OnIAPFinishPurchaseCallback";

    public abstract boolean bindService();

    public abstract void unbindService();

    public abstract void getItemSkus(String idsJson);

    public abstract void purchase(String purchaseData);

    public abstract void getPurchases(String shouldForceUpdateJson);

    public abstract void consume(String payload);

    /** Hands an activity result to the service; true when the service took it. */
    public abstract boolean handleActivity(int requestCode, int resultCode, Intent data);
}
