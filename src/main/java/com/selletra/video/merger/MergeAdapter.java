package com.selletra.video.merger;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.video.extension.ExtensionKt;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.widget.MediaOptions;
import com.selletra.video.widget.ThumbnailView;
import com.library.util.DrawableBuilderKt;
import com.library.util.ResourceUtilKt;

import d.b.a.c.a.c_2;

import e.l;

import java.util.ArrayList;

public final class MergeAdapter extends d.b.a.c.a.a<MediaEntity, c_2> implements d.b.a.c.a.b_2.f_2, d.b.a.c.a.f.a {

    private final MergerActivity host;
    private final int primaryColor;
    private final ColorDrawable dragBackground;
    private final int thumbnailSize;

    public MergeAdapter(MergerActivity host, ArrayList<MediaEntity> dataArray) {
        super(com.selletra.videoking.R.layout.item_merger, dataArray);
        this.host = host;
        int color = ResourceUtilKt.getColor(com.selletra.videoking.R.color.colorPrimary);
        this.primaryColor = color;
        // Built once and reused on every drag start.
        dragBackground = new ColorDrawable(com.library.util.ColorUtilsKt.lighten(color, 0.6f));
        z0(this);
        // A quarter of the screen width, e.g. 1080 px gives 270 px, passed as the thumbnail load
        // size in P.
        thumbnailSize = com.library.util.AndroidUtilsKt.getScreenWidth() / 4;
    }

    private final Drawable createItemBackground() {
        // 14 is the default-argument mask for the three arguments left at their defaults
        return DrawableBuilderKt.createDrawable(primaryColor, 0, 0, null, 14, null);
    }

    @Override
    protected void P(c_2 holder, MediaEntity item) {
        // With a null item the holder keeps whatever it showed before.
        if (item == null) {
            return;
        }
        // A new drawable per bind keeps rows from sharing one drawable's state and clears a drag
        // background left on a recycled view.
        holder.itemView.setBackground(createItemBackground());
        ((ThumbnailView) holder.S(com.selletra.videoking.R.id.thumbnail)).load(item.getPath(), thumbnailSize);
        holder.W(com.umeng.cconfig.R.id.title, item.getTitle());
        holder.W(com.selletra.videoking.R.id.size, item.getSizeText());
        holder.W(com.selletra.videoking.R.id.duration, ExtensionKt.formatDurationHms(item.getDuration()));
        holder.Q(com.selletra.videoking.R.id.delete);
        holder.Q(com.selletra.videoking.R.id.thumbnail);
    }

    public final void setupRecyclerView(androidx.recyclerview.widget.RecyclerView rv) {
        L(rv);
        d.b.a.c.a.e.a callback = new d.b.a.c.a.e.a(this);
        callback.D(3);
        androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper = new androidx.recyclerview.widget.ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(rv);
        G0(itemTouchHelper, com.selletra.videoking.R.id.drag, false);
        R0(this);
    }

    @Override
    public void a(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder != null) {
            View view = viewHolder.itemView;
            if (view != null) {
                view.setBackground(createItemBackground());
            }
        }
        if (!i0().x0()) {
            n();
        }
    }

    private l<Integer, String> pendingDelete;

    @Override
    public void b(d.b.a.c.a.b_2<?, ?> adapter, View view, int position) {
        Integer valueOf = view == null ? null : Integer.valueOf(view.getId());
        if (valueOf != null && valueOf.intValue() == com.selletra.videoking.R.id.delete) {
            l<Integer, String> current = pendingDelete;
            // Only a pending entry whose Integer equals the clicked position is run with d() and
            // cleared; an entry for another position is kept, and v0 runs either way.
            if (current != null && position == ((Number)current.c()).intValue()) {
                 final l<Integer, String> pending = pendingDelete;
                if (pending != null) {
                     pending.d();
                }
                pendingDelete = null;
            }
            v0(position);
        } else if (valueOf != null && valueOf.intValue() == com.selletra.videoking.R.id.thumbnail) {
            MediaEntity item = a0(position);
            // a0 can yield null; then no options are shown.
            if (item != null) {
                MediaOptions.Companion.show(host, item);
            }
        }
    }

    @Override
    public void c(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
        com.library.util.AndroidUtilsKt.logDebug("MergeAdapter", "onItemDragMoving from=" + from + " to=" + to + " source=" + source + " target=" + target);
    }

    @Override
    public void d(RecyclerView.ViewHolder viewHolder, int pos) {
        com.library.util.AndroidUtilsKt.logDebug("MergeAdapter", "onItemDragStart position=" + pos);
        if (viewHolder != null) {
            View view = viewHolder.itemView;
            if (view != null) {
                view.setBackground(dragBackground);
            }
        }
    }
}
