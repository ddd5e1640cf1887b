// Stand-in for UMeng analytics and remote config (com.umeng.*), which no registry serves:
// analytics events go to the log (android.util.Log), remote config serves the defaults the app
// sets, and nothing is sent to or fetched from a server.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * SDK setup. Keeps the application context it is given, which the remote config stand-in reads its
 * defaults with; otherwise it only logs.
 */
public class UMConfigure {

    private static final String TAG = "UMConfigure";

    private static volatile boolean logEnabled;

    private static volatile Context context;

    private UMConfigure() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /** Setup allowed before the user has agreed to the privacy terms: nothing is collected. */
    public static void preInit(Context context, String appKey, String channel) {
        keepContext(context);
        log("preInit appKey=" + appKey + " channel=" + channel);
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        keepContext(context);
        log("init appKey=" + appKey + " channel=" + channel + " deviceType=" + deviceType);
    }

    public static void setProcessEvent(boolean enabled) {
        log("setProcessEvent " + enabled);
    }

    /**
     * Not an SDK member: the application context given to {@link #init} or {@link #preInit}, or
     * null before either ran. The remote config stand-in reads its XML defaults with it.
     */
    public static Context getContext() {
        return context;
    }

    private static void keepContext(Context given) {
        if (given != null) {
            Context application = given.getApplicationContext();
            context = application != null ? application : given;
        }
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }
}
