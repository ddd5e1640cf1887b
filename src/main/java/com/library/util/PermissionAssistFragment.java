/*
 * Headless fragment that turns permission requests and starts of activities or intent senders into
 * callbacks. Each request takes the next code from its own counter and stores its callback under
 * that code. The matching result handler then invokes the callback and removes it, and onDestroy
 * clears whatever is still pending.
 */
package com.library.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.library.common.base.AppHolder;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.util.concurrent.atomic.AtomicInteger;

public final class PermissionAssistFragment extends Fragment {

	 /**
	  * Permission codes and intent codes are counted separately from 100, so the same number can
	  * appear in both maps.
	  */
	 private final AtomicInteger permissionRequestCodes;
	 private final SparseArray<Function1<Integer, Unit>> permissionCallbacks;
	 private final AtomicInteger intentRequestCodes;
	 private final SparseArray<Function2<Integer, Intent, Unit>> intentCallbacks;

	 public PermissionAssistFragment() {
		  this.permissionRequestCodes = new AtomicInteger(100);
		  this.permissionCallbacks = new SparseArray();
		  this.intentRequestCodes = new AtomicInteger(100);
		  this.intentCallbacks = new SparseArray();
	 }

	 /**
	  * The callback is stored before the request is made, so the result handler can find it.
	  */
	 private final void queuePermissionRequest(final String[] permissions,final Function1<? super Integer, Unit> block) {
		  final int requestCode = this.permissionRequestCodes.getAndIncrement();
		  this.permissionCallbacks.put(
					 requestCode,(Function1<Integer, Unit>)block);
		  this.requestPermissions(
					 permissions,requestCode);
	 }

	 @Override
	 public void onActivityResult(final int requestCode,final int resultCode,final Intent data) {
		  final Function2<Integer, Intent, Unit> callback = this.intentCallbacks.get(
					 requestCode);
		  if (callback != null) {
				callback.invoke(
						  resultCode,data);
				this.intentCallbacks.remove(
						  requestCode);
		  }
	 }

	 @Override
	 public void onAttach(final Context context) {
		  super.onAttach(
					 context);
		  // The fragment is retained across configuration changes.
		  this.setRetainInstance(
					 true);
	 }

	 @Override
	 public void onDestroy() {
		  this.permissionCallbacks.clear();
		  this.intentCallbacks.clear();
		  super.onDestroy();
	 }

	 /**
	  * The result code and data come back through onActivityResult.
	  */
	 public final void startActivityWithCallback(final Intent intent,final Function2<? super Integer, ? super Intent, Unit> block) {
		  final int requestCode = this.intentRequestCodes.getAndIncrement();
		  this.intentCallbacks.put(
					 requestCode,(Function2<Integer, Intent, Unit>)block);
		  try {
				this.startActivityForResult(
						  intent,requestCode);
		  } catch (Exception ex) {
				// A failed start is reported, and the callback gets it as a cancelled result.
				AppHolder.reportError();
				this.intentCallbacks.remove(
						  requestCode);
				block.invoke(
						  Activity.RESULT_CANCELED,null);
		  }
	 }

	 @Override
	 public void onRequestPermissionsResult(final int requestCode,final String[] permissions,final int[] grantResults) {
		  super.onRequestPermissionsResult(
					 requestCode,permissions,grantResults);
		  int result;
		  if (PermissionUtils.isAllGranted(
					 grantResults)) {
				result = 0;
		  } else {
				final boolean shouldShowRationale = PermissionUtils.shouldShowRationale(
						  this,permissions);
				result = (shouldShowRationale ? -2 : -1);
		  }
		  final Function1<Integer, Unit> callback = this.permissionCallbacks.get(
					 requestCode);
		  if (callback != null) {
				callback.invoke(
						  result);
				this.permissionCallbacks.remove(
						  requestCode);
		  }
	 }

	 /**
	  * Unlike startActivityWithCallback, a failed start removes the callback without calling it,
	  * so the caller gets no result.
	  */
	 public final void startIntentSenderWithCallback(final IntentSender sender,final Function2<? super Integer, ? super Intent, Unit> block) {
		  final int requestCode = this.intentRequestCodes.getAndIncrement();
		  this.intentCallbacks.put(
					 requestCode,(Function2<Integer, Intent, Unit>)block);
		  final Function1<Exception, Unit> failureHandler = exception -> {
				PermissionAssistFragment.this.intentCallbacks.remove(
						  requestCode);
				return Unit.INSTANCE;
		  };
		  try {
				this.startIntentSenderForResult(
						  sender,requestCode,null,0,0,0,null);
		  } catch (Exception ex) {
				failureHandler.invoke(
						  ex);
		  }
	 }

	 /**
	  * Shows the dialog only when PermissionUtils.hasPermissions is true and a dialog was
	  * supplied, and in that case it neither requests nor calls block. In every other case,
	  * including a null dialogLazy, it requests the permissions and block gets the result.
	  */
	 public final void requestPermissionsOrShowDialog(final Lazy<? extends Dialog> dialogLazy,final String[] permissions,final Function1<? super Integer, Unit> block) {
		  if (PermissionUtils.hasPermissions(
					 this,permissions) && dialogLazy != null) {
				dialogLazy.getValue().show();
		  } else {
				this.queuePermissionRequest(
						  permissions,block);
		  }
	 }
}
