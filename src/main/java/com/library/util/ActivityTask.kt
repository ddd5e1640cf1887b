package com.library.util

import android.app.Activity
import androidx.lifecycle.LifecycleOwner

/** A [Task] bound to an activity: when its turn comes, it is skipped if the activity is no longer active. */
class ActivityTask(activity: Activity, action: () -> Unit) : Task({ if (activity.isActive()) action() })

/**
 * Posts action, with this activity as its receiver, to the main thread, as [runOnUi] does; it does
 * not run once the activity is finishing or destroyed.
 */
@JvmOverloads
fun <T : Activity> T.runTask(owner: LifecycleOwner? = null, action: T.() -> Unit): ActivityTask {
    val activity = this
    // The task is posted even when called on the main thread. The activity check happens when it
    // runs, not now.
    return postTask(ActivityTask(activity) { activity.action() }, owner)
}
