/*
 * Turns FFmpeg statistics into progress for one run. Each callback logs the statistics and, when
 * the duration is positive, converts the elapsed time into a percent through ConvertManager and
 * reports it with the title and output file name.
 */
package com.selletra.video.ffmpeg

import com.arthenica.mobileffmpeg.Statistics
import com.arthenica.mobileffmpeg.StatisticsCallback
import com.selletra.video.convert.ConvertManager
import com.library.util.logDebug

internal class ProgressCallback(
    private val duration: Long,
    private val title: String,
    private val output: String,
) : StatisticsCallback {

    override fun apply(statistics: Statistics) {
        val time = statistics.time
        logDebug(
            "mobile-ffmpeg",
            "executeCommand time:${time} size:${statistics.size} speed:${statistics.speed} videoFps:${statistics.videoFps} videoFrameNumber:${statistics.videoFrameNumber} videoQuality:${statistics.videoQuality})"
        )
        // A duration of zero or less, such as the negative length cut computes from missing
        // metadata, sends no progress.
        if (duration > 0) {
            val progress = ConvertManager.calcPercent(time, duration)
            logDebug("mobile-ffmpeg", "Progress:$progress")
            ConvertManager.notifyProgress(title, output, progress)
        }
    }

}
