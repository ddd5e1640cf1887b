// Stands in for the GPU merge composer (gpu.composer.GPUVideoMergeComposer), which joins clips with
// OpenGL + MediaCodec and is not rebuilt here: start() reports failure through the callback, so the
// caller's FFmpeg fallback does the work.
package com.selletra.video.gpu.composer;

import android.net.Uri;
import android.util.Pair;
import android.util.Range;
import android.util.Size;

import java.util.List;

/**
 * Joins the given ranges (in microseconds) of the given videos into one file. This stand-in has no
 * GPU encoder and fails on start.
 */
public class GPUVideoMergeComposer {
    private final List<Pair<Uri, Range<Long>>> clips;
    private final String destPath;
    private ComposerCallback callback;
    private int bitrate;
    private Size size;

    public GPUVideoMergeComposer(List<Pair<Uri, Range<Long>>> clips, String destPath) {
        this.clips = clips;
        this.destPath = destPath;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public void setCallback(ComposerCallback callback) {
        this.callback = callback;
    }

    /** Reports at once, on the calling thread, that no GPU encoder is available. */
    public void start() {
        if (callback != null) {
            callback.onFailure(new UnsupportedOperationException(
                    "No GPU merge composer here: " + clips.size() + " clips -> " + destPath));
        }
    }

    /** Nothing runs, so there is nothing to stop. */
    public void cancel() {
    }

    public interface ComposerCallback {
        /** progress runs from 0 to 1. */
        void onProgress(float progress);

        void onFailure(Exception exception);

        void onFinished(boolean cancelled);
    }
}
