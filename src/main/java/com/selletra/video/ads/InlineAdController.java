package com.selletra.video.ads;

import android.view.ViewGroup;

import ad.request.RemoteAdConfig;
import ads.loader.FrameConfig;

import com.selletra.video.extension.AdConfig;

import kotlin.Unit;

public final class InlineAdController {
    public static final InlineAdController INSTANCE = new InlineAdController();

    private InlineAdController() {}

    public final void showInline(ViewGroup adContainer) {
        AdBlockGuard.runUnlessAdBlocked(() -> {
            // A new FrameConfig is built on each call. AdDayClicks is passed here and also gates
            // the call through AdBlockGuard.
            RemoteAdConfig.showAds$default(RemoteAdConfig.INSTANCE, AdConfig.INSTANCE.getAdMainBanner(), adContainer,
                    new FrameConfig(0, 0, 0, 6, null), null, AdDayClicks.INSTANCE, false, 8, null);
            return Unit.INSTANCE;
        });
    }
}
