package com.selletra.video.main;

import android.view.View;

import e.c0.c.l;

final class OnClickAdapter implements View.OnClickListener {
  private final l action;

  OnClickAdapter(l action) {
    this.action = action;
  }

  @Override
  public final void onClick(View view) {
    // Adapts a one-argument function to a click listener; the check fails if the function returns
    // null.
    e.c0.d.l.d(this.action.l(view), "invoke(...)");
  }
}
