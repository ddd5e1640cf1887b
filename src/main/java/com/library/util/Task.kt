package com.library.util

/** A piece of work posted to the main thread; [cancel] removes it while it is still pending. */
open class Task(private val action: () -> Unit) : Runnable {

    override fun run() {
        action()
    }

    /**
     * Only removes a pending post. A run already in progress, or already finished, is unaffected.
     */
    fun cancel() {
        removeCallbacks(this)
    }
}
