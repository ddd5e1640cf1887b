package com.selletra.video.sticker;

import android.view.View;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

/**
 * Two-argument touch callback that deliberately ignores every event.
 */
final class TouchNoopHandler extends Lambda implements Function2 {
   public static final TouchNoopHandler INSTANCE = new TouchNoopHandler();

   TouchNoopHandler() {
      super(2);
   }

   public final void handleTouch(View view, boolean touched) {
   }

   @Override
   public Object invoke(Object view, Object touched) {
      this.handleTouch((View) view, (Boolean) touched);
      return Unit.INSTANCE;
   }
}
