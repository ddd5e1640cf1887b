/*
 * Zero-argument Kotlin function that builds a PangleCustomController. PangleAd wraps it in
 * LazyKt.lazy, so one controller is created and handed to the SDK config.
 */
package com.library.ad.pangle;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CustomControllerProvider extends Lambda<PangleCustomController> implements Function0<PangleCustomController> {
    public static final CustomControllerProvider INSTANCE = new CustomControllerProvider();

    CustomControllerProvider() {
        super(0);
    }

    @Override
    public final PangleCustomController invoke() {
        return new PangleCustomController();
    }
}
