package com.selletra.video.result;

import android.view.View;

import e.c0.c.l;

/**
 * Bridges a one-argument function block to a view click listener.
 */
final class ViewClickAdapter implements View.OnClickListener {
    private final l action;

    ViewClickAdapter(l block) {
        this.action = block;
    }

    @Override
    public final void onClick(View v) {
        e.c0.d.l.d(action.l(v), "invoke(...)");
    }
}
