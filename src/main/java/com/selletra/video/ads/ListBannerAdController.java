/*
 * Shows the result medium banner unit in a given container with an AdFrameColor frame, unless the
 * daily click limit is reached. The unit id and frame are fixed when the class first loads.
 */
package com.selletra.video.ads;

import android.view.ViewGroup;

import ad.request.RemoteAdConfig;
import ads.loader.AdViewBase.FrameConfig;

import com.selletra.video.extension.AdConfig;
import com.library.util.ResourceUtilKt;

import ads.AdFrameColor;

import kotlin.Unit;

public final class ListBannerAdController {
    public static final ListBannerAdController INSTANCE = new ListBannerAdController();
    private static final String adUnitId = AdConfig.instance.getAdResultMedium();
    private static final FrameConfig frameConfig = new FrameConfig(0, ResourceUtilKt.getColor(AdFrameColor.resId), 0);

    private ListBannerAdController() {}

    public static final void showBanner(ViewGroup adContainer) {
        AdBlockGuard.runUnlessAdBlocked(() -> {
            // AdDayClicks is handed to showAds as well, the same object whose limit gates this
            // call.
            RemoteAdConfig.INSTANCE.showAds(adUnitId, adContainer,
                    frameConfig, null, AdDayClicks.INSTANCE, false);
            return Unit.INSTANCE;
        });
    }
}
