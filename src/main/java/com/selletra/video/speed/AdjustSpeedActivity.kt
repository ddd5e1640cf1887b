/*
 * Lets the user pick a speed for one video, preview it at that speed, and then queue a conversion
 * that re-times the file. onCreate fills the radio group from speedOptions, tagging each button
 * with its Float; selectedSpeed reads that tag back, both for the preview and for the conversion.
 * The convert button opens FileNameDialog, and its callback starts a GpuSpeedTask through
 * ConvertService. If Mp4Composer reports failure, the partial output is deleted and a
 * SpeedConvertTask redoes the job with FfmpegUtil using the same parameters. Progress and the
 * final result are reported to ConvertManager.
 */
package com.selletra.video.speed

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import com.selletra.video.ads.ResultBannerAdController
import com.selletra.video.analytics.logEvent
import com.selletra.video.base.SingleMediaActivity
import com.selletra.video.convert.ConvertJob
import com.selletra.video.convert.ConvertManager
import com.selletra.video.convert.ConvertService
import com.selletra.video.extension.createRoundedDrawable
import com.selletra.video.ffmpeg.FfmpegUtil
import com.selletra.video.gpu.composer.Mp4Composer
import com.selletra.video.mydocuments.StorageDirs
import com.selletra.video.picker.MediaEntityKt.resolutionName
import com.selletra.video.result.FileNameDialog
import com.selletra.video.widget.AdContainer
import com.selletra.video.widget.MultiLineRadioGroup
import com.selletra.video.widget.SimpleVideoPlayer
import com.selletra.videoking.R
import com.library.util.dipToPxRounded
import com.library.util.getStatusBarHeight
import com.library.util.logDebug
import java.io.File

private const val TAG = "AdjustSpeedActivity"

class AdjustSpeedActivity : SingleMediaActivity() {

    /**
     * There is no x1 option. The x1.5 button is checked by default in onCreate.
     */
    private val speedOptions = floatArrayOf(0.5F, 0.8F, 1.5F, 2F, 2.5F, 3F, 3.5F, 4F, 5F, 6F)
    /**
     * Reads the checked button's tag, so a button must be checked and its tag must be a Float.
     * onCreate sets up both when it builds the buttons.
     */
    private val selectedSpeed: Float
        get() {
            val radioGroup = findViewById<MultiLineRadioGroup>(R.id.speed_container)
            val selectedId = radioGroup.checkedRadioButtonId
            val radioButton = findViewById<RadioButton>(selectedId)
            return radioButton.tag as Float
        }

    /**
     * FFmpeg fallback job, started only when the GPU path fails. finish() blocks until
     * FfmpegUtil.adjustSpeed returns. cancel() calls the shared FfmpegUtil.cancel() rather than
     * stopping one specific job.
     */
    class SpeedConvertTask(
        val outputName: String,
        val inputPath: String, val duration: Long, val speed: Float, val size: Size?,
        val bitrate: Int,
        val hasAudio: Boolean
    ) : ConvertJob {
        override fun cancel() {
            FfmpegUtil.cancel()
        }

        override fun finish() {
            // The output keeps the input's extension, so "/a/clip.mp4" gives "mp4".
            val cacheFile = StorageDirs.instance.createFastForwardFile(outputName, inputPath.substringAfterLast("."))
            FfmpegUtil.adjustSpeed(inputPath, cacheFile.absolutePath, duration, speed, size, bitrate, hasAudio)
        }
    }

    class GpuSpeedTask(
        val activity: AdjustSpeedActivity,
        val outputName: String,
        val uri: Uri,
        val bitrate: Int,
        val duration: Long,
        val size: Size?,
        val speed: Float,
        val inputPath: String,
        val hasAudio: Boolean
    ) : ConvertJob {
        /**
         * Assigned only in finish(), so calling cancel() before finish() does nothing.
         */
        private var mp4Composer: Mp4Composer? = null
        override fun cancel() {
            mp4Composer?.cancel()
        }

        override fun finish() {
            // The output here is always ".mp4", whereas the FFmpeg fallback keeps the input's
            // extension.
            val outFile = StorageDirs.instance.createFastForwardFile(outputName, "mp4")
            // trim(0, duration) keeps the whole clip, and timeScale(speed) does the re-timing.
            mp4Composer = Mp4Composer(uri, outFile.absolutePath)
                .videoBitrate(bitrate)
                .trim(0, duration)
                .size(size)
                .timeScale(speed)
                .listener(GpuProgressListener(this, outFile, outFile.absolutePath))
            logDebug(TAG, "GPUMp4Composer startSync")
            mp4Composer?.start()
        }

        class GpuProgressListener(
            val task: GpuSpeedTask,
            val outFile: File,
            val outputPath: String
        ) : Mp4Composer.Mp4ComposerListener {
            private val speedTitle = task.activity.getString(R.string.adjust_speed)
            override fun onProgress(progress: Float) {
                // Progress arrives as a fraction and is sent on as a percentage, so 0.42 becomes
                // 42.
                ConvertManager.notifyProgress(speedTitle, outFile.name, progress * 100)
                logDebug(TAG, "GPUMp4Composer progress:$progress")
            }

            override fun onFailed(e: java.lang.Exception?) {
                logDebug(TAG, "GPUMp4Composer failure:${e?.javaClass?.simpleName} ${e?.message}")
                // Removes the partial GPU output before the fallback writes its own file.
                outFile.delete()
                logEvent("NativeForward_Failure_${task.inputPath.substringBeforeLast(".")}")
                // With an input path, the fallback reuses every original parameter. Without one,
                // the manager is told the conversion ended as cancelled/failed.
                if (!TextUtils.isEmpty(task.inputPath)) {
                    task.activity.startSpeedTask(
                        task.inputPath,
                        task.outputName,
                        task.duration,
                        task.speed,
                        task.size,
                        task.bitrate,
                        task.hasAudio
                    )
                } else {
                    // 异常退出
                    ConvertManager.convert(true)
                }
            }

            override fun onCompleted(cancel: Boolean) {
                // Reports the output path together with the cancel flag; a cancelled file is then
                // deleted.
                ConvertManager.convert(cancel, outputPath)
                if (cancel) {
                    outFile.delete()
                }
                logEvent(if (cancel) "NativeForward_Cancel" else "NativeForward_Success")
                logDebug(TAG, "GPUMp4Composer completed isCanceled=$cancel")
            }
        }
    }

    private fun startSpeedTask(
        inputPath: String,
        outputName: String,
        duration: Long,
        speed: Float,
        size: Size?,
        bitrate: Int,
        hasAudio: Boolean
    ) {
        // Queues the FFmpeg job; it is reached only from GpuProgressListener.onFailed.
        ConvertService.start(SpeedConvertTask(outputName, inputPath, duration, speed, size, bitrate, hasAudio))
    }

    private fun startSpeedTaskFromUri(
        inputPath: String,
        uri: Uri,
        outputName: String,
        duration: Long,
        speed: Float,
        size: Size?,
        bitrate: Int,
        hasAudio: Boolean
    ) {
        // Passes this activity so the listener can read a string resource and start the fallback.
        ConvertService.start(GpuSpeedTask(this, outputName, uri, bitrate, duration, size, speed, inputPath, hasAudio))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_adjust_speed)
        // Sizes the top spacer view to the status bar height.
        findViewById<View>(R.id.status_bar).layoutParams.height = getStatusBarHeight()
        findViewById<SimpleVideoPlayer>(R.id.player).bindMedia(mediaEntity)
        findViewById<ImageView>(R.id.convert_button).setOnClickListener {
            // Pauses the preview before the dialog opens.
            findViewById<SimpleVideoPlayer>(R.id.player).isPlaying = false
            // Takes a copy of the speed now, so the callback uses the value from the moment of the
            // click even if the selection changes while the dialog is open.
            val selectedSpeed = selectedSpeed
            // The scale is the inverse of the speed, so x2 passes 0.5 and x0.5 passes 2.
            FileNameDialog(this, mediaEntity, scale = 1f / selectedSpeed) { finalName, size, bitrate ->
                // GPU转
                startSpeedTaskFromUri(
                    mediaEntity.path,
                    mediaEntity.uri,
                    resolutionName(mediaEntity, finalName, size),
                    mediaEntity.duration,
                    selectedSpeed,
                    size,
                    bitrate,
                    mediaEntity.hasAudioTrack
                )

                // Slower speeds are logged with their value, for example "AdjustSpeed_0.8". Every
                // faster speed is logged as "AdjustSpeed_Up".
                logEvent("AdjustSpeed_${if (selectedSpeed < 1F) selectedSpeed.toString() else "Up"}")
            }.showDialog()
        }
        findViewById<MultiLineRadioGroup>(R.id.speed_container).background = createRoundedDrawable(Color.WHITE, 4f)
        // Each change of selection pauses the preview and applies the new speed to it.
        findViewById<MultiLineRadioGroup>(R.id.speed_container).setOnCheckedChangeListener { _, _ ->
            findViewById<SimpleVideoPlayer>(R.id.player).isPlaying = false
            findViewById<SimpleVideoPlayer>(R.id.player).playbackSpeed = selectedSpeed
        }

        val radioGroup = findViewById<MultiLineRadioGroup>(R.id.speed_container)
        radioGroup.orientation = LinearLayout.HORIZONTAL
        val padding = dipToPxRounded(8)
        radioGroup.setPadding(padding, padding, padding, padding)
        // Each button gets a generated id, its Float as the tag (read by selectedSpeed) and a
        // label such as "x2.5".
        for (speed in speedOptions) {
            val button = LayoutInflater.from(radioGroup.context)
                .inflate(R.layout.widget_common_radio_button, radioGroup, false) as RadioButton
            button.id = View.generateViewId()
            button.tag = speed
            button.text = "x$speed"
            radioGroup.addView(button)
            // The check happens after addView, so the button is already in the group. The exact
            // float comparison works because both values come from the same 1.5F literal.
            if (speed == 1.5f) {
                radioGroup.check(button.id)
            }
        }

        // Shows the banner ad in the screen's ad container.
        ResultBannerAdController.showBanner(findViewById<AdContainer>(R.id.ad_container))
    }

}
