// Stands in for the GPU Mp4Composer (gpu.composer.Mp4Composer, an OpenGL + MediaCodec renderer
// after GPUMp4Composer), which is not rebuilt here: start() reports failure through the listener,
// so the caller's FFmpeg fallback does the work.
package com.selletra.video.gpu.composer;

import android.net.Uri;
import android.util.Size;

import com.selletra.video.gpu.render.filter.VideoFilter;

/**
 * Re-encodes a video on the GPU with a filter, rotation, trim, size and time scale. This stand-in
 * has no GPU encoder and fails on start. The settings are taken and dropped, as nothing renders.
 */
public class Mp4Composer {
    private final Uri srcUri;
    private final String destPath;
    private Mp4ComposerListener listener;

    public Mp4Composer(Uri srcUri, String destPath) {
        this.srcUri = srcUri;
        this.destPath = destPath;
    }

    public Mp4Composer filter(VideoFilter filter) {
        return this;
    }

    public Mp4Composer rotation(int rotation) {
        return this;
    }

    public Mp4Composer videoBitrate(int bitrate) {
        return this;
    }

    /** The range to keep, in milliseconds. */
    public Mp4Composer trim(long startMs, long endMs) {
        return this;
    }

    public Mp4Composer size(Size size) {
        return this;
    }

    /** Playback speed factor: 2 plays twice as fast. */
    public Mp4Composer timeScale(float timeScale) {
        return this;
    }

    public Mp4Composer listener(Mp4ComposerListener listener) {
        this.listener = listener;
        return this;
    }

    /** Reports at once, on the calling thread, that no GPU encoder is available. */
    public Mp4Composer start() {
        if (listener != null) {
            listener.onFailed(new UnsupportedOperationException(
                    "No GPU composer here: " + srcUri + " -> " + destPath));
        }
        return this;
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
}
