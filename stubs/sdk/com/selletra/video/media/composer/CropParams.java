// Stands in for the crop settings of the GPU composer (media.composer.CropParams), which is not
// rebuilt here; it only carries the values to Mp4Composer.
package com.selletra.video.media.composer;

/**
 * A crop region for Mp4Composer: scale and rotation of the frame, the offset of the crop centre
 * from the frame centre in half crop sizes, and the crop size in pixels.
 */
public class CropParams {
    public final float scale;
    public final float rotation;
    public final float offsetX;
    public final float offsetY;
    public final int width;
    public final int height;

    public CropParams(float scale, float rotation, float offsetX, float offsetY, int width, int height) {
        this.scale = scale;
        this.rotation = rotation;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
    }
}
