/*
 * Shows the output hint bubble once an anchor view that was not yet laid out gets its first layout
 * pass. The listener is attached to the anchor, detaches itself on the first layout change, and
 * then builds an arrow bubble with the hint text. The bubble is shown in a popup half the screen
 * wide, dropped from the anchor with a 12 dp upward offset.
 */
package com.selletra.video.main;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selletra.video.widget.ArrowBubbleView;
import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;
import com.library.util.ResourceUtilKt;

import com.library.common.base.AppHolder;

import kotlin.jvm.internal.Intrinsics;

public final class HintPopupListener implements View.OnLayoutChangeListener {
  final View anchor;

  public HintPopupListener(View view) {
    this.anchor = view;
  }

  @Override
  public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    Intrinsics.checkNotNull(view, "view");
    // Removed before anything else, so later layout passes never show a second popup.
    view.removeOnLayoutChangeListener(this);
    Context context = this.anchor.getContext();
    Intrinsics.checkNotNullExpressionValue(context, "anchor.context");
    TextView arrowBubbleView = new ArrowBubbleView(context, null, this.anchor);
    arrowBubbleView.setText(ResourceUtilKt.getString2(R.string.hint_output));
    arrowBubbleView.setTextColor(ResourceUtilKt.getColor(R.color.colorPrimaryDark));
    arrowBubbleView.setTextSize(14.0f);
    // The popup is half the screen wide, for example 540 px on a 1080 px screen, and its height
    // wraps the text.
    int popupWidth = AndroidUtilsKt.getScreenWidth() / 2;
    PopupWindow popupWindow = new PopupWindow(arrowBubbleView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Outside touches are passed to the window rather than ignored.
    popupWindow.setOutsideTouchable(true);
    popupWindow.setAnimationStyle(android.R.style.Animation);
    try {
      // Offset 12 dp upward.
      popupWindow.showAsDropDown(this.anchor, 0, -AndroidUtilsKt.dipToPxRounded(12), Gravity.START | Gravity.BOTTOM);
    } catch (Exception e) {
      // Rethrown only when AppHolder.isDebug() returns true.
      if (AppHolder.isDebug()) {
        throw e;
      }
    }
  }
}
