/*
 * Base job whose cancel stops the work of the shared ConvertEngine instance.
 */
package com.selletra.video.convert;

import com.selletra.video.engine.ConvertEngine;

public abstract class AbstractConvertTask implements ConvertJob {
    @Override
    public void cancel() {
        ConvertEngine.INSTANCE.cancel();
    }
}
