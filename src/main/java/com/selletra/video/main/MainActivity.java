/*
 * Main screen of the app. On create it sets the layout and registers the dialog manager as a
 * lifecycle observer. It also makes back finish the activity, shows an inline ad once the switcher
 * has been laid out, and has the toolbar schedule its hint only for user launches. Views are
 * looked up through a per-activity cache, and each resume calls AdDayClicks.finishIfBlacklisted
 * and preloads the checked ad. Launcher builds intents that mark the launch as not made by the
 * user, and an intent without that extra counts as a user launch.
 */
package com.selletra.video.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.ViewCompat;

import com.selletra.video.ViewIds;
import com.selletra.video.ads.AdDayClicks;
import com.selletra.video.ads.CheckedAdController;
import com.selletra.video.ads.InlineAdController;
import com.selletra.video.base.BaseActivity;
import com.selletra.videoking.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class MainActivity extends BaseActivity {
  /**
   * Shared static instance; the constructor taking the marker only forwards to the private one.
   */
  public static final Launcher launcher = new Launcher(null);
  /**
   * Map from view id to view, created on the first findViewCached call.
   */
  private HashMap viewCache;

  private final void setupAdContainer() {
    ViewSwitcher viewSwitcher = (ViewSwitcher) findViewCached(ViewIds.switcher);
    Intrinsics.checkNotNullExpressionValue(viewSwitcher, "switcher");
    // The ad is shown at once only if the switcher has finished a layout and no new one is
    // pending; otherwise the listener below defers it.
    if (ViewCompat.isLaidOut(viewSwitcher) && !viewSwitcher.isLayoutRequested()) {
      InlineAdController inlineAd = InlineAdController.INSTANCE;
      LinearLayout linearLayout = (LinearLayout) findViewCached(ViewIds.ad_container2);
      Intrinsics.checkNotNullExpressionValue(linearLayout, "ad_container2");
      inlineAd.showInline(linearLayout);
    } else {
      // Wait for the first layout pass before showing the ad
      viewSwitcher.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
          Intrinsics.checkNotNull(view, "view");
          // Detached first, so the ad is shown only for the first layout change.
          view.removeOnLayoutChangeListener(this);
          InlineAdController inlineAd = InlineAdController.INSTANCE;
          LinearLayout linearLayout = (LinearLayout) MainActivity.this.findViewCached(ViewIds.ad_container2);
          Intrinsics.checkNotNullExpressionValue(linearLayout, "ad_container2");
          inlineAd.showInline(linearLayout);
        }
      });
    }
  }

  @Override
  public boolean shouldLockOrientation() {
    return false;
  }

  /**
   * Returns the cached view for an id and calls findViewById only on a cache miss. A null result
   * is stored too, but a null hit counts as a miss, so an id with no view is searched again on
   * every call.
   */
  public View findViewCached(int i) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }
    View view = (View) this.viewCache.get(Integer.valueOf(i));
    if (view == null) {
      view = findViewById(i);
      this.viewCache.put(Integer.valueOf(i), view);
    }
    return view;
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_main);
    // The manager now gets this activity's lifecycle events and can show the toolbar's output hint
    // on resume.
    MainDialogManager.helper.register(this);
    addBackAction(new BaseActivity.OnBackAction() {
      @Override
      public final void handle(OnBackPressedCallback it) {
        Intrinsics.checkNotNullParameter(it, "it");
        MainActivity.this.finish();
      }
    });
    // Runs after setContentView, because the switcher and the ad container are looked up by id.
    setupAdContainer();
    ((MainToolbar) findViewCached(ViewIds.toolbar)).scheduleHint(Launcher.isUserLaunch(launcher, getIntent()));
  }

  @Override
  protected void onResume() {
    super.onResume();
    AdDayClicks.finishIfBlacklisted(this);
    CheckedAdController.INSTANCE.preloadAd();
  }

  public static final class Launcher {
    private Launcher() {
    }

    public Launcher(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * Static entry to the private reader, used by onCreate to decide whether the toolbar schedules
     * its hint.
     */
    public static final boolean isUserLaunch(Launcher launcher, Intent intent) {
      return launcher.readUserLaunchExtra(intent);
    }

    public final Intent createIntent(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intent intent = new Intent(context, MainActivity.class);
      // Launches made through this intent count as not started by the user, so onCreate passes
      // false to scheduleHint.
      intent.putExtra("key_is_user_launch", false);
      // An existing MainActivity is reused and anything above it is cleared.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      return intent;
    }

    private final boolean readUserLaunchExtra(Intent intent) {
      // The default of true means any intent that lacks the extra counts as a user launch.
      return intent.getBooleanExtra("key_is_user_launch", true);
    }
  }
}
