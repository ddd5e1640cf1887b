/*
 * Property delegate that reads and writes a value in PreferenceStore, using the property's name as
 * the key inside the file fileName.
 */
package com.library.util;

import com.library.common.base.AppHolder;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.reflect.KProperty;

public final class PreferenceDelegate<T> {

	 /**
	  * Used only as the default returned when nothing is stored; setValue never changes it.
	  */
	 private T value;
	 private final String fileName;

	 public PreferenceDelegate(final T initValue,final String fileName) {
		  super();
		  this.value = initValue;
		  this.fileName = fileName;
	 }

	 /**
	  * Bit 2 of mask selects the default file name, and marker is not read.
	  */
	 public PreferenceDelegate(final T initValue,final String fileName,final int mask,final DefaultConstructorMarker marker) {
		  // the file name defaults to the package name
		  this(initValue,(mask & 2) != 0 ? AppHolder.getAppContext().getPackageName() : fileName);
	 }

	 public T getValue(final Object thisRef,final KProperty<?> property) {
		  return PreferenceStore.INSTANCE.get(
					 this.fileName,property.getName(),this.value);
	 }

	 public void setValue(final Object thisRef,final KProperty<?> property,final T newValue) {
		  PreferenceStore.INSTANCE.put(
					 this.fileName,property.getName(),newValue);
	 }
}
