/*
 * Merges the videos chosen in the picker into one MP4. Each clip's metadata is loaded off the main
 * thread before the list and the merge button are shown. The button opens a dialog for the file
 * name and output settings, then hands one of two ConvertJob tasks to ConvertService: a GPU
 * composer path or an FFmpeg path. If the GPU path reports failure, its callback deletes the
 * partial output and starts the FFmpeg path with the same inputs. Progress and completion go to
 * ConvertManager.
 */
package com.selletra.video.merger

import android.os.Bundle
import android.util.Pair
import android.util.Range
import android.util.Size
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.selletra.audioeditor.widget.SafeLinearLayoutManager
import com.selletra.audioeditor.widget.SpaceItemDecoration
import com.selletra.video.ViewIds
import com.selletra.video.analytics.logEvent
import com.selletra.video.base.BaseActivity
import com.selletra.video.convert.ConvertJob
import com.selletra.video.convert.ConvertManager
import com.selletra.video.convert.ConvertService
import com.selletra.video.extension.configEmptyView
import com.selletra.video.extension.reversed
import com.selletra.video.extension.runWithCoroutine
import com.selletra.video.ffmpeg.FfmpegUtil
import com.selletra.video.gpu.composer.GPUVideoMergeComposer
import com.selletra.video.mydocuments.StorageDirs
import com.selletra.video.picker.MediaEntity
import com.selletra.video.picker.MultiPickerActivity
import com.selletra.video.picker.MediaEntityKt.estimateBitRate
import com.selletra.videoking.R
import com.library.util.dipToPxRounded
import com.library.util.logDebug
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.max

private const val TAG = "MergerActivity"

class MergerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The clips are the ones the multi-picker put into this activity's launch intent.
        val files = MultiPickerActivity.launcher.getSelected(intent)
        runWithCoroutine {
            // Metadata loads on the IO dispatcher before setContentView runs, so duration, display
            // size and the audio flag are filled in by the time setupContent and the click handler
            // read them.
            withContext(Dispatchers.IO) {
                files.forEach { it.loadMetadata() }
            }
            setupContent(files)
        }
    }

    private fun setupContent(videos: Array<out MediaEntity>) {
        setContentView(R.layout.activity_merger)
        val adapter = MergeAdapter(this, videos.toList())
        adapter.configEmptyView(this)
        findViewById<RecyclerView>(ViewIds.recycler_view).run {
            setupRecycler(this)
            this.adapter = adapter
            adapter.setupRecyclerView(this)
        }
        findViewById<ImageView>(ViewIds.merge).setOnClickListener {
            // The list is read when the button is clicked, so the merge uses whatever clips and
            // order the adapter holds at that moment.
            val list = adapter.data
            if (list.size < 2) return@setOnClickListener
            // With clips named "a" and "c", the suggested name is "Merge_a_c".
            val name = "Merge_${list.first().simpleName}_${list.last().simpleName}"
            var totalDuration = 0L
            // The dialog gets the summed duration and the largest per-clip bitrate estimate; for
            // example, 3000 and 5000 give 8000, and estimates of 2 M and 6 M give 6 M.
            var maxBitrate = 0
            list.forEach {
                totalDuration += it.duration
                maxBitrate = max(maxBitrate, estimateBitRate(it))
            }
            val dialog = FileNameDialog(this, name, totalDuration, maxBitrate) { fileName, settings ->
                val (presetSize, bitrate) = settings!!
                val firstSize = list[0].displaySize
                // A portrait first clip (width smaller than height) swaps the preset size, so the
                // output follows the first clip's orientation; every clip is scaled to this one
                // size.
                val size = if (firstSize.first < firstSize.second) presetSize.reversed() else presetSize
                // The GPU composer is only used when the first clip has an audio track
                if (!list.first().hasAudioTrack) {
                    // The FFmpeg path gets only each clip's file path and whether it has audio.
                    val pairList = list.map { Pair(it.path, it.hasAudioTrack) }
                    startNativeMerge(pairList, fileName, totalDuration, size, bitrate)
                } else {
                    startGpuMerge(list, fileName, totalDuration, size, bitrate)
                }
            }
            dialog.display()
        }
    }

    private fun setupRecycler(recyclerView: RecyclerView) {
        (recyclerView.itemAnimator as? SimpleItemAnimator)?.setSupportsChangeAnimations(false)
        recyclerView.addItemDecoration(SpaceItemDecoration(0, dipToPxRounded(12), 0, 0))
        recyclerView.layoutManager = SafeLinearLayoutManager(this, RecyclerView.VERTICAL, false)
    }

    private fun startGpuMerge(
        entities: List<MediaEntity>,
        fileName: String,
        durationMs: Long,
        size: Size,
        bitrate: Int
    ) {
        val task = MergeGpuTask(this, fileName, entities, bitrate, size, durationMs)
        ConvertService.start(task)
    }

    private fun startNativeMerge(
        pairList: List<Pair<String, Boolean>>,
        fileName: String,
        durationMs: Long,
        size: Size,
        bitrate: Int
    ) {
        val task = MergeNativeTask(fileName, pairList, durationMs, size, bitrate)
        ConvertService.start(task)
    }

    /**
     * Holds the activity so its callback can read a string resource and start the FFmpeg fallback
     * on it.
     */
    private class MergeGpuTask(
        private val activity: MergerActivity,
        private val fileName: String,
        private val entities: List<MediaEntity>,
        private val bitrate: Int,
        private val size: Size,
        private val durationMs: Long,
    ) : ConvertJob {
        /**
         * Set only inside finish, so a cancel that arrives before finish has created the composer
         * does nothing.
         */
        private var composer: GPUVideoMergeComposer? = null
        override fun cancel() {
            composer?.cancel()
        }

        override fun finish() {
            val mergerFile = StorageDirs.instance.createMergerFile(fileName, "mp4")
            val path = mergerFile.absolutePath
            // Each clip is used from its start to its full length; the duration is multiplied by
            // 1000, so 8000 becomes 8000000.
            val list = entities.map { Pair(it.uri, Range.create(0L, it.duration * 1000)) }
            val mergeComposer = GPUVideoMergeComposer(list, path)
            mergeComposer.setBitrate(bitrate)
            mergeComposer.setSize(size)
            mergeComposer.setCallback(GpuMergeCallback(this, mergerFile, path))
            // Stored before start() so cancel() can reach the composer while it runs.
            composer = mergeComposer
            logDebug(TAG, "GPUVideoMergeComposer startSync")

            composer?.start()
        }

        class GpuMergeCallback(
            private val task: MergeGpuTask,
            private val file: File,
            private val absolutePath: String
        ) : GPUVideoMergeComposer.ComposerCallback {
            override fun onProgress(progress: Float) {
                // The composer reports a fraction, which is scaled to a percentage: 0.42 becomes
                // 42.
                ConvertManager.notifyProgress(
                    task.activity.getString(R.string.video_merge),
                    file.name,
                    progress * 100
                )
                logDebug(TAG, "GPUVideoMergeComposer progress:$progress")
            }

            override fun onFailure(e: Exception?) {
                logDebug(TAG, "GPUVideoMergeComposer failure:${e?.javaClass?.simpleName} ${e?.message}")
                // The partial output is removed before the fallback creates a new file from the
                // same fileName and the same size, bitrate and duration.
                file.delete()
                logEvent("NativeMerge_Failure")
                val pairList = task.entities.map { Pair(it.path, it.hasAudioTrack) }
                task.activity.startNativeMerge(
                    pairList,
                    task.fileName,
                    task.durationMs,
                    task.size,
                    task.bitrate
                )
            }

            override fun onFinished(isCanceled: Boolean) {
                // ConvertManager is told the outcome and the path first; on cancel, the file is
                // deleted afterwards.
                ConvertManager.convert(isCanceled, absolutePath)
                if (isCanceled) {
                    file.delete()
                    logEvent("NativeMerge_Cancel")
                } else {
                    logEvent("NativeMerge_Success")
                }
                logDebug(TAG, "GPUVideoMergeComposer completed isCanceled=$isCanceled")
            }

        }
    }

    /**
     * Carries only paths, audio flags and output settings, so it can be started without an
     * activity.
     */
    private class MergeNativeTask(
        private val fileName: String,
        private val pairList: List<Pair<String, Boolean>>,
        private val durationMs: Long,
        private val size: Size,
        private val bitrate: Int
    ) : ConvertJob {
        override fun cancel() {
            // Cancels through FfmpegUtil rather than through anything held by this task.
            FfmpegUtil.cancel()
        }

        override fun finish() {
            // Every call creates a fresh output file from the name before FFmpeg writes to it.
            val path = StorageDirs.instance.createMergerFile(fileName, "mp4").absolutePath
            FfmpegUtil.mergeVideos(pairList, path, durationMs, size, bitrate)
        }
    }

}
