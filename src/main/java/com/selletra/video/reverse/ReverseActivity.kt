/*
 * Lets the user trim a video range, pick a speed and an audio mode, and then queue a reverse job.
 * The chosen speed and audio mode live in the tags of two text views, written by the setSpeedText
 * and setAudioText helpers and read back by speedTag and audioTag. Confirming opens a file-name
 * dialog, whose callback hands a ReverseTask to ConvertService. The task cuts the range into
 * pieces with FFmpeg, clips and reverses each piece, then concatenates them in reverse order.
 * Progress goes to ConvertManager, with the per-piece work filling the first half and the
 * concatenation filling the second.
 */
package com.selletra.video.reverse

import android.annotation.SuppressLint
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.FFmpeg
import com.arthenica.mobileffmpeg.Statistics
import com.arthenica.mobileffmpeg.StatisticsCallback
import com.selletra.video.ViewIds
import com.selletra.video.base.SingleMediaActivity
import com.selletra.video.convert.AbstractConvertTask
import com.selletra.video.convert.ConvertManager
import com.selletra.video.convert.ConvertService
import com.selletra.video.cutter.CutterView
import com.selletra.video.cutter.ThumbnailsView
import com.selletra.video.extension.formatSeconds
import com.selletra.video.ffmpeg.FfmpegUtil
import com.selletra.video.gif.SpeedPickerDialog
import com.selletra.video.mydocuments.StorageDirs
import com.selletra.video.picker.MediaEntityKt.resolutionName
import com.selletra.video.result.FileNameDialog
import com.selletra.video.widget.SimpleVideoPlayer
import com.selletra.videoking.R
import com.library.util.dipToPx
import com.library.util.getStatusBarHeight
import com.library.util.ResourceUtilKt.getString2
import com.library.util.logDebug
import com.library.util.now
import com.library.common.base.AppHolder
import java.io.File
import java.util.ArrayDeque

/**
 * Reacts to clicks on the speed and audio labels through onClick; the confirm button gets its own
 * lambda in onCreate.
 */
class ReverseActivity : SingleMediaActivity(), View.OnClickListener {
    /**
     * Created lazily on the first speed click and reused afterwards, so the same picker instance
     * serves every later click.
     */
    private val speedSelector by lazy { SpeedPickerDialog(floatArrayOf(1f, 1.5f, 2f, 3f, 5f, 8f, 10f)) }
    /**
     * Turns the audio label's resource-ID tag into the number given to ReverseTask; any tag other
     * than normal or reverse, including mute, maps to 3.
     */
    private val audioType: Int
        get() = when (audioTag) {
            R.string.normal -> 1
            R.string.reverse -> 2
            else -> 3
        }

    /**
     * Falls back to 1f whenever the tag is missing or is not a Float.
     */
    private val speedTag: Float
        get() {
            val view = findViewById<TextView>(ViewIds.speed)
            val any = view.tag
            return (any as? Float) ?: 1f
        }
    private val audioTag: Int
        get() {
            val view = findViewById<TextView>(ViewIds.audio)
            val any = view.tag
            return (any as? Int) ?: R.string.normal
        }

    private fun createBackground() = GradientDrawable().apply {
        setColor(0xffcccccc.toInt())
        cornerRadius = dipToPx(2f)
    }

    /**
     * The tag stores the resource ID, which is what audioTag reads and what the dialog uses to
     * pre-check a button.
     */
    private fun TextView.setAudioText(@StringRes type: Int) {
        tag = type
        text = getString(type)
        paintFlags = Paint.UNDERLINE_TEXT_FLAG
    }

    private fun TextView.setSpeedText(speed: Float) {
        // Like the audio label, the speed shown here is also kept in the tag, so the label text is
        // never parsed back.
        tag = speed
        text = "x${speed}"
        paintFlags = Paint.UNDERLINE_TEXT_FLAG
    }

    @SuppressLint("SetTextI18n")
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.audio -> AudioTypeDialog.show(this, audioTag) {
                findViewById<TextView>(ViewIds.audio).setAudioText(it)
            }
            // The current speed is passed in so the picker can open on it; the chosen value
            // rewrites both the label and its tag.
            R.id.speed -> speedSelector.showSpeedDialog(this, speedTag) {
                findViewById<TextView>(ViewIds.speed).setSpeedText(it)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reverse)
        findViewById<ThumbnailsView>(ViewIds.thumbnails).loadThumbnails(mediaEntity)
        findViewById<View>(ViewIds.status_bar).layoutParams.height = getStatusBarHeight()
        findViewById<SimpleVideoPlayer>(ViewIds.video_player).bindMedia(mediaEntity)
        findViewById<CutterView>(ViewIds.cutter).bind(mediaEntity, findViewById(ViewIds.video_player))
        findViewById<ImageView>(ViewIds.confirm).setOnClickListener {
            // Playback is stopped before the range is read and the encode is queued.
            findViewById<SimpleVideoPlayer>(ViewIds.video_player).stopPlayback(false)
            val (startTime, endTime) = findViewById<CutterView>(ViewIds.cutter).getRangeTimes()
            // A range shorter than 5, in the same units later passed as startMs and endMs, is
            // dropped without any feedback.
            if (endTime - startTime < 5) return@setOnClickListener
            // The size and bitrate chosen in the dialog go to the task together with the speed and
            // audio tags as they stand at that moment.
            FileNameDialog(this, mediaEntity) { finalName, size, bitrate ->
                ConvertService.start(ReverseTask(mediaEntity.path, resolutionName(mediaEntity, finalName, size), startTime, endTime, audioType, speedTag, size, bitrate, mediaEntity.hasAudioTrack))
            }.showDialog()

        }
        findViewById<TextView>(ViewIds.speed).setOnClickListener(this)
        findViewById<TextView>(ViewIds.audio).setOnClickListener(this)

        // Seeds the tags so that the first dialog opens with 1x and normal preselected.
        findViewById<TextView>(ViewIds.speed).setSpeedText(1f)
        findViewById<TextView>(ViewIds.audio).setAudioText(R.string.normal)

        findViewById<TextView>(ViewIds.speed).background = createBackground()
        findViewById<TextView>(ViewIds.audio).background = createBackground()
    }


    /**
     * Performs the reverse with blocking FFmpeg runs. Each piece is clipped at the chosen speed
     * and then reversed, and the pieces are joined last-first.
     */
    class ReverseTask(private val input: String, private val finalTitle: String, private val startMs: Long, private val endMs: Long, private val audioType: Int, private val speed: Float, private val size: Size?, private val bitrate: Int, private val withAudio: Boolean) : AbstractConvertTask() {
        private val splitDurationMs = 15 * 1000L//15秒时间分段
        private val reverseDurationMs = endMs - startMs//需要反转的时长
        private val stepSize = reverseDurationMs / splitDurationMs//反转步数
        private val remainder = reverseDurationMs % splitDurationMs//剩余的毫秒时长
        /**
         * Worked examples: 31,500 ms gives stepSize 2 and remainder 1,500, so this is true, count
         * is 2, and the last piece runs 16.5 s. 10,000 ms gives stepSize 0, so this is false
         * despite the remainder, and count is 1.
         */
        private var hasRemainder = stepSize > 0 && remainder in 1..2000//有2秒以内的余数 放到最后一段里
        /**
         * Without a merged tail, one extra piece covers the leftover. A remainder of 0 needs no
         * extra piece (FFmpeg aborts on a zero-length one); 30,000 ms gives count 2.
         */
        private val count = if (hasRemainder || remainder == 0L) stepSize else stepSize + 1


        /**
         * Any failed step cancels the task, deletes the reversed pieces and returns early, so
         * later pieces are never processed.
         */
        override fun finish() {
            val startRealTime = now()
            val progressTitle = getString2(R.string.video_reverse)
            val outputFile = StorageDirs.instance.createReverseFile(finalTitle, "mp4")

            val outputPath = outputFile.absolutePath

            // Because pieces are added at the front, the list ends up last-to-first; for pieces 0
            // and 1 it holds second_1 then second_0.
            val reversedPieces = ArrayDeque<String>(count.toInt())
            val cacheDir = StorageDirs.instance.createReverseCacheDir()

            logDebug("ReverseTaskFF", "把视频拆分为${count}段 audioType=${audioType} speed=${speed}")

            // Reports to ConvertManager with true, whereas the success path passes false.
            fun cancelAndDeleteTemp() {
                this.cancel()
                reversedPieces.forEach { File(it).delete() }
                ConvertManager.convert(true, outputPath)
            }
            for (i in 0 until count) {
                val startTmp = startMs + i * splitDurationMs
                // Without a merged tail, minOf clips the last piece at endMs. For 40,000 ms, piece
                // 2 runs from 30,000 to 40,000.
                val endTmp = if (hasRemainder && i == count - 1) endMs else minOf(startMs + i * splitDurationMs + splitDurationMs, endMs)

                val tempFile = File(cacheDir, "first_$i.mp4")
                val tempPath = tempFile.absolutePath


                val cmd = FfmpegUtil.buildClipArgs(input, tempPath, startTmp.formatSeconds(), endTmp.formatSeconds(), size, bitrate, speed, withAudio)

                logDebug("ReverseTaskFF", "开始拆分段落$i")
                // Statistics are reset before each command so that time from the previous run does
                // not feed the new listener. The duration is divided by speed because the clipped
                // output is shorter: 15,000 ms at 2x gives 7,500.
                Config.resetStatistics()
                Config.enableStatisticsCallback(
                    SplitProgressListener(((endTmp - startTmp) / speed).toLong(), i, count, 0.5f, progressTitle, outputFile)
                )


                runFfmpegSafely(cmd)
                // A failure swallowed by runFfmpegSafely only shows up here, through the return
                // code.
                val returnCode = FFmpeg.getLastReturnCode()
                if (returnCode == RETURN_CODE_SUCCESS) {
                    logDebug("ReverseTaskFF", "段落${i}拆分成功，开始反转")
                } else {
                    logDebug("ReverseTaskFF", "段落${i}拆分失败")
                    cancelAndDeleteTemp()
                    return
                }


                val reversedFile = File(cacheDir, "second_$i.mp4")
                val reversedPath = reversedFile.absolutePath
                // The piece is reversed from the clipped file, not from the input, so speed and
                // size are already applied to it.
                val reverseCmd = FfmpegUtil.reverse(tempPath, reversedPath, size, bitrate, audioType, withAudio)
                Config.resetStatistics()
                Config.enableStatisticsCallback(
                    ReverseProgressListener(((endTmp - startTmp) / speed).toLong(), i, count, 0.5f, progressTitle, outputFile)
                )
                runFfmpegSafely(reverseCmd)
                // The clipped piece is deleted whether or not the reverse succeeded; only reversed
                // pieces stay in reversedPieces for cleanup.
                tempFile.delete()

                if (FFmpeg.getLastReturnCode() == RETURN_CODE_SUCCESS) {
                    logDebug("ReverseTaskFF", "段落${i}反转成功")
                    reversedPieces.addFirst(reversedPath)
                } else {
                    logDebug("ReverseTaskFF", "段落${i}反转失败")
                    cancelAndDeleteTemp()
                    return
                }
            }

            logDebug("ReverseTaskFF", "把反转好的段落拼接起来：${reversedPieces.toList()}")
            val (listPath, concatCmd) = FfmpegUtil.concatFiles(reversedPieces.toList(), outputPath, size, bitrate)
            Config.resetStatistics()
            Config.enableStatisticsCallback {
                // The concat output spans the whole range at the chosen speed, so progress is
                // measured against (endMs − startMs) / speed.
                val percent = ConvertManager.calcPercent(it.time, ((endMs - startMs) / speed).toLong())
                // Maps the concat progress onto 50–100 %: a percent of 40 gives (0.5 + 0.4 × 0.5)
                // × 100 = 70.
                ConvertManager.notifyProgress(progressTitle, outputFile.name, (0.5f + percent / 100f * (1 - 0.5f)) * 100)
            }
            runFfmpegSafely(concatCmd)
            // The concat list file is deleted whatever the outcome.
            File(listPath).delete()
            if (FFmpeg.getLastReturnCode() == RETURN_CODE_SUCCESS) {
                ConvertManager.convert(false, outputPath)
            } else {
                cancelAndDeleteTemp()
            }

            // On both outcomes the reversed pieces are removed here once the concatenation has
            // finished.
            reversedPieces.forEach { File(it).delete() }
            logDebug("ReverseTaskFF", "分段时间：${splitDurationMs}毫秒 操作完成耗时：${now() - startRealTime}毫秒")

        }

        // Runs an FFmpeg command; failures are only rethrown when AppHolder.isDebug() is set
        private fun runFfmpegSafely(cmd: Collection<String>) {
            try {
                FFmpeg.execute(cmd.toTypedArray())
            } catch (e: Exception) {
                // In other builds the exception is dropped, and the caller relies on
                // FFmpeg.getLastReturnCode to notice the failure.
                if (AppHolder.isDebug()) throw e
            }
        }

        private class SplitProgressListener(private val progressDurationMs: Long, private val step: Long, private val totalStepCount: Long, private val weight: Float, private val title: String, private val outputFile: File) : StatisticsCallback {
            override fun apply(stats: Statistics) {
                val percent = ConvertManager.calcPercent(stats.time, progressDurationMs)
                // Clipping fills the first half of piece unit step. With count 3 and step 1 at 50
                // %, progress is 1.25, and 1.25 / 3 × 0.5 gives 20.8 %.
                val progress = step + percent / 100f / 2 // 单次执行一轮操作 (50%)
                val finalProgress = progress / totalStepCount * weight
                ConvertManager.notifyProgress(title, outputFile.name, finalProgress * 100)
            }
        }

        private class ReverseProgressListener(private val progressDurationMs: Long, private val step: Long, private val totalStepCount: Long, private val weight: Float, private val title: String, private val outputFile: File) : StatisticsCallback {
            override fun apply(stats: Statistics) {
                val percent = ConvertManager.calcPercent(stats.time, progressDurationMs)
                // Reversing fills the second half of the piece unit. Step 2 at 100 % gives 3.0 / 3
                // × 0.5 = 0.5, which is the 50 % where concatenation begins.
                val progress = step + 0.5f + percent / 100f / 2 // 单次执行一轮操作 (50%)
                val finalProgress = progress / totalStepCount * weight
                ConvertManager.notifyProgress(title, outputFile.name, finalProgress * 100)
            }
        }
    }

}
