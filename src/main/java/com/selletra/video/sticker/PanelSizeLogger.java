/*
 * A six-argument Kotlin function installed in createPanel as the panel-size-change callback.
 * invoke unboxes the orientation flag and the four sizes and passes them to logSize. logSize logs
 * only the new width and height, so a null boxed argument throws before anything is logged.
 */
package com.selletra.video.sticker;

import com.effective.android.panel.view.panel.IPanelView;
import com.library.util.AndroidUtilsKt;

import kotlin.jvm.functions.Function6;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class PanelSizeLogger extends Lambda implements Function6 {
   public static final PanelSizeLogger INSTANCE = new PanelSizeLogger();

   PanelSizeLogger() {
      super(6);
   }

   @Override
   public Object invoke(Object panel, Object portrait, Object oldWidth, Object oldHeight, Object width, Object height) {
      this.logSize((IPanelView) panel, (Boolean) portrait, ((Number) oldWidth).intValue(), ((Number) oldHeight).intValue(), ((Number) width).intValue(), ((Number) height).intValue());
      return Unit.INSTANCE;
   }

   public final void logSize(IPanelView panel, boolean portrait, int oldWidth, int oldHeight, int width, int height) {
      AndroidUtilsKt.logDebug("WatermarkActivity", "onPanelSizeChange width=" + width + " height=" + height);
   }
}
