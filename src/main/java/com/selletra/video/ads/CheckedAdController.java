package com.selletra.video.ads;

import android.view.ViewGroup;

import ad.request.RemoteAdConfig;
import ads.loader.FrameConfig;

import com.selletra.video.extension.AdConfig;

import kotlin.Unit;

public final class CheckedAdController {
    public static final CheckedAdController INSTANCE = new CheckedAdController();
    private static final String adUnitId = AdConfig.INSTANCE.getAdPickerBanner();
    private static final FrameConfig adSize = new FrameConfig(0, 0, 0, 7, null);

    private CheckedAdController() {}

    public final void preloadAd() {
        AdBlockGuard.runUnlessAdBlocked(() -> {
            RemoteAdConfig.INSTANCE.preloadAds(adUnitId);
            return Unit.INSTANCE;
        });
    }

    /**
     * @return 是否成功
     */
    public final boolean showIfReady(ViewGroup adContainer) {
        RemoteAdConfig adConfig = RemoteAdConfig.INSTANCE;
        String unitId = adUnitId;
        boolean isReady = adConfig.hasActiveAd(unitId);
        if (isReady) {
            RemoteAdConfig.showAdsFromConfig$default(adConfig, unitId, adContainer, adSize, null,
                    AdDayClicks.INSTANCE, false, 8, null);
        }
        return isReady;
    }
}
