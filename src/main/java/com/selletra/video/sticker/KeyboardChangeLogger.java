/*
 * A two-argument Kotlin function that KeyboardListenerInit installs as the keyboard-change
 * callback. It only writes a debug log line with the visibility flag and keyboard height, and
 * changes no state.
 */
package com.selletra.video.sticker;

import com.library.util.AndroidUtilsKt;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class KeyboardChangeLogger extends Lambda implements Function2 {
   public static final KeyboardChangeLogger INSTANCE = new KeyboardChangeLogger();

   KeyboardChangeLogger() {
      super(2);
   }

   public final void logChange(boolean visible, int keyboardHeight) {
      AndroidUtilsKt.logDebug("WatermarkActivity", "onKeyboardChange visible=" + visible + " height=" + keyboardHeight);
   }

   @Override
   public Object invoke(Object visible, Object keyboardHeight) {
      // A null argument would throw here when it is unboxed.
      this.logChange((Boolean) visible, ((Number) keyboardHeight).intValue());
      return Unit.INSTANCE;
   }
}
