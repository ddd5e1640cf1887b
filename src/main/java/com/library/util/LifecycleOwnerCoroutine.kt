@file:JvmName("LifecycleOwnerCoroutineKt")

package com.library.util

import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** Runs callback once this owner's lifecycle reports ON_DESTROY. */
fun LifecycleOwner.onDestroyed(callback: () -> Unit) {
    // Each call adds its own observer, so repeated calls all run their callbacks.
    val observer = DestroyedObserver()
    observer.callback = callback
    // LifecycleRegistry allows this only on the main thread. An owner that is already destroyed
    // dispatches no ON_DESTROY, so callback never runs.
    lifecycle.addObserver(observer)
}

/**
 * Kotlin form of [CoroutineJobsKt.uiJob]: launches block on the main thread in a job that is
 * cancelled when this owner is destroyed.
 */
@Suppress("UNCHECKED_CAST")
fun LifecycleOwner.uiJob(block: suspend CoroutineScope.() -> Unit): Job =
    CoroutineJobsKt.uiJob(this, block as Function2<CoroutineScope, Continuation<Unit>, Any?>)

/**
 * Kotlin form of [CoroutineJobsKt.asyncJob]: runs block in context (the default dispatcher unless
 * given) in a job that is cancelled when this owner is destroyed.
 */
@Suppress("UNCHECKED_CAST")
fun <T> LifecycleOwner.asyncJob(context: CoroutineContext = Dispatchers.Default, block: suspend CoroutineScope.() -> T): Deferred<T> =
    CoroutineJobsKt.asyncJob(this, context, block as Function2<CoroutineScope, Continuation<T>, Any?>)
