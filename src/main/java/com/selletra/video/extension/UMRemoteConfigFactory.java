package com.selletra.video.extension;

import com.umeng.cconfig.UMRemoteConfig;

import e.c0.d.m;

/**
 * Supplies UMRemoteConfig.getInstance() for AdConfig's config field.
 */
final class UMRemoteConfigFactory extends m<UMRemoteConfig> implements e.c0.c.a<UMRemoteConfig> {
    public static final UMRemoteConfigFactory instance = new UMRemoteConfigFactory();

    UMRemoteConfigFactory() {
        super(0);
    }

    public final UMRemoteConfig b() {
        return UMRemoteConfig.getInstance();
    }
}
