package com.selletra.video.sticker;

import com.effective.android.panel.interfaces.listener.OnEditFocusChangeListenerBuilder;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

/**
 * Sets the panel helper's touch listener to the no-op handler.
 */
final class TouchListenerInit extends Lambda implements Function1 {
   public static final TouchListenerInit INSTANCE = new TouchListenerInit();

   TouchListenerInit() {
      super(1);
   }

   @Override
   public Object invoke(Object receiver) {
      this.configure((OnEditFocusChangeListenerBuilder) receiver);
      return Unit.INSTANCE;
   }

   public final void configure(OnEditFocusChangeListenerBuilder builder) {
      builder.onFocusChange(TouchNoopHandler.INSTANCE);
   }
}
