/*
 * On each animation frame, copies the animated integer Rect into the shared float rectangle and
 * passes it to the change callback, so the owner can redraw and report every frame.
 */
package com.selletra.video.crop

import android.animation.ValueAnimator
import android.graphics.Rect
import android.graphics.RectF

internal class RectUpdateListener(
    private val rectF: RectF,
    private val onChange: (cropRect: RectF) -> Unit,
    rect: Rect
) :
    ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val rect = animation.animatedValue as Rect
        rectF.set(rect)
        onChange.invoke(rectF)
    }
}
