// Stand-in for UMeng analytics and remote config (com.umeng.*), which no registry serves:
// analytics events go to the log (android.util.Log), remote config serves the defaults the app
// sets, and nothing is sent to or fetched from a server.
package com.umeng.cconfig.listener;

/**
 * Told when a fetched config has arrived and when it has been made active.
 */
public interface OnConfigStatusChangedListener {

    void onActiveComplete();

    void onFetchComplete();
}
