package com.selletra.video.ads;

import android.view.ViewGroup;

import ad.request.RemoteAdConfig;
import ads.loader.FrameConfig;

import com.selletra.video.extension.AdConfig;

import kotlin.Unit;

public final class EditorBannerAdController {
    public static final EditorBannerAdController INSTANCE = new EditorBannerAdController();
    /**
     * Same unit as the result and preview controllers and BannerAdController.showBanner. The call
     * is skipped once the day limit is reached.
     */
    private static final String adUnitId = AdConfig.INSTANCE.getAdCommonMedium();
    private static final FrameConfig adSize = new FrameConfig(0, 0, 0, 6, null);

    private EditorBannerAdController() {}

    public final void showBanner(ViewGroup adContainer) {
        AdBlockGuard.runUnlessAdBlocked(() -> {
            RemoteAdConfig.showAds$default(RemoteAdConfig.INSTANCE, adUnitId, adContainer, adSize, null,
                    AdDayClicks.INSTANCE, false, 8, null);
            return Unit.INSTANCE;
        });
    }
}
