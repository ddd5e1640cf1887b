/*
 * Shows the toolbar's output hint when the main activity resumes after a result screen has closed.
 * A static flag shared by every manager starts as null, and checkShow sets it to TRUE only while
 * it is still null. ON_DESTROY resets the flag to null and unregisters the observer. register must
 * be called with the activity so that its lifecycle events reach onStateChanged.
 */
package com.selletra.video.main;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.selletra.video.ViewIds;
import com.library.util.AndroidUtilsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MainDialogManager implements LifecycleEventObserver {
  public static final DialogHelper helper = new DialogHelper(null);
  /**
   * Null until checkShow runs, then TRUE, and null again after any host is destroyed;
   * setShouldShowDialog can store any value, including FALSE.
   */
  private static Boolean shouldShowDialog;
  private boolean needsRefresh;
  private final MainActivity host;

  public MainDialogManager(MainActivity mainActivity) {
    Intrinsics.checkNotNullParameter(mainActivity, "host");
    this.host = mainActivity;
  }

  public static final Boolean getShouldShowDialog() {
    return shouldShowDialog;
  }

  public static final void setShouldShowDialog(Boolean shouldShowDialog) {
    MainDialogManager.shouldShowDialog = shouldShowDialog;
  }

  private final void refreshToolbar() {
    ((MainToolbar) this.host.findViewCached(ViewIds.toolbar)).showOutputHint();
  }

  @Override
  public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
    Intrinsics.checkNotNullParameter(source, "source");
    Intrinsics.checkNotNullParameter(event, "event");
    switch (event) {
      case ON_DESTROY:
        shouldShowDialog = null;
        // Removes itself, so the destroyed activity's lifecycle no longer holds this observer.
        this.host.getLifecycle().removeObserver(this);
        break;
      case ON_RESUME:
        // areEqual treats null as not equal to TRUE, so nothing is shown before checkShow runs.
        // The flag is not cleared here, so every later resume of the same activity calls
        // refreshToolbar again.
        if (Intrinsics.areEqual(shouldShowDialog, Boolean.TRUE)) {
          refreshToolbar();
        } else if (this.needsRefresh) {
          this.needsRefresh = false;
          ((MainToolbar) this.host.findViewCached(ViewIds.toolbar)).showOutputHint();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Called when a result screen closes; the same as helper.checkShow().
   */
  public static final void onResultClosed() {
    helper.checkShow();
  }

  public static final class DialogHelper {
    private DialogHelper() {
    }

    public DialogHelper(DefaultConstructorMarker marker) {
      this();
    }

    public final void register(MainActivity mainActivity) {
      Intrinsics.checkNotNullParameter(mainActivity, "host");
      MainDialogManager manager = new MainDialogManager(mainActivity);
      mainActivity.getLifecycle().addObserver(manager);
    }

    public final void checkShow() {
      // A FALSE value stored through setShouldShowDialog is kept; only null becomes TRUE.
      if (MainDialogManager.shouldShowDialog == null) {
        MainDialogManager.shouldShowDialog = Boolean.TRUE;
      }
      AndroidUtilsKt.logDebug("MainDialogManager", "shouldCheckShow() shouldShowDialog=" + MainDialogManager.shouldShowDialog);
    }
  }
}
