/*
 * Loads one express banner for the unit id, sized as either a standard or a large banner. It
 * reports the first returned ad, or a failure, to the AdRequest base. An inner supplier builds the
 * size pair lazily and reads useLargeBanner through a static accessor. The request goes through
 * PangleAd, so it waits for SDK init when needed.
 */
package com.library.ad.pangle;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import ads.loader.AdRequest;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class PangleNativeExpressAdLoader extends AdRequest<TTNativeExpressAd> {
    private final boolean useLargeBanner;
    /**
     * Lazy holder for the width and height pair. It is created in the constructor, computed on the
     * first getBannerSize call and reused afterwards.
     */
    private final Lazy bannerSizeProvider;

    public static final void reportNativeFailure(PangleNativeExpressAdLoader loader, String source, Object error) {
        loader.onFailure(source, error);
    }

    public static final void reportNativeSuccess(PangleNativeExpressAdLoader loader, String source, TTNativeExpressAd ad) {
        loader.onSuccess(source, ad);
    }

    private final Pair<Float, Float> getBannerSize() {
        return (Pair)this.bannerSizeProvider.getValue();
    }

    @Override
    protected void doLoad(String[] params) {
        // getBannerSize is called twice, but the lazy builds the pair only once. For a large
        // banner this passes 300 by 250 as the accepted express view size, and exactly one ad is
        // requested.
        AdSlot adSlot = (new AdSlot.Builder()).setCodeId(this.getKey()).setSupportDeepLink(true).setAdCount(1).setExpressViewAcceptedSize(((Number)this.getBannerSize().getFirst()).floatValue(), ((Number)this.getBannerSize().getSecond()).floatValue()).build();
        PangleAd pangleAd = PangleAd.instance;
        // Mask 2 makes the lifecycle owner null, so the request runs as soon as the SDK is ready.
        PangleAd.loadBannerAd$default(pangleAd, adSlot, null, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                PangleNativeExpressAdLoader.reportNativeFailure(PangleNativeExpressAdLoader.this, "network_failure", "onError code:" + code + " message:" + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // Only the first ad is reported. A null or empty list counts as a network failure.
                if (ads != null && !ads.isEmpty()) {
                    PangleNativeExpressAdLoader.reportNativeSuccess(PangleNativeExpressAdLoader.this, "network_success", ads.get(0));
                } else {
                    PangleNativeExpressAdLoader.reportNativeFailure(PangleNativeExpressAdLoader.this, "network_failure", "nativeExpressAdLoad, but data is null");
                }
            }
        }, 2, null);
    }

    public PangleNativeExpressAdLoader(String unitId, boolean useLargeBanner) {
        super(unitId, PangleNativeExpressAdRenderer.class);
        this.useLargeBanner = useLargeBanner;
        // The supplier is an inner class, so it reads this instance's flag; the lazy defers that
        // read until the size is first needed.
        this.bannerSizeProvider = LazyKt.lazy(this.new BannerSizeSupplier());
    }

    /**
     * Static accessor that lets the inner supplier read the private flag.
     */
    public static final boolean isLargeBanner(PangleNativeExpressAdLoader loader) {
        return loader.useLargeBanner;
    }

    // Express view size: 300x250 for the large banner, 320x50 otherwise.
    private final class BannerSizeSupplier extends Lambda<Pair<Float, Float>> implements Function0<Pair<Float, Float>> {
        BannerSizeSupplier() {
            super(0);
        }

        @Override
        public final Pair<Float, Float> invoke() {
            Float width;
            float height;
            if (PangleNativeExpressAdLoader.isLargeBanner(PangleNativeExpressAdLoader.this)) {
                width = 300.0F;
                height = 250.0F;
            } else {
                width = 320.0F;
                height = 50.0F;
            }
            return TuplesKt.to(width, height);
        }
    }
}
