/*
 * Hands out one Job per lifecycle owner. The Job is created on the first request, cached under the
 * owner's uniqueName, and cancelled when that owner is destroyed.
 */
package com.library.util;

import androidx.collection.SimpleArrayMap;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

public final class LifecycleJob {

	 public static final LifecycleJob INSTANCE;
	 /**
	  * Created lazily on the first getJobFor call, and read and written only inside that
	  * synchronized method.
	  */
	 private static SimpleArrayMap<String,Job> jobCache;

	 static {
		  INSTANCE = new LifecycleJob();
	 }

	 private LifecycleJob() {
	 }

	 public final synchronized Job getJobFor(final LifecycleOwner lifecycleOwner) {
		  SimpleArrayMap<String,Job> cache = LifecycleJob.jobCache;
		  if (
					 LifecycleJob.jobCache == null) {
				cache = new SimpleArrayMap<String, Job>();
				LifecycleJob.jobCache = cache;
		  }
		  // Two owners of the same class with the same hashCode share one key, and so one Job.
		  final String key = UniqueNameKt.uniqueName(
					 lifecycleOwner);
		  Job job = cache.get(
					 key);
		  if (job == null) {
				// This Job has no parent, so cancelling it affects only the coroutines started
				// under it.
				final CompletableJob newJob = JobKt.Job(
						  null);
				job = newJob;
				// cancel the job once the owner is destroyed
				lifecycleOwner.getLifecycle().addObserver(
						  new LifecycleEventObserver() {
								@Override
								public final void onStateChanged(final LifecycleOwner source,final Lifecycle.Event event) {
									 if (event == Lifecycle.Event.ON_DESTROY) {
										  newJob.cancel(null);
									 }
								}
						  });
				cache.put(
						  key,job);
		  }
		  return job;
	 }
}
