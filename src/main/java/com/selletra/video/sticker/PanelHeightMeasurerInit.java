/*
 * A one-argument Kotlin function passed to the panel builder's addPanelHeightMeasurer. configure
 * only writes a debug log line, so the PanelHeightMeasurerBuilder it receives gets no settings
 * from this code.
 */
package com.selletra.video.sticker;

import com.effective.android.panel.interfaces.PanelHeightMeasurerBuilder;
import com.library.util.AndroidUtilsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class PanelHeightMeasurerInit extends Lambda implements Function1 {
   public static final PanelHeightMeasurerInit INSTANCE = new PanelHeightMeasurerInit();

   PanelHeightMeasurerInit() {
      super(1);
   }

   @Override
   public Object invoke(Object receiver) {
      this.configure((PanelHeightMeasurerBuilder) receiver);
      return Unit.INSTANCE;
   }

   public final void configure(PanelHeightMeasurerBuilder builder) {
      AndroidUtilsKt.logDebug("WatermarkActivity", "addPanelHeightMeasurer");
   }
}
