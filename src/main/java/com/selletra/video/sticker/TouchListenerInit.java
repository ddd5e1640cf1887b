package com.selletra.video.sticker;

import d.c.a.a.f.e.b_2;

import e.c0.c.l;
import e.c0.d.m;
import e.v;

/**
 * Sets the panel helper's touch listener to the no-op handler.
 */
final class TouchListenerInit extends m implements l {
   public static final TouchListenerInit INSTANCE = new TouchListenerInit();

   TouchListenerInit() {
      super(1);
   }

   @Override
   public Object l(Object receiver) {
      this.configure((b_2) receiver);
      return v.a;
   }

   public final void configure(b_2 $this$onTouchListener) {
      $this$onTouchListener.a(TouchNoopHandler.INSTANCE);
   }
}
