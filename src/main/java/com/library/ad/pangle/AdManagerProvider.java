/*
 * Supplies the SDK's TTAdManager as a zero-argument Kotlin function. PangleAd hands it to
 * LazyKt.lazy, so the manager is fetched once, on first use.
 */
package com.library.ad.pangle;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AdManagerProvider extends Lambda<TTAdManager> implements Function0<TTAdManager> {
    public static final AdManagerProvider INSTANCE = new AdManagerProvider();

    AdManagerProvider() {
        super(0);
    }

    @Override
    public final TTAdManager invoke() {
        return TTAdSdk.getAdManager();
    }
}
