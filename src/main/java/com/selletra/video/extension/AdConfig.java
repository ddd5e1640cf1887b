/*
 * Serves ad-related string values by fixed key from the Umeng remote-config singleton. The
 * UMRemoteConfig instance is created on first access through UMRemoteConfigFactory, and every
 * getter goes through fetchValue, which reads the value and logs it. applyConfig turns off
 * automatic updates, loads defaults from an XML resource and registers RemoteConfigListener, which
 * activates freshly fetched values.
 */
package com.selletra.video.extension;

import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;
import com.umeng.cconfig.RemoteConfigSettings;
import com.umeng.cconfig.UMRemoteConfig;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class AdConfig {
    public static final AdConfig instance = new AdConfig();
    /**
     * Lazy holder, so UMRemoteConfig.getInstance runs only on the first getUmConfig call.
     */
    private static final Lazy<UMRemoteConfig> config = LazyKt.lazy(UMRemoteConfigFactory.instance);

    private AdConfig() {
    }

    /**
     * Static entry point that lets RemoteConfigListener reach the private config getter.
     */
    public static final UMRemoteConfig umConfigOf(AdConfig adConfig) {
        return adConfig.getUmConfig();
    }

    private final UMRemoteConfig getUmConfig() {
        return config.getValue();
    }

    private final String fetchValue(String key) {
        String it = getUmConfig().getConfigValue(key);
        AndroidUtilsKt.logDebug("RemoteConfig", "加载配置：" + key + '=' + it);
        // Fails with an exception if the config returns null for the key, so callers never see
        // null.
        Intrinsics.checkNotNullExpressionValue(it, "umConfig.getConfigValue(\u2026\u914d\u7f6e\uff1a$key=$this\")\n        }");
        return it;
    }

    public final String getAdAppOpen() {
        return fetchValue("ad_app_open");
    }

    public final String getAdCommonMedium() {
        return fetchValue("ad_common_medium");
    }

    public final String getAdMainBanner() {
        return fetchValue("ad_main_banner");
    }

    public final String getAdOutputInterstitial() {
        return fetchValue("ad_output_interstitial");
    }

    public final String getAdPickerBanner() {
        return fetchValue("ad_picker_banner");
    }

    public final String getAdResultInterstitial() {
        return fetchValue("ad_result_interstitial");
    }

    public final String getAdResultMedium() {
        return fetchValue("ad_result_medium");
    }

    public final String getFunAdsController() {
        return fetchValue("fun_ads_controller");
    }

    public final void applyConfig() {
        // With auto-update off, RemoteConfigListener activates a completed fetch itself.
        getUmConfig().setConfigSettings(new RemoteConfigSettings.Builder().setAutoUpdateModeEnabled(false).build());
        getUmConfig().setDefaults(R.xml.remote_config);
        getUmConfig().setOnNewConfigfecthed(new RemoteConfigListener());
    }
}
