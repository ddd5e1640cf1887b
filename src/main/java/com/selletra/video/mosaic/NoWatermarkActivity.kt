/*
 * Plays one selected video and lets the user draw rectangles over it, then exports a copy with
 * those regions processed by `FfmpegUtil.removeWatermark`. `onCreate` starts a `NoProgressPlayer`
 * on the texture view, fits the video container to the display aspect ratio and sets up
 * `RectSelectView` with the on-screen size and a scale ratio. Saving collects the rectangles, asks
 * for a file name, and hands an export job to `ConvertService`. `videoWidth` and `videoHeight`,
 * set in `onCreate`, are read later by that job to clamp the rectangles to the frame.
 */
package com.selletra.video.mosaic

import android.annotation.SuppressLint
import android.graphics.Rect
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Size
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.selletra.video.base.SingleMediaActivity
import com.selletra.video.convert.ConvertJob
import com.selletra.video.convert.ConvertService
import com.selletra.video.extension.fitViewToAspect
import com.selletra.video.ffmpeg.FfmpegUtil
import com.selletra.video.mydocuments.StorageDirs
import com.selletra.video.result.FileNameDialog
import com.selletra.video.widget.NoProgressPlayer
import com.selletra.videoking.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.library.util.dipToPxRounded
import com.library.util.logDebug

class NoWatermarkActivity : SingleMediaActivity() {

    /**
     * 视频的宽度，此处指的是播放时的宽度
     */
    private var videoWidth = 0

    /**
     * 视频的高度,此处指的是播放时的高度
     */
    private var videoHeight = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_watermark)
        logDebug("NoWatermarkActivity", "rotation=${mediaEntity.rotation} w=${mediaEntity.width} h=${mediaEntity.height}")
        // `displaySize` is destructured into width and height, and these feed both the fields
        // above and the aspect ratio below.
        var (displayWidth, displayHeight) = mediaEntity.displaySize
        videoWidth = displayWidth
        videoHeight = displayHeight
        findViewById<TextureView>(R.id.video_view).also {
            val player = NoProgressPlayer(
                it,
                findViewById(R.id.thumbnail),
                findViewById(R.id.switcher)
            )
            // Registering the player as a lifecycle observer ties it to this activity's lifecycle
            // events.
            lifecycle.addObserver(player)
            player.play(mediaEntity, null)
        }
        Glide.with(this).load(mediaEntity.uri).transition(DrawableTransitionOptions().crossFade()).sizeMultiplier(0.5F)
            .into(findViewById<ImageView>(R.id.thumbnail))
        findViewById<FrameLayout>(R.id.video_layout).let {
            // Fits the container immediately if the layout is already measured. Otherwise it waits
            // for the first layout change, then runs the same code once.
            if (ViewCompat.isLaidOut(it) && !it.isLayoutRequested) {
                val w = it.width
                val h = it.height
                val videoContainer = findViewById<FrameLayout>(R.id.video_container)
                // The aspect ratio is display width over height, e.g. 1920/1080 ≈ 1.78. If
                // `fitViewToAspect` returns null, the selector is not set up.
                val result = videoContainer.fitViewToAspect(displayWidth.toFloat() / displayHeight, w, h)
                result?.let { (vw, vh) ->
                    val ratio = displayWidth.toFloat() / vw
                    findViewById<RectSelectView>(R.id.rect_select_view).setup(vw, vh, ratio)
                }
            } else {
                it.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                    ) {
                        // Removed on first call so the fitting runs only once.
                        v.removeOnLayoutChangeListener(this)
                        val w = v.width
                        val h = v.height
                        val videoContainer = findViewById<FrameLayout>(R.id.video_container)
                        val result = videoContainer.fitViewToAspect(displayWidth.toFloat() / displayHeight, w, h)
                        result?.let { (vw, vh) ->
                            val ratio = displayWidth.toFloat() / vw
                            findViewById<RectSelectView>(R.id.rect_select_view).setup(vw, vh, ratio)
                        }
                    }
                })
            }
        }
        val switchPlayPause = findViewById<CheckBox>(R.id.switcher)
        // Wrapping the icon in a `LayerDrawable` lets it be fixed at 28 dp and centred rather than
        // stretched to the checkbox bounds.
        val switchPlayPauseDrawable = LayerDrawable(arrayOf(ContextCompat.getDrawable(this, R.drawable.ic_switcher)))
        val padding = dipToPxRounded(28)
        switchPlayPauseDrawable.setLayerSize(0, padding, padding)
        switchPlayPauseDrawable.setLayerGravity(0, Gravity.CENTER)
        switchPlayPause.background = switchPlayPauseDrawable

        findViewById<View>(R.id.save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val switchPlayPause = findViewById<CheckBox>(R.id.switcher)
                // Unchecks the switcher, the same view handed to the player, before the dialog
                // opens.
                switchPlayPause.isChecked = false
                val finalRectList = findViewById<RectSelectView>(R.id.rect_select_view).selectedRects
                // Without any selected region, saving does nothing.
                if (finalRectList.isEmpty()) return

                logDebug("NoWatermarkActivity", "finalRectList1:${finalRectList.toTypedArray().contentToString()}")

                val inputPath = mediaEntity.path
                // The callback builds an mp4 path in the no-watermark storage directory from the
                // chosen name and starts the export with the captured rectangle list.
                FileNameDialog(this@NoWatermarkActivity, mediaEntity) { name, outputSize, bitrate ->
                    exportWithRects(inputPath, StorageDirs.instance.createNoWatermarkFile(name, "mp4").absolutePath, outputSize, bitrate, finalRectList)
                }.showDialog()
            }
        })

        findViewById<View>(R.id.add_rect).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val selectView = findViewById<RectSelectView>(R.id.rect_select_view)
                selectView.addRect()
            }
        })
    }

    /**
     * Wraps the export in a `ConvertJob`. The real work is in `finish`, which runs when
     * `ConvertService` invokes it, and `cancel` forwards to `FfmpegUtil.cancel`.
     */
    private fun exportWithRects(inputPath: String, outputPath: String, outputSize: Size?, bitrate: Int, rects: List<Rect>) {
        val job = object : ConvertJob {

            override fun cancel() {
                FfmpegUtil.cancel()
            }

            @SuppressLint("CheckResult")
            override fun finish() {
                // Keep every region at least one pixel inside the video frame
                val videoRect = Rect(1, 1, videoWidth - 1, videoHeight - 1)
                rects.forEach {
                    // `intersect` changes the `Rect` objects of the passed list in place when they
                    // overlap the frame.
                    it.intersect(videoRect)
                }

                logDebug("NoWatermarkActivity", "finalRectList2:${rects.toTypedArray().contentToString()}")

                FfmpegUtil.removeWatermark(
                    inputPath,
                    outputPath,
                    mediaEntity.duration,
                    outputSize,
                    bitrate,
                    rects
                )

            }
        }
        ConvertService.start(job)
    }

}
