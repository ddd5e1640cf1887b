/*
 * Base activity that forces portrait before the framework's onCreate, optionally applies a
 * transparent status bar, and keeps the screen awake while resumed when isKeepScreenOn is true.
 * Back handling goes through the OnBackPressedDispatcher, and onFinishing is a hook run from
 * onStop only when the activity is really finishing.
 */
package com.selletra.video.base;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;

import com.library.util.AndroidUtilsKt;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    private boolean keepScreenOn;
    private final boolean lockOrientation = true;

    protected boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    public boolean shouldLockOrientation() {
        return lockOrientation;
    }

    public void onFinishing() {
    }

    /**
     * The callback is bound to this activity's lifecycle, so the dispatcher drops it on destroy;
     * the caller can disable or remove it through the returned object, which the action also
     * receives.
     */
    public final OnBackPressedCallback addBackAction(OnBackAction onBackAction) {
        BackCallback callback = new BackCallback(onBackAction, true);
        getOnBackPressedDispatcher().addCallback(this, callback);
        return callback;
    }

    @Override
    public final void onBackPressed() {
        // Final so no subclass can skip the framework path that dispatches to callbacks added
        // through addBackAction.
        super.onBackPressed();
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        if (shouldLockOrientation()) {
            AndroidUtilsKt.setTransparentStatusBar(this);
        }
        // Set before super.onCreate so the first window is already portrait, and applied whatever
        // shouldLockOrientation returns.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isKeepScreenOn()) {
            Window window = getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    protected void onPause() {
        if (isKeepScreenOn()) {
            Window window = getWindow();
            if (window != null) {
                // Undoes the flag added in onResume so the screen may sleep while the activity is
                // not in the foreground.
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (isFinishing()) onFinishing();
        super.onStop();
    }

    public interface OnBackAction {
        void handle(OnBackPressedCallback callback);
    }

}
