/*
 * A LinearLayoutManager whose smooth scrolls end with the target item centered in the list and run
 * at a speed given in milliseconds per inch.
 */
package com.selletra.video.widget;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MyLinearLayoutManager extends LinearLayoutManager {
   private final float millisecondsPerInch;

   public MyLinearLayoutManager(Context context, int orientation, float millisecondsPerInch) {
      super(context, orientation, false);
      this.millisecondsPerInch = millisecondsPerInch;
   }

   /**
    * The mask picks defaults: bit value 2 replaces orientation with HORIZONTAL and bit value 4
    * replaces the speed with 60; the marker is not read.
    */
   public MyLinearLayoutManager(Context context, int orientation, float millisecondsPerInch, int mask, DefaultConstructorMarker marker) {
      this(context, (mask & 2) != 0 ? HORIZONTAL : orientation, (mask & 4) != 0 ? 60.0F : millisecondsPerInch);
   }

   @Override
   public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
      RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
         // Scrolls so that the target view ends up centered in the box.
         @Override
         public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            int halfBox = (boxEnd - boxStart) / 2;
            // Example: a box of 0-1000 and a view at 1200-1400 give 500 - 1300 = -800, which moves
            // the view's center to 500.
            return boxStart + halfBox - (viewStart + (viewEnd - viewStart) / 2);
         }

         @Override
         protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Milliseconds per pixel, e.g. 60 ms per inch at 480 dpi gives 0.125.
            return millisecondsPerInch / displayMetrics.densityDpi;
         }
      };
      scroller.setTargetPosition(position);
      this.startSmoothScroll(scroller);
   }

   public final void smoothScrollTo(RecyclerView recyclerView, int position) {
      // The override never reads the state argument, so null is passed.
      this.smoothScrollToPosition(recyclerView, null, position);
   }
}
