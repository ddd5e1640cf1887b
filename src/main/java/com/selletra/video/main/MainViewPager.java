/*
 * Two-page button pager with a dot indicator. The frame holds a ViewPager sized from the screen
 * width and, pinned bottom-centre, a DotIndicator that follows page selection. Both pages are
 * inflated from layouts, handed to ViewPagerAdapter, and page 0 is selected. The indicator draws
 * one dot per page in a row in the unselected colour, then redraws the current page's dot larger
 * in white.
 */
package com.selletra.video.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.selletra.video.widget.ViewPagerAdapter;
import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;

import kotlin.jvm.internal.Intrinsics;

public final class MainViewPager extends FrameLayout {
  public MainViewPager(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    Intrinsics.checkNotNullParameter(context, "context");
    // The frame's attributes are passed on to the inner pager as well.
    ViewPager viewPager = new ViewPager(context, attributeSet);
    int padding = AndroidUtilsKt.dipToPxRounded(4);
    // Four fifths of the screen width plus twice the padding. For a 1080 px width with 4 dp = 8
    // px, that is 864 + 16 = 880 px.
    int pagerHeight = ((AndroidUtilsKt.getScreenWidth() * 4) / 5) + (padding * 2);
    viewPager.setPadding(0, 0, 0, padding);
    addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, pagerHeight));
    LayoutInflater from = LayoutInflater.from(context);
    View[] viewArr = {from.inflate(R.layout.buttons_main_first, viewPager, false), from.inflate(R.layout.buttons_main_second, viewPager, false)};
    // One dot per inflated page, so adding a page layout to the array also adds a dot.
    DotIndicator dotIndicator = new DotIndicator(context, viewArr.length);
    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    addView(dotIndicator, layoutParams);
    viewPager.addOnPageChangeListener(dotIndicator);
    viewPager.setAdapter(new ViewPagerAdapter(viewArr));
    // Page 0 matches the indicator's initial selectedIndex of 0, so the first draw is already
    // correct.
    viewPager.setCurrentItem(0);
  }

  private static final class DotIndicator extends View implements ViewPager.OnPageChangeListener {
    /**
     * Gap in pixels between dot centres, also used as the row's distance from the top and from the
     * left.
     */
    private final int dotSpacing;
    private final float[] dotPositions;
    private final float dotRadius;
    private final float selectedRadius;
    private final int unselectedColor;
    private final int selectedColor;
    private final int pageCount;
    private final Paint paint;
    private int selectedIndex;

    public DotIndicator(Context context, int pageCount) {
      super(context);
      Intrinsics.checkNotNullParameter(context, "context");
      this.pageCount = pageCount;
      this.dotSpacing = AndroidUtilsKt.dipToPxRounded(10);
      this.selectedRadius = AndroidUtilsKt.dipToPx(6.0f);
      this.selectedColor = Color.WHITE;
      this.dotRadius = AndroidUtilsKt.dipToPx(4.0f);
      this.unselectedColor = (int) 2583691263L;
      // Round caps make drawPoints draw circles whose diameter is the stroke width.
      Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint2.setStrokeCap(Paint.Cap.ROUND);
      this.paint = paint2;
      // Interleaved x/y coordinates, one pair per page
      float[] fArr = new float[(this.pageCount * 2)];
      int length = fArr.length;
      for (int i2 = 0; i2 < length; i2++) {
        // Even indices hold x and odd indices hold y. With 10 dp = 30 px and two pages, the array
        // is {30, 30, 60, 30}.
        fArr[i2] = (float) ((i2 % 2 == 0) ? this.dotSpacing * ((i2 / 2) + 1) : this.dotSpacing);
      }
      this.dotPositions = fArr;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
      // Redraws only when the selected page actually changes.
      if (position != this.selectedIndex) {
        this.selectedIndex = position;
        invalidate();
      }
    }

    @Override
    protected void onDraw(Canvas canvas) {
      Intrinsics.checkNotNullParameter(canvas, "canvas");
      super.onDraw(canvas);
      // With round caps the stroke width is the dot's diameter, so these values act as diameters
      // of 4 dp and 6 dp.
      this.paint.setStrokeWidth(this.dotRadius);
      this.paint.setColor(this.unselectedColor);
      canvas.drawPoints(this.dotPositions, this.paint);
      this.paint.setStrokeWidth(this.selectedRadius);
      this.paint.setColor(this.selectedColor);
      float[] fArr = this.dotPositions;
      int i = this.selectedIndex;
      // The selected dot is drawn last, so it covers the smaller dot beneath it; selectedIndex
      // must stay below pageCount.
      canvas.drawPoint(fArr[i * 2], fArr[(i * 2) + 1], this.paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Width is the spacing times (pages + 1), leaving one spacing at each end; two pages at 30
      // px give 90 px. Height is the spacing plus selectedRadius. The parent's modes are kept, but
      // its sizes are replaced.
      super.onMeasure(MeasureSpec.makeMeasureSpec(this.dotSpacing * (this.pageCount + 1), MeasureSpec.getMode(widthMeasureSpec)), MeasureSpec.makeMeasureSpec((int) (((float) this.dotSpacing) + this.selectedRadius), MeasureSpec.getMode(heightMeasureSpec)));
    }
  }
}
