package com.selletra.video.cutter

import android.net.Uri
import android.util.Range
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.selletra.video.picker.MediaEntity
import com.selletra.videoking.R
import com.library.util.showToast

/**
 * Plays only the given spans of a clip (milliseconds), one after another, so the user sees what a
 * trim or cut keeps before saving. Playback stops at the end of the last span; a tap on the video
 * plays the spans again.
 */
object SegmentPreviewDialog {

    /**
     * Empty spans are dropped first, so the player only ever sees spans with upper greater than
     * lower.
     */
    fun showPreview(host: FragmentActivity, media: MediaEntity, ranges: List<Range<Long>>) {
        // Empty spans (a cut that starts at 0 or ends at the end) have nothing to play.
        val spans = ranges.filter { it.upper > it.lower }
        if (spans.isEmpty()) {
            showToast(host.getString(R.string.video_too_short))
            return
        }
        val videoView = VideoView(host)
        val container = FrameLayout(host)
        container.addView(
            videoView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        )
        val player = SpanPlayer(videoView, spans)
        AlertDialog.Builder(host)
            .setTitle(R.string.preview)
            .setView(container)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { player.stop() }
            .show()
        // Playback starts once the player reports prepared, which seeks to the first span. The
        // dialog is already showing by then.
        player.start(media.uri)
    }

    private class SpanPlayer(private val videoView: VideoView, private val spans: List<Range<Long>>) : Runnable {
        private var index = 0

        fun start(uri: Uri) {
            videoView.setOnPreparedListener { playFromFirst() }
            // When the file ends, the span check stops polling. A later tap starts it again.
            videoView.setOnCompletionListener { videoView.removeCallbacks(this) }
            videoView.setOnClickListener { playFromFirst() }
            videoView.setVideoURI(uri)
        }

        private fun playFromFirst() {
            // A pending check is dropped first, so a tap during playback never leaves two checks
            // posted.
            videoView.removeCallbacks(this)
            index = 0
            videoView.seekTo(spans[0].lower.toInt())
            videoView.start()
            videoView.postDelayed(this, CHECK_INTERVAL)
        }

        /**
         * Checks the position every 50 ms: past the end of a span it jumps to the next one, past
         * the last it pauses.
         */
        override fun run() {
            // The position is only sampled every 50 ms, so up to about 50 ms past a span's end may
            // play before the jump.
            if (videoView.currentPosition >= spans[index].upper) {
                if (index + 1 >= spans.size) {
                    videoView.pause()
                    // There is no repost here, so polling stays off until a tap or a new prepare.
                    return
                }
                index++
                videoView.seekTo(spans[index].lower.toInt())
            }
            videoView.postDelayed(this, CHECK_INTERVAL)
        }

        fun stop() {
            // The pending check is removed before the player stops, so run() never polls a stopped
            // view.
            videoView.removeCallbacks(this)
            videoView.stopPlayback()
        }
    }

    private const val CHECK_INTERVAL = 50L
}
