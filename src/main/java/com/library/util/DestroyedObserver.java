/*
 * Lifecycle observer that runs callback when its owner reports ON_DESTROY and ignores every other
 * event.
 */
package com.library.util;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import kotlin.jvm.functions.Function0;

final class DestroyedObserver implements LifecycleEventObserver {

	 /**
	  * Must be set before ON_DESTROY arrives, because it is invoked without a null check.
	  */
	 Function0 callback;

	 @Override
	 public final void onStateChanged(final LifecycleOwner source,final Lifecycle.Event event) {
		  if (event == Lifecycle.Event.ON_DESTROY) {
				this.callback.invoke();
		  }
	 }
}
