/*
 * Cuts one input video into several output files by running ffmpeg once per time range, in list
 * order. Each run blocks the caller of finish() until it returns. The return code decides whether
 * that segment is kept, the whole job is cancelled or the whole job fails. Produced paths reach
 * ConvertManager only after the last range succeeds, and a cancel or failure deletes every file
 * made so far.
 */
package com.selletra.video.cutter

import android.util.Pair
import android.util.Range
import android.util.Size
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.FFmpeg
import com.arthenica.mobileffmpeg.Statistics
import com.arthenica.mobileffmpeg.StatisticsCallback
import com.selletra.video.analytics.logEventWithData
import com.selletra.video.convert.ConvertJob
import com.selletra.video.convert.ConvertManager
import com.selletra.video.extension.formatSeconds
import com.selletra.video.ffmpeg.FfmpegUtil
import com.library.util.logDebug
import com.library.common.base.AppHolder
import java.io.File

/**
 * @Description: 使用ffmpeg裁剪
 */
class FfmpegCutTask(
    private val title: String,
    private val input: String,
    private val outputs: List<Pair<File, Range<Long>>>,
    private val size: Size?,
    private val bitrate: Int,
    private val withAudio: Boolean,
) : ConvertJob {

    private val totalCount = outputs.size

    private val producedFiles = mutableListOf<File>()

    private var currentFile: File? = null

    private var currentIndex = -1

    /**
     * Set by cancel() and by deleteFiles(), and checked before each segment, so the later ranges
     * are skipped.
     */
    private var cancelled = false

    override fun cancel() {
        logDebug("CutVideoFF", "任务cancel")
        FfmpegUtil.cancel()
        cancelled = true
    }

    override fun finish() {
        // forEachIndexed is inline, so the return below leaves finish() itself, not just the
        // current pass.
        outputs.forEachIndexed { index, pair ->
            if (cancelled) return
            val file = pair.first
            val range = pair.second
            currentIndex = index
            val duration = range.upper - range.lower
            val start = range.lower.formatSeconds()
            val end = range.upper.formatSeconds()
            currentFile = file
            val cmd = FfmpegUtil.buildClipArgs(
                input,
                file.absolutePath,
                start,
                end,
                size,
                bitrate,
                null,
                withAudio
            )
            // Clears the statistics from the previous run before this segment's listener is
            // registered.
            Config.resetStatistics()
            Config.enableStatisticsCallback(
                CutProgressListener(
                    duration,
                    index,
                    file,
                    this
                )
            )
            // An exception is reported and mapped to -1, which takes the failure branch below.
            val code = try {
                FFmpeg.execute(cmd.toTypedArray())
                FFmpeg.getLastReturnCode()
            } catch (e: Exception) {
                AppHolder.reportError()
                -1
            }
            when (code) {
                RETURN_CODE_SUCCESS -> finish(false)
                RETURN_CODE_CANCEL -> finish(true)
                else -> {
                    // Any other code fails the whole job, and deleteFiles() sets cancelled so the
                    // next pass returns; e.g. input "clip.mp4" logs FF_Cut_Failure_mp4.
                    ConvertManager.convert(true)
                    deleteFiles()
                    logEventWithData("FF_Cut_Failure_${input.substringAfterLast(".")}")
                }
            }
        }
    }


    /**
     * The cancelled parameter shadows the field, so the first test reads the argument, not the
     * task's flag.
     */
    private fun finish(cancelled: Boolean) {
        if (cancelled) {
            ConvertManager.convert(true)
            deleteFiles()
            logEventWithData("FF_Cut_Cancel")
            return
        }
        currentFile?.let { producedFiles.add(it) }
        // With 3 outputs only the run at index 2 gets past here and reports all three paths; with
        // no outputs the loop never runs and nothing is reported at all.
        if (currentIndex != totalCount - 1) return
        ConvertManager.convert(false, *producedFiles.map { it.absolutePath }.toTypedArray())
        logEventWithData("FF_Cut_Success")
    }

    private fun deleteFiles() {
        cancelled = true
        currentFile?.delete()
        for (file in producedFiles) {
            file.delete()
        }
    }

    private class CutProgressListener(
        private val duration: Long,
        private val index: Int,
        private val file: File,
        private val task: FfmpegCutTask
    ) : StatisticsCallback {
        override fun apply(statistics: Statistics) {
            val time = statistics.time
            val percent = ConvertManager.calcPercent(time, duration)
            // percent is treated as 0..100; e.g. 3 segments, index 1 at 50 gives (1 + 0.5) / 3 =
            // 0.5, sent as 50.
            val progress = (index + percent / 100f) / task.totalCount
            ConvertManager.notifyProgress(task.title, file.name, progress * 100)
        }
    }
}
