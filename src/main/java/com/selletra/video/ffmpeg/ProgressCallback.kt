package com.selletra.video.ffmpeg

import com.arthenica.mobileffmpeg.f_2
import com.arthenica.mobileffmpeg.g
import com.selletra.video.convert.ConvertManager
import com.library.util.logDebug

internal class ProgressCallback(
    private val duration: Long,
    private val title: String,
    private val output: String,
) : g {

    override fun a(statistics: f_2) {
        val time = statistics.d()
        logDebug(
            "mobile-ffmpeg",
            "executeCommand time:${time} size:${statistics.b()} speed:${statistics.c()} videoFps:${statistics.e()} videoFrameNumber:${statistics.f()} videoQuality:${statistics.g()})"
        )
        // A duration of zero or less gives no progress updates, because the percent would have no
        // denominator.
        if (duration > 0) {
            // time is the position ffmpeg has processed so far, measured against the expected
            // output duration.
            val progress = with(ConvertManager) { time.calcPercent(duration) }
            logDebug("mobile-ffmpeg", "Progress:$progress")
            ConvertManager.notifyProgress(title, output, progress)
        }
    }

}
