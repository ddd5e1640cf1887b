/*
 * Adapts a one-argument Kotlin function to a view click listener, passing it the clicked view and
 * rejecting a null result.
 */
package com.selletra.video.result;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

final class ViewClickAdapter implements View.OnClickListener {
    private final Function1 action;

    ViewClickAdapter(Function1 block) {
        this.action = block;
    }

    @Override
    public final void onClick(View v) {
        Intrinsics.checkNotNullExpressionValue(action.invoke(v), "invoke(...)");
    }
}
