package com.selletra.video.sticker;

import com.library.util.AndroidUtilsKt;

import e.c0.c.p;
import e.c0.d.m;
import e.v;

/**
 * Two-argument callback that only logs keyboard visibility and height changes for debugging.
 */
final class KeyboardChangeLogger extends m implements p {
   public static final KeyboardChangeLogger INSTANCE = new KeyboardChangeLogger();

   KeyboardChangeLogger() {
      super(2);
   }

   public final void logChange(boolean visible, int keyboardHeight) {
      AndroidUtilsKt.logDebug("WatermarkActivity", "onKeyboardChange visible=" + visible + " height=" + keyboardHeight);
   }

   @Override
   public Object k(Object visible, Object keyboardHeight) {
      this.logChange((Boolean) visible, ((Number) keyboardHeight).intValue());
      return v.a;
   }
}
