/*
 * Toolbar for the main screen with two always-visible actions. My documents opens the documents
 * screen through runGuarded with the nearest FragmentActivity, and settings starts the settings
 * screen; each logs an analytics event. scheduleHint posts hintRunnable 300 ms later, but only for
 * user launches, and losing window focus removes the post. showOutputHint hands runOnce, under the
 * "hintOutput" key, an action that anchors a hint bubble to the documents icon when output files
 * exist. If that icon's view is not yet laid out, a HintPopupListener shows the bubble after
 * layout.
 */
package com.selletra.video.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.selletra.video.analytics.AnalyticsKt;
import com.selletra.video.mydocuments.StorageDirs;
import com.selletra.video.settings.SettingsActivity;
import com.selletra.video.widget.ArrowBubbleView;
import com.selletra.videoking.R;
import com.library.util.ActionGuardKt;
import com.library.util.AndroidUtilsKt;
import com.library.util.OneTimeKt;
import com.library.util.ResourceUtilKt;

import com.library.common.base.AppHolder;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class MainToolbar extends Toolbar {
  /**
   * Created during field initialisation, before the constructor body sets its icon and listener.
   */
  private final MenuItem myDocumentsItem = getMenu().add(R.string.my_documents);
  /**
   * Always NoOpRunnable.INSTANCE, so the delayed post in scheduleHint runs nothing.
   */
  private final Runnable hintRunnable;

  public MainToolbar(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    Intrinsics.checkNotNullParameter(context, "context");
    this.hintRunnable = NoOpRunnable.INSTANCE;
    this.myDocumentsItem.setIcon(R.drawable.ic_folder_special);
    // Always shown, keeping the icon in the bar rather than the overflow menu.
    this.myDocumentsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    this.myDocumentsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public final boolean onMenuItemClick(MenuItem menuItem) {
        final FragmentActivity findFragmentActivity = AndroidUtilsKt.findFragmentActivity(MainToolbar.this);
        if (findFragmentActivity == null) {
          // Returning false leaves the click unhandled when the toolbar is not inside a
          // FragmentActivity.
          return false;
        }
        ActionGuardKt.runGuarded(findFragmentActivity, false, new OpenDocumentsAction(findFragmentActivity));
        AnalyticsKt.logEventDefault("Click_Main_Output");
        return true;
      }
    });
    MenuItem settingsItem = getMenu().add(R.string.settings);
    settingsItem.setIcon(R.drawable.ic_settings_24dp);
    settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    settingsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public final boolean onMenuItemClick(MenuItem menuItem) {
        // findActivity may return null; then no screen starts, but the click is still logged and
        // reported as handled.
        Context context = AndroidUtilsKt.findActivity(MainToolbar.this);
        if (context != null) {
          Intent intent = new Intent(context, SettingsActivity.class);
          try {
            if (!(context instanceof Activity)) {
              // Needed when starting an activity from a non-Activity context.
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent, null);
          }

          catch (Exception e) {
            // A failed start is dropped in every build, because the isDebug result is not used.
            AppHolder.isDebug();
          }
        }
        AnalyticsKt.logEventDefault("Click_Main_Settings");
        return true;
      }
    });
  }

  /**
   * Static accessor through which the local OutputHintAction class reaches the documents item.
   */
  public static final MenuItem getMyDocumentsItem(MainToolbar toolbar) {
    return toolbar.myDocumentsItem;
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    if (!hasWindowFocus) {
      // A pending hint post is cancelled when focus is lost and is not posted again when focus
      // returns.
      removeCallbacks(this.hintRunnable);
    }
  }

  public final void scheduleHint(boolean userLaunch) {
    if (userLaunch) {
      postDelayed(this.hintRunnable, 300L);
    } else {
      AndroidUtilsKt.logDebug("BillingGuide", "用户引导Billing不满足条件：不是用户点击AppIcon启动");
    }
  }

  public final void showOutputHint() {
    // Kotlin action handed to runOnce. invoke returns true when a hint was shown or deferred to
    // layout, and false otherwise.
    final class OutputHintAction extends Lambda<Boolean> implements Function0<Boolean> {
      OutputHintAction() {
        super(0);
      }

      @Override
      public Boolean invoke() {
        return show();
      }

      public final boolean show() {
        // With no output files there is nothing to point at, so the action returns false.
        boolean hasOutputs = StorageDirs.instance.hasOutputFiles();
        if (hasOutputs) {
          Drawable icon = getMyDocumentsItem(MainToolbar.this).getIcon();
          Drawable.Callback callback;
          if (icon != null) {
            callback = icon.getCallback();
          } else {
            callback = null;
          }
          // The icon's callback is the menu item's view, used as the popup anchor
          View anchor = callback instanceof View ? (View) callback : null;
          if (anchor != null) {
            // The popup is built at once only if the anchor has finished a layout and no new one
            // is pending.
            if (ViewCompat.isLaidOut(anchor) && !anchor.isLayoutRequested()) {
              Context context = anchor.getContext();
              Intrinsics.checkNotNullExpressionValue(context, "anchor.context");
              TextView arrowBubbleView = new ArrowBubbleView(context, null, anchor);
              arrowBubbleView.setText(ResourceUtilKt.getString2(R.string.hint_output));
              arrowBubbleView.setTextColor(ResourceUtilKt.getColor(R.color.colorPrimaryDark));
              arrowBubbleView.setTextSize(14.0f);
              // Popup width is half the screen, e.g. 540 px on a 1080 px screen; the height wraps
              // the text.
              int popupWidth = AndroidUtilsKt.getScreenWidth() / 2;
              PopupWindow popupWindow = new PopupWindow(arrowBubbleView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
              popupWindow.setOutsideTouchable(true);
              popupWindow.setAnimationStyle(android.R.style.Animation);
              try {
                // Lifted 12 dp to overlap the anchor.
                popupWindow.showAsDropDown(anchor, 0, -AndroidUtilsKt.dipToPxRounded(12), Gravity.START | Gravity.BOTTOM);
              } catch (Exception e) {
                // Show failures are rethrown only when AppHolder.isDebug() returns true, and swallowed
                // otherwise.
                if (AppHolder.isDebug()) {
                  throw e;
                }
              }
            } else {
              // Deferred until layout, yet true is still returned because the popup has been
              // arranged.
              anchor.addOnLayoutChangeListener(new HintPopupListener(anchor));
            }
            return true;
          }
        }
        // Reached when there are no outputs or the icon has no callback that is a View.
        return false;
      }
    }
    OneTimeKt.runOnce("hintOutput", new OutputHintAction());
  }
}
