/*
 * A shared single function object that turns any exception into the app's generic
 * operation-failure toast, ignoring the exception itself; NoProgressPlayer uses it as its error
 * callback.
 */
package com.selletra.video.widget;

import com.library.util.AndroidUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class FailureToastHandler extends Lambda<Unit> implements Function1<Exception, Unit> {
  public static final FailureToastHandler INSTANCE = new FailureToastHandler();

  FailureToastHandler() {
    super(1);
  }

  public final void showFailure(Exception exception) {
    AndroidUtilsKt.showOperationFailureToast();
  }

  @Override
  public Unit invoke(Exception exception) {
    showFailure(exception);
    return Unit.INSTANCE;
  }
}
