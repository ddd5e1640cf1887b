package com.selletra.video.sticker;

import com.effective.android.panel.view.panel.a;
import com.library.util.AndroidUtilsKt;

import e.c0.c.t;
import e.c0.d.m;
import e.v;

/**
 * Six-argument callback for panel size changes. Only width and height are logged; the other
 * arguments are ignored.
 */
final class PanelSizeLogger extends m implements t {
   public static final PanelSizeLogger INSTANCE = new PanelSizeLogger();

   PanelSizeLogger() {
      super(6);
   }

   @Override
   public Object h(Object panel, Object changed, Object left, Object top, Object width, Object height) {
      this.logSize((a) panel, (Boolean) changed, ((Number) left).intValue(), ((Number) top).intValue(), ((Number) width).intValue(), ((Number) height).intValue());
      return v.a;
   }

   public final void logSize(a $this$onSizeChange, boolean changed, int l, int t, int w, int h) {
      AndroidUtilsKt.logDebug("WatermarkActivity", "onPanelSizeChange width=" + w + " height=" + h);
   }
}
