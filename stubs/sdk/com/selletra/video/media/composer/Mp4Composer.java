// Stands in for the OpenGL/MediaCodec composer used for crop and watermark
// (media.composer.Mp4Composer), which is not rebuilt here: start() reports failure through the
// listener, so the caller's FFmpeg fallback does the work.
package com.selletra.video.media.composer;

import android.net.Uri;
import android.util.Size;

import com.selletra.video.media.gl.filter.WatermarkFilter;

/**
 * Re-encodes a video with a crop, a filter, a rotation or a trim on the GPU. This stand-in has no
 * GPU encoder and fails on start. The settings are taken and dropped, as nothing renders.
 */
public class Mp4Composer {
    private final Uri srcUri;
    private final String destPath;
    private Mp4ComposerListener listener;

    public Mp4Composer(Uri srcUri, String destPath) {
        this.srcUri = srcUri;
        this.destPath = destPath;
    }

    public Mp4Composer setQuality(int quality) {
        return this;
    }

    public Mp4Composer setOutputSize(Size outputSize) {
        return this;
    }

    public Mp4Composer setCropParams(CropParams cropParams) {
        return this;
    }

    public Mp4Composer setFilter(WatermarkFilter filter) {
        return this;
    }

    public Mp4Composer setRotation(int rotation) {
        return this;
    }

    /** The range to keep, in milliseconds. */
    public Mp4Composer setTrim(long startMs, long endMs) {
        return this;
    }

    public Mp4Composer setListener(Mp4ComposerListener listener) {
        this.listener = listener;
        return this;
    }

    /** Reports at once, on the calling thread, that no GPU encoder is available. */
    public void start() {
        if (listener != null) {
            listener.onFailed(new UnsupportedOperationException(
                    "No GPU composer here: " + srcUri + " -> " + destPath));
        }
    }

    /** Nothing runs, so there is nothing to stop. */
    public void cancel() {
    }

    public interface Mp4ComposerListener {
        /** progress runs from 0 to 1. */
        void onProgress(float progress);

        void onFailed(Exception exception);

        void onCompleted(boolean cancelled);
    }

    /** The same callbacks under the name the crop task implements. */
    public interface Listener extends Mp4ComposerListener {
    }
}
