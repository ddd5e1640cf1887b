/*
 * Cuts the input into several files with OriginCutter, passing it a rotation and the range
 * converted to microseconds. It works one range at a time while finish() waits on a semaphore.
 * Callbacks report overall progress, keep each finished file and hand all paths to ConvertManager
 * after the last range. Any failure deletes what was made and restarts the whole job as a
 * NativeCutTask, which can in turn fall back to ffmpeg.
 */
package com.selletra.video.cutter

import android.net.Uri
import android.util.Pair
import android.util.Range
import android.util.Size
import com.selletra.video.analytics.logEventWithData
import com.selletra.video.convert.ConvertJob
import com.selletra.video.convert.ConvertManager
import com.selletra.video.convert.ConvertService
import com.selletra.video.editor.composer.Mp4Composer.Mp4ComposerListener
import com.selletra.video.editor.composer.OriginCutter
import java.io.File
import java.util.concurrent.Semaphore

/**
 * @Description: 使用[OriginCutter]裁剪，失败时改用[NativeCutTask]
 */
class OriginCutTask(
    private val title: String,
    private val input: String,
    private val uriInput: Uri,
    private val outputs: List<Pair<File, Range<Long>>>,
    private val rotation: Int,
    private val size: Size?,
    private val bitrate: Int,
    private val withAudio: Boolean,
) : ConvertJob, Mp4ComposerListener {

    private val totalCount = outputs.size

    private val producedFiles = mutableListOf<File>()

    private var currentFile: File? = null

    /**
     * The cutter running now; cancel() forwards to it.
     */
    private var currentTask: OriginCutter? = null

    private var currentIndex = -1

    /**
     * Set by cancel() and by deleteFiles(), and checked by finish() before it starts each range.
     */
    private var cancelled = false

    /** Released by each segment's end callback, so the next segment starts only after it. */
    private val segmentEnded = Semaphore(0)

    override fun cancel() {
        currentTask?.cancel()
        cancelled = true
    }

    override fun finish() {
        // Each OriginCutter runs to its end callback before the next segment starts; a cancel or
        // failure stops the later ones.
        outputs.forEachIndexed { index, pair ->
            if (cancelled) return
            val file = pair.first
            val range = pair.second
            currentIndex = index
            // For the cutter created next, e.g. a range of 1500..4000 ms is passed as
            // 1500000..4000000 µs.
            currentFile = file
            // 毫秒转微秒
            val task = OriginCutter(
                uriInput,
                file.absolutePath,
                rotation,
                range.lower * 1000,
                range.upper * 1000
            ).apply {
                setListener(this@OriginCutTask)
            }
            currentTask = task
            task.start()
            // finish() resumes only after onFailed or onCompleted releases a permit.
            segmentEnded.acquire()
        }
    }

    override fun onProgress(progress: Float) {
        // e.g. 4 ranges, index 3 at progress 0.5 gives 3.5 / 4 = 0.875, sent as 87.5.
        val overall = (currentIndex + progress) / totalCount
        ConvertManager.notifyProgress(title, currentFile?.name ?: "", overall * 100)
    }

    /**
     * Unlike NativeCutTask there is no empty-input check here, so the fallback always starts and
     * redoes every range.
     */
    override fun onFailed(e: Exception) {
        deleteFiles()
        // The fallback drops the rotation because NativeCutTask takes no such argument; it keeps
        // size and bitrate, which this task does not use itself.
        fallbackToNative()
        logEventWithData("OriginCut_Failure_${input.substringAfterLast(".")}")
        segmentEnded.release()
    }

    /**
     * The cancelled parameter shadows the field, and every branch releases so finish() can go on.
     */
    override fun onCompleted(cancelled: Boolean) {
        if (cancelled) {
            ConvertManager.convert(true)
            deleteFiles()
            logEventWithData("OriginCut_Cancel")
            segmentEnded.release()
            return
        }
        currentFile?.let { producedFiles.add(it) }
        // currentIndex still names the range that just ended, because the next range starts only
        // after the release.
        if (currentIndex != totalCount - 1) {
            segmentEnded.release()
            return
        }
        ConvertManager.convert(false, *producedFiles.map { it.absolutePath }.toTypedArray())
        logEventWithData("OriginCut_Success")
        segmentEnded.release()
    }

    private fun fallbackToNative() {
        ConvertService.start(
            NativeCutTask(
                title,
                input,
                uriInput,
                outputs,
                size,
                bitrate,
                withAudio
            )
        )
    }

    /**
     * currentFile is deleted too, because on failure or cancel it is not yet in producedFiles.
     */
    private fun deleteFiles() {
        cancelled = true
        currentFile?.delete()
        for (file in producedFiles) {
            file.delete()
        }
    }
}
