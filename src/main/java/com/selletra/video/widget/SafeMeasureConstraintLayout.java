/*
 * A ConstraintLayout whose solver measures children through a SafeMeasurer wrapped around the
 * measurer the superclass installed. Children not attached to a ConstraintLayout are skipped, and
 * measuring errors are contained outside debug builds.
 */
package com.selletra.video.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.solver.widgets.analyzer.BasicMeasure;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class SafeMeasureConstraintLayout extends ConstraintLayout {
   public SafeMeasureConstraintLayout(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
      ConstraintWidgetContainer layoutWidget = this.mLayoutWidget;
      BasicMeasure.Measurer measurer = layoutWidget.getMeasurer();
      layoutWidget.setMeasurer(new SafeMeasurer(measurer));
   }
}
