/*
 * Runs a named action until it first reports success, records that success in the oneTime
 * preference file, and logs whether the action had already run.
 */
package com.library.util;

import kotlin.jvm.functions.Function0;

public final class OneTimeKt {

	 public static final void runOnce(final String name,final Function0<Boolean> block) {
		  final PreferenceStore store = PreferenceStore.INSTANCE;
		  final boolean isAlreadyRun = store.get("oneTime",name,false).booleanValue();
		  if (
					 !isAlreadyRun && block.invoke().booleanValue()) {
				store.put("oneTime",name,true);
		  }
		  final StringBuilder builder = new StringBuilder();
		  builder.append(
					 isAlreadyRun ? "不再执行" : "首次执行");
		  builder.append(" ");
		  builder.append(
					 name);
		  builder.append(" 操作");
		  AndroidUtilsKt.logDebug("oneTimePreference",builder.toString());
	 }
}
