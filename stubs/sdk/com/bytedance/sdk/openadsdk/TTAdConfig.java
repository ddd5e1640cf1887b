// Stand-in for the Pangle ad SDK (no network): the init configuration, built with TTAdConfig.Builder;
// it only keeps the values it is given.
package com.bytedance.sdk.openadsdk;

/**
 * Builder copies each value it is given into a final field of an immutable config;
 * directDownloadNetworkType is cloned on the way in, and a null argument becomes an empty array.
 */
public final class TTAdConfig {
    final String appId;
    final String appName;
    final int titleBarTheme;
    final boolean supportMultiProcess;
    final boolean allowShowNotify;
    final TTCustomController customController;
    final boolean debug;
    final int[] directDownloadNetworkType;

    private TTAdConfig(Builder b) {
        appId = b.appId;
        appName = b.appName;
        titleBarTheme = b.titleBarTheme;
        supportMultiProcess = b.supportMultiProcess;
        allowShowNotify = b.allowShowNotify;
        customController = b.customController;
        debug = b.debug;
        directDownloadNetworkType = b.directDownloadNetworkType;
    }

    public static class Builder {
        private String appId;
        private String appName;
        private int titleBarTheme;
        private boolean supportMultiProcess;
        private boolean allowShowNotify;
        private TTCustomController customController;
        private boolean debug;
        private int[] directDownloadNetworkType = new int[0];

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder titleBarTheme(int theme) {
            this.titleBarTheme = theme;
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            this.supportMultiProcess = support;
            return this;
        }

        public Builder allowShowNotify(boolean allow) {
            this.allowShowNotify = allow;
            return this;
        }

        public Builder customController(TTCustomController controller) {
            this.customController = controller;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder directDownloadNetworkType(int... types) {
            this.directDownloadNetworkType = types != null ? types.clone() : new int[0];
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
