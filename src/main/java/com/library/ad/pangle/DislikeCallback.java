/*
 * Reacts to the user's dislike choice on an express ad by emptying the container that shows it.
 * Show, cancel and refuse events are ignored.
 */
package com.library.ad.pangle;

import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

public final class DislikeCallback implements TTAdDislike.DislikeInteractionCallback {
    final TTNativeExpressAd ad;
    final ViewGroup group;

    @Override
    public void onSelected(int position, String value) {
        // Any selected option clears the group, whatever position or value is passed.
        this.group.removeAllViews();
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onRefuse() {
    }

    DislikeCallback(TTNativeExpressAd ad, ViewGroup group) {
        this.ad = ad;
        this.group = group;
    }
}
