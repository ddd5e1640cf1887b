package com.selletra.video.widget

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.selletra.video.extension.formatDurationHms
import com.selletra.video.picker.MediaEntity
import com.selletra.videoking.R

/**
 * The media-info dialog that a long press on a picked or listed video opens: name, path, size,
 * and the duration, resolution and bitrate when they are known.
 */
class MediaOptions private constructor() {

    companion object {

        /** Shows the info of [entity] in a dialog over [activity]; fields still unknown are left out. */
        @JvmStatic
        fun show(activity: Activity, entity: MediaEntity) {
            // A dialog cannot be shown over a finishing or destroyed activity, so nothing is shown
            // then.
            if (activity.isFinishing || activity.isDestroyed) return
            val lines = ArrayList<String>()
            lines += activity.getString(R.string.info_name, entity.fullName)
            lines += activity.getString(R.string.info_path, entity.path)
            lines += activity.getString(R.string.info_size, entity.formattedSize)
            // Zero or less means the duration is not known yet, and the line is left out.
            if (entity.duration > 0) {
                lines += activity.getString(R.string.info_duration, entity.duration.formatDurationHms())
            }
            val (width, height) = entity.displaySize
            // Both sides must be known: 1920 by 1080 is shown, 0 by 1080 is not.
            if (width > 0 && height > 0) {
                lines += activity.getString(R.string.info_resolution, width, height)
            }
            if (entity.totalBitrate > 0) {
                // Integer division, so 2,500,999 is shown as 2500.
                lines += activity.getString(R.string.info_bitrate, entity.totalBitrate / 1000)
            }
            AlertDialog.Builder(activity)
                .setTitle(R.string.media_info)
                .setMessage(lines.joinToString("\n"))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
