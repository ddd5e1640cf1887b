package com.selletra.video.cutter

import android.util.Size
import androidx.fragment.app.FragmentActivity
import com.selletra.video.picker.MediaEntity

/**
 * The cutter's output dialog: the split screen's file name dialog for one output of [duration]
 * milliseconds. [onRename] gets the sanitized name, the output size (the source's display size
 * when the original resolution is kept), the video bitrate, and whether the cut can copy the
 * source without re-encoding (original resolution, highest quality, mp4 source).
 */
class FileNameDialog(
    context: FragmentActivity,
    private val media: MediaEntity,
    duration: Long = media.duration,
    private val onRename: (name: String, size: Size, bitrate: Int, lossless: Boolean) -> Unit,
) {
    /**
     * Built once with the constructor's duration. A null outSize means the original resolution was
     * kept, and it becomes the media's display size, with first as width and second as height.
     */
    private val dialog = com.selletra.video.split.FileNameDialog(
        context, media, 1, media.simpleName, duration, 1f
    ) { name, outSize, bitrate, lossless ->
        onRename(name, outSize ?: media.displaySize.let { Size(it.first, it.second) }, bitrate, lossless)
    }

    /**
     * Each call shows this same dialog instance.
     */
    fun displayDialog() {
        dialog.showDialog()
    }
}
