/*
 * Preloads and shows the picker banner ad unit from remote config. preloadAd requests ads for the
 * same unit whose presence showIfReady checks with hasActiveAd. Both paths do nothing once the
 * daily click limit is reached.
 */
package com.selletra.video.ads;

import android.view.ViewGroup;

import ad.request.RemoteAdConfig;
import ads.loader.AdViewBase.FrameConfig;

import com.selletra.video.extension.AdConfig;

import kotlin.Unit;

public final class CheckedAdController {
    public static final CheckedAdController INSTANCE = new CheckedAdController();
    private static final String adUnitId = AdConfig.instance.getAdPickerBanner();
    private static final FrameConfig frameConfig = new FrameConfig();

    private CheckedAdController() {}

    public static final void preloadAd() {
        AdBlockGuard.runUnlessAdBlocked(() -> {
            RemoteAdConfig.INSTANCE.preloadAds(adUnitId);
            return Unit.INSTANCE;
        });
    }

    /**
     * Like every other show, nothing is shown past the day's click limit.
     * @return 是否成功
     */
    public static final boolean showIfReady(ViewGroup adContainer) {
        // Both conditions must hold. The click limit is checked first, so a capped day never calls
        // hasActiveAd, and false tells the caller the container was left untouched.
        boolean isReady = AdDayClicks.INSTANCE.isUnderDayLimit() && RemoteAdConfig.INSTANCE.hasActiveAd(adUnitId);
        if (isReady) {
            RemoteAdConfig.INSTANCE.showAdsFromConfig(adUnitId, adContainer, frameConfig, null,
                    AdDayClicks.INSTANCE, false);
        }
        return isReady;
    }
}
