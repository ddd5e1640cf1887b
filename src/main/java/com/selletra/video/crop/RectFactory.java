/*
 * Supplies a new empty Rect each time it is invoked; CropActivity's lazy crop rect calls it once.
 */
package com.selletra.video.crop;

import android.graphics.Rect;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RectFactory extends Lambda<Rect> implements Function0<Rect> {
    public static final RectFactory INSTANCE = new RectFactory();

    RectFactory() {
        super(0);
    }

    @Override
    public final Rect invoke() {
        return new Rect();
    }
}
