/*
 * Keeps a process-wide conversion flag and a set of progress listeners. It sends progress and the
 * final result to those listeners through blocks handed to ThreadKt.runOnUi. startConverting
 * raises the flag, and the block built by convert notifies every listener, empties the set and
 * lowers the flag.
 */
package com.selletra.video.convert;

import com.library.util.Task;
import com.library.util.ThreadKt;

import kotlin.Unit;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

public final class ConvertManager {

    public static final ConvertManager INSTANCE = new ConvertManager();

    /**
     * Raised by startConverting and lowered only inside the block that convert passes to runOnUi.
     */
    private static boolean converting;


    // 缓存转化的进度监听者。 注意，使用同步集合 Collections.synchronizedCollection
    private static final Collection<ConvertProgressListener> progressListeners = Collections.synchronizedCollection(new LinkedHashSet<>());

    private ConvertManager() {

    }

    public static void addProgressListener(ConvertProgressListener listener) {
        // The set is a LinkedHashSet, so adding a listener twice keeps one entry, and listeners
        // are called in the order they registered.
        progressListeners.add(listener);
    }

    public static void removeProgressListener(ConvertProgressListener listener) {
        progressListeners.remove(listener);
    }

    /**
     * Gives the percent of duration reached by pts; for example, pts 1500 with duration 6000 gives
     * 25.0. A zero duration yields Infinity, or NaN when pts is also zero.
     */
    public static float calcPercent(long pts, long duration) {
        return pts * 100f / duration;
    }

    /**
     * Delivers the final result once and then drops every listener, so any screen that wants the
     * next conversion must register again. cancelled is true when the job failed or was cancelled.
     */
    public static synchronized Task convert(boolean cancelled, String... outputs) {
        return ThreadKt.runOnUi(INSTANCE, receiver -> {
            // 通知所有监听者完成后的消息
            for (ConvertProgressListener listener : progressListeners) {
                listener.onFinished(cancelled, outputs);
            }
            // 一次性用品清理
            progressListeners.clear();
            converting = false;
            return Unit.INSTANCE;
        });
    }

    public static Task notifyProgress(String title, String fileName, float percent) {
        return ThreadKt.runOnUi(INSTANCE, receiver -> {
            for (ConvertProgressListener listener : progressListeners) {
                listener.onProgress(title, fileName, Math.min(percent, 100f));
            }
            return Unit.INSTANCE;
        });
    }

    public static boolean isConverting() {
        return converting;
    }

    public static synchronized void startConverting() {
        converting = true;
    }

}
