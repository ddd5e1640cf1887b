/*
 * A one-argument Kotlin function passed to the panel builder's addContentScrollMeasurer. configure
 * writes a debug log line and sets nothing on the ContentScrollMeasurerBuilder, and invoke casts
 * its argument and returns Unit.
 */
package com.selletra.video.sticker;

import com.library.util.AndroidUtilsKt;

import com.effective.android.panel.interfaces.ContentScrollMeasurerBuilder;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class ScrollMeasurerInit extends Lambda implements Function1 {
   public static final ScrollMeasurerInit INSTANCE = new ScrollMeasurerInit();

   ScrollMeasurerInit() {
      super(1);
   }

   @Override
   public Object invoke(Object receiver) {
      this.configure((ContentScrollMeasurerBuilder) receiver);
      return Unit.INSTANCE;
   }

   public final void configure(ContentScrollMeasurerBuilder builder) {
      AndroidUtilsKt.logDebug("WatermarkActivity", "addContentScrollMeasurer");
   }
}
