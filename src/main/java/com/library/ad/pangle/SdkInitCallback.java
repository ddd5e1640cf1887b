/*
 * Receives the SDK init result. Success logs and then flushes the requests PangleAd queued before
 * init. Failure only logs the code and message, so queued requests stay waiting.
 */
package com.library.ad.pangle;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.library.util.AndroidUtilsKt;

public final class SdkInitCallback implements TTAdSdk.InitCallback {
    SdkInitCallback() {
    }

    @Override
    public void success() {
        AndroidUtilsKt.logDebug("TTAdGlobal", "init success");
        // 处理初始化完成后的逻辑
        PangleAd instance = PangleAd.instance;
        PangleAd.onSdkInitialized(instance);
    }

    @Override
    public void fail(int code, String msg) {
        AndroidUtilsKt.logDebug("TTAdGlobal", "init fail code:" + code + " message:" + msg);
    }
}
