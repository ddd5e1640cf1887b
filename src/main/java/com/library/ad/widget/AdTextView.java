package com.library.ad.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import com.library.util.AndroidUtilsKt;

/**
 * Passes a touch on to the normal text view handling only when it lands inside a laid-out line, so
 * the blank space around short lines does not react.
 */
public final class AdTextView extends AppCompatTextView {

	 private final RectF lineBounds = new RectF();

	 public AdTextView(Context context, AttributeSet attributeSet) {
		  super(context,attributeSet);
	 }

	 @Override
	 @SuppressLint(value = "ClickableViewAccessibility")
	 public boolean onTouchEvent(final MotionEvent event) {
		  // Lines are laid out inside the padding and scroll with the text, so the touch is moved into
		  // the layout's coordinates.
		  final float x = event.getX() - this.getTotalPaddingLeft() + this.getScrollX();
		  final float y = event.getY() - this.getTotalPaddingTop() + this.getScrollY();
		  final Layout layout = this.getLayout();
		  if (layout != null) {
				// only touches that land on the bounds of a text line are handled
				final int lineCount = layout.getLineCount();
				for(int num = 0;num < lineCount;num++) {
					 final float lineStart = layout.getLineLeft(num);
					 final float lineTop = layout.getLineTop(num);
					 final float lineEnd = layout.getLineRight(num);
					 final float lineBottom = layout.getLineBottom(num);
					 this.lineBounds.set(
								lineStart,lineTop,lineEnd,lineBottom);
					 // Each line's box spans only the drawn text from left to right edge, so a tap
					 // past the end of a short line falls outside it.
					 if (this.lineBounds.contains(
								x,y)) {
						  return super.onTouchEvent(event);
					 }
				}
				AndroidUtilsKt.logDebug(
						  "AdTextView","收到点击事件,但点击位置无内容");
				// Returning false leaves the touch unconsumed, so the parent view can still handle
				// it.
				return false;
		  }
		  // With no layout yet, nothing can be hit-tested, so the normal handling runs.
		  return super.onTouchEvent(event);
	 }
}
