/*
 * Supplies a new RectEvaluator each time it is invoked; IndicatorRadioGroup hands the shared
 * instance to a lazy holder, so the evaluator is built on first use.
 */
package com.selletra.video.widget;

import android.animation.RectEvaluator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EvaluatorFactory extends Lambda<RectEvaluator> implements Function0<RectEvaluator> {
    public static final EvaluatorFactory instance = new EvaluatorFactory();

    EvaluatorFactory() {
        super(0);
    }

    @Override
    public final RectEvaluator invoke() {
        return new RectEvaluator();
    }
}
