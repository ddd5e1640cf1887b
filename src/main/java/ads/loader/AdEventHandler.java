/*
 * Moves ad show, click and close events onto one background thread and hands each to the listener
 * registered for that ad key; a close event also unregisters that listener, so later events for
 * the key are dropped until addListener runs again.
 */
package ads.loader;

import static com.library.util.AndroidUtilsKt.logDebug;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 广告事件管理器(点击、关闭、展示)
 */
public final
class AdEventHandler extends Handler {

    public static final
    AdEventHandler instance = new AdEventHandler();

    private
    AdEventHandler() {
        // The thread is started before its looper is requested, since HandlerThread.getLooper
        // waits for a started thread to create one.
        super(startEventThread().getLooper());
    }

    private static
    HandlerThread startEventThread() {
        HandlerThread thread = new HandlerThread("AdEvent-Thread");
        thread.start();
        return thread;
    }

    /**
     * Written from the caller's thread and from the event thread, so every access is synchronized.
     */
    private static final
    Map<String, AdEventListener> listeners = Collections.synchronizedMap(new LinkedHashMap<String, AdEventListener>());

    public
    void addListener(String key, AdEventListener listener) {
        // A second listener for the same key replaces the first.
        listeners.put(key, listener);
    }

    private
    void dispatch(String key, int event) {
        // Null keys are dropped here because handleMessage calls toString on the message object.
        if (key == null) return;
        Message msg = obtainMessage();
        msg.obj = key;
        // Codes: 0 show, 1 click, 2 close; handleMessage ignores any other value.
        msg.what = event;
        msg.sendToTarget();
    }

    public
    void sendClick(String key) {
        dispatch(key, 1);
    }

    public
    void sendClose(String key) {
        dispatch(key, 2);
    }

    public
    void sendShow(String key) {
        dispatch(key, 0);
    }

    @Override
    public
    void handleMessage(Message msg) {
        // Runs on the event thread, so listener callbacks must not assume the UI thread.
        String key = msg.obj.toString();
        AdEventListener listener = listeners.get(key);
        if (listener != null) {
            switch (msg.what) {
            case 0:
                listener.onShow(key);
                logDebug("AdEventManager", "Ad Show " + key);
                break;
            case 1:
                listener.onClick(key);
                logDebug("AdEventManager", "Ad Click " + key);
                break;
            case 2:
                listener.onClose(key);
                listeners.remove(key);
                logDebug("AdEventManager", "Ad Close " + key);
                break;
            default:
                break;
            }
        }
    }

}
