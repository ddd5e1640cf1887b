/*
 * Shows media items as a grid of square cells and keeps a set of the ones the user picks, which
 * the host's confirm button returns. A tap toggles a cell's checkbox and tint, updates the set,
 * and adds or removes a small thumbnail in the host's strip of picked items. A tap on a strip
 * thumbnail deselects that item again. Each bind reads the set, so recycled cells and rebinds
 * after a search show the current selection. A long press opens the options for that item.
 */
package com.selletra.video.picker

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.selletra.video.extension.formatDurationHms
import com.selletra.video.widget.BackToolbar
import com.selletra.video.widget.MediaOptions
import com.selletra.video.widget.ThumbnailView
import com.selletra.videoking.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.library.util.DrawableBuilderKt.createPressedRippleWithDefaults
import com.library.util.createRoundDrawable
import com.library.util.dipToPxRounded
import com.library.util.ResourceUtilKt.getColor
import com.library.util.getScreenWidth
import com.library.util.ResourceUtilKt.getString2
import com.library.util.showToast
import com.library.util.ColorUtilsKt.withAlpha
import java.io.File
import java.util.Collections

class MultiPickerAdapter(
    private val host: MultiPickerActivity,
    private val maxSelectable: Int,
    private val maxItems: Int,
) :
    BaseQuickAdapter<MediaEntity, BaseViewHolder>(R.layout.item_multi_picker),
    BaseQuickAdapter.OnItemClickListener {
    /** Shared between the adapter's click handlers and the confirm button. */
    private val selectedItems: MutableSet<MediaEntity> = Collections.synchronizedSet(mutableSetOf())
    /**
     * A quarter of the screen width, used both as the cell's side and as the size the thumbnails
     * load at; a 1080 px screen gives 270 px cells.
     */
    private val thumbnailSize = getScreenWidth() / 4
    private val selectedForeground =
        createRoundDrawable(withAlpha(getColor(R.color.colorPrimary), 200), 4f)
    private val sizeBackground =
        createRoundDrawable(0x99000000.toInt(), 4f)

    /**
     * Sets the cell to thumbnailSize on both sides before the holder is built, so four square
     * cells fill a row.
     */
    override fun createBaseViewHolder(view: View?): BaseViewHolder {
        view?.layoutParams?.apply {
            width = thumbnailSize
            height = thumbnailSize
        }
        return super.createBaseViewHolder(view)
    }

    init {
        setOnItemClickListener(this)
        // Returns true to consume the press only when the row holds a MediaEntity; otherwise false
        // lets the event continue.
        setOnItemLongClickListener { adapter, _, position ->
            (adapter?.getItem(position) as? MediaEntity)?.let {
                MediaOptions.show(host, it)
                true
            } ?: false
        }
        // Hands over a copy of the set as an array, in the order items were added, since
        // mutableSetOf keeps insertion order.
        host.findViewById<Button>(R.id.confirm).setOnClickListener {
            host.returnResult(selectedItems.toTypedArray())
        }
    }

    /**
     * Builds a new ripple on each call, so no two cells share one drawable instance.
     */
    private fun createBackground() = createPressedRippleWithDefaults(getColor(R.color.colorPrimary), 0, 0, null, 14, null)

    /**
     * Checkbox and tint come from selectedItems rather than from the view, because a recycled
     * holder would otherwise keep the state of the item it showed before.
     */
    override fun convert(holder: BaseViewHolder, item: MediaEntity?) {
        item ?: return
        holder.itemView.background = createBackground()
        holder.setText(
            R.id.duration,
            item.duration.formatDurationHms()
        )
        holder.getView<TextView>(R.id.size).apply {
            text = item.formattedSize
            background = sizeBackground
        }
        val isSelected = selectedItems.contains(item)
        holder.setChecked(R.id.checkbox, isSelected)
        holder.getView<ThumbnailView>(R.id.thumbnail).apply {
            foreground = if (isSelected) selectedForeground else null
            showPlayIcon = false
            loadThumbnail(item.uri, thumbnailSize)
        }
    }

    /**
     * The checkbox state before the tap decides the action. The cap applies only when adding: with
     * maxItems 5 and five items picked, tapping an unpicked cell shows a toast and changes
     * nothing, while tapping a picked cell still removes it.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
        val item = getItem(position) ?: return
        val checkBox = view.findViewById<CheckBox>(R.id.checkbox)
        val thumbnail = view.findViewById<ThumbnailView>(R.id.thumbnail)
        val selected = checkBox.isChecked
        if (!selected && selectedItems.size >= maxItems) {
            showToast(getString2(R.string.max_items, maxItems))
            return
        }
        checkBox.isChecked = !selected
        thumbnail.foreground = if (checkBox.isChecked) selectedForeground else null
        // Passes the old state, so true here means remove.
        updateSelection(selected, item, position)
    }

    /**
     * Compares only the parent folder's name with the toolbar subtitle, so two folders with the
     * same name both count as current.
     */
    private fun isFileInCurrentFolder(entity: MediaEntity): Boolean {
        val folderName = File(entity.path).parentFile?.name
        return folderName == host.findViewById<BackToolbar>(R.id.toolbar).subtitle.toString()
    }

    /**
     * Adding an item also reveals the strip panel; removing the last item leaves the panel shown.
     */
    private fun updateSelection(selected: Boolean, entity: MediaEntity, position: Int) {
        if (selected) selectedItems.remove(entity) else {
            selectedItems.add(entity)
            showSelectedPanel()
        }
        updateSelectedStrip(selected, entity, position)
    }

    private fun showSelectedPanel() {
        host.findViewById<LinearLayout>(R.id.selected_container).apply {
            // Returns early if the panel is already shown, so the slide-in animation is not
            // restarted on every add.
            if (visibility == View.VISIBLE) return
            visibility = View.VISIBLE
            animate().translationY(0f).withLayer().start()
        }
    }

    private fun updateSelectedStrip(
        selected: Boolean,
        entity: MediaEntity,
        position: Int,
    ) {
        host.findViewById<Button>(R.id.confirm).apply {
            // The confirm button is enabled only from maxSelectable items up; with maxSelectable 2
            // it turns on at the second pick and off again when one is removed.
            isEnabled = selectedItems.size >= maxSelectable
        }
        if (selected) {
            // Strip views are found by the tag set when they were added, the item's path; if none
            // matches, nothing is removed.
            host.findViewById<LinearLayout>(R.id.selected)
                .children.find { it.tag == entity.path }
                ?.let {
                    host.findViewById<LinearLayout>(R.id.selected).removeView(it)
                }
            return
        }
        val container = LayoutInflater.from(host).inflate(
            R.layout.item_multi_picker_selected,
            host.findViewById(R.id.selected),
            false
        )
        // Each strip thumbnail is a 60 dp square.
        dipToPxRounded(60).let {
            container.findViewById<ThumbnailView>(R.id.thumbnail).run {
                showPlayIcon = false
                loadThumbnail(entity.uri, thumbnailSize)
            }
            container.tag = entity.path
            container.setOnClickListener {
                // Its place in the list shown now: a search may have changed the list since.
                val shownAt = data.indexOf(entity)
                // If the cell is on screen, going through onItemClick also clears its checkbox and
                // tint; the cap check is skipped because the item is selected. If the cell is off
                // screen, the set is updated and every row rebound. For an item from another
                // folder, only the set and the strip change, and the grid reflects it on its next
                // bind.
                if (isFileInCurrentFolder(entity)) {
                    val targetHolder = recyclerView.findViewHolderForAdapterPosition(shownAt)
                    if (targetHolder != null) {
                        onItemClick(this, targetHolder.itemView, shownAt)
                    } else {
                        updateSelection(true, entity, position)
                        notifyDataSetChanged()
                    }
                } else {
                    updateSelection(true, entity, position)
                }
            }
            // Strip items are added at 90% scale.
            container.scaleX = 0.9f
            container.scaleY = 0.9f
            host.findViewById<LinearLayout>(R.id.selected)
                .addView(container, LinearLayout.LayoutParams(it, it))
        }
    }
}
