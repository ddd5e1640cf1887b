package com.selletra.video.sticker;

import com.library.util.AndroidUtilsKt;

import e.c0.c.l;
import e.c0.d.m;
import e.v;

/**
 * Hook for the panel height measurer; it only logs that it was registered.
 */
final class PanelHeightMeasurerInit extends m implements l {
   public static final PanelHeightMeasurerInit INSTANCE = new PanelHeightMeasurerInit();

   PanelHeightMeasurerInit() {
      super(1);
   }

   @Override
   public Object l(Object receiver) {
      this.configure((d.c.a.a.f.d_2) receiver);
      return v.a;
   }

   public final void configure(d.c.a.a.f.d_2 $this$addPanelHeightMeasurer) {
      AndroidUtilsKt.logDebug("WatermarkActivity", "addPanelHeightMeasurer");
   }
}
