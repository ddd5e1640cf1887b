package com.selletra.video.gif

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.selletra.video.ViewIds
import com.selletra.video.base.SingleMediaActivity
import com.selletra.video.convert.ConvertJob
import com.selletra.video.convert.ConvertService
import com.selletra.video.cutter.CutterView
import com.selletra.video.cutter.ThumbnailsView
import com.selletra.video.ffmpeg.FfmpegUtil
import com.selletra.video.mydocuments.StorageDirs
import com.selletra.video.picker.MediaEntityKt.entityFitSize
import com.selletra.video.widget.SimpleVideoPlayer
import com.selletra.videoking.R
import com.library.util.getStatusBarHeight

/**
 * Turns a span of the picked video into a GIF: the range bar under the player chooses the span,
 * the speed label opens [SpeedPickerDialog], and [FileNameDialog] gives the name, resolution and
 * frame rate for [FfmpegUtil.toGif].
 */
class GifActivity : SingleMediaActivity() {
    /**
     * These are the offered speeds. The GIF's length is the span divided by the speed, so x2 turns
     * a 10 s span into a 5 s GIF.
     */
    private val speedPicker by lazy { SpeedPickerDialog(floatArrayOf(0.5f, 1f, 1.5f, 2f, 3f)) }
    private var speed = 1f

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gif)
        findViewById<View>(ViewIds.status_bar).layoutParams.height = getStatusBarHeight()
        findViewById<SimpleVideoPlayer>(ViewIds.video_player).bindMedia(mediaEntity)
        findViewById<ThumbnailsView>(ViewIds.thumbnails).loadThumbnails(mediaEntity)
        findViewById<CutterView>(ViewIds.cutter).bind(mediaEntity, findViewById(ViewIds.video_player))

        findViewById<TextView>(ViewIds.speed).run {
            // The label shows the factor, for example "x1.5".
            text = "x$speed"
            setOnClickListener {
                speedPicker.showSpeedDialog(this@GifActivity, speed) {
                    speed = it
                    text = "x$it"
                }
            }
        }

        findViewById<ImageView>(ViewIds.confirm).setOnClickListener {
            // The preview is stopped before the name dialog opens.
            findViewById<SimpleVideoPlayer>(ViewIds.video_player).stopPlayback(false)
            val (start, end) = findViewById<CutterView>(ViewIds.cutter).getRangeTimes()
            // An empty or inverted span has nothing to convert, so the tap is ignored.
            if (end <= start) return@setOnClickListener
            // The dialog offers resolutions by the shorter side and picks the frame rate by the
            // GIF's own length, the span played at the chosen speed.
            FileNameDialog(
                this,
                mediaEntity.simpleName,
                minOf(mediaEntity.width, mediaEntity.height),
                ((end - start) / speed).toLong()
            ) { name, settings ->
                val size = settings?.let { entityFitSize(mediaEntity, it.first) }
                // The output path is fixed here, before the task is queued.
                val output = StorageDirs.instance.createGifFile(name, "gif").absolutePath
                // If the dialog gives no settings, the task gets a null size and a frame rate of
                // 0.
                ConvertService.start(
                    GifTask(mediaEntity.path, output, start, end, speed, size, settings?.second ?: 0)
                )
            }.showDialog()
        }
    }

    /** Runs FfmpegUtil.toGif, which reports the result to ConvertManager itself. */
    private class GifTask(
        private val input: String,
        private val output: String,
        private val startMs: Long,
        private val endMs: Long,
        private val speed: Float,
        private val size: Size?,
        private val fps: Int
    ) : ConvertJob {
        override fun finish() {
            FfmpegUtil.toGif(input, output, startMs, endMs, speed, size, fps)
        }

        /**
         * This goes through FfmpegUtil, since the task keeps no handle of its own.
         */
        override fun cancel() {
            FfmpegUtil.cancel()
        }
    }
}
