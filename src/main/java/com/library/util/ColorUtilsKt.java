/*
 * Does arithmetic on packed ARGB ints: it scales the RGB channels up or down by a factor, picks
 * the direction that keeps values in range, and replaces alpha.
 */
package com.library.util;

import android.graphics.Color;

public final class ColorUtilsKt {

	 /**
	  * True only when all three channels can be scaled by 1 + factor and still stay below 255.
	  */
	 private static final boolean canBrighten(final int color,final float factor) {
		  final int r = Color.red(
					 color);
		  final int g = Color.green(
					 color);
		  final int b = Color.blue(
					 color);
		  return canBrightenChannel(
					 r,factor) && canBrightenChannel(
					 g,factor) && canBrightenChannel(
					 b,factor);
	 }

	 /**
	  * This is given a single 0–255 channel, so red and green extract as 0 and the test reduces to
	  * (1 + factor) * channel < 255. With factor 0.3, a channel of 196 passes and 200 fails.
	  */
	 private static final boolean canBrightenChannel(final int channel,final float factor) {
		  final int r = Color.red(
					 channel);
		  final int g = Color.green(
					 channel);
		  final int b = Color.blue(
					 channel);
		  return (1 + factor) * r < 255 && (1 + factor) * g < 255 && (1 + factor) * b < 255;
	 }

	 /**
	  * Gray 0x808080 at factor 0.3 lightens to 166 per channel. If any channel is 200, every
	  * channel darkens instead, so 128 becomes 89.
	  */
	 public static final int adjustForContrast(final int color,final float factor) {
		  return canBrighten(
					 color,factor) ? lighten(color,factor) : darken(color,factor);
	 }

	 private static final int darkenChannel(final int channel,final float factor) {
		  // The cast truncates, so 128 at factor 0.3 gives 89.6 and returns 89.
		  return (int)Math.max(
					 channel - factor * channel,0.0f);
	 }

	 public static final int darken(final int color,final float factor) {
		  final int r = Color.red(
					 color);
		  final int g = Color.green(
					 color);
		  final int b = Color.blue(
					 color);
		  return Color.argb(
					 Color.alpha(
								color),darkenChannel(
								r,factor),darkenChannel(
								g,factor),darkenChannel(
								b,factor));
	 }

	 private static final int lightenChannel(final int channel,final float factor) {
		  return (int)Math.min(
					 channel + factor * channel,255.0f);
	 }

	 public static final int lighten(final int color,final float factor) {
		  final int r = Color.red(
					 color);
		  final int g = Color.green(
					 color);
		  final int b = Color.blue(
					 color);
		  return Color.argb(
					 Color.alpha(
								color),lightenChannel(
								r,factor),lightenChannel(
								g,factor),lightenChannel(
								b,factor));
	 }

	 public static final int withAlpha(final int color,final int alpha) {
		  if (!(0 <= alpha && 255 >= alpha)) {
				final String message = "alpha must be between 0 and 255.";
				throw new IllegalArgumentException(
						  message.toString());
		  }
		  // Keeps the low 24 RGB bits and ORs in the new alpha. Alphas of 128 and above give a
		  // negative int, which is normal for ARGB.
		  return (color & 0xFFFFFF) | alpha << 24;
	 }
}
