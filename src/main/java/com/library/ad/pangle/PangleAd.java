/*
 * Entry point for the ad SDK. init configures and starts the SDK. Each load method wraps its load
 * task in a PendingRequest, which runs at once if the SDK is already initialized; otherwise it
 * waits in a queue until SdkInitCallback.success calls onSdkInitialized to flush it. An optional
 * LifecycleOwner lets a queued request be skipped if its owner was destroyed before the flush. The
 * manager, the custom controller and the queue are lazy holders shared by all callers, and the
 * $default methods apply default arguments through a bit mask.
 */
package com.library.ad.pangle;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import ads.PangleAppInfo;
import com.library.common.base.AppHolder;
import com.library.util.AndroidUtilsKt;
import com.library.util.ResourceUtilKt;

import java.util.Iterator;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class PangleAd {
    public static final PangleAd instance = new PangleAd();
    /**
     * Computed once, when the class loads: screen height plus status bar height. Both the splash
     * slot and the splash view use it as their height.
     */
    private static final int splashHeight = AndroidUtilsKt.getScreenHeight() + AndroidUtilsKt.getStatusBarHeight();
    /**
     * Kotlin's default lazy is synchronized, so the manager is fetched once even if tasks race.
     * Tasks reach it only after init succeeds, because runOrQueue gates them.
     */
    private static final Lazy adManagerHolder = LazyKt.lazy(AdManagerProvider.INSTANCE);
    private static final Lazy customControllerHolder = LazyKt.lazy(CustomControllerProvider.INSTANCE);
    /**
     * Requests waiting for SDK init. The set keeps insertion order, and PendingRequest does not
     * override equals, so every request is its own entry.
     */
    private static final Lazy pendingRequests = LazyKt.lazy(PendingRequestSetProvider.INSTANCE);

    private PangleAd() {
    }

    private final TTAdManager adManager() {
        return (TTAdManager)adManagerHolder.getValue();
    }

    private final PangleCustomController customController() {
        return (PangleCustomController)customControllerHolder.getValue();
    }

    private final Set<PendingRequest> getPendingRequests() {
        return (Set)pendingRequests.getValue();
    }

    private final void flushPendingRequests() {
        Iterable iterable = this.getPendingRequests();
        Iterator iterator = iterable.iterator();

        // Runs the queued requests in the order they were added. A request whose owner was
        // destroyed is skipped by execute but is still removed by the clear below.
        while(iterator.hasNext()) {
            PendingRequest request = (PendingRequest)iterator.next();
            request.execute();
        }

        this.getPendingRequests().clear();
    }

    private final void runOrQueue(PendingRequest request) {
        // The check is made on every call. Before init success the request waits in the queue, and
        // if init fails nothing flushes it, so it never runs.
        if (TTAdSdk.isInitSuccess()) {
            request.execute();
        } else {
            this.getPendingRequests().add(request);
        }

    }

    public final int getSplashHeight() {
        return splashHeight;
    }

    public final void init(boolean directDownload) {
        Context app = AppHolder.getApp();
        // App id and name are resolved through getString2 from PangleAppInfo. Multi-process
        // support is off, notifications are allowed, the shared custom controller is attached and
        // SDK debug follows the app's debug flag.
        TTAdConfig.Builder builder = (new TTAdConfig.Builder()).appId(ResourceUtilKt.getString2(PangleAppInfo.appId)).appName(ResourceUtilKt.getString2(PangleAppInfo.appName)).titleBarTheme(1).supportMultiProcess(false).allowShowNotify(true).customController(this.customController()).debug(AppHolder.isDebug());
        if (directDownload) {
            builder.directDownloadNetworkType();
        }

        TTAdConfig config = builder.build();
        // Init finishes through SdkInitCallback, and its success is what flushes the requests
        // queued by runOrQueue.
        TTAdSdk.init(app, config, new SdkInitCallback());
    }

    public final void loadSplashAd(AdSlot adSlot, LifecycleOwner lifecycleOwner, int timeout, TTAdNative.SplashAdListener listener) {
        PendingRequest request = new PendingRequest(new SplashLoadTask(adSlot, listener, timeout));
        // With an owner, the request observes that owner's lifecycle and records ON_DESTROY if it
        // comes before the request runs. Without an owner, the request always runs.
        if (lifecycleOwner != null) {
            Lifecycle lifecycle = lifecycleOwner.getLifecycle();
            if (lifecycle != null) {
                lifecycle.addObserver(request);
            }
        }

        this.runOrQueue(request);
    }

    public final void loadBannerAd(AdSlot adSlot, LifecycleOwner lifecycleOwner, TTAdNative.NativeExpressAdListener listener) {
        PendingRequest request = new PendingRequest(new BannerLoadTask(adSlot, listener));
        if (lifecycleOwner != null) {
            Lifecycle lifecycle = lifecycleOwner.getLifecycle();
            if (lifecycle != null) {
                lifecycle.addObserver(request);
            }
        }

        this.runOrQueue(request);
    }

    public final void loadFullScreenVideoAd(AdSlot adSlot, LifecycleOwner lifecycleOwner, TTAdNative.FullScreenVideoAdListener listener) {
        PendingRequest request = new PendingRequest(new FullScreenLoadTask(adSlot, listener));
        if (lifecycleOwner != null) {
            Lifecycle lifecycle = lifecycleOwner.getLifecycle();
            if (lifecycle != null) {
                lifecycle.addObserver(request);
            }
        }

        this.runOrQueue(request);
    }

    public static final void onSdkInitialized(PangleAd pangleAd) {
        pangleAd.flushPendingRequests();
    }

    public static final TTAdManager getAdManager(PangleAd pangleAd) {
        return pangleAd.adManager();
    }

    // Bit 2 of mask selects the default lifecycle owner, bit 4 the default timeout.
    public static void loadSplashAd$default(PangleAd pangleAd, AdSlot adSlot, LifecycleOwner lifecycleOwner, int timeout, TTAdNative.SplashAdListener listener, int mask, Object marker) {
        // Example: the loaders pass mask 2, so the owner becomes null. Bit 4 is clear, so the
        // caller's timeout is kept and 3500 is not used.
        if ((mask & 2) != 0) {
            lifecycleOwner = null;
        }

        if ((mask & 4) != 0) {
            timeout = 3500;
        }

        pangleAd.loadSplashAd(adSlot, lifecycleOwner, timeout, listener);
    }

    public static void loadBannerAd$default(PangleAd pangleAd, AdSlot adSlot, LifecycleOwner lifecycleOwner, TTAdNative.NativeExpressAdListener listener, int mask, Object marker) {
        if ((mask & 2) != 0) {
            lifecycleOwner = null;
        }

        pangleAd.loadBannerAd(adSlot, lifecycleOwner, listener);
    }

    public static void loadFullScreenVideoAd$default(PangleAd pangleAd, AdSlot adSlot, LifecycleOwner lifecycleOwner, TTAdNative.FullScreenVideoAdListener listener, int mask, Object marker) {
        if ((mask & 2) != 0) {
            lifecycleOwner = null;
        }

        pangleAd.loadFullScreenVideoAd(adSlot, lifecycleOwner, listener);
    }

    private static final class PendingRequest implements androidx.lifecycle.LifecycleEventObserver {
        private final Runnable task;
        /**
         * Null until the first lifecycle event arrives, and after that only the most recent event
         * is kept.
         */
        private Lifecycle.Event lastEvent;

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            this.lastEvent = event;
        }

        public final void execute() {
            // Skips the task only when the latest event is ON_DESTROY. A null event, as when there
            // is no owner, lets it run.
            if (this.lastEvent != Lifecycle.Event.ON_DESTROY) {
                this.task.run();
            }

        }

        public PendingRequest(Runnable task) {
            this.task = task;
        }
    }
}
