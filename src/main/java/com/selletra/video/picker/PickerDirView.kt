package com.selletra.video.picker

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.selletra.video.extension.configEmptyView
import com.selletra.video.widget.ThumbnailView
import com.selletra.videoking.R
import com.library.util.dipToPxRounded

/**
 * The folder list of the pickers: one row per folder with the thumbnail of its first video, its
 * name, and its total size and video count. Tapping a row hands the folder name and its videos to
 * the listener given in [setData].
 */
class PickerDirView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private val thumbnailSize = dipToPxRounded(64)

    /**
     * Shows [data] (folder name, formatted total size, videos of the folder); [onFolderClick]
     * receives the folder name and its videos.
     */
    fun setData(
        activity: Activity,
        data: List<Triple<String, String, List<MediaEntity>>>,
        onFolderClick: (Pair<String, List<MediaEntity>>) -> Unit,
    ) {
        // A new adapter is made on every call. The layout manager is only created the first time.
        if (layoutManager == null) layoutManager = LinearLayoutManager(activity)
        adapter = FolderAdapter(data).apply {
            configEmptyView(activity)
            // A null item, for example at a stale position, is ignored.
            setOnItemClickListener { _, _, position ->
                getItem(position)?.let { onFolderClick(it.first to it.third) }
            }
        }
    }

    /**
     * The adapter is inner so that it can read thumbnailSize.
     */
    private inner class FolderAdapter(data: List<Triple<String, String, List<MediaEntity>>>) :
        BaseQuickAdapter<Triple<String, String, List<MediaEntity>>, BaseViewHolder>(R.layout.item_picker_dir, data) {

        override fun convert(helper: BaseViewHolder, item: Triple<String, String, List<MediaEntity>>?) {
            item ?: return
            helper.setText(R.id.title, item.first)
            helper.setText(
                R.id.size,
                helper.itemView.context.getString(R.string.picker_folder_info, item.second, item.third.size)
            )
            helper.getView<ThumbnailView>(R.id.thumbnail).apply {
                // Folder rows never show the play mark, even though the picture is a video frame.
                showPlayIcon = false
                // An empty folder loads no thumbnail.
                item.third.firstOrNull()?.let { loadThumbnail(it.uri, thumbnailSize) }
            }
        }
    }
}
