/*
 * Binds an express ad to a container. It attaches a listener that forwards show and click events
 * and places the rendered view, sets a dislike callback that empties the container, then starts
 * rendering. When the ad is closed, the base handling runs first and then the ad object is
 * destroyed.
 */
package com.library.ad.pangle;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import ads.loader.AdEventHandler;
import ads.loader.AdViewBase;
import com.library.util.AndroidUtilsKt;

public final class PangleNativeExpressAdRenderer extends AdViewBase<TTNativeExpressAd> {
    @Override
    protected boolean bindAdView(ViewGroup container, TTNativeExpressAd adData, AdViewBase.FrameConfig frameConfig) {
        adData.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            private final String key;

            @Override
            public void onAdShow(View view, int type) {
                AdEventHandler.instance.sendShow(this.key);
            }

            @Override
            public void onAdClicked(View view, int type) {
                AdEventHandler.instance.sendClick(this.key);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // The rendered view arrives in this callback. Old contents are cleared first, so
                // the container holds only this view.
                if (container != null) {
                    container.removeAllViews();
                }

                if (container != null) {
                    container.addView(view);
                }

            }

            @Override
            public void onRenderFail(View view, String message, int code) {
            }

            {
                this.key = PangleNativeExpressAdRenderer.this.getKey();
            }
        });
        // Dislike handling needs the host Activity. Without a container or Activity, the ad still
        // renders but has no dislike callback.
        if (container != null) {
            Activity activity = AndroidUtilsKt.findActivity(container);
            if (activity != null) {
                adData.setDislikeCallback(activity, new DislikeCallback(adData, container));
            }
        }

        adData.render();
        // Returns true even with a null container, in which case the rendered view is never
        // placed.
        return true;
    }

    @Override
    protected void onAdClosed(TTNativeExpressAd currentData) {
        super.onAdClosed(currentData);
        if (currentData != null) {
            // Destroyed only after the base close handling; a null current ad is skipped.
            currentData.destroy();
        }

    }
}
