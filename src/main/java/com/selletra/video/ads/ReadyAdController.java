/*
 * Manages the output interstitial unit. preloadAd requests ads for it, isReady reports whether one
 * is available, and loadBanner shows it in a container from its remote config.
 */
package com.selletra.video.ads;

import android.view.ViewGroup;

import ad.request.RemoteAdConfig;

import com.selletra.video.extension.AdConfig;

import kotlin.Unit;

public final class ReadyAdController {
    public static final ReadyAdController INSTANCE = new ReadyAdController();
    public static final String adUnitId = AdConfig.instance.getAdOutputInterstitial();

    private ReadyAdController() {}

    public static final String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Checks availability only and does not consult the daily click limit, so loadBanner may still
     * do nothing after this returns true.
     */
    public static final boolean isReady() {
        return RemoteAdConfig.INSTANCE.hasActiveAd(adUnitId);
    }

    public static final void preloadAd() {
        AdBlockGuard.runUnlessAdBlocked(() -> {
            RemoteAdConfig.INSTANCE.preloadAds(adUnitId);
            return Unit.INSTANCE;
        });
    }

    public static final void loadBanner(ViewGroup adContainer) {
        AdBlockGuard.runUnlessAdBlocked(() -> {
            RemoteAdConfig.INSTANCE.showAdsFromConfig(adUnitId, adContainer);
            return Unit.INSTANCE;
        });
    }
}
