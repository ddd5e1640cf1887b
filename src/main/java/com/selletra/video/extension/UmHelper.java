/*
 * Starts Umeng in two stages gated on the user agreement. setup pre-initialises the SDK when the
 * agreement is not yet accepted. Full initialisation runs either straight from setup or later from
 * onAgreementAccepted. It applies AdConfig's remote-config settings before UMConfigure.init, then
 * enables automatic page collection and process events. Last, it initialises PangleAd.
 */
package com.selletra.video.extension;

import android.content.Context;

import com.selletra.video.MyApp;
import com.selletra.videoking.R;
import com.library.ad.pangle.PangleAd;
import com.library.common.base.AppHolder;
import com.library.util.AndroidUtilsKt;
import com.library.util.ResourceUtilKt;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class UmHelper {
    public static final UmHelper instance = new UmHelper();
    private static final String appKey = ResourceUtilKt.getString2(R.string.um_app_key);
    private static final String[] channels = {"huawei", "oppo", "vivo", "xiaomi"};

    private UmHelper() {
    }

    private final void initUmSdk() {
        UMConfigure.setLogEnabled(AppHolder.isDebug());
        AdConfig.instance.applyConfig();
        UMConfigure.init(AppHolder.getContext(), appKey, null, 1, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        UMConfigure.setProcessEvent(true);
        // channels always contains "vivo", so this passes true.
        PangleAd.instance.init(ArraysKt.contains(channels, "vivo"));
    }

    public final void onAgreementAccepted() {
        AndroidUtilsKt.logDebug("UmHelper", "用户同意协议之后正式初始化UM");
        initUmSdk();
    }

    public final void setup(Context appContext) {
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        // When the agreement is already recorded, pre-init is skipped and full init runs at once.
        if (MyApp.settings.isProtocolAgree()) {
            AndroidUtilsKt.logDebug("UmHelper", "用户已同意协议，直接初始化UM");
            initUmSdk();
            return;
        }
        AndroidUtilsKt.logDebug("UmHelper", "用户尚未同意协议，先预初始化UM");
        UMConfigure.preInit(appContext, appKey, null);
    }
}
