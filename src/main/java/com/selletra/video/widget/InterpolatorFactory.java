/*
 * Supplies a new DecelerateInterpolator with factor 1.5 each time it is invoked;
 * IndicatorRadioGroup hands the shared instance to a lazy holder, so each group builds one
 * interpolator and reuses it.
 */
package com.selletra.video.widget;

import android.view.animation.DecelerateInterpolator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class InterpolatorFactory extends Lambda<DecelerateInterpolator> implements Function0<DecelerateInterpolator> {
    public static final InterpolatorFactory instance = new InterpolatorFactory();

    InterpolatorFactory() {
        super(0);
    }

    @Override
    public final DecelerateInterpolator invoke() {
        return new DecelerateInterpolator(1.5F);
    }
}
