package com.selletra.video.ads;

import android.view.ViewGroup;

import ad.request.RemoteAdConfig;

import com.selletra.video.extension.AdConfig;

import kotlin.Unit;

public final class ReadyAdController {
    public static final ReadyAdController INSTANCE = new ReadyAdController();
    /**
     * Unit id is fixed at class load. preloadAd, isReady and loadBanner all use it.
     */
    private static final String adUnitId = AdConfig.INSTANCE.getAdOutputInterstitial();

    private ReadyAdController() {}

    public final String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Unlike the other methods, this check is not gated by AdBlockGuard, so it runs even after the
     * day limit is reached.
     */
    public final boolean isReady() {
        return RemoteAdConfig.INSTANCE.hasActiveAd(adUnitId);
    }

    public final void preloadAd() {
        AdBlockGuard.runUnlessAdBlocked(() -> {
            RemoteAdConfig.INSTANCE.preloadAds(INSTANCE.getAdUnitId());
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
