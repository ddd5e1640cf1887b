/*
 * Shows the common medium banner unit in a container with an AdFrameColor frame unless the daily
 * click limit is reached.
 */
package com.selletra.video.ads;

import android.view.ViewGroup;

import ad.request.RemoteAdConfig;
import ads.loader.AdViewBase.FrameConfig;

import com.selletra.video.extension.AdConfig;
import com.library.util.ResourceUtilKt;

import ads.AdFrameColor;

import kotlin.Unit;

public final class PreviewBannerAdController {
    public static final PreviewBannerAdController INSTANCE = new PreviewBannerAdController();
    private static final String adUnitId = AdConfig.instance.getAdCommonMedium();
    private static final FrameConfig frameConfig = new FrameConfig(0, ResourceUtilKt.getColor(AdFrameColor.resId), 0);

    private PreviewBannerAdController() {}

    /**
     * This is an instance method, so callers go through INSTANCE, while the unit id and frame are
     * static and built once at class load.
     */
    public final void showBanner(ViewGroup adContainer) {
        AdBlockGuard.runUnlessAdBlocked(() -> {
            RemoteAdConfig.INSTANCE.showAds(adUnitId, adContainer,
                    frameConfig, null, AdDayClicks.INSTANCE, false);
            return Unit.INSTANCE;
        });
    }
}
