package com.selletra.video.convert;

/**
 * Callbacks are delivered on the UI thread through ConvertManager.
 */
public interface ConvertProgressListener {
    void onProgress(String prefix, String name, float percent);

    /**
     * res holds the output paths passed to ConvertManager.convert and may be empty.
     */
    void onFinished(boolean success, String[] res);
}
