/*
 * Lets the user pick part of one video and either hands the chosen start and end back to the
 * caller or queues a background job that writes new files. onCreate reads the forTime flag, binds
 * the thumbnails, player, cutter and split views to the same media, and installs the listeners.
 * The save button then picks a path from the split view's checked state and the radio group:
 * split, trim or cut. Trim and split go through startConvert, which picks OriginCutTask or
 * NativeCutTask. Cut goes through startGpuCut, which merges the remaining parts and falls back to
 * fallbackCut when the merge fails; every job is passed to ConvertService.start.
 */
package com.selletra.video.cutter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.Pair
import android.util.Range
import android.util.Size
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.selletra.video.ViewIds
import com.selletra.video.analytics.logEvent
import com.selletra.video.base.SingleMediaActivity
import com.selletra.video.convert.ConvertJob
import com.selletra.video.convert.ConvertManager
import com.selletra.video.convert.ConvertService
import com.selletra.video.extension.addMenuItem
import com.selletra.video.extension.showUnsavedEditDialog
import com.selletra.video.extension.takeSnapshot
import com.selletra.video.ffmpeg.FfmpegUtil
import com.selletra.video.gpu.merge.GpuVideoMergeComposer
import com.selletra.video.mydocuments.StorageDirs
import com.selletra.video.picker.MediaEntity
import com.selletra.video.picker.MediaEntityKt.reportTrimCutDuration
import com.selletra.video.picker.MediaEntityKt.reportVideoDuration
import com.selletra.video.picker.MediaEntityKt.resolutionName
import com.selletra.video.widget.BackToolbar
import com.selletra.video.widget.IndicatorRadioGroup
import com.selletra.video.widget.SimpleVideoPlayer
import com.selletra.videoking.R
import com.library.util.getStatusBarHeight
import com.library.util.ResourceUtilKt.getString2
import com.library.util.logDebug
import com.library.util.showToast
import java.io.File

/**
 * Screen behind the trim, cut and split actions; mediaEntity comes from SingleMediaActivity and is
 * the media that every view and job here reads.
 */
class CutterActivity : SingleMediaActivity() {

    companion object {
        /**
         * Built once, when the companion is first used, by joining the cut and compress strings
         * with " & ".
         */
        val title =
            getString2(R.string.cut) + " & " + getString2(R.string.compress)

        /**
         * Returns the chosen span to the caller under key_start and key_end with RESULT_OK, then
         * closes the screen; it is called only in forTime mode.
         */
        private fun setResultAndFinish(activity: CutterActivity, start: Long, end: Long) {
            val resultData = Intent()
            resultData.putExtra("key_start", start)
            resultData.putExtra("key_end", end)
            activity.setResult(Activity.RESULT_OK, resultData)
            activity.finish()
        }
    }

    /**
     * True when the screen only picks a time span for its caller instead of writing files; it
     * hides the mode radio group and makes save return a result.
     */
    private var forTime = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved state takes priority over the launching intent, so a recreated screen keeps the
        // same mode; with neither, the flag is false.
        forTime = savedInstanceState?.getBoolean("key_is_for_time", false)
            ?: intent.getBooleanExtra("key_is_for_time", false)

        setContentView(R.layout.activity_cutter)

        findViewById<ThumbnailsView>(ViewIds.thumbnails_view).loadThumbnails(mediaEntity)
        findViewById<View>(ViewIds.status_bar).layoutParams.height = getStatusBarHeight()
        findViewById<SimpleVideoPlayer>(ViewIds.video_player).bindMedia(mediaEntity)

        // The cutter view is bound to the same media and the same player instance as the player
        // setup above.
        findViewById<CutterView>(ViewIds.cutter_view).bind(
            mediaEntity,
            findViewById(ViewIds.video_player)
        )

        findViewById<ImageView>(ViewIds.save)
            .setImageResource(if (forTime) R.drawable.ic_done_white_24dp else R.drawable.ic_cut_black_24dp)

        // The snapshot item, the split view and the trim/cut/split choice exist only in the
        // file-writing mode.
        if (!forTime) {
            findViewById<BackToolbar>(ViewIds.toolbar).addMenuItem(
                getString(R.string.snapshot),
                com.library.util.ResourceUtilKt.getDrawable(R.drawable.ic_snapshot),
                MenuItem.OnMenuItemClickListener {
                    // The snapshot is taken at the player's position at the moment of the tap.
                    takeSnapshot(this, mediaEntity, findViewById<SimpleVideoPlayer>(ViewIds.video_player).currentPosition.toLong())
                    logEvent("Snapshot_From_Cutter")
                    return@OnMenuItemClickListener true
                }
            )

            findViewById<ImageView>(ViewIds.save).rotation = -90F

            findViewById<SplitView>(ViewIds.split_view).bind(
                mediaEntity,
                findViewById(ViewIds.video_player)
            )

            findViewById<IndicatorRadioGroup>(ViewIds.radio_group).setOnCheckedChangeListener { _, checkedId ->
                val parent = findViewById<RadioGroup>(ViewIds.radio_group).parent as ViewGroup
                // Animates the group visibility changes below over 100 ms, starting from the radio
                // group's parent.
                TransitionManager.beginDelayedTransition(parent, AutoTransition().setDuration(100))
                when (checkedId) {
                    // Trim and cut both show the cutter handles and differ only in isTrim. Split
                    // hides the handles, shows the split group and sets isChecked, which the save
                    // click later reads to choose the split path.
                    R.id.trim -> {
                        findViewById<SplitView>(ViewIds.split_view).isChecked = false
                        findViewById<Group>(ViewIds.cutter_group).visibility = View.VISIBLE
                        findViewById<Group>(ViewIds.split_group).visibility = View.GONE
                        findViewById<CutterView>(ViewIds.cutter_view).isTrim = true
                    }

                    R.id.cut -> {
                        findViewById<SplitView>(ViewIds.split_view).isChecked = false
                        findViewById<Group>(ViewIds.cutter_group).visibility = View.VISIBLE
                        findViewById<Group>(ViewIds.split_group).visibility = View.GONE
                        findViewById<CutterView>(ViewIds.cutter_view).isTrim = false
                    }

                    R.id.split -> {
                        findViewById<SplitView>(ViewIds.split_view).isChecked = true
                        findViewById<Group>(ViewIds.cutter_group).visibility = View.GONE
                        findViewById<Group>(ViewIds.split_group).visibility = View.VISIBLE
                    }
                }
            }
            // Checked after the listener is set, so the initial trim state is applied through the
            // same branch as a user choice.
            findViewById<IndicatorRadioGroup>(ViewIds.radio_group).check(R.id.trim)
        } else {
            findViewById<IndicatorRadioGroup>(ViewIds.radio_group).visibility = View.GONE
        }

        findViewById<ImageView>(ViewIds.save).setOnClickListener {
            findViewById<SimpleVideoPlayer>(ViewIds.video_player).pausePlayback(saveState = false)
            if (findViewById<SplitView>(ViewIds.split_view).isChecked) {
                // Split writes two files: [0, splitTime] under the chosen name and [splitTime,
                // duration] under the name plus 1. A 60000 duration split at 20000 gives the
                // ranges 0–20000 and 20000–60000, and makeRange turns a split time past the end
                // into an empty range.
                val splitTime = findViewById<SplitView>(ViewIds.split_view).getTimeValue()
                FileNameDialog(this, mediaEntity, onRename = { finalName, size, bitrate, lossless ->
                    startConvert(
                        getString(R.string.split),
                        buildSplitFiles(
                            finalName,
                            arrayOf(makeRange(0L, splitTime), makeRange(splitTime, mediaEntity.duration))
                        ),
                        size,
                        bitrate,
                        lossless,
                        mediaEntity.hasAudioTrack
                    )
                    logEvent("Cutter_Split")
                    reportVideoDuration(mediaEntity)
                }).displayDialog()
            } else {
                val range = findViewById<CutterView>(ViewIds.cutter_view).rangeTimes
                val start = range.first
                val end = range.second
                if (forTime) {
                    // The span is returned only when the cutter view reports isDragging; otherwise
                    // the screen closes without setting a result.
                    if (findViewById<CutterView>(ViewIds.cutter_view).isDragging) {
                        setResultAndFinish(this, start, end)
                    } else {
                        finish()
                    }
                } else {
                    val isTrimMode =
                        findViewById<IndicatorRadioGroup>(ViewIds.radio_group).checkedRadioButtonId == R.id.trim
                    // Trim keeps start..end, while cut removes it. With duration 60000, start
                    // 10000 and end 25000, trim gives 15000 and cut gives 60000 + 10000 − 25000 =
                    // 45000.
                    val estimatedDuration = if (isTrimMode) end - start else mediaEntity.duration + start - end
                    // Rejects an inverted or empty span, and any kept length under 5, before the
                    // name dialog opens.
                    if (start >= end || estimatedDuration < 5) {
                        showToast(getString(R.string.video_too_short))
                        return@setOnClickListener
                    }
                    // The estimated kept length is shown to the dialog; on confirm, resolutionName
                    // builds the base name from the chosen name and size, and runCut picks the job
                    // by mode.
                    FileNameDialog(this, mediaEntity, duration = estimatedDuration, onRename = { finalName, size, bitrate, lossless ->
                        runCut(resolutionName(mediaEntity, finalName, size), start, end, size, bitrate, isTrimMode, lossless)
                        reportVideoDuration(mediaEntity)
                    }).displayDialog()
                }
            }
        }

        findViewById<TextView>(ViewIds.preview).setOnClickListener {
            findViewById<SimpleVideoPlayer>(ViewIds.video_player).pausePlayback(saveState = false)
            val isTrim = findViewById<IndicatorRadioGroup>(ViewIds.radio_group).checkedRadioButtonId == R.id.trim

            val range = findViewById<CutterView>(ViewIds.cutter_view).rangeTimes
            val start = range.first
            val end = range.second

            // The preview shows what would be kept: the selected span for trim, or the two outer
            // spans for cut, each passed through makeRange.
            val ranges = if (isTrim) {
                listOf(makeRange(start, end))
            } else {
                listOf(makeRange(0L, start), makeRange(end, mediaEntity.duration))
            }
            SegmentPreviewDialog.showPreview(this, mediaEntity, ranges)
        }
        // Leaving asks for confirmation only in the file-writing mode, and only while the cutter
        // view reports isDragging.
        addBackAction {
            if (forTime || !findViewById<CutterView>(ViewIds.cutter_view).isDragging) {
                finish()
            } else {
                showUnsavedEditDialog { finish() }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored so that the restore branch in onCreate reads the same mode back.
        outState.putBoolean("key_is_for_time", forTime)
        super.onSaveInstanceState(outState)
    }

    private fun buildSplitFiles(
        base: String,
        ranges: Array<out Range<Long>>
    ): List<Pair<File, Range<Long>>> {
        // Index 0 keeps the base name and later entries append their index, so base "clip" asks
        // createCutterFile for clip and clip1 with mp4.
        return ranges.mapIndexed { i, range ->
            Pair(StorageDirs.instance.createCutterFile(if (i == 0) base else base + i, "mp4"), range)
        }
    }

    // Removes the selected span by merging the parts before and after it on the GPU.
    private fun startGpuCut(
        media: MediaEntity,
        base: String,
        start: Long,
        end: Long,
        size: Size,
        bitrate: Int,
        lossless: Boolean,
        hasAudio: Boolean
    ) {
        // Nothing is built until finish runs, and composer stays null before then, so an earlier
        // cancel does nothing.
        val job = object : ConvertJob {
            private var composer: GpuVideoMergeComposer? = null
            override fun finish() {
                val srcVideoUri = media.uri
                logDebug("CutterActivity", "hasAudio=$hasAudio")
                // Keeps only the parts outside the cut. The head [0, start] is added only when
                // start > 0, and the tail [end, duration] only when end < duration. Values are
                // multiplied by 1000 for the composer, so start 10000 becomes 10000000.
                val videoRanges = arrayListOf<Pair<Uri, Range<Long>>>().apply {
                    if (start > 0) {
                        add(Pair.create(srcVideoUri, makeRange(0, start * 1000)))
                    }
                    if (end < media.duration) {
                        add(Pair.create(srcVideoUri, makeRange(end * 1000, media.duration * 1000)))
                    }
                }
                val cutFile = StorageDirs.instance.createCutterFile(base, "mp4")
                val cutFilePath = cutFile.absolutePath
                composer = GpuVideoMergeComposer(videoRanges, cutFilePath).apply {
                    // The bitrate is the one chosen in the dialog; the rotation is the video's
                    // own.
                    setBitrate(bitrate)
                    setRotation(media.rotation)
                    setSize(size)
                    setMuted(!hasAudio)
                    callback = object : GpuVideoMergeComposer.ComposerCallback {
                        override fun onProgress(progress: Float) {
                            ConvertManager.notifyProgress(getString(R.string.cut), cutFile.name, 100 * progress)
                            logDebug("CutterActivity", "GPUVideoMergeComposer progress:$progress")
                        }

                        // The partial output is deleted first. When the media has a file path, the
                        // FFmpeg cut then writes to the same path; without one,
                        // ConvertManager.convert(true) is called instead.
                        override fun onFailure(exception: Exception?) {
                            logDebug("CutterActivity", "GPUVideoMergeComposer failure:${exception?.javaClass?.simpleName} ${exception?.message}")
                            cutFile.delete()
                            logEvent("NativeCut_Merge_Failure")
                            val videoPath = media.path
                            if (!TextUtils.isEmpty(videoPath)) {
                                // The FFmpeg path receives the unscaled start and end, not the
                                // values multiplied by 1000.
                                fallbackCut(videoPath, cutFilePath, start, end, size, bitrate, hasAudio)
                            } else {
                                ConvertManager.convert(true)
                            }
                        }

                        override fun onCompleted(isCanceled: Boolean) {
                            // Completion is reported before a canceled output is deleted; a
                            // successful file stays at cutFilePath.
                            ConvertManager.convert(isCanceled, cutFilePath)
                            val eventName = when {
                                isCanceled -> {
                                    cutFile.delete()
                                    "NativeCut_Merge_Cancel"
                                }
                                else -> "NativeCut_Merge_Success"
                            }
                            logEvent(eventName)
                            logDebug("CutterActivity", "GPUVideoMergeComposer completed isCanceled=$isCanceled")
                        }
                    }
                }
                logDebug("CutterActivity", "GPUVideoMergeComposer startSync")
                composer?.start()
            }

            override fun cancel() {
                composer?.cancel()
            }
        }
        ConvertService.start(job)
    }

    private fun fallbackCut(
        videoPath: String,
        destFile: String,
        start: Long,
        end: Long,
        size: Size,
        bitrate: Int,
        hasAudio: Boolean,
    ) {
        // A second job that cuts through FfmpegUtil in finish; its cancel goes to
        // FfmpegUtil.cancel rather than to the composer.
        ConvertService.start(object : ConvertJob {
            override fun finish() {
                FfmpegUtil.cut(videoPath, destFile, start, end, size, bitrate, hasAudio)
            }

            override fun cancel() {
                FfmpegUtil.cancel()
            }
        })
    }

    /**
     * android.util.Range throws when the lower bound exceeds the upper, so an inverted pair
     * collapses to an empty range at start: makeRange(30, 20) gives [30, 30].
     */
    private fun makeRange(start: Long, end: Long) =
        if (start > end) Range(start, start) else Range(start, end)

    private fun runCut(
        base: String,
        start: Long,
        end: Long,
        size: Size,
        bitrate: Int,
        isTrimMode: Boolean,
        lossless: Boolean
    ) {
        // Trim writes the kept span through startConvert. Cut goes to the GPU merge, which has its
        // own FFmpeg fallback.
        if (isTrimMode) {
            val title = getString(R.string.cut)
            val ranges = arrayOf(makeRange(start, end))
            val destFiles = buildSplitFiles(base, ranges)
            startConvert(title, destFiles, size, bitrate, lossless, mediaEntity.hasAudioTrack)
        } else {
            startGpuCut(
                media = mediaEntity,
                base = base,
                start = start,
                end = end,
                size = size,
                bitrate = bitrate,
                lossless = lossless,
                hasAudio = mediaEntity.hasAudioTrack
            )
        }

        // Reports the same kept length that the save click checked, computed with the same formula
        // for each mode.
        reportTrimCutDuration(
            if (isTrimMode) end - start else mediaEntity.duration + start - end,
            isTrimMode
        )
        logEvent("Cutter_" + if (isTrimMode) "Trim" else "Cut")
    }

    private fun startConvert(title: String, destFiles: List<Pair<File, Range<Long>>>, size: Size, bitrate: Int, lossless: Boolean, hasAudio: Boolean) {
        val videoPath = mediaEntity.path
        // lossless chooses the task type; only OriginCutTask receives the rotation.
        val job: ConvertJob = if (lossless) {
            OriginCutTask(title, videoPath, mediaEntity.uri, destFiles, mediaEntity.rotation, size, bitrate, hasAudio)
        } else {
            NativeCutTask(title, videoPath, mediaEntity.uri, destFiles, size, bitrate, hasAudio)
        }
        // Each destFiles entry pairs an output file with the source range to write into it; the
        // chosen task receives both the media path and the uri.
        ConvertService.start(job)
    }
}
