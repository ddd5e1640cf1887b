/*
 * Resource lookups that go through the application context from AppHolder, so callers need no
 * Context of their own.
 */
package com.library.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.library.common.base.AppHolder;

import java.util.Arrays;

public final class ResourceUtilKt {

	 public static final Bitmap decodeBitmap(final int resId,final BitmapFactory.Options options) {
		  final Bitmap decodeResource = BitmapFactory.decodeResource(AppHolder.getAppContext().getResources(),resId,options);
		  return decodeResource;
	 }

	 /**
	  * Bit 2 of mask replaces options with null, which decodes with default options; marker is not
	  * read.
	  */
	 public static Bitmap decodeBitmapWithDefaults(final int resId,BitmapFactory.Options options,final int mask,final Object marker) {
		  if ((mask & 0x2) != 0x0) {
				options = null;
		  }
		  return decodeBitmap(resId,options);
	 }

	 public static final int getColor(final int resId) {
		  return ContextCompat.getColor(AppHolder.getAppContext(),resId);
	 }

	 /**
	  * Throws NullPointerException instead of returning null when ContextCompat finds no drawable.
	  */
	 public static final Drawable getDrawable(final int resId) {
		  final Drawable d = ContextCompat.getDrawable(AppHolder.getAppContext(),resId);
		  if (d == null) {
				throw new NullPointerException();
		  }
		  return d;
	 }

	 /**
	  * getIdentifier returns 0 when the app package has no resource with that name and type.
	  */
	 public static final int getResourceId(final String name,final String defType) {
		  return AppHolder.getAppContext().getResources().getIdentifier(name,defType,AppHolder.getAppContext().getPackageName());
	 }

	 /**
	  * The format arguments are passed on as a copy of the varargs array.
	  */
	 public static final String getString2(final int resId,final Object... formatArgs) {
		  final String string = AppHolder.getAppContext().getString(resId,Arrays.copyOf(formatArgs,formatArgs.length));
		  return string;
	 }

	 public static final String[] getStringArray2(final int resId) {
		  final String[] stringArray = AppHolder.getAppContext().getResources().getStringArray(resId);
		  return stringArray;
	 }
}
