/*
 * Horizontal color picker: an optional start button followed by a RecyclerView of color swatches,
 * with each choice reported through OnColorSelectListener and 0 reported for the button. The outer
 * view and its inner ColorAdapter share two pieces of state: selectedPosition, and the button's
 * selected flag. Because of that, picking the button or a swatch clears the other. setup must run
 * before clicks or selectColor, because it creates the adapter and layout manager, and only its
 * first call takes effect. Swatches are stateful drawables, cached one per color, that read the
 * selected state their ImageView gives them.
 */
package com.selletra.video.background;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.selletra.video.widget.MyLinearLayoutManager;
import com.selletra.videoking.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.library.util.AndroidUtilsKt;
import com.library.util.ResourceUtilKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.List;

public final class ColorListView extends LinearLayout {
    /**
     * Receives the chosen swatch's list value, or 0 when the start button is clicked.
     */
    public interface OnColorSelectListener {
        void onColorSelected(int color);
    }

    private final RecyclerView recyclerView;
    /**
     * Adapter position of the chosen swatch; NO_POSITION (-1) both before any choice and while the
     * start button is the choice.
     */
    private int selectedPosition;
    private final AppCompatImageView selectButton;
    /**
     * Set by the first setup call, so later calls return at once.
     */
    private boolean initialized;
    private ColorAdapter dataAdapter;
    private OnColorSelectListener colorSelectListener;
    private static final List<Integer> defaultColors;

    public ColorListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // No list item is selected yet.
        selectedPosition = RecyclerView.NO_POSITION;
        selectButton = new AppCompatImageView(context, attributeSet);
        recyclerView = new RecyclerView(context, attributeSet);
        setOrientation(HORIZONTAL);
        selectButton.setBackground(new SelectableSwatchDrawable(ResourceUtilKt.getColor(R.color.colorAccent)));
        final int spacing = AndroidUtilsKt.getDpInt(12);
        selectButton.setPadding(spacing, spacing, spacing, spacing);
        // The button is 40dp wide and full height, with 12dp before it and 12 - 4 = 8dp between it
        // and the list.
        LayoutParams params = new LayoutParams(AndroidUtilsKt.getDpInt(40), LayoutParams.MATCH_PARENT);
        params.setMarginStart(spacing);
        params.setMarginEnd(spacing - AndroidUtilsKt.getDpInt(4));
        addView(selectButton, params);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Selecting the button makes its stateful background draw in the accent color with
                // a dot. The click then clears any swatch choice and reports 0, even if the button
                // was already selected.
                selectButton.setSelected(true);
                clearAndRefresh();
                if (colorSelectListener != null) {
                    colorSelectListener.onColorSelected(0);
                }
            }
        });
    }

    // Bits of mask mark arguments left to their defaults.
    public static void setup$default(final ColorListView colorListView, List list, int iconResId, int itemWidth, OnColorSelectListener onColorSelectListener, final int mask, Object marker) {
        if ((mask & 1) != 0) {
            list = ColorListView.defaultColors;
        }
        colorListView.setup((List<Integer>) list, iconResId, (mask & 0x4) != 0x0 ? AndroidUtilsKt.getDpInt(48) : itemWidth, onColorSelectListener);
    }

    /**
     * The default palette at a 48dp item width, with the blur button showing iconResId.
     */
    public final void setup(int iconResId, OnColorSelectListener colorSelectListener) {
        // Mask 5 = 1 | 4, so only the list and itemWidth take their defaults.
        setup$default(this, null, iconResId, 0, colorSelectListener, 5, null);
    }

    private void clearAndRefresh() {
        // Needs setup to have created dataAdapter. The full refresh rebinds every swatch against
        // the cleared selectedPosition.
        selectedPosition = RecyclerView.NO_POSITION;
        RecyclerView.Adapter adapter = dataAdapter;
        adapter.notifyDataSetChanged();
    }

    public final void setup(List<Integer> list, int iconResId, int itemWidth, OnColorSelectListener colorSelectListener) {
        // Later calls change nothing, not even the listener, list or icon.
        if (initialized) {
            return;
        }
        initialized = true;
        this.colorSelectListener = colorSelectListener;
        this.dataAdapter = new ColorAdapter(list, itemWidth);
        Context context = getContext();
        MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(context, 0, 0.0f, 6, null);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Change animations are turned off so notifyItemChanged rebinds a swatch in place instead
        // of cross-fading it. An animator that is not a SimpleItemAnimator is left as it is.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (!(itemAnimator instanceof SimpleItemAnimator)) {
            itemAnimator = null;
        }
        SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) itemAnimator;
        if (simpleItemAnimator != null) {
            simpleItemAnimator.setSupportsChangeAnimations(false);
        }
        ColorAdapter adapter = dataAdapter;
        // bindToRecyclerView sets this adapter on the list and stores the RecyclerView that
        // onItemClicked later reads through getRecyclerView.
        adapter.bindToRecyclerView(recyclerView);
        ColorAdapter adapter2 = dataAdapter;
        adapter2.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // onItemClicked repaints this view directly only when it is an ImageView.
                dataAdapter.onItemClicked(position, view);
            }
        });
        AppCompatImageView button = selectButton;
        // Icon id 0 hides the button, leaving nothing selected at first. Any other id shows the
        // icon and posts a click, so after setup returns the button starts selected and the
        // listener receives 0.
        if (iconResId == 0) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            selectButton.setImageResource(iconResId);
            post(new Runnable() {
                @Override
                public final void run() {
                    selectButton.callOnClick();
                }
            });
        }
    }

    /**
     * List.indexOf boxes color and finds its first occurrence. A color not in the list does
     * nothing, and an already selected one stops at onItemClicked's same-position check without
     * being reported again. Mask 2 has the view looked up by position.
     */
    public final void selectColor(int color) {
        ColorAdapter adapter = dataAdapter;
        int index;
        if ((index = adapter.getData().indexOf(color)) >= 0) {
            ColorAdapter.onItemClicked$default(dataAdapter, index, null, 2, null);
        }
    }

    /**
     * Base for both swatch kinds: subclasses place and paint the shape in rect. draw then adds a
     * white dot under it while the state holds state_selected.
     */
    private abstract static class SwatchDrawable extends Drawable {
        private final Paint paint;
        private final RectF rect;
        public static final Companion companion;
        /**
         * Corner and dot radii, converted once from dp to pixels when the class loads.
         */
        private static final float cornerRadius;
        private static final float dotRadius;

        static {
            companion = new Companion(null);
            dotRadius = AndroidUtilsKt.getDp(2.5f);
            cornerRadius = AndroidUtilsKt.getDp(2.0f);
        }

        public SwatchDrawable() {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rect = new RectF();
        }

        /**
         * Reads the state array the host view pushes in, which it does because isStateful returns
         * true.
         */
        public final boolean isSelected() {
            return ArraysKt.indexOf(getState(), android.R.attr.state_selected) >= 0;
        }

        @Override
        public final void draw(Canvas canvas) {
            drawShape(canvas);
            if (isSelected()) {
                paint.setColor(Color.WHITE);
                // The dot is centred horizontally at rect.bottom plus an eighth of the bounds
                // height. With bounds 40 high from 0, rect.bottom is 30, so the dot sits at y =
                // 35, in the gap below the bar.
                canvas.drawCircle(getBounds().exactCenterX(), rect.bottom + getBounds().height() / 8.0f, dotRadius, paint);
            }
        }

        public abstract void drawShape(Canvas canvas);

        @Override
        public int getOpacity() {
            // The corners and dot leave transparent pixels.
            return PixelFormat.TRANSLUCENT;
        }

        public final RectF getRect() {
            return rect;
        }

        public final Paint getPaint() {
            return paint;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        public static final float getCornerRadius() {
            return cornerRadius;
        }

        public static final class Companion {
            private Companion() {

            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            public final float getCornerRadius() {
                return SwatchDrawable.getCornerRadius();
            }
        }
    }

    private static final class SelectableSwatchDrawable extends SwatchDrawable {
        private final int color;

        public SelectableSwatchDrawable(int color) {
            this.color = color;
        }

        @Override
        public void drawShape(Canvas canvas) {
            getPaint().setColor(isSelected() ? color : Color.GRAY);
            // The bar is placed only while rect is still empty, then reused. It spans the full
            // width, with a quarter of the height cut from top and bottom, so bounds 0..40 give
            // 10..30. Empty bounds leave it empty, so the next draw tries again.
            if (getRect().isEmpty()) {
                Rect bounds = getBounds();
                RectF rect = new RectF(bounds);
                float height = rect.height();
                float inset = height / 4.0f;
                float top = rect.top;
                getRect().set(rect.left, top + inset, rect.right, height + top - inset);
            }
            canvas.drawRoundRect(getRect(), SwatchDrawable.companion.getCornerRadius(),
                    SwatchDrawable.companion.getCornerRadius(), getPaint());
        }
    }

    private static final class FilledSwatchDrawable extends SwatchDrawable {
        private final int color;

        public FilledSwatchDrawable(int color) {
            this.color = color;
        }

        @Override
        public void drawShape(Canvas canvas) {
            getPaint().setColor(color);
            Rect bounds = getBounds();
            RectF rect = new RectF(bounds);
            float height = rect.height();
            float inset = height / 4.0f;
            float top = rect.top;
            // Unlike the button bar, this rect is recomputed from the bounds on every draw. Bounds
            // 0..40 give 10..30 unselected and 0..30 selected, so the bottom edge stays put.
            float bottom = height + top - inset;
            float insetTop = inset + top;
            if (getRect().isEmpty()) {
                getRect().set(rect.left, insetTop, rect.right, bottom);
            }
            // A selected swatch grows to the full top of its bounds.
            getRect().set(rect.left, !isSelected() ? insetTop : top, rect.right, bottom);
            canvas.drawRoundRect(getRect(), SwatchDrawable.companion.getCornerRadius(),
                    SwatchDrawable.companion.getCornerRadius(), getPaint());
        }
    }

    final class ColorAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {
        private final int itemWidth;
        /**
         * One drawable per distinct color, keyed by the color int. The SparseArray is created on
         * first use, and duplicate colors in the list share one instance.
         */
        private final Lazy<SparseArray<FilledSwatchDrawable>> drawableCache;
        private final int padding;

        public ColorAdapter(List<Integer> list, int itemWidth) {
            super(R.layout.item_color, list);
            this.itemWidth = itemWidth;
            padding = AndroidUtilsKt.getDpInt(6);
            drawableCache = LazyKt.lazy(() -> new SparseArray<FilledSwatchDrawable>());
        }

        /**
         * Returns the cached drawable for color, or creates, caches and returns a new one; each
         * path logs whether the drawable was reused.
         */
        private final FilledSwatchDrawable getDrawable(int color) {
            FilledSwatchDrawable filledSwatchDrawable = getDrawableCache().get(color);
            if (filledSwatchDrawable != null) {
                AndroidUtilsKt.logDebug("ColorDrawable", "old drawable color:" + color);
                if (filledSwatchDrawable != null) {
                    return filledSwatchDrawable;
                }
            }
            FilledSwatchDrawable filledSwatchDrawable2 = new FilledSwatchDrawable(color);
            getDrawableCache().put(color, filledSwatchDrawable2);
            AndroidUtilsKt.logDebug("ColorDrawable", "new drawable color:" + color);
            return filledSwatchDrawable2;
        }

        private final SparseArray<FilledSwatchDrawable> getDrawableCache() {
            return drawableCache.getValue();
        }

        // Bits of mask mark arguments left to their defaults.
        public static void onItemClicked$default(ColorAdapter colorAdapter, int position, View view, int mask, Object marker) {
            if ((mask & 0x2) != 0x0) {
                view = colorAdapter.getViewByPosition(position, R.id.color_view);
            }
            colorAdapter.onItemClicked(position, view);
        }

        protected void bindColorView(BaseViewHolder holder, int color) {
            // Selection is derived on every bind by comparing the holder's adapter position with
            // selectedPosition, so a rebind reflects the current choice.
            final boolean selected = holder.getAdapterPosition() == selectedPosition;
            final ImageView colorView = (ImageView) holder.getView(R.id.color_view);
            colorView.setImageDrawable(getDrawable(color));
            colorView.setSelected(selected);
        }

        @Override
        protected BaseViewHolder createBaseViewHolder(View view) {
            ViewGroup.LayoutParams layoutParams;
            if (view != null) {
                layoutParams = view.getLayoutParams();
            } else {
                layoutParams = null;
            }
            if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
                layoutParams = null;
            }
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            if (marginLayoutParams != null) {
                marginLayoutParams.width = itemWidth;
            }
            if (view != null) {
                view.setPadding(padding, 0, padding, 0);
            }
            BaseViewHolder holder = super.createBaseViewHolder(view);
            return holder;
        }

        public final void onItemClicked(int position, View view) {
            // Clicking the swatch already chosen is ignored, so the listener is not told twice.
            // getItem yields null for a position outside the data, which is also ignored.
            if (selectedPosition == position) {
                return;
            }
            Integer item = getItem(position);
            if (item == null) {
                return;
            }
            final int intValue = item;
            // Choosing a swatch deselects the start button, turning its bar back to gray.
            selectButton.setSelected(false);
            AndroidUtilsKt.logDebug("ColorDrawable",
                    "onItemClicked position:" + position + " color:" + intValue + " view:" + (view != null));
            if (!(view instanceof ImageView)) {
                view = null;
            }
            ImageView colorView = (ImageView) view;
            if (colorView != null) {
                FilledSwatchDrawable drawable = getDrawable(intValue);
                // The clicked view is marked selected and given its drawable at once, ahead of any
                // rebind.
                colorView.setSelected(true);
                colorView.setImageDrawable(drawable);
            }
            if (colorSelectListener != null) {
                colorSelectListener.onColorSelected(intValue);
            }
            // Refresh the previously selected item, or everything when its holder is off screen.
            if (getRecyclerView().findViewHolderForAdapterPosition(selectedPosition) == null) {
                notifyDataSetChanged();
            } else {
                notifyItemChanged(selectedPosition);
            }
            // Assigned only after the old position has picked the refresh. The rebind happens on a
            // later layout pass, by which time bindColorView compares against the new position.
            // With no previous swatch, -1 has no holder, so the full refresh is taken.
            selectedPosition = position;
            RecyclerView recyclerView = getRecyclerView();
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // The list scrolls toward the chosen swatch only under MyLinearLayoutManager; any
            // other layout manager leaves it unscrolled.
            if (!(layoutManager instanceof MyLinearLayoutManager)) {
                layoutManager = null;
            }
            MyLinearLayoutManager myLinearLayoutManager = (MyLinearLayoutManager) layoutManager;
            if (myLinearLayoutManager != null) {
                RecyclerView recyclerView3 = getRecyclerView();
                myLinearLayoutManager.smoothScrollTo(recyclerView3, position);
            }
        }

        @Override
        public void convert(BaseViewHolder holder, Integer item) {
            bindColorView(holder, item.intValue());
        }
    }

    static {
        // Fifty values written as long literals and narrowed to int, which keeps the low 32 bits,
        // so literals above Integer.MAX_VALUE become negative ints. The list is used whenever
        // setup$default gets mask bit 1.
        defaultColors = CollectionsKt.listOf(new Integer[]{(int) 4294967295L, (int) 4290493371L,
                (int) 4283321934L, (int) 4280295456L, (int) 4278190080L, (int) 4294891470L, (int) 4294421407L,
                (int) 4293549411L, (int) 4291376198L, (int) 4291501095L, (int) 4294963660L, (int) 4294763386L,
                (int) 4294028896L, (int) 4294606662L, (int) 4293542177L, (int) 4294963697L, (int) 4294894052L,
                (int) 4294813113L, (int) 4294797983L, (int) 4294455929L, (int) 4293383655L, (int) 4291995607L,
                (int) 4290341038L, (int) 4288888717L, (int) 4284753802L, (int) 4288402423L, (int) 4286820072L,
                (int) 4281099175L, (int) 4279316871L, (int) 4279771008L, (int) 4289193973L, (int) 4286637053L,
                (int) 4280070350L, (int) 4279798974L, (int) 4279125372L, (int) 4292800233L, (int) 4290040005L,
                (int) 4283543197L, (int) 4280846460L, (int) 4279657806L, (int) 4292076713L, (int) 4289449354L,
                (int) 4288917058L, (int) 4285366577L, (int) 4281819187L, (int) 4293188033L, (int) 4292199061L,
                (int) 4288840029L, (int) 4285613617L, (int) 4282265898L});
    }
}
