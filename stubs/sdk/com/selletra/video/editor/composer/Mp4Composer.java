// Stands in for the editor's MediaCodec clip composer (editor.composer.Mp4Composer), a hardware
// renderer that is not rebuilt here: start() reports failure through the listener, so the caller's
// FFmpeg fallback does the work.
package com.selletra.video.editor.composer;

import android.net.Uri;
import android.util.Size;

/**
 * Cuts one clip range out of a video with the hardware encoder. This stand-in has no encoder and
 * fails on start. The settings are taken and dropped, as nothing renders.
 */
public class Mp4Composer {
    private final Uri srcUri;
    private final String destPath;
    private Mp4ComposerListener listener;
    private long clipStartMs;
    private long clipEndMs;

    public Mp4Composer(Uri srcUri, String destPath) {
        this.srcUri = srcUri;
        this.destPath = destPath;
    }

    public Mp4Composer setSize(Size size) {
        return this;
    }

    public Mp4Composer setRotation(int rotation) {
        return this;
    }

    public Mp4Composer setBitrate(int bitrate) {
        return this;
    }

    /** The range to keep, in milliseconds. */
    public Mp4Composer setClipRange(long startMs, long endMs) {
        this.clipStartMs = startMs;
        this.clipEndMs = endMs;
        return this;
    }

    public Mp4Composer setListener(Mp4ComposerListener listener) {
        this.listener = listener;
        return this;
    }

    /** Reports at once, on the calling thread, that no hardware encoder is available. */
    public void start() {
        if (listener != null) {
            listener.onFailed(new UnsupportedOperationException(
                    "No hardware composer here: " + srcUri + " [" + clipStartMs + ".." + clipEndMs + " ms] -> " + destPath));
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
}
