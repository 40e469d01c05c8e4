/*
 * Loads and shows an AppLovin MAX interstitial for a CreativeAdapterDelegate and turns MAX
 * listener callbacks into delegate calls. loadAd(Context) replaces any earlier MAX instance. The
 * overload then registers this adapter as listener and applies extra parameters through
 * AppLovinMediationParameters and AppLovinBidFloorParameters. It either loads at once or, with
 * Amazon prebid on, leaves the load to the two Amazon result hooks. mInterstitialAd is the state
 * every method shares: showDirectAd needs a loaded instance and an Activity stored in mContext,
 * and destroyAd clears the listeners before dropping the reference.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

public class AppLovinInterstitialCreativeAdapter extends BaseAppLovinCreativeAdapter implements MaxAdListener {

    private static final String LOG_TAG = "AppLovinInterstitialCreativeAdapter";
    protected MaxInterstitialAd mInterstitialAd;

    AppLovinInterstitialCreativeAdapter(LineItem lineitem, CreativeAdapterDelegate delegate,
                                        AdReportService adReportService, AdConfiguration adConfiguration) {
        super(lineitem, delegate, adReportService, adConfiguration);
    }

    @Override
    protected String getReportingAdType() {
        return ":I12";
    }

    @Override
    public void loadAd(Context applicationContext) {
        // The context is stored before the delegate check so showDirectAd can later cast it to an
        // Activity; with no delegate, nothing is created or loaded.
        mContext = applicationContext;
        if (mDelegate == null) {
            return;
        }

        // A repeated load destroys the previous MAX instance rather than reusing it, so each
        // adapter keeps only one live instance.
        if (mInterstitialAd != null) {
            AdLog.d(LOG_TAG, "Destroying the existing MAX interstitial ad: " + mInterstitialAd);
            mInterstitialAd.destroy();
        }

        MaxInterstitialAd interstitialAd = new MaxInterstitialAd(getVic(), applicationContext);
        loadAd(interstitialAd);
    }

    protected void loadAd(MaxInterstitialAd interstitialAd) {
        // The field must be set before setExtraParameters, because AppLovinMediationParameters
        // reads the ad back through getInterstitialAd; setting it later would apply the parameters
        // to the old instance or to null.
        mInterstitialAd = interstitialAd;
        mInterstitialAd.setListener(this);
        mInterstitialAd.setRevenueListener(this);

        setExtraParameters();

        // With Amazon prebid enabled, no MAX load starts here; in this class only
        // loadedBidsForAmazonSuccess and loadedBidsForAmazonFailed call loadAd, each after
        // attaching the Amazon outcome as a local extra.
        if (MeldelixAdsManager.isAmazonPrebidEnabled()) {
            loadBidsForAmazon();
        } else {
            mInterstitialAd.loadAd();
        }
    }

    @Override
    protected void setExtraParameters() {
        AppLovinMediationParameters.setExtraParameters(this);
        AppLovinBidFloorParameters.setExtraParameters(this);
    }

    public MaxInterstitialAd getInterstitialAd() {
        return mInterstitialAd;
    }

    @Override
    protected void loadedBidsForAmazonSuccess(Object integrationData) {
        // A null ad, for example after destroyAd, drops the Amazon result and skips the load.
        if (mInterstitialAd == null) {
            return;
        }

        mInterstitialAd.setLocalExtraParameter("amazon_ad_response", integrationData);
        mInterstitialAd.loadAd();
    }

    @Override
    protected void loadedBidsForAmazonFailed(Object adError) {
        if (mInterstitialAd == null) {
            return;
        }

        // A failed Amazon bid still loads the MAX ad, passing the error under its own key instead
        // of a response.
        mInterstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
        mInterstitialAd.loadAd();
    }

    @Override
    public void destroyAd() {
        destroyAd(true);
    }

    protected void destroyAd(boolean destroyInstance) {
        logDebug(LOG_TAG, "destroyAd");
        if (mInterstitialAd != null) {
            // Listeners are cleared first so late MAX callbacks cannot reach the delegate. When
            // destroyInstance is false the MAX object is only unlinked, not destroyed, and the
            // reference is dropped either way.
            mInterstitialAd.setListener(null);
            mInterstitialAd.setRevenueListener(null);
            if (destroyInstance) {
                mInterstitialAd.destroy();
            }
            mInterstitialAd = null;
        }
        super.destroyAd();
    }

    @Override
    public void showAd(AdContainer adContainer) {
        // Not needed
    }

    @Override
    public void showDirectAd(String url) {
        // Requires that loadAd received an Activity and that destroyAd has not run since;
        // otherwise the cast or the null ad throws.
        Activity activity = (Activity) mContext;
        mInterstitialAd.showAd(activity);
    }

    /////////////
    // MaxAdListener
    /////////////

    @Override
    public void onAdLoaded(MaxAd ad) {
        super.onAdLoaded(ad);
        if (mDelegate != null) {
            // Unlike the rewarded adapter, no callback details are passed to the delegate on load.
            mDelegate.onLoadedAd(this, null);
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
        // The ad unit id is recorded before the delegate is notified, since there is no MaxAd to
        // read it from on failure.
        mAdUnitId = adUnitId;
        if (mDelegate != null) {
            mDelegate.onFailedToLoadAd(this, error.getMessage(), null);
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        if (mDelegate != null) {
            mDelegate.onFailedToDisplayDirectAd(this, null);
        }
    }
}
