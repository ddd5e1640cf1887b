/*
 * Builds a key from an object's class name, an underscore and its hashCode.
 */
package com.library.util;

public final class UniqueNameKt {

	 public static final String uniqueName(final Object instance) {
		  return instance.getClass().getName() + "_" + instance.hashCode();
	 }
}
