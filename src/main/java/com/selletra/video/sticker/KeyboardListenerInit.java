/*
 * A one-argument Kotlin function that WatermarkActivity passes to the panel builder's
 * addKeyboardStateListener. When called with the listener builder, it installs the shared
 * KeyboardChangeLogger as the keyboard-change callback, and invoke returns Unit.
 */
package com.selletra.video.sticker;

import com.effective.android.panel.interfaces.listener.OnKeyboardStateListenerBuilder;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class KeyboardListenerInit extends Lambda implements Function1 {
   public static final KeyboardListenerInit INSTANCE = new KeyboardListenerInit();

   KeyboardListenerInit() {
      super(1);
   }

   @Override
   public Object invoke(Object receiver) {
      this.configure((OnKeyboardStateListenerBuilder) receiver);
      return Unit.INSTANCE;
   }

   public final void configure(OnKeyboardStateListenerBuilder builder) {
      builder.onKeyboardChange(KeyboardChangeLogger.INSTANCE);
   }
}
