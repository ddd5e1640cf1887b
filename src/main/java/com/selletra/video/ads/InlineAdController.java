/*
 * Shows the main banner unit in a container with a frame colored from AdFrameColor, and skips this
 * once the daily click limit is hit.
 */
package com.selletra.video.ads;

import android.view.ViewGroup;

import ad.request.RemoteAdConfig;
import ads.loader.AdViewBase.FrameConfig;

import com.selletra.video.extension.AdConfig;
import com.library.util.ResourceUtilKt;

import ads.AdFrameColor;

import kotlin.Unit;

public final class InlineAdController {
    public static final InlineAdController INSTANCE = new InlineAdController();

    private InlineAdController() {}

    public final void showInline(ViewGroup adContainer) {
        AdBlockGuard.runUnlessAdBlocked(() -> {
            // Unlike the sibling controllers, this one looks up the unit id and builds the frame
            // anew on each call rather than caching them in fields.
            RemoteAdConfig.INSTANCE.showAds(AdConfig.instance.getAdMainBanner(), adContainer,
                    new FrameConfig(0, ResourceUtilKt.getColor(AdFrameColor.resId), 0), null, AdDayClicks.INSTANCE, false);
            return Unit.INSTANCE;
        });
    }
}
