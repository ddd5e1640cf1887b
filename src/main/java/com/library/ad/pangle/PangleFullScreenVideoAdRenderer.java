/*
 * Shows a loaded full-screen video over the Activity that hosts the given container. Show, click
 * and close events are forwarded under this renderer's key; completion and skip are not forwarded.
 */
package com.library.ad.pangle;

import android.app.Activity;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import ads.loader.AdEventHandler;
import ads.loader.AdViewBase;
import com.library.util.AndroidUtilsKt;

public final class PangleFullScreenVideoAdRenderer extends AdViewBase<TTFullScreenVideoAd> {
    @Override
    protected boolean bindAdView(ViewGroup container, TTFullScreenVideoAd adData, AdViewBase.FrameConfig frameConfig) {
        // Both a container and its Activity are required. If either is missing, the method returns
        // false without attaching the listener or showing the video.
        if (container != null) {
            Activity activity = AndroidUtilsKt.findActivity(container);
            if (activity != null) {
                adData.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    private final String key;

                    @Override
                    public void onAdShow() {
                        AdEventHandler.instance.sendShow(this.key);
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        AdEventHandler.instance.sendClick(this.key);
                    }

                    @Override
                    public void onAdClose() {
                        AdEventHandler.instance.sendClose(this.key);
                    }

                    @Override
                    public void onVideoComplete() {
                    }

                    @Override
                    public void onSkippedVideo() {
                    }

                    {
                        // The key is captured once, when the listener is created, so later events
                        // report the key that was current at bind time.
                        this.key = PangleFullScreenVideoAdRenderer.this.getKey();
                    }
                });
                // The container gets no view; the video is shown over the Activity, and true is
                // returned once the show call is made.
                adData.showFullScreenVideoAd(activity);
                return true;
            }
        }

        return false;
    }
}
