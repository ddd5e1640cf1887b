/*
 * Adapts a one-argument Kotlin function to a click listener, calling it with the clicked view.
 */
package com.selletra.video.main;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

final class OnClickAdapter implements View.OnClickListener {
  private final Function1 action;

  OnClickAdapter(Function1 action) {
    this.action = action;
  }

  @Override
  public final void onClick(View view) {
    // A null result from the function makes this call throw.
    Intrinsics.checkNotNullExpressionValue(this.action.invoke(view), "invoke(...)");
  }
}
