// Stands in for the editor's OriginCutter (editor.composer.OriginCutter), which copies a time range
// of the source streams with MediaExtractor/MediaMuxer and is not rebuilt here: start() reports
// failure through the listener, so the caller's fallback does the work.
package com.selletra.video.editor.composer;

import android.net.Uri;

/**
 * Copies the range [startUs, endUs) of a video without re-encoding. This stand-in fails on start.
 */
public class OriginCutter {
    private final Uri srcUri;
    private final String destPath;
    private final long startUs;
    private final long endUs;
    private Mp4Composer.Mp4ComposerListener listener;

    public OriginCutter(Uri srcUri, String destPath, int rotation, long startUs, long endUs) {
        this.srcUri = srcUri;
        this.destPath = destPath;
        this.startUs = startUs;
        this.endUs = endUs;
    }

    public OriginCutter setListener(Mp4Composer.Mp4ComposerListener listener) {
        this.listener = listener;
        return this;
    }

    /** Reports at once, on the calling thread, that the stream copier is not available. */
    public void start() {
        if (listener != null) {
            listener.onFailed(new UnsupportedOperationException(
                    "No stream copier here: " + srcUri + " [" + startUs + ".." + endUs + " us] -> " + destPath));
        }
    }

    /** Nothing runs, so there is nothing to stop. */
    public void cancel() {
    }
}
