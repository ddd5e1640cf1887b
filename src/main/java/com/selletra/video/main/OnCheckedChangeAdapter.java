package com.selletra.video.main;

import android.widget.CompoundButton;

import e.c0.c.p;
import e.c0.d.l;

final class OnCheckedChangeAdapter implements CompoundButton.OnCheckedChangeListener {
  private final p listener;

  OnCheckedChangeAdapter(p listener) {
    this.listener = listener;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
    // Forwards the button and its new checked state to the two-argument function; the check fails
    // if that function returns null.
    l.d(this.listener.k(compoundButton, Boolean.valueOf(z)), "invoke(...)");
  }
}
