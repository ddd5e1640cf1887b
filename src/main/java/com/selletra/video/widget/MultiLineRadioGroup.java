/*
 * Lays out radio buttons as a wrapping flow. In horizontal orientation, children fill rows and
 * wrap to a new row; in vertical orientation, they fill columns and wrap to a new column.
 * onMeasure picks one of the two measuring passes, which measures every child, records each
 * child's final rectangle in childRects and returns the size along the wrapping direction.
 * onLayout then places children from those stored rectangles, so it depends on a measure pass
 * having run for the current set of children.
 */
package com.selletra.video.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import java.util.HashMap;
import java.util.Map;

public class MultiLineRadioGroup extends RadioGroup {


  public MultiLineRadioGroup(Context context) {
    this(context, null);
  }

  /**
   * Child rectangles in this group's coordinates, padding included; written only by the measure
   * passes and read by onLayout.
   */
  private  Map<View, Rect> childRects = new HashMap<>();

  public MultiLineRadioGroup(Context context, AttributeSet attrs) {
    super(context, attrs);

  }


  /**
   * Example with width 300, padding 10 and three children 120 wide and 40 tall: the first two land
   * at x 10-130 and 130-250. The third would end at 370, past 290, so it wraps to y 50, and the
   * height is 50 + 40 + 10 = 100.
   */
  private int measureHorizontal(int w, int h) {
    int allHeight = MeasureSpec.getSize(h);
    int selfWidth = MeasureSpec.getSize(w);
    int maxWidth = selfWidth - getPaddingRight();
    int childWidth = maxWidth - getPaddingLeft();
    int widthSpec = MeasureSpec.makeMeasureSpec(childWidth,
            MeasureSpec.getMode(w));
    int heightSpec = MeasureSpec.makeMeasureSpec(allHeight - getPaddingTop() - getPaddingBottom(), MeasureSpec
            .getMode(h));

    int childLeft = getPaddingLeft();
    int childRight;
    int childTop = getPaddingTop();
    int childBottom;
    int childHeight;
    int lastMaxChildHeight = 0;

    // Clearing drops rectangles of children removed since the last pass.
    childRects.clear();

    int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = getChildAt(i);
      measureChild(child, widthSpec, heightSpec);
      childHeight = child.getMeasuredHeight();
      childRight = child.getMeasuredWidth() + childLeft;
      // Wrapping starts a new row. A child wider than the whole row still gets its own row and
      // overflows rather than being shrunk; the first child of a row never wraps.
      if (childRight > maxWidth && childLeft > getPaddingLeft()) {
        childTop = childTop + lastMaxChildHeight;
        // The new row's height starts from the wrapping child, not from the previous row.
        lastMaxChildHeight = child.getMeasuredHeight();
        childLeft = getPaddingLeft();

        childRight = child.getMeasuredWidth() + childLeft;
      }
      lastMaxChildHeight = Math.max(lastMaxChildHeight,
              childHeight);

      childBottom = child.getMeasuredHeight() + childTop;

      childRects.put(child, new Rect(childLeft, childTop, childRight, childBottom));

      childLeft = childRight;

    }
    // AT_MOST caps the content height at the offered size, EXACTLY replaces it, and UNSPECIFIED
    // keeps the content height.
    int measuredHeight = childTop + lastMaxChildHeight + getPaddingBottom();
    switch (MeasureSpec.getMode(h)) {
      case MeasureSpec.AT_MOST:
        measuredHeight = Math.min(measuredHeight, allHeight);
        break;
      case MeasureSpec.EXACTLY:
        measuredHeight = allHeight;
        break;
    }

    return measuredHeight;
  }

  private int measureVertical(int w, int h) {
    int selfWidth = MeasureSpec.getSize(w);
    int allHeight = MeasureSpec.getSize(h);
    int maxHeight = allHeight - getPaddingBottom();
    int childWidth = selfWidth - getPaddingLeft() - getPaddingRight();
    int widthSpec = MeasureSpec.makeMeasureSpec(childWidth,
            MeasureSpec.getMode(w));
    int heightSpec = MeasureSpec.makeMeasureSpec(maxHeight - getPaddingTop(), MeasureSpec
            .getMode(h));

    int childLeft = getPaddingLeft();
    int childRight;
    int childTop = getPaddingTop();
    int childBottom = 0;
    int lastMaxChildWidth = 0;

    childRects.clear();

    int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = getChildAt(i);
      measureChild(child, widthSpec, heightSpec);
      childBottom = childTop + child.getMeasuredHeight();
      // Overflowing the bottom starts a new column to the right of the widest child of the
      // previous one; the first child of a column never wraps.
      if (childBottom > maxHeight && childTop > getPaddingTop()) {
        childTop = getPaddingTop();
        childLeft = childLeft + lastMaxChildWidth;
        lastMaxChildWidth = child.getMeasuredWidth();
        childBottom = childTop + child.getMeasuredHeight();
      }
      lastMaxChildWidth = Math.max(lastMaxChildWidth, child.getMeasuredWidth());

      childRight = child.getMeasuredWidth() + childLeft;


      childRects.put(child, new Rect(childLeft, childTop, childRight, childBottom));

      childTop = childBottom;

    }
    // The width is the last column's left edge plus its widest child plus right padding, then
    // adjusted by the spec mode as in the horizontal pass.
    int measuredWidth = childLeft + lastMaxChildWidth + getPaddingRight();
    switch (MeasureSpec.getMode(w)) {
      case MeasureSpec.AT_MOST:
        measuredWidth = Math.min(measuredWidth, selfWidth);
        break;
      case MeasureSpec.EXACTLY:
        measuredWidth = selfWidth;
        break;
    }

    return measuredWidth;
  }


  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = getChildAt(i);
      Rect rect = childRects.get(child);
      // Rectangles are already relative to this group, so the l, t, r, b bounds are not needed.
      child.layout(rect.left, rect.top, rect.right, rect.bottom);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The dimension not along the wrapping direction stays the offered spec size.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    switch (getOrientation()) {
      case HORIZONTAL:
        height = measureHorizontal(widthMeasureSpec, heightMeasureSpec);
        break;
      case VERTICAL:
        width = measureVertical(widthMeasureSpec, heightMeasureSpec);
        break;
    }
    setMeasuredDimension(width, height);
  }

}
