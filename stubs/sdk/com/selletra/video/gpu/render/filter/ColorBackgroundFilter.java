// Stands in for the GPU renderer's coloured-background filter (gpu.render.filter.ColorBackgroundFilter),
// an OpenGL shader that is not rebuilt here; it only carries its colour.
package com.selletra.video.gpu.render.filter;

/**
 * Fits the frame into the output size and fills the rest with one colour (r, g, b in 0..1).
 */
public class ColorBackgroundFilter extends VideoFilter {
    private final float[] rgb;

    public ColorBackgroundFilter(float[] rgb) {
        this.rgb = rgb;
    }
}
