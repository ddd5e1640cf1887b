/*
 * Contract for a conversion job that can be cancelled or finished.
 */
package com.selletra.video.convert;

public interface ConvertJob {
    void cancel();

    void finish();
}
