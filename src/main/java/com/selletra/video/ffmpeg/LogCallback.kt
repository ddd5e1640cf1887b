package com.selletra.video.ffmpeg

import com.arthenica.mobileffmpeg.c_2
import com.arthenica.mobileffmpeg.d_2
import com.library.util.logDebug

/**
 * Sends each ffmpeg log line to debug output.
 */
internal object LogCallback : c_2 {
    override fun a(log: d_2) {
        logDebug("mobile-ffmpeg", "log:${log.a()}")
    }

}
