/*
 * Shows the progress of a running conversion. While ConvertManager reports work in progress, the
 * screen registers as a listener, fills in title, file name and percentage on each onProgress
 * call, and finishes when onFinished arrives. Back opens a dialog to keep converting in the
 * background or cancel. A static flag tracks whether the screen is in the foreground, and the
 * companion builds a PendingIntent reopening it above the main screen.
 */
package com.selletra.video.convert;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.selletra.video.ViewIds;
import com.selletra.video.ads.BannerAdController;
import com.selletra.video.analytics.AnalyticsHelper;
import com.selletra.video.base.BaseActivity;
import com.selletra.video.main.MainActivity;
import com.selletra.video.widget.BackToolbar;
import com.selletra.videoking.R;
import com.library.common.base.AppHolder;
import com.library.common.base.BaseApplication;

import java.util.HashMap;

import kotlin.math.MathKt;

public final class ConvertActivity extends BaseActivity implements ConvertProgressListener {
    /**
     * This flag is shared across instances. onResume sets it true, and onDestroy and
     * onUserLeaveHint clear it, so leaving via Home reads as not resumed.
     */
    private static boolean resumed;
    public static final Companion Companion = new Companion();
    private HashMap<Integer, View> viewCache;

    /** 缓存 findViewById 的结果 */
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A null from findViewById is stored too, but get then returns null again, so the lookup
        // is retried on the next call.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onFinished(boolean cancelled, String[] outputs) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no conversion running there is nothing to show, so the activity finishes at once
        // instead of inflating its layout.
        if (ConvertManager.isConverting()) {
            ConvertManager.addProgressListener(this);
            setContentView(R.layout.activity_convert);
            ((BackToolbar) findCachedViewById(ViewIds.toolbar)).setNavigationOnClickListener(view -> onBackPressed());
            LinearLayout adContainer = (LinearLayout) findCachedViewById(ViewIds.ad_container);
            BannerAdController.INSTANCE.showBanner(adContainer);
        } else {
            finish();
        }
        addBackAction(callback -> {
            // This skips the dialog when the activity is finishing or destroyed, for example right
            // after the finish() above.
            if (!isFinishing() && !isDestroyed()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(android.R.string.dialog_alert_title);
                builder.setMessage(R.string.converting_hint);
                builder.setPositiveButton(R.string.convert_background, (dialog, which) -> {
                    // Closes this activity and those below it with the same affinity without
                    // cancelling the conversion.
                    finishAffinity();
                    AnalyticsHelper.reportClickEvent(this, "Convert Background");
                });
                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    ConvertService.Companion.cancelConvert();
                    finish();
                    AnalyticsHelper.reportClickEvent(this, "Convert Canceled");
                });
                builder.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        resumed = false;
        // Pairs with the addProgressListener call in onCreate so the manager stops calling back
        // into a destroyed activity.
        ConvertManager.removeProgressListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onUserLeaveHint() {
        resumed = false;
    }

    @Override
    public void onProgress(String title, String fileName, float progress) {
        Toolbar toolbar = (BackToolbar) findCachedViewById(ViewIds.toolbar);
        toolbar.setTitle(title);
        TextView fileInfo = (TextView) findCachedViewById(ViewIds.file_info);
        fileInfo.setText(fileName);
        // Progress is rounded to a whole percent. For example, 42.6 becomes 43, which is set on
        // the bar and shown as the text 43%.
        int value = MathKt.roundToInt(progress);
        ProgressBar progressBar = (ProgressBar) findCachedViewById(ViewIds.progressBar);
        progressBar.setProgress(value);
        TextView progressValue = (TextView) findCachedViewById(ViewIds.progress_value);
        progressValue.setText(value + "%");
    }

    public static final class Companion {
        private Companion() {}

        public static boolean isActivityResumed() {
            return resumed;
        }

        public static PendingIntent createPendingIntent() {
            BaseApplication app = AppHolder.getApp();
            // Builds a back stack of the main screen, then this activity. The fixed request code
            // with FLAG_UPDATE_CURRENT makes repeated calls update one PendingIntent.
            return PendingIntent.getActivities(app, 888,
                    new Intent[]{MainActivity.launcher.createIntent(app), new Intent(app, ConvertActivity.class)},
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
