package com.selletra.video.main;

import androidx.lifecycle.e_2;
import androidx.lifecycle.g;
import androidx.lifecycle.i;

import com.selletra.video.ViewIds;
import com.library.util.AndroidUtilsKt;

import e.c0.d.h;
import e.c0.d.l;

/**
 * Lifecycle observer for one MainActivity; it removes itself on destroy so the activity is not
 * held after that.
 */
public final class MainDialogManager implements g {
  public static final DialogHelper helper = new DialogHelper(null);
  /**
   * Static and shared by all instances: null means not yet requested, and it is reset to null when
   * the host is destroyed.
   */
  private static Boolean shouldShowDialog;
  private boolean needsRefresh;
  private final MainActivity host;

  public MainDialogManager(MainActivity mainActivity) {
    l.e(mainActivity, "host");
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
  public void d(i source, e_2.a event) {
    l.e(source, "source");
    l.e(event, "event");
    switch (event) {
      case ON_DESTROY:
        shouldShowDialog = null;
        this.host.a().c(this);
        break;
      case ON_RESUME:
        // A pending dialog request takes priority and leaves needsRefresh unchanged; needsRefresh
        // is cleared only when it is used.
        if (l.a(shouldShowDialog, Boolean.TRUE)) {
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

  public static final class DialogHelper {
    private DialogHelper() {
    }

    public DialogHelper(h marker) {
      this();
    }

    public final void register(MainActivity mainActivity) {
      l.e(mainActivity, "host");
      MainDialogManager manager = new MainDialogManager(mainActivity);
      mainActivity.a().a(manager);
    }

    /**
     * Sets the flag only if it is unset, so an existing value is kept until the host is destroyed.
     */
    public final void checkShow() {
      if (MainDialogManager.shouldShowDialog == null) {
        MainDialogManager.shouldShowDialog = Boolean.TRUE;
      }
      AndroidUtilsKt.logDebug("MainDialogManager", "shouldCheckShow() shouldShowDialog=" + MainDialogManager.shouldShowDialog);
    }
  }
}
