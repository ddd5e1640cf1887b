// Stands in for the GPU range merger (gpu.merge.GpuVideoMergeComposer), which joins ranges of
// videos with OpenGL + MediaCodec and is not rebuilt here: start() reports failure through the
// callback, so the caller's FFmpeg fallback does the work.
package com.selletra.video.gpu.merge;

import android.net.Uri;
import android.util.Pair;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;

/**
 * Joins the given ranges (in microseconds) of the given videos into one file. This stand-in has no
 * GPU encoder and fails on start.
 */
public class GpuVideoMergeComposer {
    private final ArrayList<Pair<Uri, Range<Long>>> ranges;
    private final String destPath;
    private ComposerCallback callback;
    private int bitrate;
    private Size size;

    public GpuVideoMergeComposer(ArrayList<Pair<Uri, Range<Long>>> ranges, String destPath) {
        this.ranges = ranges;
        this.destPath = destPath;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    /** The source's clockwise rotation in degrees (taken and dropped: nothing renders). */
    public void setRotation(int rotation) {
    }

    /** Drops the audio of the output (taken and dropped: nothing renders). */
    public void setMuted(boolean muted) {
    }

    public ComposerCallback getCallback() {
        return callback;
    }

    public void setCallback(ComposerCallback callback) {
        this.callback = callback;
    }

    /** Reports at once, on the calling thread, that no GPU encoder is available. */
    public void start() {
        if (callback != null) {
            callback.onFailure(new UnsupportedOperationException(
                    "No GPU merge composer here: " + ranges.size() + " ranges -> " + destPath));
        }
    }

    /** Nothing runs, so there is nothing to stop. */
    public void cancel() {
    }

    public interface ComposerCallback {
        /** progress runs from 0 to 1. */
        void onProgress(float progress);

        void onFailure(Exception exception);

        void onCompleted(boolean cancelled);
    }
}
