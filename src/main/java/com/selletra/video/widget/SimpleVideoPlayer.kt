/*
 * Plays one bound media item through a MediaPlayer drawn on a TextureView, with a seek bar, a
 * play/pause switcher checkbox, a fading thumbnail cover and an optional fullscreen toggle.
 * bindMedia stores the entity and installs the surface listener; when a surface becomes available
 * the player gets its source and prepares asynchronously, and onPrepared starts playback if
 * autoPlay is set or the switcher is already checked. The switcher is the single play state:
 * checking it starts the player, unchecking it pauses, and the progress runnable reposts itself
 * only while it is checked and the player is playing. Fullscreen moves this view into the window's
 * root view and later puts it back from saved parent data. The host activity's stop and destroy
 * callbacks stop and release the player.
 */
package com.selletra.video.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.graphics.drawable.LayerDrawable
import android.media.MediaPlayer
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import com.library.common.base.AppHolder
import com.library.common.base.ActivityLifecycleAdapter
import com.selletra.video.Styleables
import com.selletra.video.ViewIds
import com.selletra.video.analytics.report
import com.selletra.video.extension.eventName
import com.selletra.video.extension.formatDurationHms
import com.selletra.video.extension.formatInt
import com.selletra.video.extension.loadThumbnail
import com.selletra.video.picker.MediaEntity
import com.selletra.videoking.R
import com.bumptech.glide.Priority
import com.library.util.dipToPxRounded
import com.library.util.findActivity
import com.library.util.findFragmentActivity
import com.library.util.ResourceUtilKt.getDrawable
import com.library.util.logDebug
import com.library.util.registerActivityCallback
import com.library.util.showOperationFailureToast
import kotlin.math.roundToInt

/**
 * 播放器,含方向操作
 */
class SimpleVideoPlayer(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * The only player this view uses; it is a val, and release() frees it once, guarded by
     * isDestroyed.
     */
    private val mediaPlayer = MediaPlayer()
    /**
     * A single object that handles prepare, size, completion, error and info events;
     * setupListeners attaches it.
     */
    private val mediaListener = MediaPlayerListener()
    private var isDestroyed = false
    /**
     * Set as soon as prepareAsync has been issued, not when preparation ends; it gates progress
     * updates, pause, stop and resume, and onError and release() clear it.
     */
    private var isPrepared = false
    // True once onPrepared has run; start() before that is refused by the player.
    private var isReady = false

    /**
     * Comes from the display size (height > width) or from setVideoPortrait, and decides whether
     * fullscreen forces landscape.
     */
    private var isVideoPortrait = false
    var onPlayCompletion: (() -> Unit)? = null

    // flag = isChecked && isPlaying
    private val isCheckedAndPlaying: Boolean
        get() {
            // MediaPlayer.isPlaying throws in invalid states such as after release; that case
            // counts as not playing, so the progress loop stops instead of crashing.
            return findViewById<CheckBox>(ViewIds.switcher).isChecked && try {
                mediaPlayer.isPlaying
            } catch (e: Exception) {
                logDebug(TAG, "isPlaying Error=${e.message}")
                false
            }
        }

    private var videoEntity: MediaEntity? = null
    var onTimeUpdateListener: OnTimeUpdateListener? = null
    /**
     * False while the user drags the seek bar during playback, so neither the timer nor seeks move
     * the bar or the time label under the finger.
     */
    private var canUpdateProgressBar = true
    private val progressInterval by lazy {
        // Computed once, on first use, from the bound duration, then clamped to 17..50 ms; 300000
        // ms gives 30 ms, 60000 ms gives 6 and is raised to 17, and 1200000 ms gives 120 and is
        // cut to 50. With no entity bound it is 50.
        val interval = videoEntity?.run { duration / 10000 } ?: 50L
        interval.coerceAtMost(50).coerceAtLeast(17)
    }

    private val updateProgressTask = object : Runnable {
        override fun run() {
            if (!isPrepared) return
            // Turns the player position into a fraction; for example 15000 of 60000 ms gives 0.25.
            updateProgress(mediaPlayer.currentPosition.toFloat() / mediaPlayer.duration)
            // 循环的条件 checked=true && isPlaying=true
            if (isCheckedAndPlaying) postDelayed(this, progressInterval)
        }
    }
    /**
     * The host activity's event name, used as the prefix of the play/pause analytics events; when
     * no activity is found it is null and nothing is reported.
     */
    private val hostName by lazy { findActivity()?.eventName() }

    /**
     * When true, the controller stays hidden and the thumbnail shows a play icon until the
     * thumbnail is tapped (see bindMedia).
     */
    private val hideControllerByDefault: Boolean
    private val autoPlay: Boolean

    init {
        // Attribute indices follow Styleables.playerAttrs: 0 autoPlay, 1 thumbnail bottom margin, 2
        // hide controller, 3 progress color (0 means keep the default), 4 show the fullscreen
        // toggle.
        val attributes = context.obtainStyledAttributes(attrs, Styleables.playerAttrs)
        val thumbnailMarginBottom = attributes.getDimensionPixelSize(1, 0)
        hideControllerByDefault = attributes.getBoolean(2, true)
        autoPlay = attributes.getBoolean(0, false)
        val progressColor = attributes.getColor(3, 0)
        val showToggle = attributes.getBoolean(4, true)
        attributes.recycle()

        // Every findViewById below needs the inflated layout, so this has to run first.
        inflate(context, R.layout.layout_media_player, this)
        isClickable = true
        findActivity()?.also {
            // Activity stop unchecks the switcher without resetting the bar, and the switcher
            // listener then pauses the player; activity destroy releases it.
            it.registerActivityCallback(object : ActivityLifecycleAdapter() {
                override fun onActivityStopped(activity: Activity) = stopPlayback(false)

                override fun onActivityDestroyed(activity: Activity) = release()
            })
        }
        // The play icon on the cover appears only when the controller starts hidden, since tapping
        // the cover is then how playback begins.
        findViewById<ThumbnailView>(ViewIds.thumbnail).setShowPlayIcon(hideControllerByDefault)
        findViewById<RelativeLayout>(ViewIds.controller).apply {
            (layoutParams as FrameLayout.LayoutParams).bottomMargin = thumbnailMarginBottom
        }

        // The screen stays on while this view is visible in a window.
        setKeepScreenOn(true)
        if (progressColor != 0) {
            findViewById<AppCompatSeekBar>(ViewIds.seek_bar).apply {
                thumb?.setTint(progressColor)
                progressTintList = ColorStateList.valueOf(progressColor)
            }
        }
        if (showToggle) {
            // Checking the toggle enters fullscreen and unchecking it leaves; a back press in
            // fullscreen unchecks it, so both exits take this same path.
            findViewById<CheckBox>(ViewIds.toggle).setOnCheckedChangeListener { button, isChecked ->
                fullscreenToggle.setFullscreen(isChecked)
                logDebug(TAG, "setOnCheckedChangeListener")
            }
            // The icon is a centered 24 dp layer, so its size does not follow the checkbox's
            // bounds.
            findViewById<CheckBox>(ViewIds.toggle).background = LayerDrawable(
                arrayOf(getDrawable(R.drawable.ic_fullscreen_toggle))
            ).also {
                val padding = dipToPxRounded(24)
                it.setLayerGravity(0, Gravity.CENTER)
                it.setLayerSize(0, padding, padding)

            }

        } else {
            // Without the toggle the button is hidden and disabled but, being INVISIBLE, still
            // takes its space.
            disableToggle()
        }
    }

    private fun resetPlayerSize() {
        // Width and height are zero or stale before layout, so the sizing waits for the next
        // layout pass; the listener removes itself so it runs only once.
        if (!ViewCompat.isLaidOut(this) || isLayoutRequested) {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    try {
                        // The video size comes from the tag set in showVideoInfo; with no tag
                        // (audio, or a zero width or height) the texture keeps its layout.
                        val initSize = findViewById<TextView>(ViewIds.video_info).tag as? Pair<Int, Int> ?: return
                        val videoW = initSize.first
                        val videoH = initSize.second
                        val videoRatio = videoW * 1f / videoH
                        val maxWidth = width
                        // The box is the view's width by its height, or by width × 3/4 when the
                        // view sits in a ConstraintLayout.
                        val maxHeight = (if (layoutParams is ConstraintLayout.LayoutParams) maxWidth / (4f / 3) else height.toFloat()).roundToInt()
                        val textureView = findViewById<TextureView>(ViewIds.video_view)
                        val params = textureView.layoutParams
                        // Video wider than 4:3 fills the width and shrinks its height; the rest
                        // fills the height. For a 1080×1920 video in a 1080-wide ConstraintLayout
                        // child: ratio 0.5625, box height 810, width 810 × 0.5625 = 455.6, rounded
                        // to 456.
                        if ((4f / 3) < videoRatio) {
                            params.width = maxWidth
                            params.height = (maxWidth / videoRatio).roundToInt()
                        } else {
                            params.height = maxHeight
                            params.width = (maxHeight * videoRatio).roundToInt()
                        }
                        logDebug(TAG, "resetPlayerSize initW=$videoW initH=$videoH maxW=$maxWidth maxH=$maxHeight width=${params.width} height=${params.height}")
                        findViewById<TextureView>(ViewIds.video_view).requestLayout()
                    } catch (e: Exception) {
                        // 尺寸计算失败时保持原布局
                    }
                }
            })

        } else {
            // Already laid out: the same fit is computed right away.
            try {
                val initSize = findViewById<TextView>(ViewIds.video_info).tag as? Pair<Int, Int> ?: return
                val videoW = initSize.first
                val videoH = initSize.second
                val videoRatio = videoW * 1f / videoH
                val maxWidth = width
                val maxHeight = (if (layoutParams is ConstraintLayout.LayoutParams) maxWidth / (4f / 3) else height.toFloat()).roundToInt()
                val textureView = findViewById<TextureView>(ViewIds.video_view)
                val params = textureView.layoutParams
                if ((4f / 3) < videoRatio) {
                    params.width = maxWidth
                    params.height = (maxWidth / videoRatio).roundToInt()
                } else {
                    params.height = maxHeight

                    params.width = (maxHeight * videoRatio).roundToInt()
                }
                logDebug(TAG, "resetPlayerSize initW=$videoW initH=$videoH maxW=$maxWidth maxH=$maxHeight width=${params.width} height=${params.height}")
                findViewById<TextureView>(ViewIds.video_view).requestLayout()
            } catch (e: Exception) {
                // 尺寸计算失败时保持原布局
            }
        }
    }

    private fun disableToggle() {
        findViewById<CheckBox>(ViewIds.toggle).run {
            // INVISIBLE rather than GONE keeps the surrounding layout unchanged.
            visibility = View.INVISIBLE
            isEnabled = false
        }
    }

    // 跟随 视频方向变化
    fun rotateViews(rotation: Float) {
        // The texture and the thumbnail get the same transform so the cover lines up with the
        // video; rotateView clears any mirroring, so rotation and flips do not add up.
        logDebug(TAG, "rotation=${rotation}")
        findViewById<TextureView>(ViewIds.video_view).rotateView(rotation)
        findViewById<ThumbnailView>(ViewIds.thumbnail).rotateView(rotation)
    }

    // 竖直镜像
    fun flipVerticalViews() {
        // Each flip resets the rotation and the other axis, so only the last transform applies.
        findViewById<TextureView>(ViewIds.video_view).flipVertical()
        findViewById<ThumbnailView>(ViewIds.thumbnail).flipVertical()
    }

    // 水平镜像
    fun flipHorizontalViews() {
        findViewById<TextureView>(ViewIds.video_view).flipHorizontal()
        findViewById<ThumbnailView>(ViewIds.thumbnail).flipHorizontal()
    }

    fun seekDelta(delta: Long) = try {
        // The target is clamped to 0..duration: at 5000 ms a delta of -8000 gives 0, and with a
        // 60000 ms duration a delta of +70000 gives 60000.
        val targetDelta = currentPosition + delta
        val duration = totalDuration.toLong()
        val position = targetDelta
            .coerceAtLeast(0)
            .coerceAtMost(duration)
        logDebug(TAG, "seekDelta delta=$delta target=$targetDelta position=$position")
        updateProgress(position * 1f / duration)
        // The bar moves first so the new position shows before the asynchronous seek completes;
        // any exception is logged and the call yields null.
        mediaPlayer.seekMediaTo(position)
        findViewById<AppCompatSeekBar>(ViewIds.seek_bar).tag = position
        hideThumbnail()
    } catch (e: Exception) {
        logDebug(TAG, "seekDelta error=${e.message}")
        null
    }

    private fun showVideoInfo(videoEntity: MediaEntity) {
        videoEntity.run {
            logDebug(TAG, "rotation=${videoEntity.rotation}")

            // The display size decides the portrait flag, the info text and the texture fit.
            val displaySize = videoEntity.displaySize
            val width = displaySize.first
            val height = displaySize.second
            //  如果 高>宽 为竖屏
            isVideoPortrait = (height > width)
            if (width > 0 && height > 0) {

                // The width and height text, followed by the entity's formatted size.
                val info = "${formatInt(width)}*${formatInt(height)} | $formattedSize"
                findViewById<TextView>(ViewIds.video_info).text = info
                findViewById<TextView>(ViewIds.video_info).tag = width to height
            }
            // Runs even when the size was not stored, in which case it finds no tag and leaves the
            // texture as is.
            resetPlayerSize()
        }
    }

    fun seekToFraction(fraction: Float): Unit? {
        return try {
            // For a 60000 ms duration, 0.5 gives 30000f ms.
            val targetPosition = totalDuration * fraction
            updateProgress(fraction)
            logDebug(TAG, "seekTo=$targetPosition")
            mediaPlayer.seekMediaTo(targetPosition)
            // The target is stored as a Float so currentPosition reports it while the asynchronous
            // seek is pending; startPlayback clears it.
            findViewById<AppCompatSeekBar>(ViewIds.seek_bar).tag = targetPosition
            Unit
        } catch (e: Exception) {
            // Debug builds rethrow; other builds return null, while a completed seek returns Unit.
            if (AppHolder.isDebug()) throw e
            null
        }
    }

    /**
     * Read only by applyPlaybackSpeed when playback starts, so a change takes effect on the next
     * start.
     */
    var playbackSpeed: Float = 1F

    val currentPosition: Int
        get() {
            // Milliseconds: a Float seek target in the seek bar's tag wins over the player's own
            // position.
            return (findViewById<AppCompatSeekBar>(ViewIds.seek_bar).tag as? Float)?.toInt() ?: mediaPlayer.currentPosition
        }

    fun release() {
        logDebug(TAG, "destroy()")
        try {
            // Runs once; clearing isPrepared turns later pause, stop and resume calls into no-ops.
            if (!isDestroyed) {
                isDestroyed = true
                isPrepared = false
                removeCallbacks(updateProgressTask)
                mediaPlayer.run {
                    // stop() throws while the player is idle or still preparing; release runs anyway.
                    runCatching { stop() }
                    release()
                }
            }
        } catch (e: Exception) {
            if (AppHolder.isDebug()) throw e
        }
    }

    private fun MediaPlayer.seekMediaTo(position: Number) {
        // API 26 and later seek to the closest frame with a long position; earlier versions only
        // have the int millisecond overload.
        if (Build.VERSION.SDK_INT >= 26) this.seekTo(position.toLong(), MediaPlayer.SEEK_CLOSEST)
        else this.seekTo(position.toInt())
    }

    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        private var resumeAfterSeek = false
        // Only user drags seek; a max of 1000 with progress 250 seeks to 0.25 of the duration.
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                seekToFraction(progress * 1f / findViewById<AppCompatSeekBar>(ViewIds.seek_bar).max)
                hideThumbnail()
            }
        }

        override fun onStartTrackingTouch(bar: SeekBar) {
            // A drag during playback pauses but leaves the switcher checked, and freezes progress
            // updates until the finger lifts.
            if (findViewById<CheckBox>(ViewIds.switcher).isChecked) {
                resumeAfterSeek = true
                pausePlayback()
                canUpdateProgressBar = false
            }
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            // Playback resumes only when the drag paused it; a drag while paused leaves the player
            // paused.
            if (resumeAfterSeek) {
                this.resumeAfterSeek = false
                resumePlayback()
            }
            canUpdateProgressBar = true
        }
    }

    private inner class MediaPlayerListener : MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

        override fun onCompletion(player: MediaPlayer) {
            logDebug(TAG, "onCompletion")
            // Rewinds to the start and unchecks the switcher (which pauses through its listener)
            // before telling the owner.
            seekToFraction(0f)
            stopPlayback()
            onPlayCompletion?.invoke()
        }

        override fun onVideoSizeChanged(player: MediaPlayer, width: Int, height: Int) = Unit

        override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
            logDebug(TAG, "onError what:$what extra:$extra")
            // Only server-died and unknown errors reset the player to idle and clear both flags; a
            // fresh surface listener then sets the source and prepares again the next time a
            // surface becomes available. Returning true marks every error handled, so MediaPlayer
            // does not also call onCompletion.
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED || what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                mediaPlayer.reset()
                isPrepared = false
                isReady = false
                findViewById<TextureView>(ViewIds.video_view).surfaceTextureListener = surfaceTextureListener
            }
            return true
        }

        override fun onInfo(player: MediaPlayer, what: Int, extra: Int): Boolean {
            logDebug(TAG, "onInfo what=$what extra=$extra")
            // Info events are only logged.
            return true
        }

        override fun onPrepared(player: MediaPlayer) {
            logDebug(TAG, "onPrepared thumbnail.isVisible=${findViewById<ThumbnailView>(ViewIds.thumbnail).isVisible}")
            // The real player duration replaces the bound value, so totalDuration and seeks use
            // the decoded length.
            videoEntity?.duration = mediaPlayer.duration.toLong()
            isReady = true
            // A switcher checked while the player was preparing starts playback now.
            if (autoPlay || findViewById<CheckBox>(ViewIds.switcher).isChecked) {
                resumePlayback()
            }
        }
    }

    private val fullscreenToggle: FullscreenToggle by lazy {
        // Created on first toggle change.
        FullscreenToggle()
    }

    private val surfaceTextureListener: TextureView.SurfaceTextureListener
        get() = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                logDebug(TAG, "onSurfaceTextureSizeChanged")
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true.also {
                logDebug(TAG, "onSurfaceTextureDestroyed")
            }

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                logDebug(TAG, "onSurfaceTextureAvailable videoEntity=${videoEntity}")
                // The first surface sets up and prepares the player; a later surface, such as
                // after fullscreen moves the view, only redirects the output.
                if (!isPrepared) {
                    videoEntity?.run {
                        // Any setup failure shows a failure toast and finishes the host activity.
                        val mediaError: (Exception) -> Unit = {
                            logDebug(TAG, "mediaError:${it.message}")
                            finishHost()
                        }

                        try {
                            mediaPlayer.isLooping = false
                            mediaPlayer.setDataSource(AppHolder.context, uri)
                            mediaPlayer.setSurface(Surface(surface))
                            mediaPlayer.prepareAsync()
                            setupListeners(mediaPlayer)
                            // Set right after prepareAsync, before onPrepared; isReady marks the
                            // end of preparation.
                            isPrepared = true
                            logDebug(TAG, "wait prepare")
                        } catch (e: Exception) {
                            mediaError.invoke(e)
                        }
                    }


                } else {
                    mediaPlayer.setSurface(Surface(surface))
                }
            }
        }


    private fun setupListeners(player: MediaPlayer) {
        // The player also keeps the screen on while it plays.
        player.setScreenOnWhilePlaying(true)
        player.setOnPreparedListener(mediaListener)
        player.setOnVideoSizeChangedListener(mediaListener)
        player.setOnCompletionListener(mediaListener)
        player.setOnErrorListener(mediaListener)
        player.setOnInfoListener(mediaListener)
    }

    private fun View.rotateView(rotation: Float) {
        // The pivot uses the current size, so a call before layout turns about the top-left
        // corner.
        pivotX = width / 2f
        pivotY = height / 2f
        this.rotation = rotation
        this.rotationX = 0f
        this.rotationY = 0f
    }

    private fun View.flipHorizontal() {

        pivotX = width / 2f
        pivotY = height / 2f
        this.rotation = 0f
        this.rotationX = 0f
        this.rotationY = 180f
    }

    private fun View.flipVertical() {

        pivotX = width / 2f
        pivotY = height / 2f
        this.rotation = 0f
        this.rotationX = 180f
        this.rotationY = 0f
    }

    private fun startPlayback() {
        // Until prepared, onPrepared starts playback for a checked switcher.
        if (!isReady) return
        try {
            applyPlaybackSpeed()
            // The pending seek target is dropped so currentPosition reads the player again.
            findViewById<AppCompatSeekBar>(ViewIds.seek_bar).tag = null
            mediaPlayer.start()

            // 去掉中心的bitmap
            if (videoEntity?.isAudio == false) {
                hideThumbnail()
            }

            // 开始更新进度条
            updateProgressTask.run()
        } catch (e: Exception) {
            // Debug builds rethrow; other builds ignore the failure.
            if (AppHolder.isDebug())
                throw e
        }
    }

    /**
     * With saveState the switcher stays checked, so a later resume plays on (as after a seek
     * drag); without it the switcher is unchecked and the player shows as paused.
     */
    fun pausePlayback(saveState: Boolean = true) {
        try {
            if (isPrepared) {
                // Pausing stops the progress loop; before prepareAsync nothing is paused, but the
                // switcher can still be unchecked.
                removeCallbacks(updateProgressTask)
                mediaPlayer.pause()

            }
        } catch (e: Exception) {
            if (AppHolder.isDebug())
                throw e
        }
        // Unchecking fires the switcher listener, which calls pausePlayback again with saveState
        // true and reports a pause.
        if (!saveState) findViewById<CheckBox>(ViewIds.switcher).isChecked = false
    }

    /** Whether playback is switched on; setting it starts or pauses the player. */
    var isPlaying: Boolean
        get() = findViewById<CheckBox>(ViewIds.switcher).isChecked
        set(value) {
            // Both directions go through the switcher, so they also send the analytics event.
            if (value) resumePlayback() else pausePlayback(saveState = false)
        }

    private val totalDuration: Int
        get() = videoEntity?.duration?.toInt() ?: mediaPlayer.duration

    private fun updateProgress(fraction: Float) {
        logDebug(TAG, "updateProgress $fraction canUpdateProgressBar=$canUpdateProgressBar")
        if (canUpdateProgressBar && isPrepared) {
            // The position comes from the player's duration: fraction 0.25 of 60000 ms gives 15000
            // ms, shown as the start time, set on the bar as 0.25 × max and passed to the
            // listener.
            val currentPosition = (mediaPlayer.duration.toLong() * fraction).toLong()
            findViewById<TextView>(ViewIds.start_time).text = currentPosition.formatDurationHms()
            findViewById<AppCompatSeekBar>(ViewIds.seek_bar).progress = (fraction * findViewById<AppCompatSeekBar>(ViewIds.seek_bar).max).toInt()
            onTimeUpdateListener?.onTimeUpdate(currentPosition)
        }
    }

    /**
     * 应用播放速度
     * 如果 [playbackSpeed] 与当前 playbackParams 不同则应用
     */
    private fun applyPlaybackSpeed() {

        try {
            // 应用速度改变
            mediaPlayer.playbackParams.also {
                // The player's parameters are written back only when the speed differs; any
                // exception is only logged, so playback starts at the previous speed.
                if (it.speed != playbackSpeed) {
                    it.speed = playbackSpeed
                    mediaPlayer.playbackParams = it
                }
            }
        } catch (e: Exception) {
            logDebug(TAG, "updateSpeed:${e.message}")
        }

    }

    private fun resumePlayback() {
        // Calling startPlayback before checking the switcher means its progress loop sees an
        // unchecked switcher and does not repost; if the switcher was unchecked, checking it runs
        // its listener, which calls startPlayback again and starts the loop.
        if (!isPrepared) return
        startPlayback()
        findViewById<CheckBox>(ViewIds.switcher).isChecked = true
    }

    fun stopPlayback(updateProgressBar: Boolean = true) {
        if (!isPrepared) return
        // The player is not stopped, only paused: unchecking the switcher pauses it through the
        // listener installed by bindMedia.
        removeCallbacks(updateProgressTask)
        findViewById<CheckBox>(ViewIds.switcher).isChecked = false
        // Activity stop passes false so the bar keeps its place; completion passes true and the
        // bar returns to zero.
        if (updateProgressBar) {
            updateProgress(0f)
        }
    }

    fun bindMedia(mediaEntity: MediaEntity) {
        // The entity is stored first because the surface listener, totalDuration and
        // progressInterval read it.
        videoEntity = mediaEntity
        findViewById<TextView>(ViewIds.end_time).text = mediaEntity.duration.formatDurationHms()
        findViewById<TextureView>(ViewIds.video_view).surfaceTextureListener = surfaceTextureListener
        // 拖动进度条
        findViewById<AppCompatSeekBar>(ViewIds.seek_bar).setOnSeekBarChangeListener(seekBarListener)
        // 视频播放开关
        findViewById<CheckBox>(ViewIds.switcher).apply {
            // Checking starts playback (a no-op until preparation ends, after which onPrepared
            // starts it) and unchecking pauses while keeping the seek state; each change is
            // reported as the host name plus " VideoPlay" or " VideoPause".
            setOnCheckedChangeListener { button, isChecked ->
                if (isChecked) startPlayback() else pausePlayback()
                hostName?.also { name ->
                    this@SimpleVideoPlayer.report("${name}${if (isChecked) " VideoPlay" else " VideoPause"}")
                }
            }
            background = LayerDrawable(arrayOf(getDrawable(R.drawable.ic_switcher))).also {
                val padding = dipToPxRounded(24)
                it.setLayerGravity(0, Gravity.CENTER)
                it.setLayerSize(0, padding, padding)
            }
        }
        updateProgress(0f)
        logDebug(TAG, "mediaEntity.path=${mediaEntity.uri}")
        // Audio shows a fixed music icon, gets no fullscreen toggle and no size fitting;
        // hideThumbnail skips audio, so the icon stays.
        if (mediaEntity.isAudio) {
            findViewById<ThumbnailView>(ViewIds.thumbnail).setImageResource(R.drawable.ic_music_video_24dp)
            disableToggle()
        } else {
            findViewById<ThumbnailView>(ViewIds.thumbnail).loadThumbnail(mediaEntity.uri, 0L, priority = Priority.IMMEDIATE)
            showVideoInfo(mediaEntity)
        }
        if (hideControllerByDefault) {
            // The controller stays hidden until the first tap on the cover, which also checks the
            // switcher and so starts playback.
            findViewById<RelativeLayout>(ViewIds.controller).visibility = View.GONE
            findViewById<ThumbnailView>(ViewIds.thumbnail).setOnClickListener {
                findViewById<CheckBox>(ViewIds.switcher).isChecked = true
                findViewById<RelativeLayout>(ViewIds.controller).visibility = View.VISIBLE
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        // Only logs; orientation changes resize nothing here.
        logDebug(TAG, "onConfigurationChanged orientation=${newConfig?.orientation} $this")
    }

    private fun finishHost() {
        // Shows the failure toast, then finishes the host activity 500 ms later through a callback
        // posted on this view.
        showOperationFailureToast()
        postDelayed({
            findActivity()?.finish()
        }, 500)
    }

    /**
     * Handles back presses only while fullscreen: the dispatcher gets it in enterFullscreen, and a
     * back press unchecks the toggle, which leads to exitFullscreen through the toggle listener.
     */
    private inner class FullscreenToggle : OnBackPressedCallback(true) {
        private val player: SimpleVideoPlayer = this@SimpleVideoPlayer

        override fun handleOnBackPressed() {
            player.findViewById<CheckBox>(ViewIds.toggle).isChecked = false
            isEnabled = false
        }

        fun setFullscreen(fullscreen: Boolean) {
            if (fullscreen) enterFullscreen() else exitFullscreen()
            // Moving the view requests a new layout, so resetPlayerSize waits for it before
            // refitting the texture.
            resetPlayerSize()
        }

        /**
         * Saved when entering fullscreen; exitFullscreen restores the view from it.
         */
        private var originInfo: ViewOriginInfo? = null


        fun enterFullscreen() {

            player.also { player ->
                val parent = (player.parent as? ViewGroup) ?: return
                val params = player.layoutParams
                val index = parent.indexOfChild(player)
                val decorView = player.rootView as ViewGroup
                val uiFlags = decorView.systemUiVisibility

                // Parent, params, index and system UI flags are saved before removal, so exiting
                // can put the view back in the same place with the same look.
                originInfo = ViewOriginInfo(parent, params, index, uiFlags)
                parent.removeView(player)

                val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // 把播放器移到根布局
                decorView.addView(player, layoutParams)
                // 隐藏视频信息
                player.findViewById<TextView>(ViewIds.video_info).visibility = View.GONE
                // Immersive flags, orientation and back handling are applied only when a
                // FragmentActivity host is found.
                player.findFragmentActivity()?.also { activity ->
                    val flags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                    decorView.systemUiVisibility = flags

                    if (Build.VERSION.SDK_INT >= 28) activity.window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
                    // Landscape videos force landscape; portrait videos keep the current
                    // orientation.
                    if (!isVideoPortrait) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    isEnabled = true
                    // The callback is tied to the activity's lifecycle, so the dispatcher drops it
                    // when the activity is destroyed.
                    activity.onBackPressedDispatcher.addCallback(activity, this)

                }

            }
        }

        fun exitFullscreen() {
            // Leaving by the toggle, not by back, must also hand back presses to the activity again.
            isEnabled = false
            // With no saved origin only the callback is disabled.
            originInfo?.also { info ->

                val origin = info.parent
                val params = info.layoutParams
                val index = info.index
                val uiFlags = info.uiFlags

                player.also { player ->

                    val decorView = player.rootView as ViewGroup
                    decorView.systemUiVisibility = uiFlags
                    decorView.removeView(player)
                    // The view goes back at its old index with its old params, so siblings keep
                    // their order.
                    origin.addView(player, index, params)
                    // 显示视频信息
                    player.findViewById<TextView>(ViewIds.video_info).visibility = View.VISIBLE

                    player.findActivity()?.also { activity ->
                        if (Build.VERSION.SDK_INT >= 28) activity.window.clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
                        // Only the landscape case changed the orientation, so only that case sets
                        // portrait.
                        if (!isVideoPortrait) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }
            }
        }


    }

    /**
     * The saved parent, layout params, child index and system UI flags from before fullscreen.
     */
    private data class ViewOriginInfo(val parent: ViewGroup, val layoutParams: ViewGroup.LayoutParams, val index: Int, val uiFlags: Int)

    fun hideThumbnail() {
        if (videoEntity?.isAudio == true) {
            return
        }
        /**
         * A non-null tag marks the cover as already fading, so it runs once; nothing here clears
         * the tag, so the cover does not come back.
         */
        if (findViewById<ThumbnailView>(ViewIds.thumbnail).tag != null) {
            return
        }
        findViewById<ThumbnailView>(ViewIds.thumbnail).tag = true
        /**
         * The cover fades to transparent after a 100 ms delay and becomes GONE when the animation
         * ends.
         */
        findViewById<ThumbnailView>(ViewIds.thumbnail).animate().alpha(0f).setInterpolator(DecelerateInterpolator()).setStartDelay(100).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                findViewById<ThumbnailView>(ViewIds.thumbnail).visibility = View.GONE
            }
        }).start()

    }

    fun isVideoPortraitOrNot(): Boolean = isVideoPortrait

    fun setVideoPortrait(portrait: Boolean) {
        // Overrides the value derived from the display size; it only changes which orientation
        // fullscreen uses.
        isVideoPortrait = portrait
    }

    /**
     * Receives the position in milliseconds each time updateProgress changes the bar.
     */
    interface OnTimeUpdateListener {
        /**
         * @param time Milliseconds
         */
        fun onTimeUpdate(time: Long)
    }

}

/**
 * Log tag used by every logDebug call in this file.
 */
private const val TAG = "SimpleVideoPlayer"
