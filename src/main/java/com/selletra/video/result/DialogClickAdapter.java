/*
 * Adapts a two-argument Kotlin function to a dialog click listener, passing it the dialog and the
 * clicked button index and rejecting a null result.
 */
package com.selletra.video.result;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

final class DialogClickAdapter implements DialogInterface.OnClickListener {
    private final Function2 action;

    DialogClickAdapter(Function2 block) {
        this.action = block;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intrinsics.checkNotNullExpressionValue(action.invoke(dialog, which), "invoke(...)");
    }
}
