/*
 * Debounces showing and hiding of a View or Dialog. show() posts a task that reveals the host
 * after showDelay ms unless hide() comes first. hide() keeps a host already revealed by this
 * object visible for at least hideDelay ms before removing it. The posted flags record which task
 * is pending so repeated calls don't post twice, and pending tasks are dropped when a View host
 * detaches or a Dialog's window detaches through WindowCallbackWrapper.
 */
package com.selletra.video.extension;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.library.util.AndroidUtilsKt;
import com.library.util.HandlerUtilKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DelayedShow {
  private final Object host;
  private final long hideDelay;
  private final long showDelay;
  /**
   * Set by hide() and cleared by show(); showRunnable checks it so a show that loses the race to
   * hide() does nothing.
   */
  private boolean hideRequested;
  private boolean hidePosted;
  private boolean showPosted;
  /**
   * -1 means the host has not been revealed since the last show() call, so hide() acts at once.
   */
  private long lastShowTime = -1;

  private Runnable hideRunnable = new Runnable() {
    public final void run() {
      // Cleared first so a later hide() can post again.
      hidePosted = false;
      lastShowTime = -1;
      AndroidUtilsKt.logDebug("DelayedShow", "delayedHide");
      hideHost();
    }
  };

  private Runnable showRunnable = new Runnable() {
    public final void run() {
      showPosted = false;
      AndroidUtilsKt.logDebug("DelayedShow", "delayedShow dismissed=" + hideRequested);
      if (!hideRequested) {
        lastShowTime = System.currentTimeMillis();
        showHost();
      }
    }
  };


  public DelayedShow(Object host, long hideDelay, long showDelay) {
    Intrinsics.checkNotNullParameter(host, "host");
    this.host = host;
    this.hideDelay = hideDelay;
    this.showDelay = showDelay;

    // Views drop pending tasks on detach so neither runnable fires on a removed view.
    if (host instanceof View) {
      ((View) host).addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        public void onViewAttachedToWindow(View view) {
        }

        public void onViewDetachedFromWindow(View view) {
          AndroidUtilsKt.logDebug("DelayedShow", "onViewDetachedFromWindow");
          removeCallbacks();
        }
      });
    } else if (host instanceof Dialog) {
      Window window = ((Dialog) host).getWindow();
      if (window != null) {
        // Wrap the dialog's window callback to learn when it is detached
        Window.Callback cb = window.getCallback();
        // Only a dialog that already has a window gets detach handling; otherwise tasks stay
        // pending.
        window.setCallback(new WindowCallbackWrapper(cb, this));
      }
    } else {
      throw new IllegalArgumentException("参数host只允许View或者Dialog");
    }

  }

  /**
   * Default-argument bridge: bit 2 picks a 500 ms hideDelay and bit 4 a 400 ms showDelay, so mask
   * 6 uses both defaults.
   */
  public DelayedShow(Object host, long hideDelay, long showDelay, int mask, DefaultConstructorMarker marker) {
    this(host, (mask & 2) != 0 ? 500L : hideDelay, (mask & 4) != 0 ? 400L : showDelay);
  }

  public static final void removeCallbacksOf(DelayedShow owner) {
    owner.removeCallbacks();
  }

  private void hideHost() {
    AndroidUtilsKt.logDebug("DelayedShow", "hideHost");
    Object obj = host;
    if (obj instanceof View) {
      ((View) obj).setVisibility(View.GONE);
    } else if (obj instanceof Dialog) {
      ((Dialog) obj).dismiss();
    }
  }

  /**
   * Leaves hideRequested and lastShowTime as they are.
   */
  private void removeCallbacks() {
    HandlerUtilKt.removeCallbacks(hideRunnable);
    HandlerUtilKt.removeCallbacks(showRunnable);
    // Nothing is pending any more, so the next show() or hide() posts again.
    hidePosted = false;
    showPosted = false;
    AndroidUtilsKt.logDebug("DelayedShow", "removeCallbacks");
  }

  private void showHost() {
    AndroidUtilsKt.logDebug("DelayedShow", "showHost");
    Object obj = host;
    if (obj instanceof View) {
      ((View) obj).setVisibility(View.VISIBLE);
    } else if (obj instanceof Dialog) {
      ((Dialog) obj).show();
    }
  }


  public final synchronized void hide() {
    AndroidUtilsKt.logDebug("DelayedShow", "hide()");
    hideRequested = true;
    HandlerUtilKt.removeCallbacks(showRunnable);
    showPosted = false;
    // Example: shown at 1000, hide() at 1300 with hideDelay 500 gives diff 300, so the hide is
    // posted for 200 ms.
    long uptimeMillis = System.currentTimeMillis();
    long diff = uptimeMillis - lastShowTime;
    // Once shown, the host stays visible for at least hideDelay ms
    boolean shouldHide = diff >= hideDelay || lastShowTime == -1;

    AndroidUtilsKt.logDebug("DelayedShow", "hide() shouldHide=" + shouldHide + " diff=" + diff + " postedHide=" + hidePosted);
    if (shouldHide) {
      hideHost();
    } else if (hidePosted) {
    } else {
      HandlerUtilKt.postDelayed(hideRunnable, hideDelay - diff);
      hidePosted = true;
    }
  }

  public final synchronized void show() {
    // The reveal time is recorded again by showRunnable, so a hide() before then removes the host
    // at once.
    lastShowTime = -1;
    hideRequested = false;
    HandlerUtilKt.removeCallbacks(hideRunnable);
    hidePosted = false;

    // A pending show keeps its first delay rather than restarting.
    if (showPosted) {
    } else {
      HandlerUtilKt.postDelayed(showRunnable, showDelay);
      showPosted = true;
    }
  }


}
