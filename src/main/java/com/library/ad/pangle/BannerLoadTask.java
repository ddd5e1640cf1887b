/*
 * Holds a deferred banner request: the slot and listener wait here until PangleAd runs the task,
 * which happens only after the SDK reports init success.
 */
package com.library.ad.pangle;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.library.common.base.AppHolder;

final class BannerLoadTask implements Runnable {
    final AdSlot adSlot;
    final TTAdNative.NativeExpressAdListener listener;

    @Override
    public final void run() {
        PangleAd pangleAd = PangleAd.instance;
        // Each run makes a fresh TTAdNative from the application context, while the manager behind
        // it is the lazily cached one.
        TTAdNative adNative = PangleAd.getAdManager(pangleAd).createAdNative(AppHolder.getApp());
        adNative.loadBannerExpressAd(this.adSlot, this.listener);
    }

    BannerLoadTask(AdSlot adSlot, TTAdNative.NativeExpressAdListener listener) {
        this.adSlot = adSlot;
        this.listener = listener;
    }
}
