/*
 * Holds process-wide AppLovin MAX settings parsed from the manager's mediation parameters and
 * applies them to banner, interstitial and rewarded ads as MAX extra parameters. setup fills the
 * static fields. The adapters call the matching setExtraParameters overload while loading, so each
 * adapter sees the values from the most recent setup. Before any setup the fields hold Java
 * defaults rather than the values from resetToDefaults: auto retries are not disabled and the
 * cache capacity is 0.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import android.content.Context;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

/**
 * Sets extra parameters on AppLovin MAX ads from the mediation parameters
 */
public class AppLovinMediationParameters {
    private static final String LOG_TAG = "AppLovinMediationParameters";
    protected static final String TRUE_PARAMETER_VALUE = "true";
    /**
     * Map from the most recent setup that found mediation parameters enabled;
     * parseMediationParameters reads only this map.
     */
    private static Map<String, String> mediationParameters;

    // MAX ad options
    public static final String DISABLE_AUTO_RETRIES_PARAMETER_NAME = "disable_auto_retries";
    public static final String DISABLE_PRECACHE_PARAMETER_NAME = "disable_precache";
    private static final String ALLOW_PAUSE_AUTO_REFRESH_IMMEDIATELY_PARAMETER_NAME =
            "allow_pause_auto_refresh_immediately";

    // Mediation parameter keys
    private static final String DISABLE_BANNER_PRECACHE = "ALMBanDisablePrecache";
    private static final String INTERSTITIAL_CACHE_CAPACITY = "ALMi12CacheCapacity";
    private static final String DEBUG_LOGGING_ENABLED = "ALMDebugLoggingEnabled";
    private static final String DISABLE_AUTO_RETRIES_ENABLED = "ALMDisableAutoRetries";

    // Current mediation parameter values
    private static boolean mDisableBannerPrecache;
    private static int mInterstitialCacheCapacity;
    private static boolean mDebugLoggingEnabled;
    private static boolean mDisableAutoRetries;

    /**
     * Initializes the mediation parameters, either to default values or to values parsed from the mediation
     * parameters.
     *
     * @param context the application context
     */
    public static void setup(Context context) {
        AppLovinSdkSettings sdkSettings = AppLovinSdk.getInstance(context).getSettings();

        // Returning here skips resetToDefaults, so the fields keep whatever an earlier setup left
        // in them.
        if (sdkSettings == null) {
            AdLog.d(LOG_TAG, "setup: AppLovinSdkSettings is null, will not toggle AppLovin features");
            return;
        }

        // Defaults are applied before the enabled check, so a run with parameters disabled still
        // leaves known values.
        resetToDefaults();

        if (!MeldelixAdsManager.isMediationParametersEnabled()) {
            AdLog.d(LOG_TAG,
                    "Received mediation parameters that are null, empty, or EOS experiment is disabled. Defaults will "
                            + "be used");
            return;
        }

        mediationParameters = MeldelixAdsManager.getMediationParameters();
        parseMediationParameters();
        // Verbose logging is set only when parameters were parsed; the defaults path leaves the
        // SDK setting as it was.
        sdkSettings.setVerboseLogging(mDebugLoggingEnabled);
    }

    /**
     * Boolean.parseBoolean yields false for a missing key or for any text other than a
     * case-insensitive true, so absent keys do not keep their defaults. For example, a map without
     * ALMDisableAutoRetries turns mDisableAutoRetries from true to false.
     */
    private static void parseMediationParameters() {
        // Banner precache
        mDisableBannerPrecache = Boolean.parseBoolean(mediationParameters.get(DISABLE_BANNER_PRECACHE));
        AdLog.d(LOG_TAG, "MAX extra parameter - disable_precache set to " + mDisableBannerPrecache);

        // Debug logging enabled
        mDebugLoggingEnabled = Boolean.parseBoolean(mediationParameters.get(DEBUG_LOGGING_ENABLED));

        // Disable auto retries
        mDisableAutoRetries = Boolean.parseBoolean(mediationParameters.get(DISABLE_AUTO_RETRIES_ENABLED));
        AdLog.d(LOG_TAG, "MAX extra parameter - disable_auto_retries set to " + mDisableAutoRetries);

        // Interstitial cache capacity
        String capacityString = mediationParameters.get(INTERSTITIAL_CACHE_CAPACITY);
        // A missing capacity key keeps the value from resetToDefaults, which is 10, and "abc"
        // falls back to 10. Any int, including 0 or a negative number, is stored as given.
        if (capacityString != null) {
            try {
                mInterstitialCacheCapacity = Integer.parseInt(capacityString);
            } catch (NumberFormatException e) {
                AdLog.d(LOG_TAG, "Invalid value provided for I12 Cache Capacity: " + capacityString);
                mInterstitialCacheCapacity = 10;
            }
        }
    }

    /**
     * Auto retries default to disabled, while the other two flags default to off and capacity to
     * 10.
     */
    protected static void resetToDefaults() {
        mDisableBannerPrecache = false;
        mInterstitialCacheCapacity = 10;
        mDebugLoggingEnabled = false;
        mDisableAutoRetries = true;
    }

    public static boolean getDisableBannerPrecache() {
        return mDisableBannerPrecache;
    }

    public static int getInterstitialCacheCapacity() {
        return mInterstitialCacheCapacity;
    }

    public static boolean isDebugLoggingEnabled() {
        return mDebugLoggingEnabled;
    }

    public static boolean autoRetriesDisabled() {
        return mDisableAutoRetries;
    }

    public static void setExtraParameters(AppLovinBannerCreativeAdapter adapter) {
        // Expects getBannerAd to return the ad being loaded, since every setter below is applied
        // to it directly. The pause-immediately flag and stopAutoRefresh are applied on every
        // call, while the other two flags depend on parsed values.
        MaxAdView bannerAd = adapter.getBannerAd();

        // Disable auto retries unless the bid floor is coming from the prescribed bid floor.
        if (shouldDisableAutoRetries()) {
            bannerAd.setExtraParameter(DISABLE_AUTO_RETRIES_PARAMETER_NAME, TRUE_PARAMETER_VALUE);
        }

        // Disable banner precache if configured
        if (mDisableBannerPrecache) {
            bannerAd.setExtraParameter(DISABLE_PRECACHE_PARAMETER_NAME, TRUE_PARAMETER_VALUE);
        }

        // Allow auto-refresh to be paused immediately
        bannerAd.setExtraParameter(ALLOW_PAUSE_AUTO_REFRESH_IMMEDIATELY_PARAMETER_NAME, TRUE_PARAMETER_VALUE);

        // Stop any auto-refresh timer
        bannerAd.stopAutoRefresh();
    }

    public static void setExtraParameters(AppLovinInterstitialCreativeAdapter adapter) {
        // Uses the same auto-retry rule as banners; interstitials and rewarded ads get no precache
        // or refresh settings here.
        MaxInterstitialAd interstitialAd = adapter.getInterstitialAd();
        if (shouldDisableAutoRetries()) {
            interstitialAd.setExtraParameter(DISABLE_AUTO_RETRIES_PARAMETER_NAME, TRUE_PARAMETER_VALUE);
        }
    }

    public static void setExtraParameters(AppLovinRewardedCreativeAdapter adapter) {
        MaxRewardedAd rewardedAd = adapter.getRewardedAd();
        if (shouldDisableAutoRetries()) {
            rewardedAd.setExtraParameter(DISABLE_AUTO_RETRIES_PARAMETER_NAME, TRUE_PARAMETER_VALUE);
        }
    }

    /**
     * For example, with the default flag of true, retries are disabled only while
     * AppLovinBidFloorParameters reports no prescribed bid floor. Once it reports one, the flag is
     * ignored and the parameter is not set.
     */
    private static boolean shouldDisableAutoRetries() {
        return mDisableAutoRetries && !AppLovinBidFloorParameters.shouldUsePrescribedBidFloor();
    }
}
