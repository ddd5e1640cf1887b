package com.selletra.video.sticker;

import com.library.util.AndroidUtilsKt;

import d.c.a.a.f.b_2;

import e.c0.c.l;
import e.c0.d.m;
import e.v;

/**
 * Hook for the content scroll measurer; it only logs that it was registered.
 */
final class ScrollMeasurerInit extends m implements l {
   public static final ScrollMeasurerInit INSTANCE = new ScrollMeasurerInit();

   ScrollMeasurerInit() {
      super(1);
   }

   @Override
   public Object l(Object receiver) {
      this.configure((b_2) receiver);
      return v.a;
   }

   public final void configure(b_2 $this$addContentScrollMeasurer) {
      AndroidUtilsKt.logDebug("WatermarkActivity", "addContentScrollMeasurer");
   }
}
