package com.selletra.video.ads;

import android.view.ViewGroup;

import ad.request.RemoteAdConfig;
import ads.loader.FrameConfig;

import com.selletra.video.extension.AdConfig;

import kotlin.Unit;

public final class PreviewBannerAdController {
    public static final PreviewBannerAdController INSTANCE = new PreviewBannerAdController();
    /**
     * Same unit as the result and editor controllers and BannerAdController.showBanner. The call
     * is skipped once the day limit is reached.
     */
    private static final String adUnitId = AdConfig.INSTANCE.getAdCommonMedium();
    private static final FrameConfig adSize = new FrameConfig(0, 0, 0, 6, null);

    private PreviewBannerAdController() {}

    public final void showBanner(ViewGroup adContainer) {
        AdBlockGuard.runUnlessAdBlocked(() -> {
            RemoteAdConfig.showAds$default(RemoteAdConfig.INSTANCE, adUnitId, adContainer, adSize, null,
                    AdDayClicks.INSTANCE, false, 8, null);
            return Unit.INSTANCE;
        });
    }
}
