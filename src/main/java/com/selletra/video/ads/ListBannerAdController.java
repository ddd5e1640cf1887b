package com.selletra.video.ads;

import android.view.ViewGroup;

import ad.request.RemoteAdConfig;
import ads.loader.FrameConfig;

import com.selletra.video.extension.AdConfig;

import kotlin.Unit;

public final class ListBannerAdController {
    public static final ListBannerAdController INSTANCE = new ListBannerAdController();
    private static final String adUnitId = AdConfig.INSTANCE.getAdResultMedium();
    private static final FrameConfig adSize = new FrameConfig(0, 0, 0, 6, null);

    private ListBannerAdController() {}

    /**
     * Shows the result-medium unit with the shared size config. Does nothing once AdDayClicks
     * reaches its day limit.
     */
    public final void showBanner(ViewGroup adContainer) {
        AdBlockGuard.runUnlessAdBlocked(() -> {
            RemoteAdConfig.showAds$default(RemoteAdConfig.INSTANCE, adUnitId, adContainer, adSize, null,
                    AdDayClicks.INSTANCE, false, 8, null);
            return Unit.INSTANCE;
        });
    }
}
