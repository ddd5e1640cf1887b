/*
 * Shows a video over a background of a chosen aspect ratio, filled with either a blurred copy of
 * the playing frame or a solid color, and exports the result. The player calls onFrame for each
 * frame; while blur mode is on, it snapshots the TextureView into a tiny bitmap, blurs it and
 * shows it behind the video. Picking a color swaps in an animated solid drawable. Picking a ratio
 * resizes the background and video views and stores a suggested output Size in the output_size
 * view's tag, which export reads. Export queues a GPU compose job, and that job falls back to an
 * ffmpeg job with the same parameters if the composer fails.
 */
package com.selletra.video.background

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Size
import android.view.Gravity
import android.view.TextureView
import android.view.animation.DecelerateInterpolator
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.blue
import androidx.core.graphics.green
import androidx.core.graphics.red
import androidx.core.view.ViewCompat
import androidx.core.view.doOnNextLayout
import com.selletra.video.ViewIds
import com.selletra.video.analytics.logEventWithData
import com.selletra.video.base.SingleMediaActivity
import com.selletra.video.convert.ConvertJob
import com.selletra.video.convert.ConvertManager
import com.selletra.video.convert.ConvertService
import com.selletra.video.crop.AspectRatio
import com.selletra.video.crop.AspectRatioListView
import com.selletra.video.extension.blur
import com.selletra.video.extension.createRoundedDrawable
import com.selletra.video.extension.fitViewToAspect
import com.selletra.video.extension.showUnsavedEditDialog
import com.selletra.video.ffmpeg.FfmpegUtil
import com.selletra.video.gpu.composer.Mp4Composer
import com.selletra.video.gpu.render.filter.BlurBackgroundFilter
import com.selletra.video.gpu.render.filter.ColorBackgroundFilter
import com.selletra.video.gpu.render.filter.VideoFilter
import com.selletra.video.mydocuments.StorageDirs
import com.selletra.video.picker.MediaEntityKt.resolutionName
import com.selletra.video.widget.NoProgressPlayer
import com.selletra.videoking.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.library.util.dipToPxRounded
import com.library.util.logDebug
import com.library.common.base.AppHolder
import java.io.File
import kotlin.math.max

class BackgroundActivity : SingleMediaActivity(),
    AspectRatioListView.OnAspectRatioSelectedListener,
    ColorListView.OnColorSelectListener,
    NoProgressPlayer.FrameListener {
    /**
     * Width over height of the source as a float; the 1f forces float division, so 1920x1080 gives
     * about 1.78.
     */
    private val aspectRatio by lazy { mediaEntity.displaySize.run { first * 1f / second } }
    /**
     * The blur bitmaps are a twentieth of the display size in each dimension, so a 1920x1080
     * source gives 96x54 bitmaps.
     */
    private val blurWidth by lazy { mediaEntity.displaySize.first / 20 }
    private val blurHeight by lazy { mediaEntity.displaySize.second / 20 }
    /**
     * blankFrame is never drawn into and serves only as the reference for an empty snapshot.
     * surfaceBitmap is reused as the getBitmap target, so each frame writes into the same memory.
     */
    private val blankFrame by lazy { createBlankBitmap() }
    private val surfaceBitmap by lazy { createBlankBitmap() }
    private val colorDrawable by lazy { AnimatedColorDrawable() }
    /**
     * Set by choosing a color or a non-square ratio, and never cleared, so switching back to blur
     * still triggers the unsaved-edit dialog.
     */
    private var hasEdits = false

    private fun createBlankBitmap(): Bitmap =
        Bitmap.createBitmap(
            resources.displayMetrics,
            blurWidth,
            blurHeight,
            Bitmap.Config.ARGB_8888
        )

    /**
     * While true, onFrame repaints the background from video frames; a solid color turns it off.
     */
    private var useBlurBackground = true

    /**
     * Color 0 stands for the blur option. onFrame is called right away so the background does not
     * wait for the next frame. Resetting the drawable's target to 0 makes export pick the blur
     * filter.
     */
    override fun onColorSelected(color: Int) {
        if (color == 0) {
            useBlurBackground = true
            onFrame()
            colorDrawable.animateToColor(0)
        } else {
            // The color drawable replaces the blurred bitmap as the background image.
            hasEdits = true
            useBlurBackground = false
            colorDrawable.animateToColor(color)
            findViewById<ImageView>(ViewIds.bg_view).setImageDrawable(colorDrawable)
        }
    }

    /**
     * Sizing needs real container dimensions. If the container is already laid out and no layout
     * is pending, the views are fitted now; otherwise the same work runs once on the next layout
     * pass.
     */
    override fun onAspectRatioSelected(aspectRatio: AspectRatio) {
        if (aspectRatio.aspectValue != 1f) {
            hasEdits = true
        }
        val ratioContainer = findViewById<FrameLayout>(ViewIds.video_layout)
        if (ViewCompat.isLaidOut(ratioContainer) && !ratioContainer.isLayoutRequested) {
            val width = ratioContainer.width
            val height = ratioContainer.height
            val aspectValue = aspectRatio.aspectValue
            mediaEntity.displaySize.run {
                val displayW = first
                val displayH = second
                // The background view is fitted to the chosen ratio inside the container. The
                // video container is then fitted at the source ratio inside that fitted size, and
                // nothing more happens if the fit returns null.
                findViewById<ImageView>(ViewIds.bg_view).fitViewToAspect(aspectValue, width, height)
                    ?.let { (fitWidth, fitHeight) ->
                        findViewById<FrameLayout>(ViewIds.video_container).fitViewToAspect(
                            this@BackgroundActivity.aspectRatio,
                            fitWidth,
                            fitHeight
                        )
                        // A wider target keeps the source height and widens; otherwise the source
                        // width is kept and the height grows. For 1920x1080, 2:1 gives 2160x1080,
                        // 1:1 gives 1920x1920, and 9:16 gives 1920x3413.
                        val suggestSize = if (aspectValue > this@BackgroundActivity.aspectRatio) {
                            Size((displayH * aspectValue).toInt(), displayH)
                        } else {
                            Size(displayW, (displayW / aspectValue).toInt())
                        }
                        findViewById<TextView>(ViewIds.output_size).run {
                            // Export reads this tag as a Size, so the size shown and the size
                            // exported come from this one place.
                            tag = suggestSize
                            text = aspectRatio.title
                        }
                    }
            }
        } else {
            // Same fitting and size suggestion as above, run when the next layout gives the
            // container its final width and height.
            ratioContainer.doOnNextLayout {
                val width = it.width
                val height = it.height
                val aspectValue = aspectRatio.aspectValue
                mediaEntity.displaySize.run {
                    val displayW = first
                    val displayH = second
                    findViewById<ImageView>(ViewIds.bg_view).fitViewToAspect(aspectValue, width, height)
                        ?.let { (fitWidth, fitHeight) ->
                            findViewById<FrameLayout>(ViewIds.video_container).fitViewToAspect(
                                this@BackgroundActivity.aspectRatio,
                                fitWidth,
                                fitHeight
                            )
                            val suggestSize = if (aspectValue > this@BackgroundActivity.aspectRatio) {
                                Size((displayH * aspectValue).toInt(), displayH)
                            } else {
                                Size(displayW, (displayW / aspectValue).toInt())
                            }
                            findViewById<TextView>(ViewIds.output_size).run {
                                tag = suggestSize
                                text = aspectRatio.title
                            }
                        }
                }
            }
        }
    }

    /**
     * Copies the current TextureView image, scaled into surfaceBitmap. An exception is rethrown in
     * debug builds and treated as no frame otherwise.
     */
    private fun createBlurredFrame(): Bitmap? {
        val frame = try {
            findViewById<TextureView>(ViewIds.video_view).getBitmap(surfaceBitmap)
        } catch (e: Exception) {
            if (AppHolder.isDebug()) throw e
            null
        }
        // A frame equal to the blank bitmap means nothing was rendered yet, so fall back to the thumbnail
        return if (frame == null || frame.sameAs(blankFrame)) {
            (findViewById<ImageView>(ViewIds.thumbnail).tag as? Bitmap).blur(10, false)
        } else {
            frame.blur(10, true)
        }
    }

    /**
     * Runs for each player frame and from onColorSelected; it does nothing while a solid color is
     * selected.
     */
    override fun onFrame() {
        if (useBlurBackground) {
            findViewById<ImageView>(ViewIds.bg_view).setImageBitmap(createBlurredFrame())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_background)
        // The player drives the texture view, the thumbnail and the switcher checkbox. It is
        // registered as a lifecycle observer and plays with this activity as its frame listener.
        NoProgressPlayer(
            findViewById(ViewIds.video_view),
            findViewById(ViewIds.thumbnail),
            findViewById(ViewIds.switcher)
        )
            .also { lifecycle.addObserver(it) }.play(mediaEntity, this)
        // Loads the source at half size. The tag gets a copy a twentieth of that size, at least
        // 2x2, which createBlurredFrame uses as the fallback, while the view shows the full
        // bitmap. For example, 960x540 is stored as 48x27.
        Glide.with(this).asBitmap()
            .load(mediaEntity.uri)
            .transition(BitmapTransitionOptions().crossFade())
            .sizeMultiplier(0.5f)
            .into(object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {}
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    val scaleBlur = Bitmap.createScaledBitmap(
                        resource,
                        max(resource.width / 20, 2),
                        max(resource.height / 20, 2),
                        false
                    )
                    findViewById<ImageView>(ViewIds.thumbnail).run {
                        tag = scaleBlur
                        setImageBitmap(resource)
                    }
                }
            })

        findViewById<TextView>(ViewIds.output_size).run {
            background = createRoundedDrawable(0x33000000, radius = 4f)
        }
        findViewById<CheckBox>(ViewIds.switcher).run {
            // Wraps the icon in a one-layer LayerDrawable so it can be pinned to 28dp and centered
            // instead of stretching to the checkbox bounds.
            val checkboxDrawable = arrayOf(getDrawable(R.drawable.ic_switcher))
            val layersDrawable = LayerDrawable(checkboxDrawable)
            val size = dipToPxRounded(28)
            layersDrawable.setLayerSize(0, size, size)
            layersDrawable.setLayerGravity(0, Gravity.CENTER)
            background = layersDrawable
        }

        // The dialog starts from the suggested size in the output_size tag. Its callback gives the
        // final name, output size and bitrate, and the job always spans 0 to the full duration. It
        // uses the drawable's target color, where 0 selects blur.
        findViewById<ImageView>(ViewIds.export).setOnClickListener {
            findViewById<CheckBox>(ViewIds.switcher).isChecked = false
            FileNameDialog(
                this@BackgroundActivity,
                mediaEntity,
                findViewById<TextView>(ViewIds.output_size).tag as Size,
                onRename = { finalName, outputSize, bitrate ->
                    startGpuConvert(
                        resolutionName(mediaEntity, finalName, outputSize),
                        0,
                        mediaEntity.duration,
                        mediaEntity.displaySize.let { Size(it.first, it.second) },
                        outputSize,
                        bitrate,
                        colorDrawable.targetColor
                    )
                }
            ).showDialog()
        }
        // Asks for confirmation only when hasEdits is set; otherwise it closes at once.
        addBackAction {
            if (hasEdits) {
                showUnsavedEditDialog {
                    finish()
                }
            } else {
                finish()
            }
        }
    }

    /**
     * The task keeps a reference to this activity so it can read mediaEntity and start the native
     * fallback.
     */
    private fun startGpuConvert(
        outputName: String,
        startMs: Long,
        endMs: Long,
        videoSize: Size,
        bgSize: Size,
        bitrate: Int,
        color: Int = 0
    ) {
        ConvertService.start(
            GpuComposeTask(
                this@BackgroundActivity,
                color,
                bgSize,
                outputName,
                videoSize,
                startMs,
                endMs,
                bitrate
            )
        )
    }

    /**
     * Called only from the GPU composer's failure path, with the same sizes, trim range, bitrate
     * and color.
     */
    private fun startNativeConvert(
        inputPath: String,
        outputPath: String,
        videoSize: Size,
        bgSize: Size,
        startMs: Long,
        endMs: Long,
        bitrate: Int,
        color: Int = 0
    ) {
        ConvertService.start(
            NativeConvertTask(
                inputPath, outputPath, videoSize, bgSize, startMs, endMs, bitrate, color
            )
        )

    }

    /**
     * targetColor is the last requested color and currentColor is what gets drawn. Moving away
     * from 0 jumps straight to the new color; later changes animate, with deceleration, from the
     * previous target rather than from the color on screen.
     */
    private class AnimatedColorDrawable : Drawable() {
        var targetColor: Int = 0
            private set
        private var currentColor: Int = 0
        private val interpolator = DecelerateInterpolator()
        override fun draw(canvas: Canvas) {
            canvas.drawColor(currentColor)
        }

        fun animateToColor(toColor: Int) {
            if (targetColor != 0) {
                ValueAnimator.ofArgb(targetColor, toColor).apply {
                    addUpdateListener {
                        currentColor = it.animatedValue as Int
                        invalidateSelf()
                    }
                    interpolator = this@AnimatedColorDrawable.interpolator
                }.start()
            } else {
                currentColor = toColor
                invalidateSelf()
            }
            targetColor = toColor
        }

        /**
         * Alpha and color filters are ignored, and getOpacity always reports OPAQUE.
         */
        override fun setAlpha(alpha: Int) {

        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
        }

        override fun getOpacity() = PixelFormat.OPAQUE
    }

    /**
     * The composer is only created in finish(), so cancel() before that has no effect.
     */
    private class GpuComposeTask(
        private val activity: BackgroundActivity,
        private val color: Int,
        private val backgroundSize: Size,
        private val outputName: String,
        private val videoSize: Size,
        private val startMs: Long,
        private val endMs: Long,
        private val bitrate: Int,
    ) : ConvertJob {
        private var composer: Mp4Composer? = null
        /**
         * A color of 0 gives a blur filter sized to the output. Otherwise the RGB channels are
         * scaled to 0..1 and alpha is dropped, so 0xFF336699 becomes 0.2, 0.4, 0.6.
         */
        private fun createEffect(): VideoFilter {
            return if (color == 0) {
                BlurBackgroundFilter(backgroundSize)
            } else {
                ColorBackgroundFilter(
                    floatArrayOf(
                        color.red / 255f, color.green / 255f, color.blue / 255f
                    )
                )
            }
        }

        override fun cancel() {
            composer?.cancel()
        }

        /**
         * The output size is backgroundSize and the trim range is startMs to endMs. videoSize is
         * not used here; it is only passed on to the native fallback.
         */
        override fun finish() {
            val inputPath = activity.mediaEntity.path
            val outFile = StorageDirs.instance.createBackgroundFile(outputName, "mp4")
            val outputPath = outFile.absolutePath
            composer = Mp4Composer(
                activity.mediaEntity.uri,
                outputPath
            ).apply {
                filter(createEffect())
                videoBitrate(this@GpuComposeTask.bitrate)
                trim(
                    this@GpuComposeTask.startMs,
                    this@GpuComposeTask.endMs
                )
                size(backgroundSize)
                listener(ComposeListener(this@GpuComposeTask, outFile, inputPath, outputPath))
            }
            logDebug("BackgroundActivity", "GPUMp4Composer startSync")
            composer?.start()
        }

        /**
         * Turns composer callbacks into ConvertManager progress and results, and starts the
         * fallback conversion on failure.
         */
        private class ComposeListener(
            private val task: GpuComposeTask,
            private val outFile: File,
            private val inputPath: String,
            private val outputPath: String
        ) : Mp4Composer.Mp4ComposerListener {
            /**
             * Progress is multiplied by 100 before it is reported under the add-background title
             * and the output file name.
             */
            override fun onProgress(progress: Float) {
                ConvertManager.notifyProgress(
                    task.activity.getString(R.string.add_background), outFile.name, progress * 100
                )
                logDebug("BackgroundActivity", "GPUMp4Composer progress:$progress")
            }

            /**
             * The partial output is deleted first. The event name uses the input extension, so
             * "clip.mov" logs NativeBackground_Failure_mov. Without a file path there is nothing
             * for ffmpeg to read, so the job is reported with the same true flag that onCompleted
             * passes for a cancel.
             */
            override fun onFailed(
                exception: Exception?
            ) {
                logDebug(
                    "BackgroundActivity",
                    "GPUMp4Composer failure:${exception?.javaClass?.simpleName} ${exception?.message}"
                )
                outFile.delete()
                logEventWithData("NativeBackground_Failure_" + inputPath.substringAfterLast("."))
                // Fall back to the ffmpeg based conversion when the GPU composer fails
                if (inputPath.isNotBlank()) {
                    task.activity.startNativeConvert(
                        inputPath,
                        outputPath,
                        task.videoSize,
                        task.backgroundSize,
                        task.startMs,
                        task.endMs,
                        task.bitrate,
                        task.color
                    )
                } else
                    ConvertManager.convert(true)
            }

            /**
             * The result is reported before a cancelled output file is deleted.
             */
            override fun onCompleted(isCanceled: Boolean) {
                ConvertManager.convert(
                    isCanceled,
                    outputPath
                )
                if (isCanceled) {
                    outFile.delete()
                    logEventWithData("NativeBackground_Cancel")
                } else
                    logEventWithData("NativeBackground_Success")
                logDebug("BackgroundActivity", "GPUMp4Composer completed isCanceled=$isCanceled")
            }

        }

    }

    /**
     * Writes to the same output path the GPU attempt used. cancel() calls FfmpegUtil.cancel with
     * no task argument.
     */
    private class NativeConvertTask(
        private val inputPath: String,
        private val outputPath: String,
        private val videoSize: Size,
        private val bgSize: Size,
        private val startMs: Long,
        private val endMs: Long,
        private val bitrate: Int,
        private val color: Int = 0
    ) : ConvertJob {
        override fun finish() {
            FfmpegUtil.addBackground(
                inputPath,
                outputPath,
                videoSize,
                bgSize,
                startMs,
                endMs,
                bitrate,
                color
            )
        }

        override fun cancel() {
            FfmpegUtil.cancel()
        }
    }
}
