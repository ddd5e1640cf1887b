/*
 * Shows media entities as square grid cells a quarter of the screen width wide. Each cell has a
 * formatted duration, the file size on a translucent rounded label, and a thumbnail loaded at the
 * cell size. createBaseViewHolder sizes each cell once when its holder is created, and convert
 * binds an entity each time a cell is shown.
 */
package com.selletra.video.picker;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selletra.video.widget.ThumbnailView;
import com.selletra.videoking.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.library.util.AndroidUtilsKt;
import com.library.util.DrawableBuilderKt;
import com.library.util.ResourceUtilKt;

import kotlin.jvm.internal.Intrinsics;

public final class PickerItemAdapter extends BaseQuickAdapter<MediaEntity, BaseViewHolder> {
    /**
     * A single drawable instance set as the background of every size label.
     */
    private final GradientDrawable sizeBackground;
    /**
     * Computed once at construction and used both as the cell width and height and as the
     * thumbnail load size.
     */
    private final int thumbnailSize;

    public PickerItemAdapter() {
        super(R.layout.item_single_picker);
        this.thumbnailSize = AndroidUtilsKt.getScreenWidth() / 4;
        this.sizeBackground = AndroidUtilsKt.createRoundDrawable(0x99000000, 4.0f);
    }

    /**
     * Builds a new pressed-ripple drawable on each call, so each bound item gets its own instance.
     */
    private final Drawable primaryBackground() {
        return DrawableBuilderKt.createPressedRippleWithDefaults(ResourceUtilKt.getColor(R.color.colorPrimary), 0, 0, null, 14, null);
    }

    @Override
    protected void convert(BaseViewHolder holder, MediaEntity video) {
        // A null entity leaves the recycled view showing whatever it was last bound to.
        if (video != null) {
            View view = holder.itemView;
            view.setBackground(primaryBackground());
            holder.setText(R.id.duration, com.selletra.video.extension.ExtensionKt.formatDurationHms(video.getDuration()));
            TextView textView = (TextView) holder.getView(R.id.size);
            textView.setText(video.getFormattedSize());
            textView.setBackground(this.sizeBackground);
            ThumbnailView thumbnailView = (ThumbnailView) holder.getView(R.id.thumbnail);
            thumbnailView.setShowPlayIcon(false);
            thumbnailView.loadThumbnail(video.getUri(), this.thumbnailSize);
        }
    }

    @Override
    protected BaseViewHolder createBaseViewHolder(View view) {
        // The view returned by getEmptyView() is excluded from the square sizing, and every other
        // item view is forced to thumbnailSize in both dimensions.
        if (!Intrinsics.areEqual(view, getEmptyView())) {
            if (view != null) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Views without layout params keep their own size.
                if (layoutParams != null) {
                    int i = this.thumbnailSize;
                    layoutParams.height = i;
                    layoutParams.width = i;
                }
            }
        }
        BaseViewHolder holder = super.createBaseViewHolder(view);
        return holder;
    }
}
