/*
 * Builds backgrounds that change with view state. Colors paired with state attributes become
 * either a StateListDrawable of solid colors or a tinted mask drawable, and on API 21 and above
 * this is wrapped in a RippleDrawable. The default variants derive missing colors from the normal
 * color through ColorUtilsKt, with one mask bit for each defaulted argument.
 */
package com.library.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import androidx.core.graphics.drawable.DrawableCompat;

public final class DrawableBuilderKt {

	 /**
	  * Each state goes into its own one-element spec. A spec of 0 matches any state and specs are
	  * tried in order, so the 0 entry acts as the fallback and must come last.
	  */
	 private static final ColorStateList buildColorStateList(final int[] colors,final int[] states) {
		  if (colors.length != states.length) {
				throw new IllegalArgumentException("必须设置颜色值,且颜色和状态的数量必须对应");
		  }
		  final int size = colors.length;
		  final int[][] statesArray = new int[size][];
		  for(int i = 0;i < size;i++) {
				statesArray[i] = new int[] { states[i] };
		  }
		  return new ColorStateList(statesArray,colors);
	 }

	 /**
	  * Checked is listed before pressed, so a view that is both checked and pressed shows
	  * checkedColor.
	  */
	 public static final Drawable createCheckableRipple(final int normalColor,final int checkedColor,final int pressedColor,final int rippleColor,final Drawable maskDrawable) {
		  final int[] colors = { checkedColor,pressedColor,normalColor };
		  final int[] states = { android.R.attr.state_checked,android.R.attr.state_pressed,0 };
		  return createRipple(
					 colors,states,maskDrawable,rippleColor);
	 }

	 /**
	  * Defaults are applied in order, and each may use the one before it. With mask 0xE and an
	  * opaque normal color, checked becomes normal adjusted at 0.3, pressed becomes that color at
	  * alpha 255 >> 1 = 127, and the ripple reuses pressed. Bit 0x10 drops the drawable.
	  */
	 public static Drawable createCheckableRippleWithDefaults(final int normalColor,int checkedColor,int pressedColor,int rippleColor,final Drawable drawable,final int mask,final Object marker) {
		  if ((mask & 0x2) != 0x0) {
				checkedColor = ColorUtilsKt.adjustForContrast(
						  normalColor,0.3f);
		  }
		  if ((mask & 0x4) != 0x0) {
				pressedColor = ColorUtilsKt.withAlpha(
						  checkedColor,Color.alpha(
									 checkedColor) >> 1);
		  }
		  if ((mask & 0x8) != 0x0) {
				rippleColor = pressedColor;
		  }
		  return createCheckableRipple(
					 normalColor,checkedColor,pressedColor,rippleColor,(mask & 0x10) != 0x0 ? null : drawable);
	 }

	 public static final Drawable createPressedRipple(final int normalColor,final int pressedColor,final int rippleColor,final Drawable maskDrawable) {
		  final int[] colors = { pressedColor,normalColor };
		  final int[] states = { android.R.attr.state_pressed,0 };
		  return createRipple(
					 colors,states,maskDrawable,rippleColor);
	 }

	 /**
	  * Bit 0x2 derives pressed from normal at factor 0.2, bit 0x4 makes the ripple match pressed,
	  * and bit 0x8 drops the drawable.
	  */
	 public static Drawable createPressedRippleWithDefaults(final int normalColor,int pressedColor,int rippleColor,final Drawable drawable,final int mask,final Object marker) {
		  if ((mask & 0x2) != 0x0) {
				pressedColor = ColorUtilsKt.adjustForContrast(
						  normalColor,0.2f);
		  }
		  if ((mask & 0x4) != 0x0) {
				rippleColor = pressedColor;
		  }
		  return createPressedRipple(
					 normalColor,pressedColor,rippleColor,(mask & 0x8) != 0x0 ? null : drawable);
	 }

	 private static final Drawable wrapWithTint(final Drawable drawable,final ColorStateList tintList) {
		  final Drawable wrapper = DrawableCompat.wrap(drawable);
		  DrawableCompat.setTintList(
					 wrapper,tintList);
		  return wrapper;
	 }

	 private static final Drawable createStateListColors(final int[] colors,final int[] states) {
		  if (colors.length != states.length) {
				throw new IllegalArgumentException("必须设置颜色值,且颜色和状态的数量必须对应");
		  }
		  final StateListDrawable drawable = new StateListDrawable();
		  for(int i = 0,length = colors.length;i < length;++i) {
				drawable.addState(
						  new int[] { states[i] },
						  new ColorDrawable(
									 colors[i]));
		  }
		  return drawable;
	 }

	 /**
	  * Without a mask drawable, the state colors are drawn as solid ColorDrawables. With one, that
	  * drawable is tinted by the same colors for each state. Below API 21 this content is returned
	  * without a ripple.
	  */
	 private static final Drawable createRipple(final int[] colors,final int[] states,final Drawable maskDrawable,final int rippleColor) {
		  final ColorStateList colorStateList = buildColorStateList(
					 colors,states);
		  Drawable content;
		  if (maskDrawable == null) {
				content = createStateListColors(
						  colors,states);
		  } else {
				content = wrapWithTint(
						  maskDrawable,colorStateList);
		  }
		  return (Build.VERSION.SDK_INT >= 21) ? new RippleDrawable(
					 ColorStateList.valueOf(
								rippleColor),content,null) : content;
	 }

}
