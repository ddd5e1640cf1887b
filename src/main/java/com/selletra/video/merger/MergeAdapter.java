/*
 * Shows media entries as reorderable rows, each with a thumbnail, title, size text and a duration
 * formatted as hours, minutes and seconds. The adapter is its own child-click and drag listener.
 * setupRecyclerView binds it to a RecyclerView and adds an ItemTouchHelper for vertical drags from
 * a handle view. During a drag the row gets a lightened highlight, and when the drag ends its
 * ripple background comes back and the whole list is refreshed. A delete button removes its row,
 * and a tap on the thumbnail opens the options for that entry.
 */
package com.selletra.video.merger;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.video.extension.ExtensionKt;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.widget.MediaOptions;
import com.selletra.video.widget.ThumbnailView;
import com.library.util.DrawableBuilderKt;
import com.library.util.ResourceUtilKt;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;

import kotlin.Pair;

import java.util.List;

public final class MergeAdapter extends BaseItemDraggableAdapter<MediaEntity, BaseViewHolder> implements BaseQuickAdapter.OnItemChildClickListener, OnItemDragListener {

    private final MergerActivity host;
    private final int primaryColor;
    private final ColorDrawable dragBackground;
    private final int thumbnailSize;

    public MergeAdapter(MergerActivity host, List<MediaEntity> dataArray) {
        super(com.selletra.videoking.R.layout.item_merger, dataArray);
        this.host = host;
        int color = ResourceUtilKt.getColor(com.selletra.videoking.R.color.colorPrimary);
        this.primaryColor = color;
        // A single highlight drawable, the primary color lightened by 0.6, is shared by whichever
        // row is being dragged.
        dragBackground = new ColorDrawable(com.library.util.ColorUtilsKt.lighten(color, 0.6f));
        setOnItemChildClickListener(this);
        // A quarter of the screen width, e.g. 1080 px gives 270 px, passed as the thumbnail load
        // size in convert.
        thumbnailSize = com.library.util.AndroidUtilsKt.getScreenWidth() / 4;
    }

    /**
     * Builds a new drawable on each call, so convert and onItemDragEnd each give a row its own
     * pressed ripple.
     */
    private final Drawable createItemBackground() {
        // 14 is the default-argument mask for the three arguments left at their defaults
        return DrawableBuilderKt.createPressedRippleWithDefaults(primaryColor, 0, 0, null, 14, null);
    }

    @Override
    protected void convert(BaseViewHolder holder, MediaEntity item) {
        // On a null item the holder keeps whatever it showed before.
        if (item == null) {
            return;
        }
        // Runs on every bind so that a recycled row which still shows the drag highlight goes back
        // to normal.
        holder.itemView.setBackground(createItemBackground());
        ((ThumbnailView) holder.getView(com.selletra.videoking.R.id.thumbnail)).loadThumbnail(item.getUri(), thumbnailSize);
        holder.setText(com.umeng.cconfig.R.id.title, item.getTitle());
        holder.setText(com.selletra.videoking.R.id.size, item.getSizeText());
        holder.setText(com.selletra.videoking.R.id.duration, ExtensionKt.formatDurationHms(item.getDuration()));
        // These clicks reach onItemChildClick through the listener set in the constructor.
        holder.addOnClickListener(com.selletra.videoking.R.id.delete);
        holder.addOnClickListener(com.selletra.videoking.R.id.thumbnail);
    }

    public final void setupRecyclerView(RecyclerView rv) {
        bindToRecyclerView(rv);
        ItemDragAndSwipeCallback callback = new ItemDragAndSwipeCallback(this);
        // Only up and down moves are allowed, so a row can change only its place in the list.
        callback.setDragMoveFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(rv);
        // With long-press dragging turned off, a drag starts from the view with the drag id.
        enableDragItem(itemTouchHelper, com.selletra.videoking.R.id.drag, false);
        setOnItemDragListener(this);
    }

    @Override
    public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder != null) {
            View view = viewHolder.itemView;
            if (view != null) {
                view.setBackground(createItemBackground());
            }
        }
        // RecyclerView throws if it is notified while it is computing a layout, so the refresh is
        // skipped in that case.
        if (!getRecyclerView().isComputingLayout()) {
            notifyDataSetChanged();
        }
    }

    /**
     * Pairs a position with a text; a delete click at that same position clears it.
     */
    private Pair<Integer, String> pendingDelete;

    @Override
    public void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // The id is boxed so that a null view makes both branches fail.
        Integer id = view == null ? null : view.getId();
        if (id != null && id == com.selletra.videoking.R.id.delete) {
            Pair<Integer, String> current = pendingDelete;
            // Only a pending entry for the clicked position is cleared; an entry for another
            // position is kept, and the row is removed either way.
            if (current != null && position == current.getFirst()) {
                 final Pair<Integer, String> pending = pendingDelete;
                if (pending != null) {
                     pending.getSecond();
                }
                pendingDelete = null;
            }
            // Removes the entry from the data list and notifies the adapter, so the later rows
            // shift up by one.
            remove(position);
        } else if (id != null && id == com.selletra.videoking.R.id.thumbnail) {
            MediaEntity item = getItem(position);
            // getItem can yield null; then no options are shown.
            if (item != null) {
                MediaOptions.Companion.show(host, item);
            }
        }
    }

    @Override
    public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
        // Only logs the move; the reordering itself is done by the drag callback.
        com.library.util.AndroidUtilsKt.logDebug("MergeAdapter", "onItemDragMoving from=" + from + " to=" + to + " source=" + source + " target=" + target);
    }

    @Override
    public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
        com.library.util.AndroidUtilsKt.logDebug("MergeAdapter", "onItemDragStart position=" + pos);
        if (viewHolder != null) {
            View view = viewHolder.itemView;
            if (view != null) {
                // Uses the shared highlight; onItemDragEnd puts the ripple back.
                view.setBackground(dragBackground);
            }
        }
    }
}
