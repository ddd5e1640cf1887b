/*
 * Loads one full-screen video ad for the unit id through PangleAd and reports the outcome to the
 * AdRequest base. Success carries the ad. Failure carries a text built from the SDK error or from
 * a null result. The base constructor binds PangleFullScreenVideoAdRenderer for display.
 */
package com.library.ad.pangle;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import ads.loader.AdRequest;

public final class PangleFullScreenVideoAdLoader extends AdRequest<TTFullScreenVideoAd> {
    public PangleFullScreenVideoAdLoader(String unitId) {
        super(unitId, PangleFullScreenVideoAdRenderer.class);
    }

    /**
     * These static bridges let the anonymous listener reach the base class's onSuccess and
     * onFailure.
     */
    public static final void reportSuccess(PangleFullScreenVideoAdLoader loader, String source, TTFullScreenVideoAd ad) {
        loader.onSuccess(source, ad);
    }

    public static final void reportFailure(PangleFullScreenVideoAdLoader loader, String source, Object error) {
        loader.onFailure(source, error);
    }

    @Override
    protected void doLoad(String[] params) {
        // The unit id from getKey becomes the slot's code id, and the slot asks for vertical
        // orientation with deep-link support.
        AdSlot adSlot = (new AdSlot.Builder()).setCodeId(this.getKey()).setSupportDeepLink(true).setOrientation(TTAdConstant.VERTICAL).build();
        PangleAd pangleAd = PangleAd.instance;
        // Mask 2 selects the default null lifecycle owner, so the request is never skipped for
        // lifecycle reasons; it only waits for SDK init.
        PangleAd.loadFullScreenVideoAd$default(pangleAd, adSlot, null, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                PangleFullScreenVideoAdLoader.reportFailure(PangleFullScreenVideoAdLoader.this, "network_failure", "onError code:" + code + " message:" + message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                if (ad != null) {
                    PangleFullScreenVideoAdLoader.reportSuccess(PangleFullScreenVideoAdLoader.this, "network_success", ad);
                } else {
                    PangleFullScreenVideoAdLoader.reportFailure(PangleFullScreenVideoAdLoader.this, "network_failure", "onFullScreenVideoAdLoad, but not data.");
                }

            }

            @Override
            public void onFullScreenVideoCached() {
            }
        }, 2, null);
    }
}
