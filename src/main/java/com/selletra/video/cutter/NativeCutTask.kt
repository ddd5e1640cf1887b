/*
 * Cuts the input into several files with Mp4Composer, one time range after another. finish()
 * blocks on a semaphore until each composer's end callback. The listener callbacks use
 * currentIndex and currentFile to report overall progress and to collect finished files. On any
 * composer failure the partial output is deleted, and when a path string is available the whole
 * job is restarted as an FfmpegCutTask.
 */
package com.selletra.video.cutter

import android.net.Uri
import android.text.TextUtils
import android.util.Pair
import android.util.Range
import android.util.Size
import com.selletra.video.analytics.logEventWithData
import com.selletra.video.convert.ConvertJob
import com.selletra.video.convert.ConvertManager
import com.selletra.video.convert.ConvertService
import com.selletra.video.editor.composer.Mp4Composer
import com.selletra.video.editor.composer.Mp4Composer.Mp4ComposerListener
import java.io.File
import java.util.concurrent.Semaphore

/**
 * @Description: 使用[Mp4Composer]裁剪，失败时改用[FfmpegCutTask]
 */
class NativeCutTask(
    private val title: String,
    private val input: String,
    private val uriInput: Uri,
    private val outputs: List<Pair<File, Range<Long>>>,
    private val size: Size?,
    private val bitrate: Int,
    private val withAudio: Boolean,
) : ConvertJob, Mp4ComposerListener {

    private val totalCount = outputs.size

    private val producedFiles = mutableListOf<File>()

    private var currentFile: File? = null

    private var currentIndex = -1

    private var cancelled = false

    /** Released by each segment's end callback, so the next segment starts only after it. */
    private val segmentEnded = Semaphore(0)

    /**
     * Kept so that cancel() can stop the composer that is running now.
     */
    private var nativeTask: Mp4Composer? = null

    override fun cancel() {
        nativeTask?.cancel()
        cancelled = true
    }

    override fun finish() {
        // Each Mp4Composer runs to its end callback before the next segment starts; a cancel or
        // failure stops the later ones.
        outputs.forEachIndexed { index, pair ->
            if (cancelled) return
            val file = pair.first
            val range = pair.second
            currentIndex = index
            currentFile = file
            val task = Mp4Composer(uriInput, file.absolutePath).apply {
                setSize(size)
                setBitrate(bitrate)
                setClipRange(range.lower, range.upper)
                setListener(this@NativeCutTask)
            }
            nativeTask = task
            task.start()
            segmentEnded.acquire()
        }
    }

    override fun onProgress(progress: Float) {
        // progress is treated as 0..1 for one segment; e.g. 2 segments, index 1 at 0.4 gives 1.4 /
        // 2 = 0.7, sent as 70.
        val overall = (currentIndex + progress) / totalCount
        ConvertManager.notifyProgress(title, currentFile?.name ?: "", overall * 100)
    }

    /**
     * deleteFiles() sets cancelled, so finish() returns after the release below; the fallback gets
     * the full outputs list and redoes every range, including ones deleted here.
     */
    override fun onFailed(e: Exception) {
        deleteFiles()
        // Without a path string there is no ffmpeg fallback, so the job is reported as failed.
        if (TextUtils.isEmpty(input)) {
            ConvertManager.convert(true)
        } else {
            fallbackToFfmpeg()
        }
        logEventWithData("NativeCut_Failure_${input.substringAfterLast(".")}")
        segmentEnded.release()
    }

    /**
     * The cancelled parameter shadows the field, and every branch releases so finish() can go on
     * or return.
     */
    override fun onCompleted(cancelled: Boolean) {
        if (cancelled) {
            ConvertManager.convert(true)
            deleteFiles()
            logEventWithData("NativeCut_Cancel")
            segmentEnded.release()
            return
        }
        currentFile?.let { producedFiles.add(it) }
        // Segments run one at a time, so currentIndex is the segment that just ended.
        if (currentIndex != totalCount - 1) {
            segmentEnded.release()
            return
        }
        ConvertManager.convert(false, *producedFiles.map { it.absolutePath }.toTypedArray())
        logEventWithData("NativeCut_Success")
        segmentEnded.release()
    }

    /**
     * Submits an FfmpegCutTask through ConvertService with the same arguments; uriInput is not
     * passed on.
     */
    private fun fallbackToFfmpeg() {
        ConvertService.start(
            FfmpegCutTask(
                title,
                input,
                outputs,
                size,
                bitrate,
                withAudio,
            )
        )
    }

    /**
     * Also deletes currentFile, which on failure or cancel is the unfinished segment not yet in
     * producedFiles.
     */
    private fun deleteFiles() {
        cancelled = true
        currentFile?.delete()
        for (file in producedFiles) {
            file.delete()
        }
    }
}
