@file:JvmName("HandlerUtilKt")

package com.library.util

import android.os.Handler
import android.os.Looper

/**
 * Created on first use and always bound to the main looper, whichever thread first reaches it.
 */
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs the runnable on the main thread after the delay. */
fun postDelayed(runnable: Runnable, delayMillis: Long) {
    mainHandler.postDelayed(runnable, delayMillis)
}

fun removeCallbacks(runnable: Runnable) {
    mainHandler.removeCallbacks(runnable)
}
