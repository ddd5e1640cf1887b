/*
 * Adapts a BaseActivity.OnBackAction to the back dispatcher: each back press hands this callback
 * to the action.
 */
package com.selletra.video.base;

import androidx.activity.OnBackPressedCallback;

public final class BackCallback extends OnBackPressedCallback {
    final BaseActivity.OnBackAction onBackAction;

    BackCallback(BaseActivity.OnBackAction onBackAction, boolean enable) {
        super(enable);
        this.onBackAction = onBackAction;
    }

    @Override
    public void handleOnBackPressed() {
        onBackAction.handle(this);
    }
}
