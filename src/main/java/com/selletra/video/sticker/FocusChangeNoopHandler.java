/*
 * A two-argument Kotlin function that does nothing: invoke casts its arguments to View and
 * Boolean, hands them to an empty onFocusChange and returns Unit.
 */
package com.selletra.video.sticker;

import android.view.View;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

/**
 * Two-argument focus-change callback that deliberately ignores every event.
 */
final class FocusChangeNoopHandler extends Lambda implements Function2 {
   public static final FocusChangeNoopHandler INSTANCE = new FocusChangeNoopHandler();

   FocusChangeNoopHandler() {
      super(2);
   }

   public final void onFocusChange(View view, boolean hasFocus) {
   }

   @Override
   public Object invoke(Object view, Object hasFocus) {
      // A null second argument throws when it is unboxed to boolean.
      this.onFocusChange((View) view, (Boolean) hasFocus);
      return Unit.INSTANCE;
   }
}
