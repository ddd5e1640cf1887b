/*
 * Wraps a ConstraintLayout solver measurer and forwards a measure request only when the widget's
 * companion is a View whose parent is a ConstraintLayout. Otherwise it logs the child and leaves
 * the Measure untouched.
 */
package com.selletra.video.widget;

import android.view.View;
import android.view.ViewParent;

import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.analyzer.BasicMeasure;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.library.util.AndroidUtilsKt;

import com.library.common.base.AppHolder;

// Only measures children that are still attached to a ConstraintLayout.
public final class SafeMeasurer implements BasicMeasure.Measurer {
  private final BasicMeasure.Measurer measurer;

  SafeMeasurer(BasicMeasure.Measurer measurer) {
    this.measurer = measurer;
  }

  @Override
  public void measure(ConstraintWidget widget, BasicMeasure.Measure measure) {
    Object companion = widget != null ? widget.getCompanionWidget() : null;
    View child = companion instanceof View ? (View) companion : null;
    ViewParent parent = child != null ? child.getParent() : null;
    if (parent instanceof ConstraintLayout) {
      try {
        // Exceptions from the wrapped measurer are rethrown in debug builds and dropped otherwise,
        // leaving the widget with whatever Measure values it already had.
        this.measurer.measure(widget, measure);
      } catch (Exception e) {
        if (AppHolder.isDebug()) {
          throw e;
        }
      }
    } else {
      AndroidUtilsKt.logDebug("SafeMeasureConstraintLayout", "child:" + child + " \u4e0d\u662f\u5408\u6cd5\u7684\u5b50\u7c7b");
    }
  }

  @Override
  public void didMeasures() {
    // Always forwarded, even when some measure calls were skipped.
    this.measurer.didMeasures();
  }
}
