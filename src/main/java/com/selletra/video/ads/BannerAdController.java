package com.selletra.video.ads;

import android.view.ViewGroup;

import ad.request.RemoteAdConfig;
import ads.loader.FrameConfig;

import com.selletra.video.extension.AdConfig;

import kotlin.Unit;

/**
 * Singleton for banner and preload calls. Every call runs only while AdDayClicks is under its day
 * limit.
 */
public final class BannerAdController {
    public static final BannerAdController INSTANCE = new BannerAdController();
    /**
     * Read once at class load. preloadAd and loadBanner use this unit.
     */
    private static final String adUnitId = AdConfig.INSTANCE.getAdResultInterstitial();
    private static final FrameConfig adSize = new FrameConfig(0, 0, 0, 6, null);

    private BannerAdController() {}

    public final String getAdUnitId() {
        return adUnitId;
    }

    public final void preloadAd() {
        AdBlockGuard.runUnlessAdBlocked(() -> {
            RemoteAdConfig.INSTANCE.preloadAds(INSTANCE.getAdUnitId());
            return Unit.INSTANCE;
        });
    }

    public final void showBanner(ViewGroup adContainer) {
        AdBlockGuard.runUnlessAdBlocked(() -> {
            // Shows the common medium unit rather than adUnitId, so preloadAd preloads a different
            // unit than this one shows.
            RemoteAdConfig.showAds$default(RemoteAdConfig.INSTANCE, AdConfig.INSTANCE.getAdCommonMedium(), adContainer,
                    adSize, null, AdDayClicks.INSTANCE, false, 8, null);
            return Unit.INSTANCE;
        });
    }

    public final void loadBanner(ViewGroup adContainer) {
        AdBlockGuard.runUnlessAdBlocked(() -> {
            RemoteAdConfig.showAdsFromConfig$default(RemoteAdConfig.INSTANCE, INSTANCE.getAdUnitId(), adContainer,
                    null, null, null, false, 60, null);
            return Unit.INSTANCE;
        });
    }
}
