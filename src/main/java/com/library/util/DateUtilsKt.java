/*
 * Compares epoch-millisecond times by calendar day in the default time zone.
 */
package com.library.util;

import android.text.format.DateUtils;

import java.util.TimeZone;

public final class DateUtilsKt {

	 public static final long daysBetween(final long dateTime1,final long dateTime2) {
		  final TimeZone timeZone = TimeZone.getDefault();
		  // The raw offset ignores daylight saving. With an offset of +8h, 23:00 and 01:00 on the
		  // next local day fall into different days, which gives 1.
		  final long zone = timeZone.getRawOffset();
		  return Math.abs(
					 (dateTime1 + zone) / DateUtils.DAY_IN_MILLIS - (dateTime2 + zone) / DateUtils.DAY_IN_MILLIS);
	 }

	 public static final boolean isSameDay(final long dateTime1,final long dateTime2) {
		  return daysBetween(
					 dateTime1,dateTime2) == 0L;
	 }
}
