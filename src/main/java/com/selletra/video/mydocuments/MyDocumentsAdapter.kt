package com.selletra.video.mydocuments

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.selletra.video.extension.formatDurationHms
import com.selletra.video.picker.MediaEntity
import com.selletra.video.widget.ThumbnailView
import com.selletra.videoking.R
import com.library.util.dipToPxRounded

/**
 * Rows of the output files (my documents and a conversion's results): thumbnail, file name, and
 * size with the duration when it is known.
 */
class MyDocumentsAdapter : BaseQuickAdapter<MediaEntity, BaseViewHolder>(R.layout.item_my_documents) {
    /**
     * Thumbnails load at 96 dp, converted to pixels once per adapter.
     */
    private val thumbnailSize = dipToPxRounded(96)

    override fun convert(helper: BaseViewHolder, item: MediaEntity?) {
        // A null item leaves the row unfilled.
        item ?: return
        helper.setText(R.id.title, item.fullName)
        helper.setText(
            R.id.size,
            if (item.duration > 0) "${item.formattedSize} | ${item.duration.formatDurationHms()}" else item.formattedSize
        )
        helper.getView<ThumbnailView>(R.id.thumbnail).apply {
            // Only videos get the play mark; audio files show the music icon instead of a frame.
            showPlayIcon = !(item.isAudio || item.isGif || item.isJpeg)
            if (item.isAudio) {
                setImageResource(R.drawable.ic_music_video_24dp)
            } else {
                // GIFs and JPEGs load a frame here too, just without the play mark.
                loadThumbnail(item.uri, thumbnailSize)
            }
        }
    }
}
