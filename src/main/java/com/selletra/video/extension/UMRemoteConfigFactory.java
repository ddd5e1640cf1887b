/*
 * Supplies the Umeng remote-config singleton as a no-argument function, so AdConfig's lazy holder
 * calls getInstance only on first use.
 */
package com.selletra.video.extension;

import com.umeng.cconfig.UMRemoteConfig;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class UMRemoteConfigFactory extends Lambda<UMRemoteConfig> implements Function0<UMRemoteConfig> {
    public static final UMRemoteConfigFactory instance = new UMRemoteConfigFactory();

    UMRemoteConfigFactory() {
        super(0);
    }

    public final UMRemoteConfig invoke() {
        return UMRemoteConfig.getInstance();
    }
}
