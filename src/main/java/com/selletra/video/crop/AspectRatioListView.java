/*
 * Shows a row of aspect-ratio choices and tracks one selected item by adapter position.
 * setAspectRatios builds the adapter and layout manager and wires item clicks to the caller's
 * listener. It then runs a short scroll from the middle back to the start and posts a selection of
 * the requested position. select redraws the old item and flags the new item's views, and convert
 * reads the same selectedPosition field, so rebound rows stay consistent.
 */
package com.selletra.video.crop;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.selletra.video.extension.ExtensionKt;
import com.selletra.video.widget.MyLinearLayoutManager;
import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;
import com.library.util.ResourceUtilKt;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.math.MathKt;

import java.util.List;

public final class AspectRatioListView extends RecyclerView {

    private AspectRatioAdapter dataAdapter;

    /**
     * -1 means nothing is selected; the first select call finds no holder for it and refreshes the
     * whole list.
     */
    private int selectedPosition = -1;

    public final void setAspectRatios(int position, List<AspectRatio> dataList, final OnAspectRatioSelectedListener onSelectAspectRatioListener) {
        final class ItemClickHandler {
            /**
             * getItem returns null outside the data range, so an invalid position selects nothing
             * and skips the listener. The listener runs before selectedPosition changes.
             */
            void onItemClick(int itemPosition) {
                final AspectRatio aspectRatio = dataAdapter.getItem(itemPosition);
                if (aspectRatio == null) return;
                onSelectAspectRatioListener.onAspectRatioSelected(aspectRatio);
                select(itemPosition);
            }
        }

        final ItemClickHandler handler = new ItemClickHandler();
        dataAdapter = new AspectRatioAdapter(dataList);
        final MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(getContext(), 0, 0.0F, 6, null);
        setLayoutManager(layoutManager);
        final RecyclerView.ItemAnimator itemAnimator = getItemAnimator();
        // Turns off the change cross-fade, so notifyItemChanged on the old item redraws without
        // flicker.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        dataAdapter.bindToRecyclerView(this);
        dataAdapter.setOnItemClickListener((adapter, itemView, itemPosition) -> {
            handler.onItemClick(itemPosition);
            layoutManager.smoothScrollTo(this, itemPosition);
        });
        // Jumps to the middle, then 300 ms later smooth-scrolls to the first item, so the row
        // visibly slides back to the start.
        scrollToPosition(dataAdapter.getItemCount() / 2);
        postDelayed(() -> smoothScrollToPosition(0), 300L);
        // Posted so it runs after this method returns and the adapter is bound; it also reports
        // the initial choice to the listener.
        post(() -> handler.onItemClick(position));
    }

    private void select(int position) {
        final int oldPosition = selectedPosition;
        // When the old row is on screen, only that row is rebound and convert clears its selected
        // state. Otherwise, including the -1 case, all rows are refreshed.
        if (findViewHolderForAdapterPosition(oldPosition) == null) dataAdapter.notifyDataSetChanged(); else dataAdapter.notifyItemChanged(oldPosition);
        selectedPosition = position;
        // The new row's views are flagged directly instead of being rebound. If the row is off
        // screen, these lookups return null, and convert applies the state when the row is bound
        // later.
        final View textView = dataAdapter.getViewByPosition(position, R.id.text_view);
        if (textView != null) textView.setSelected(true);
        final View iconView = dataAdapter.getViewByPosition(position, R.id.icon_view);
        if (iconView != null) iconView.setSelected(true);
    }

    final class AspectRatioAdapter extends BaseQuickAdapter<AspectRatio, BaseViewHolder> {

        private final int itemSize = AndroidUtilsKt.dipToPxRounded(48);
        private final float cornerRadius = AndroidUtilsKt.dipToPx(3f);
        private final int iconPadding = AndroidUtilsKt.dipToPxRounded(12);
        private final int accentColor = ResourceUtilKt.getColor(R.color.colorAccent);
        /**
         * Pairs accentColor with state_selected and a grey with the other entry; the unselected
         * list pairs white with state_selected.
         */
        private final ColorStateList selectedColors = ExtensionKt.createColorStateList(new int[]{accentColor, 0xffaaaaaa}, new int[]{android.R.attr.state_selected, 0});
        private final ColorStateList unselectedColors = ExtensionKt.createColorStateList(new int[]{Color.WHITE, 0xff666666}, new int[]{android.R.attr.state_selected, 0});


        public AspectRatioAdapter(List<AspectRatio> dataList) {
            super(R.layout.item_aspect_ratio, dataList);
        }

        private Drawable createIconDrawable(AspectRatio aspectRatio) {
            final GradientDrawable selectedBg = new GradientDrawable();

            float ratioW = aspectRatio.getWidthRatio();
            float ratioH = aspectRatio.getHeightRatio();

            // Keeps the longer side at itemSize and scales the other. With itemSize 144 px, a 16:9
            // ratio gives 144 by 81 and 9:16 gives 81 by 144; equal ratios take the else branch
            // and give a square.
            if (ratioW > ratioH) selectedBg.setSize(itemSize, MathKt.roundToInt(itemSize * ratioH / ratioW));
            else selectedBg.setSize(MathKt.roundToInt(itemSize * ratioW / ratioH), itemSize);

            selectedBg.setColor(selectedColors);
            selectedBg.setCornerRadius(cornerRadius);

            final Drawable icon = aspectRatio.getIcon();
            if (icon != null) icon.setTintList(unselectedColors);
            // Layer 0 is the shaped background; layer 1, the icon, is sized to iconPadding square
            // and centred on it.
            final LayerDrawable d = icon == null ? new LayerDrawable(new GradientDrawable[]{selectedBg}) : new LayerDrawable(new Drawable[]{selectedBg, icon});
            if (icon != null) {
                d.setLayerSize(1, iconPadding, iconPadding);
                d.setLayerGravity(1, Gravity.CENTER);
            }
            final LayerDrawable ldr = new LayerDrawable(new LayerDrawable[]{d});
            // The outer layer aligns every shape to the bottom centre, so shapes of different
            // heights share one baseline.
            ldr.setLayerGravity(0, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            return ldr;
        }

        /**
         * Built once on first use and then shared by every row that shows the free option.
         */
        private final Lazy<LayerDrawable> freeDrawable = LazyKt.lazy(() -> {
            final Drawable drawable = ResourceUtilKt.getDrawable(R.drawable.ic_aspect_icon_free);
            drawable.setTintList(selectedColors);
            final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{drawable});
            layerDrawable.setLayerGravity(0, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            return layerDrawable;
        });

        private LayerDrawable getFreeDrawable() {
            return freeDrawable.getValue();
        }

        private final Lazy<LayerDrawable> noFrameDrawable = LazyKt.lazy(() -> {
            final Drawable drawable = ResourceUtilKt.getDrawable(R.drawable.ic_no_frame);
            drawable.setTintList(selectedColors);
            final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{drawable});
            layerDrawable.setLayerGravity(0, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            return layerDrawable;
        });

        private LayerDrawable getNoFrameDrawable() {
            return noFrameDrawable.getValue();
        }

        @Override
        protected void convert(BaseViewHolder holder, AspectRatio aspectRatio) {
            boolean isSelected = holder.getAdapterPosition() == selectedPosition;
            final TextView textView = (TextView) holder.getView(R.id.text_view);
            final ImageView iconView = (ImageView) holder.getView(R.id.icon_view);
            textView.setText(aspectRatio.getTitle());
            textView.setTypeface(Typeface.DEFAULT);
            textView.setTextColor(selectedColors);
            // The free check comes first, so an item flagged both free and no-frame shows the free
            // icon. Other ratios get a freshly built drawable on each bind.
            final Drawable drawable = aspectRatio.isFree() ? getFreeDrawable() : (aspectRatio.isNoFrame() ? getNoFrameDrawable() : createIconDrawable(aspectRatio));
            iconView.setBackground(drawable);
            textView.setSelected(isSelected);
            iconView.setSelected(isSelected);
        }

        @Override
        protected BaseViewHolder createBaseViewHolder(View view) {
            if (view != null) {
                final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams != null) {
                    // Each row takes one fifth of the screen width, for example 216 px on a 1080
                    // px screen, so five rows fill it.
                    layoutParams.width = AndroidUtilsKt.getScreenWidth() / 5;
                }
            }
            return super.createBaseViewHolder(view);
        }
    }


    public interface OnAspectRatioSelectedListener {
        void onAspectRatioSelected(AspectRatio aspectRatio);
    }

    public AspectRatioListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
