/*
 * Emoji panel with a ViewPager of emotion grids at the top, a backspace button at the bottom end
 * and a dot indicator at the bottom. The pages are built in populate once the view has a real
 * size, either at once or from a one-shot layout listener. Tapping a cell inserts that emotion's
 * text at the cursor of an EditText found by id in the root view, and backspace sends a delete key
 * to the same EditText.
 */
package com.selletra.video.emotion;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selletra.video.Styleables;
import com.selletra.videoking.R;
import com.effective.android.panel.view.panel.IPanelView;
import com.library.util.AndroidUtilsKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.List;

public final class EmotionPanelView extends FrameLayout implements IPanelView {
    private final int triggerViewId;

    private final int editViewId;

    private final Lazy<EditText> editView = LazyKt.lazy(new EditViewLookup());


    @Override
    public int getBindingTriggerViewId() {
        return triggerViewId;
    }

    private final ViewPager viewPager;

    public EmotionPanelView(Context context, AttributeSet attr) {
        super(context, attr);
        // Attributes are read by position in Styleables.panelAttrs: index 2 is the trigger view id
        // and index 0 the edit view id, both defaulting to 0.
        TypedArray t = context.obtainStyledAttributes(attr, Styleables.panelAttrs);
        triggerViewId = t.getResourceId(2, 0);
        t.getBoolean(1, true);
        editViewId = t.getResourceId(0, 0);
        t.recycle();

        setBackgroundColor(Color.WHITE);

        viewPager = new ViewPager(context, attr);
        FrameLayout.LayoutParams pagerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pagerParams.gravity = Gravity.TOP;
        addView(viewPager, pagerParams);
        ImageView backspace = new ImageView(context, attr, 0, android.R.style.Widget_ActionButton);
        backspace.setImageResource(R.drawable.ic_baseline_backspace_24);
        backspace.setOnClickListener(v -> sendBackspace());
        FrameLayout.LayoutParams backspaceParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        backspaceParams.gravity = Gravity.END | Gravity.BOTTOM;
        addView(backspace, backspaceParams);
        // populate needs the final size, so it runs now only if layout is done and none is
        // pending; otherwise the listener waits for the first layout and removes itself so pages
        // are built only once.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested()) {
            populate(getWidth(), getHeight());
        } else {
            addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    view.removeOnLayoutChangeListener(this);
                    populate(getWidth(), getHeight());
                }
            });
        }
    }

    private void populate(int width, int height) {
        // The grid gets what is left above a 40dp indicator strip; at density 3 a 300px panel
        // leaves 180px.
        int indicatorHeight = AndroidUtilsKt.dipToPxRounded(40);
        int gridHeight = height - indicatorHeight;

        // Dot indicator
        DotIndicatorView indicator = new DotIndicatorView(getContext());
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, indicatorHeight);
        indicatorParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        // Viewpager items
        List<Emotion> list = Emotion.companion.getEmotions();
        // This value is used as the number of emotions per page, not per row.
        int columns = EmotionGridView.updateColumns(width, gridHeight);
        // No room for a cell (zero, or below zero when the height is under the indicator strip)
        // would divide by zero or count no pages below, so neither pages nor indicator are added.
        if (columns <= 0) {
            return;
        }
        addView(indicator, indicatorParams);
        // Ceiling division: 50 emotions at 21 per page give 2 full pages plus 1 for the remaining
        // 8, so 3 pages.
        int totalPage = list.size() / columns +
                (list.size() % columns == 0 ? 0 : 1);

        List<EmotionGridView> viewList = new ArrayList<>();

        int start = 0;
        for (int page = 0; page < totalPage; page++) {
            EmotionGridView grid = new EmotionGridView(getContext());
            // The last page is clamped to the list end: with 50 emotions and 21 per page, page 2
            // covers indexes 42 up to 50.
            int end = (page + 1) * columns;
            if (end > list.size()) {
                end = list.size();
            }
            setClipToPadding(false);
            // A view over the shared list, captured by the click listener so the grid position
            // indexes this page only.
            List<Emotion> rowEmotions = list.subList(start, end);
            grid.setAdapter(new EmotionGridView.EmotionAdapter(getContext(), rowEmotions));
            grid.setOnItemClickListener((parent, view, position, id) -> { // 点击输入表情
                Emotion emotion = rowEmotions.get(position);
                int index = getEditView().getSelectionStart();
                getEditView().getText().insert(index, emotion.getText());
            });
            viewList.add(grid);
            start = end;
        }
        // The pager was added with wrap-content height; sizing it to the grid area keeps it above
        // the indicator strip.
        viewPager.getLayoutParams().height = gridHeight;
        viewPager.setAdapter(new EmotionPagerAdapter(viewList));
        // Must follow setAdapter, since attachToViewPager reads the page count from the pager's
        // adapter.
        indicator.attachToViewPager(viewPager);
    }

    /**
     * Looked up on first use and then cached, so the EditText must already be in this window's
     * view tree when a cell or backspace is first tapped.
     */
    private EditText getEditView() {
        return editView.getValue();
    }

    private void sendBackspace() {
        getEditView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        getEditView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    @Override
    public boolean isShowing() {
        return isShown();
    }

    @Override
    public boolean isTriggerViewCanToggle() {
        return false;
    }

    private final class EditViewLookup implements Function0<EditText> {
        @Override
        public EditText invoke() {
            return (EditText) getRootView().findViewById(editViewId);
        }
    }

    /**
     * Pages are built up front and reused: each view is its own key, so isViewFromObject compares
     * identity, and destroyItem only detaches the view from the container.
     */
    private static final class EmotionPagerAdapter extends PagerAdapter {
        private final List<EmotionGridView> items;

        public EmotionPagerAdapter(List<? extends EmotionGridView> items) {
            super();
            this.items = (List<EmotionGridView>) items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            container.removeView(items.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(items.get(position));
            return items.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return obj == view;
        }
    }

    /**
     * Draws a row of light dots, one per page, with a larger dark dot over the selected page,
     * redrawing only when the selected page changes.
     */
    private static final class DotIndicatorView extends View implements ViewPager.OnPageChangeListener {
        private final int dotSpacing = AndroidUtilsKt.dipToPxRounded(10);
        private final float dotRadius = AndroidUtilsKt.dipToPx(6.0F);
        private final int activeColor;
        private final float strokeWidth;
        private final int inactiveColor;
        private int pageCount;
        private int currentPage;

        private final Paint paint;

        private final Lazy<float[]> points;

        public DotIndicatorView(Context context) {
            super(context);
            activeColor = Color.DKGRAY;
            strokeWidth = AndroidUtilsKt.dipToPx(4.0F);
            inactiveColor = Color.LTGRAY;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // x and y of each dot, laid out in a row
            points = LazyKt.lazy(() -> {
                int size = pageCount * 2;
                float[] result = new float[size];
                for (int k = 0; k < size; k++) {
                    result[k] = k % 2 == 0 ? (k / 2 + 1.0F) * dotSpacing : dotSpacing;
                }
                return result;
            });
        }

        private float[] getPoints() {
            return points.getValue();
        }

        public void attachToViewPager(ViewPager viewPager) {
            viewPager.addOnPageChangeListener(this);
            PagerAdapter adapter = viewPager.getAdapter();
            pageCount = adapter.getCount();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            if (position != currentPage) {
                currentPage = position;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(inactiveColor);
            canvas.drawPoints(getPoints(), paint);

            paint.setStrokeWidth(dotRadius);
            paint.setColor(activeColor);
            // Drawn over the inactive dots with stroke width dotRadius; with round caps a point's
            // diameter equals the stroke width, so it is 6dp against 4dp.
            canvas.drawPoint(getPoints()[currentPage * 2], getPoints()[currentPage * 2 + 1], paint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width covers all dots plus one spacing, e.g. 40px for 3 pages at 10px, and the
            // height reaches just past the dot row. The parent's modes are kept, so under a
            // match-parent width this narrower size wins and bottom-center gravity centers the
            // row.
            super.onMeasure(
                    View.MeasureSpec.makeMeasureSpec(dotSpacing * (pageCount + 1), View.MeasureSpec.getMode(widthMeasureSpec)),
                    View.MeasureSpec.makeMeasureSpec((int) (dotSpacing + dotRadius), View.MeasureSpec.getMode(heightMeasureSpec)));
        }
    }
}
