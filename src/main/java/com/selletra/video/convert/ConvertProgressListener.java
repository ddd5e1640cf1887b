package com.selletra.video.convert;

/**
 * Callbacks are delivered on the UI thread through ConvertManager.
 */
public interface ConvertProgressListener {
    void onProgress(String prefix, String name, float percent);

    /**
     * cancelled is true when the job failed or was cancelled. res holds the output paths passed
     * to ConvertManager.convert and may be empty.
     */
    void onFinished(boolean cancelled, String[] res);
}
