@file:JvmName("ThreadKt")

package com.library.util

import androidx.lifecycle.LifecycleOwner

/**
 * Posts action, with this as its receiver, to the main thread. It runs on a later turn of the main
 * looper even when called there, so work queued before it (a layout pass, say) comes first. With an
 * owner, the action is dropped when the owner is destroyed before it runs.
 */
@JvmOverloads
fun <T> T.runOnUi(owner: LifecycleOwner? = null, action: T.() -> Unit): Task {
    val receiver = this
    // The receiver is captured now, but action reads it only when the task runs.
    return postTask(Task { receiver.action() }, owner)
}

/** [runOnUi] under the name some callers use. */
fun <T> T.execute(owner: LifecycleOwner? = null, action: T.() -> Unit): Task = runOnUi(owner, action)

/** [runOnUi] under the name some callers use. */
fun <T> T.postOnMainThread(owner: LifecycleOwner? = null, action: T.() -> Unit): Task = runOnUi(owner, action)

/** [runOnUi] under the name some callers use. */
fun <T> T.runOnMain(owner: LifecycleOwner? = null, action: T.() -> Unit): Task = runOnUi(owner, action)

/** [runOnUi] under the name some callers use. */
fun <T> T.runAction(owner: LifecycleOwner? = null, action: T.() -> Unit): Task = runOnUi(owner, action)

internal fun <R : Task> postTask(task: R, owner: LifecycleOwner?): R {
    // Registered before posting, so a destroy between post and run still cancels the task. A null
    // owner registers nothing.
    owner?.onDestroyed { task.cancel() }
    // A delay of 0 still queues the task behind work already in the main looper.
    postDelayed(task, 0)
    return task
}
