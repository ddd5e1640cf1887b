// Stands in for the GPU renderer's frame filter base (gpu.render.filter.VideoFilter), an OpenGL
// shader program that is not rebuilt here.
package com.selletra.video.gpu.render.filter;

/**
 * A per-frame effect for the GPU Mp4Composer.
 */
public abstract class VideoFilter {
}
