package com.library.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AssistFragmentKt {

	 /**
	  * Reuses the fragment with this tag if there is one, or adds a new one. The callback runs at
	  * once for an existing fragment, but for a new one it runs later on the UI thread after the
	  * commit.
	  */
	 public static final synchronized void withAssistFragment(final FragmentActivity activity,final Function1<? super PermissionAssistFragment, Unit> callback) {
		  final FragmentManager fragmentManager = activity.getSupportFragmentManager();
		  Fragment fragment = fragmentManager.findFragmentByTag("tag.AssistFragment");
		  // A fragment with this tag but of another type is treated as absent, and another
		  // fragment is added.
		  if (!(fragment instanceof PermissionAssistFragment)) {
				fragment = null;
		  }
		  PermissionAssistFragment assistFragment = (PermissionAssistFragment)fragment;
		  if (assistFragment == null) {
				final PermissionAssistFragment newFragment = new PermissionAssistFragment();
				// Adding happens on the UI thread, so a second call made before it runs finds no
				// fragment either; the tag is looked up again there so only one is added.
				activity.runOnUiThread(new Runnable() {
					 @Override
					 public final void run() {
						  final Fragment added = fragmentManager.findFragmentByTag("tag.AssistFragment");
						  if (added instanceof PermissionAssistFragment) {
								callback.invoke((PermissionAssistFragment) added);
								return;
						  }
						  final FragmentTransaction transaction = fragmentManager.beginTransaction();
						  transaction.add(
									 newFragment,"tag.AssistFragment");
						  // commits the transaction at once, so the fragment is attached before the callback runs
						  transaction.commitNow();
						  callback.invoke(
									 newFragment);
					 }
				});
		  } else {
				callback.invoke(
						  assistFragment);
		  }
	 }
}
