/*
 * Loads and shows an AppLovin MAX rewarded ad for a CreativeAdapterDelegate and forwards MAX load,
 * display, click and reward callbacks to it. loadAd destroys any earlier instance, obtains a new
 * one for getVic() and registers this adapter as listener. It then applies extra parameters and
 * either loads directly or leaves loading to the Amazon result hooks. The load and display-failure
 * callbacks hand the delegate details built from the MaxAd and MaxError, and onUserRewarded is the
 * only path to credit.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

public class AppLovinRewardedCreativeAdapter extends BaseAppLovinCreativeAdapter implements MaxRewardedAdListener {

    private static final String LOG_TAG = "AppLovinRewardedCreativeAdapter";

    private MaxRewardedAd mRewardedAd;

    AppLovinRewardedCreativeAdapter(LineItem lineitem, CreativeAdapterDelegate delegate,
                                    AdReportService adReportService, AdConfiguration adConfiguration) {
        super(lineitem, delegate, adReportService, adConfiguration);
    }

    @Override
    protected String getReportingAdType() {
        return ":RWD";
    }

    @Override
    public void showAd(AdContainer adContainer) {
        // Not needed
    }

    @Override
    public void loadAd(Context applicationContext) {
        // Stored before the delegate check so showDirectAd can cast it to an Activity; without a
        // delegate, no ad is requested.
        mContext = applicationContext;
        if (mDelegate == null) {
            return;
        }

        if (mRewardedAd != null) {
            AdLog.d(LOG_TAG, "Destroying the existing MAX rewarded ad: " + mRewardedAd);
            mRewardedAd.destroy();
        }

        // The field is assigned before setExtraParameters because AppLovinMediationParameters
        // reads the ad back through getRewardedAd.
        mRewardedAd = MaxRewardedAd.getInstance(getVic(), applicationContext);
        mRewardedAd.setListener(this);
        mRewardedAd.setRevenueListener(this);

        setExtraParameters();

        // With Amazon prebid on, only loadedBidsForAmazonSuccess and loadedBidsForAmazonFailed
        // start the MAX load in this class, each after attaching the Amazon outcome as a local
        // extra.
        if (MeldelixAdsManager.isAmazonPrebidEnabled()) {
            loadBidsForAmazon();
        } else {
            mRewardedAd.loadAd();
        }
    }

    @Override
    protected void setExtraParameters() {
        AppLovinMediationParameters.setExtraParameters(this);
        AppLovinBidFloorParameters.setExtraParameters(this);
    }

    public MaxRewardedAd getRewardedAd() {
        return mRewardedAd;
    }

    @Override
    protected void loadedBidsForAmazonSuccess(Object integrationData) {
        // A null ad, such as after destroyAd, drops the Amazon result and skips loading.
        if (mRewardedAd == null) {
            return;
        }

        mRewardedAd.setLocalExtraParameter("amazon_ad_response", integrationData);
        mRewardedAd.loadAd();
    }

    @Override
    protected void loadedBidsForAmazonFailed(Object adError) {
        if (mRewardedAd == null) {
            return;
        }

        mRewardedAd.setLocalExtraParameter("amazon_ad_error", adError);
        mRewardedAd.loadAd();
    }

    @Override
    public void destroyAd() {
        logDebug(LOG_TAG, "destroyAd");
        if (mRewardedAd != null) {
            // Unlike the interstitial adapter, there is no option to keep the MAX instance.
            // Listeners are cleared so late callbacks miss the delegate, and then the instance is
            // always destroyed.
            mRewardedAd.setListener(null);
            mRewardedAd.setRevenueListener(null);
            mRewardedAd.destroy();
            mRewardedAd = null;
        }
        super.destroyAd();
    }

    @Override
    public void showDirectAd(String url) {
        // The url is turned into custom data for the MAX show call, and null is passed for the
        // placement. The context from loadAd must be an Activity and the ad must not have been
        // destroyed.
        String customData = createCustomData(url);

        final Activity activity = (Activity) mContext;
        mRewardedAd.showAd(null, customData, activity);
    }

    /////////////
    // MaxAdListener
    /////////////

    @Override
    public void onAdLoaded(MaxAd ad) {
        super.onAdLoaded(ad);
        if (mDelegate != null) {
            // Load details are built from the MaxAd alone, with no error.
            mDelegate.onLoadedAd(this, createAdLifeCycleCallbackDetailsFromAppLovinObjects(ad, null));
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        if (mDelegate != null) {
            mDelegate.onDisplayedDirectAd(this);
        }
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        if (mDelegate != null) {
            mDelegate.onDirectAdClosed(this);
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        onAdClick(ad.getAdUnitId());
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        mAdUnitId = adUnitId;
        if (mDelegate != null) {
            // The ad unit id is saved first because no MaxAd is available on failure, so the
            // details carry only the error.
            mDelegate.onFailedToLoadAd(this, error.getMessage(), createAdLifeCycleCallbackDetailsFromAppLovinObjects(null,
                    error));
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        if (mDelegate != null) {
            mDelegate.onFailedToDisplayDirectAd(this, createAdLifeCycleCallbackDetailsFromAppLovinObjects(ad, error));
        }
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        if (mDelegate != null) {
            mDelegate.onIncentivizedAdCredit();
        }
    }
}
