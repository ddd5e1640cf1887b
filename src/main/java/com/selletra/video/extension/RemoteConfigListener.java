/*
 * Logs Umeng remote-config status callbacks, and on a finished fetch activates the new values at
 * once through AdConfig's shared config instance.
 */
package com.selletra.video.extension;

import com.library.util.AndroidUtilsKt;
import com.umeng.cconfig.listener.OnConfigStatusChangedListener;

public final class RemoteConfigListener implements OnConfigStatusChangedListener {

    RemoteConfigListener() {
    }

    public void onActiveComplete() {
        AndroidUtilsKt.logDebug("RemoteConfig", "onActiveComplete");
    }

    public void onFetchComplete() {
        AndroidUtilsKt.logDebug("RemoteConfig", "onFetchComplete");
        AdConfig.umConfigOf(AdConfig.instance).activeFetchConfig();
    }
}
