/*
 * Holds a deferred full-screen video request that PangleAd either runs or queues. When run, a new
 * TTAdNative built from the application context loads the video with the stored slot and listener.
 */
package com.library.ad.pangle;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.library.common.base.AppHolder;

final class FullScreenLoadTask implements Runnable {
    final AdSlot adSlot;
    final TTAdNative.FullScreenVideoAdListener listener;

    @Override
    public final void run() {
        PangleAd pangleAd = PangleAd.instance;
        TTAdNative adNative = PangleAd.getAdManager(pangleAd).createAdNative(AppHolder.getApp());
        adNative.loadFullScreenVideoAd(this.adSlot, this.listener);
    }

    FullScreenLoadTask(AdSlot adSlot, TTAdNative.FullScreenVideoAdListener listener) {
        this.adSlot = adSlot;
        this.listener = listener;
    }
}
