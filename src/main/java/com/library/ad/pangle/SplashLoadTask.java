/*
 * Holds a deferred splash request: slot, listener and timeout. When PangleAd runs it, a new
 * TTAdNative made from the application context starts the splash load with that timeout.
 */
package com.library.ad.pangle;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.library.common.base.AppHolder;

final class SplashLoadTask implements Runnable {
    final AdSlot adSlot;
    final TTAdNative.SplashAdListener listener;
    /**
     * The timeout comes from the caller, or is 3500 when loadSplashAd$default has bit 4 set.
     */
    final int timeout;

    @Override
    public final void run() {
        PangleAd pangleAd = PangleAd.instance;
        TTAdNative adNative = PangleAd.getAdManager(pangleAd).createAdNative(AppHolder.getApp());
        adNative.loadSplashAd(this.adSlot, this.listener, this.timeout);
    }

    SplashLoadTask(AdSlot adSlot, TTAdNative.SplashAdListener listener, int timeout) {
        this.adSlot = adSlot;
        this.listener = listener;
        this.timeout = timeout;
    }
}
