// Stands in for the GPU renderer's blurred-background filter (gpu.render.filter.BlurBackgroundFilter),
// an OpenGL shader that is not rebuilt here; it only carries its output size.
package com.selletra.video.gpu.render.filter;

import android.util.Size;

/**
 * Fits the frame into the output size and fills the rest with a blurred copy of it.
 */
public class BlurBackgroundFilter extends VideoFilter {
    private final Size backgroundSize;

    public BlurBackgroundFilter(Size backgroundSize) {
        this.backgroundSize = backgroundSize;
    }
}
