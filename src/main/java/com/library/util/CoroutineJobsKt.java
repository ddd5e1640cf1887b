/*
 * Starts coroutines in GlobalScope with a context that adds the owner's Job from LifecycleJob.
 * That Job becomes their parent, so when it is cancelled on ON_DESTROY they are cancelled too.
 */
package com.library.util;

import androidx.lifecycle.LifecycleOwner;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;

public final class CoroutineJobsKt {

	 /**
	  * The result or failure of block becomes the Deferred's. Elements of context win over the
	  * lifecycle Job in plus, so a Job placed inside context would replace it as parent.
	  */
	 public static final <T> Deferred<T> asyncJob(final LifecycleOwner owner,final CoroutineContext context,final Function2<? super CoroutineScope, ? super Continuation<? super T>, ?> block) {
		  final Job jobContext = LifecycleJob.INSTANCE.getJobFor(owner);
		  return BuildersKt.async(
					 GlobalScope.INSTANCE,jobContext.plus(
								context),CoroutineStart.DEFAULT,block);
	 }

	 /**
	  * Bit 1 of the mask replaces the context with Dispatchers.getDefault().
	  */
	 public static Deferred asyncJobWithDefaults(final LifecycleOwner owner,CoroutineContext context,final Function2 block,final int mask,final Object marker) {
		  if ((mask & 0x1) != 0x0) {
				context=Dispatchers.getDefault();
		  }
		  return asyncJob(owner,context,block);
	 }

	 /**
	  * Works like asyncJob but returns a Job with no result value.
	  */
	 public static final Job launchJob(final LifecycleOwner owner,final CoroutineContext context,final Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ?> block) {
		  final Job jobContext = LifecycleJob.INSTANCE.getJobFor(owner);
		  return BuildersKt.launch(
					 GlobalScope.INSTANCE,jobContext.plus(
								context),CoroutineStart.DEFAULT,block);
	 }

	 /**
	  * Runs block on Dispatchers.getMain() and ties it to the owner's lifecycle through launchJob.
	  */
	 public static final Job uiJob(final LifecycleOwner owner,final Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ?> block) {
		  return launchJob(owner,Dispatchers.getMain(),block);
	 }
}
