/*
 * Snaps the animated float rectangle onto the integer target bounds once a rectangle animation
 * ends, so it finishes exactly on the target whatever the last frame held.
 */
package com.selletra.video.crop

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Rect
import android.graphics.RectF
import com.library.util.logDebug

internal class AnimationEndListener(
    private val rectF: RectF,
    private val onChange: (cropRect: RectF) -> Unit,
    private val rect: Rect
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator?) {
        logDebug("CropView", "animateEnd")
        rectF.set(rect)
    }
}
