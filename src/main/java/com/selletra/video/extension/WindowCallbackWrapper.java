/*
 * Forwards every Window.Callback method to the dialog's original callback, keeping its return
 * values, and adds one side effect: when the window detaches, the DelayedShow owner drops its
 * pending show and hide tasks. DelayedShow installs it in its constructor for Dialog hosts, so the
 * dialog keeps its normal key, touch, menu and focus handling while the owner learns about
 * detachment.
 */
package com.selletra.video.extension;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.library.util.AndroidUtilsKt;

import kotlin.jvm.internal.Intrinsics;

public final class WindowCallbackWrapper implements Window.Callback {

  /**
   * The window's previous callback; all normal dialog behaviour still runs through it.
   */
  final Window.Callback delegate;
  final DelayedShow owner;

  WindowCallbackWrapper(Window.Callback delegate, DelayedShow owner) {
    this.delegate = delegate;
    this.owner = owner;
    // Checked after assignment: a window without a callback makes construction fail here.
    Intrinsics.checkNotNullExpressionValue(delegate, "cb");
  }

  /**
   * Like the other forwarding methods, returns the original callback's result unchanged.
   */
  public boolean dispatchGenericMotionEvent(MotionEvent p0) {
    return this.delegate.dispatchGenericMotionEvent(p0);
  }

  public boolean dispatchKeyEvent(KeyEvent p0) {
    return this.delegate.dispatchKeyEvent(p0);
  }

  public boolean dispatchKeyShortcutEvent(KeyEvent p0) {
    return this.delegate.dispatchKeyShortcutEvent(p0);
  }

  public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent p0) {
    return this.delegate.dispatchPopulateAccessibilityEvent(p0);
  }

  public boolean dispatchTouchEvent(MotionEvent p0) {
    return this.delegate.dispatchTouchEvent(p0);
  }

  public boolean dispatchTrackballEvent(MotionEvent p0) {
    return this.delegate.dispatchTrackballEvent(p0);
  }

  public void onActionModeFinished(ActionMode p0) {
    this.delegate.onActionModeFinished(p0);
  }

  public void onActionModeStarted(ActionMode p0) {
    this.delegate.onActionModeStarted(p0);
  }

  public void onAttachedToWindow() {
    this.delegate.onAttachedToWindow();
  }

  public void onContentChanged() {
    this.delegate.onContentChanged();
  }

  public boolean onCreatePanelMenu(int p0, Menu p1) {
    // A null menu throws here before reaching the original callback; the other menu methods below
    // do the same.
    Intrinsics.checkNotNullParameter(p1, "p1");
    return this.delegate.onCreatePanelMenu(p0, p1);
  }

  public View onCreatePanelView(int p0) {
    return this.delegate.onCreatePanelView(p0);
  }

  public void onDetachedFromWindow() {
    // The dialog's own detach handling runs first, then pending tasks are cancelled.
    this.delegate.onDetachedFromWindow();
    AndroidUtilsKt.logDebug("DelayedShow", "onDetachedFromWindow");
    // Goes through the static accessor because removeCallbacks is private to DelayedShow.
    DelayedShow.removeCallbacksOf(owner);
  }

  public boolean onMenuItemSelected(int p0, MenuItem p1) {
    Intrinsics.checkNotNullParameter(p1, "p1");
    return this.delegate.onMenuItemSelected(p0, p1);
  }

  public boolean onMenuOpened(int p0, Menu p1) {
    Intrinsics.checkNotNullParameter(p1, "p1");
    return this.delegate.onMenuOpened(p0, p1);
  }

  public void onPanelClosed(int p0, Menu p1) {
    Intrinsics.checkNotNullParameter(p1, "p1");
    this.delegate.onPanelClosed(p0, p1);
  }

  public boolean onPreparePanel(int p0, View p1, Menu p2) {
    // Only the menu is checked; the view argument may be null.
    Intrinsics.checkNotNullParameter(p2, "p2");
    return this.delegate.onPreparePanel(p0, p1, p2);
  }

  public boolean onSearchRequested() {
    return this.delegate.onSearchRequested();
  }

  public boolean onSearchRequested(SearchEvent p0) {
    return this.delegate.onSearchRequested(p0);
  }

  public void onWindowAttributesChanged(WindowManager.LayoutParams p0) {
    this.delegate.onWindowAttributesChanged(p0);
  }

  public void onWindowFocusChanged(boolean p0) {
    this.delegate.onWindowFocusChanged(p0);
  }

  public ActionMode onWindowStartingActionMode(ActionMode.Callback p0) {
    return this.delegate.onWindowStartingActionMode(p0);
  }

  public ActionMode onWindowStartingActionMode(ActionMode.Callback p0, int p1) {
    return this.delegate.onWindowStartingActionMode(p0, p1);
  }
}
