/*
 * Places the splash view in the container at full screen width and splash height. Before that, it
 * attaches a listener that forwards clicks and shows and reports both skip and time-over as a
 * close.
 */
package com.library.ad.pangle;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTSplashAd;
import ads.loader.AdEventHandler;
import ads.loader.AdViewBase;
import com.library.util.AndroidUtilsKt;

public final class PangleSplashAdRenderer extends AdViewBase<TTSplashAd> {
    @Override
    protected boolean bindAdView(ViewGroup container, TTSplashAd adData, AdViewBase.FrameConfig frameConfig) {
        adData.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
            private final String key;

            @Override
            public void onAdClicked(View view, int type) {
                AdEventHandler.instance.sendClick(this.key);
            }

            @Override
            public void onAdShow(View view, int type) {
                AdEventHandler.instance.sendShow(this.key);
            }

            @Override
            public void onAdSkip() {
                AdEventHandler.instance.sendClose(this.key);
            }

            @Override
            public void onAdTimeOver() {
                AdEventHandler.instance.sendClose(this.key);
            }

            {
                this.key = PangleSplashAdRenderer.this.getKey();
            }
        });
        // The view is fetched after the listener is set. Existing contents are cleared, so the
        // splash is the container's only child.
        View splashView = adData.getSplashView();
        if (container != null) {
            container.removeAllViews();
        }

        if (container != null) {
            container.addView(splashView, new ViewGroup.LayoutParams(AndroidUtilsKt.getScreenWidth(), PangleAd.instance.getSplashHeight()));
        }

        // Returns true even if the container is null and nothing was added.
        return true;
    }
}
