/*
 * Writes a bitmap to a file through a stream that is closed on every path. A second variant swaps
 * in a default format and quality chosen by bits of a mask.
 */
package com.library.util;

import android.graphics.Bitmap;

import com.library.common.base.AppHolder;

import kotlin.io.CloseableKt;

import java.io.File;
import java.io.FileOutputStream;

public final class BitmapSaveKt {

	 /**
	  * Returns false when opening, compressing or closing fails, including a compression that
	  * reports failure without throwing.
	  */
	 public static final boolean saveBitmapToFile(final Bitmap bitmap,final File file,final Bitmap.CompressFormat format,final int quality) {
		  boolean saved;
		  try {
				final FileOutputStream stream = new FileOutputStream(
						  file);
				Throwable cause = null;
				try {
					 saved = bitmap.compress(
								format,quality,stream);
					 stream.flush();
				} catch (Throwable t) {
					 cause = t;
					 // The error is recorded and rethrown so that closeFinally keeps it as the
					 // main error if closing also fails; the outer catch then turns it into false.
					 throw t;
				} finally {
					 CloseableKt.closeFinally(
								stream,cause);
				}
		  } catch (Exception ex) {
				AppHolder.reportError();
				return false;
		  }
		  return saved;
	 }

	 /**
	  * Bit 2 of mask forces PNG and bit 4 forces quality 90, and marker is not read. For example,
	  * mask 6 saves as PNG at quality 90 whatever was passed.
	  */
	 public static boolean saveBitmapToFileWithDefaults(Bitmap bitmap,File file,Bitmap.CompressFormat format,int quality,int mask,Object marker) {
		  if ((mask & 2) != 0) {
				format = Bitmap.CompressFormat.PNG;
		  }
		  if ((mask & 4) != 0) {
				quality = 90;
		  }
		  return saveBitmapToFile(bitmap,file,format,quality);
	 }
}
