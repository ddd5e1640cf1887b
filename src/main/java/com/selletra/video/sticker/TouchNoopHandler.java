package com.selletra.video.sticker;

import android.view.View;

import e.c0.c.p;
import e.c0.d.m;
import e.v;

/**
 * Two-argument touch callback that deliberately ignores every event.
 */
final class TouchNoopHandler extends m implements p {
   public static final TouchNoopHandler INSTANCE = new TouchNoopHandler();

   TouchNoopHandler() {
      super(2);
   }

   public final void handleTouch(View view, boolean touched) {
   }

   @Override
   public Object k(Object view, Object touched) {
      this.handleTouch((View) view, (Boolean) touched);
      return v.a;
   }
}
