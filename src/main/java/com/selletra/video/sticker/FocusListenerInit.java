/*
 * A one-argument Kotlin function object that the panel builder in WatermarkActivity calls with an
 * OnEditFocusChangeListenerBuilder. invoke casts its argument, runs configure and returns Unit,
 * and the single shared INSTANCE is reused.
 */
package com.selletra.video.sticker;

import com.effective.android.panel.interfaces.listener.OnEditFocusChangeListenerBuilder;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

/**
 * Sets the panel helper's input focus-change callback to the no-op handler.
 */
final class FocusListenerInit extends Lambda implements Function1 {
   public static final FocusListenerInit INSTANCE = new FocusListenerInit();

   FocusListenerInit() {
      // Arity 1 matches the Function1 contract this object implements.
      super(1);
   }

   @Override
   public Object invoke(Object receiver) {
      this.configure((OnEditFocusChangeListenerBuilder) receiver);
      return Unit.INSTANCE;
   }

   public final void configure(OnEditFocusChangeListenerBuilder builder) {
      builder.onFocusChange(FocusChangeNoopHandler.INSTANCE);
   }
}
