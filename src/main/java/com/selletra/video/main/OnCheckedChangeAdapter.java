/*
 * Adapts a two-argument Kotlin function to a checked-change listener, passing the button and the
 * boxed checked state.
 */
package com.selletra.video.main;

import android.widget.CompoundButton;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

final class OnCheckedChangeAdapter implements CompoundButton.OnCheckedChangeListener {
  private final Function2 listener;

  OnCheckedChangeAdapter(Function2 listener) {
    this.listener = listener;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    // The function must return non-null, or checkNotNullExpressionValue throws.
    Intrinsics.checkNotNullExpressionValue(this.listener.invoke(compoundButton, Boolean.valueOf(isChecked)), "invoke(...)");
  }
}
