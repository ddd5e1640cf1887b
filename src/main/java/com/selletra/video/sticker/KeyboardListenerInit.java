package com.selletra.video.sticker;

import e.c0.c.l;
import e.c0.d.m;
import e.v;

/**
 * Sets the panel helper's keyboard-change callback to the debug logger.
 */
final class KeyboardListenerInit extends m implements l {
   public static final KeyboardListenerInit INSTANCE = new KeyboardListenerInit();

   KeyboardListenerInit() {
      super(1);
   }

   @Override
   public Object l(Object receiver) {
      this.configure((d.c.a.a.f.e.d_2) receiver);
      return v.a;
   }

   public final void configure(d.c.a.a.f.e.d_2 $this$onKeyboardChange) {
      $this$onKeyboardChange.a(KeyboardChangeLogger.INSTANCE);
   }
}
