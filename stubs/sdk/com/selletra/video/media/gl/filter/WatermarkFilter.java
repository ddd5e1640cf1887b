// Stands in for the GPU composer's watermark filter (media.gl.filter.WatermarkFilter), which is not
// rebuilt here; it only carries the bitmap and its anchor to Mp4Composer.
package com.selletra.video.media.gl.filter;

import android.graphics.Bitmap;

/**
 * Draws a bitmap over every frame, anchored at one corner.
 */
public class WatermarkFilter {
    private final Bitmap bitmap;
    private final Position position;

    public WatermarkFilter(Bitmap bitmap, Position position) {
        this.bitmap = bitmap;
        this.position = position;
    }

    public enum Position {
        LEFT_TOP,
        LEFT_BOTTOM,
        RIGHT_TOP,
        RIGHT_BOTTOM
    }
}
