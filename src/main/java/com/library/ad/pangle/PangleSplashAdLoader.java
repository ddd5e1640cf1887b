/*
 * Loads a splash ad for the unit id, sized to the full screen width and the splash height. Each
 * SDK callback becomes a success or failure report on the AdRequest base, and a timeout is
 * reported under its own local_timeout source.
 */
package com.library.ad.pangle;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import ads.loader.AdRequest;
import com.library.util.AndroidUtilsKt;

public final class PangleSplashAdLoader extends AdRequest<TTSplashAd> {
    public PangleSplashAdLoader(String unitId) {
        super(unitId, PangleSplashAdRenderer.class);
    }

    public static final void reportSuccess(PangleSplashAdLoader loader, String source, TTSplashAd ad) {
        loader.onSuccess(source, ad);
    }

    public static final void reportFailure(PangleSplashAdLoader loader, String source, Object error) {
        loader.onFailure(source, error);
    }

    @Override
    protected void doLoad(String[] params) {
        // The image size is screen width by screen height plus status bar height, the same size
        // the splash renderer gives the view.
        AdSlot adSlot = (new AdSlot.Builder()).setCodeId(this.getKey()).setImageAcceptedSize(AndroidUtilsKt.getScreenWidth(), PangleAd.instance.getSplashHeight()).build();
        // Mask 2 only defaults the lifecycle owner. Bit 4 is clear, so the base's timeout,
        // narrowed to int, is used in place of 3500.
        PangleAd.loadSplashAd$default(PangleAd.instance, adSlot, null, (int)this.getTimeout(), new TTAdNative.SplashAdListener() {
            @Override
            public void onSplashAdLoad(TTSplashAd splashAd) {
                // A null ad in the load callback counts as a network failure.
                if (splashAd != null) {
                    PangleSplashAdLoader.reportSuccess(PangleSplashAdLoader.this, "network_success", splashAd);
                } else {
                    PangleSplashAdLoader.reportFailure(PangleSplashAdLoader.this, "network_failure", "onFullScreenVideoAdLoad, but not data.");
                }

            }

            @Override
            public void onError(int code, String message) {
                PangleSplashAdLoader.reportFailure(PangleSplashAdLoader.this, "network_failure", "onError code:" + code + " message:" + message);
            }

            @Override
            public void onTimeout() {
                PangleSplashAdLoader.reportFailure(PangleSplashAdLoader.this, "local_timeout", "splash ad timeout");
            }
        }, 2, null);
    }
}
