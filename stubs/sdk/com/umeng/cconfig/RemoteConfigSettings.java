// Stand-in for UMeng analytics and remote config (com.umeng.*), which no registry serves:
// analytics events go to the log (android.util.Log), remote config serves the defaults the app
// sets, and nothing is sent to or fetched from a server.
package com.umeng.cconfig;

/**
 * Settings of {@link UMRemoteConfig}. Without a server they change nothing; they are logged.
 */
public class RemoteConfigSettings {

    private final boolean autoUpdateModeEnabled;

    private RemoteConfigSettings(Builder builder) {
        this.autoUpdateModeEnabled = builder.autoUpdateModeEnabled;
    }

    boolean isAutoUpdateModeEnabled() {
        return autoUpdateModeEnabled;
    }

    public static class Builder {

        private boolean autoUpdateModeEnabled;

        public Builder() {
        }

        /** Whether fetched values become active by themselves (else activeFetchConfig does it). */
        public Builder setAutoUpdateModeEnabled(boolean enabled) {
            this.autoUpdateModeEnabled = enabled;
            return this;
        }

        public RemoteConfigSettings build() {
            return new RemoteConfigSettings(this);
        }
    }
}
