/*
 * Forwards the text of every FFmpeg log message to the debug log under mobile-ffmpeg.
 */
package com.selletra.video.ffmpeg

import com.arthenica.mobileffmpeg.LogMessage
import com.library.util.logDebug

internal object LogCallback : com.arthenica.mobileffmpeg.LogCallback {
    override fun apply(log: LogMessage) {
        logDebug("mobile-ffmpeg", "log:${log.text}")
    }

}
