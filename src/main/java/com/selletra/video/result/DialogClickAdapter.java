package com.selletra.video.result;

import android.content.DialogInterface;

import e.c0.c.p;
import e.c0.d.l;

/**
 * Bridges a two-argument function block to a dialog click listener, passing the dialog and the
 * button index unchanged.
 */
final class DialogClickAdapter implements DialogInterface.OnClickListener {
    private final p action;

    DialogClickAdapter(p block) {
        this.action = block;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        l.d(action.k(dialog, which), "invoke(...)");
    }
}
