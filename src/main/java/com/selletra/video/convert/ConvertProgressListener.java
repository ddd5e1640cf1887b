package com.selletra.video.convert;

/**
 * Callbacks are delivered on the UI thread through ConvertManager.
 */
public interface ConvertProgressListener {
    void onProgress(String title, String fileName, float percent);

    /**
     * cancelled is true when the job failed or was cancelled. outputs holds the output paths passed
     * to ConvertManager.convert and may be empty.
     */
    void onFinished(boolean cancelled, String[] outputs);
}
