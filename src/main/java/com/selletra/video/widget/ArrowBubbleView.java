/*
 * Draws a text bubble whose rounded body sits below a triangular arrow pointing at the horizontal
 * center of an anchor view, then grows it into view the first time it is drawn. The constructor
 * reserves room above the text for the arrow through top padding. On each draw the bubble path is
 * painted first, the text view draws over it, and then the one-time scale animation is started.
 * The arrow position is measured once, on first use, and reused for both the path and the
 * animation pivot.
 */
package com.selletra.video.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

import com.library.util.AndroidUtilsKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.math.MathKt;

@SuppressLint("ViewConstructor")
public final class ArrowBubbleView extends AppCompatTextView {
   /**
    * Caches the anchor's center offset; the first getArrowX call happens during the first draw,
    * once both views are laid out, and fixes the value for the life of the view.
    */
   private final Lazy<Float> arrowX$delegate;
   private final Path path;
   private final RectF bodyRect;
   private final android.graphics.Paint paint;
   private final View anchor;
   private boolean animated;
   /**
    * Also serves as the width of the arrow's base, so the triangle is as wide as this value and
    * 0.67 of it tall.
    */
   private static final float arrowHeight;
   private static final float arrowBaseY;
   private static final float radius;

   public ArrowBubbleView(Context context, AttributeSet attributeSet, View anchor) {
      super(context, attributeSet);
      this.anchor = anchor;
      android.graphics.Paint p = new android.graphics.Paint(Paint.ANTI_ALIAS_FLAG);
      p.setStyle(Paint.Style.FILL);
      // A fixed packed ARGB color for the fill.
      p.setColor((int) 3154116607L);
      paint = p;
      path = new Path();
      bodyRect = new RectF();
      // Horizontal center of the anchor, relative to this view.
      class ArrowXLazy extends Lambda<Float> implements Function0<Float> {
         ArrowXLazy() {
            super(0);
         }

         @Override
         public Float invoke() {
            return computeArrowX();
         }

         public final float computeArrowX() {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            int centerX = location[0] + anchor.getWidth() / 2;

            ArrowBubbleView.this.getLocationOnScreen(location);
            // Both positions are on-screen, so the difference is the anchor center in this view's
            // own x coordinates; e.g. anchor at 40 with width 100 and this view at 20 gives 90 -
            // 20 = 70.
            return (float)(centerX - location[0]);
         }
      }
      arrowX$delegate = LazyKt.lazy(new ArrowXLazy());
      int padding = AndroidUtilsKt.dipToPxRounded(8);
      // Top padding adds arrowBaseY rounded, e.g. 8 + 12 = 20 px when arrowBaseY is 12.06, so the
      // text starts below the arrow strip.
      this.setPadding(padding, padding + MathKt.roundToInt(arrowBaseY), padding, padding);
   }

   private final void drawBubble (Canvas canvas) {
      // rewind clears the previous frame's geometry so each draw builds the path anew.
      path.rewind();
      RectF bodyRect = this.bodyRect;
      float arrowBaseY = ArrowBubbleView.arrowBaseY;
      bodyRect.set(0.0F, arrowBaseY, this.getWidth(), this.getHeight());

      path.addRoundRect(bodyRect, radius, radius, Path.Direction.CCW);
      float arrowX = this.getArrowX();
      // With arrowHeight 18 px and arrowX 100, the triangle has its tip at (100, 0) and its base
      // corners at (91, 12.06) and (109, 12.06).
      float halfArrowBase = arrowHeight / (float) 2;

      path.moveTo(arrowX, 0.0F);
      path.lineTo(arrowX - halfArrowBase, arrowBaseY);
      path.lineTo(arrowX + halfArrowBase, arrowBaseY);
      path.close();
      if (canvas != null) {
         canvas.drawPath(path, paint);
      }

   }

   private final float getArrowX() {
      return arrowX$delegate.getValue();
   }

   /**
    * The flag keeps the scale animation from restarting on the redraws it causes; the pivot at the
    * arrow tip makes the bubble grow out of the anchor point.
    */
   private final void animateIn() {
      if (!animated) {
         animated = true;
         this.setScaleX(0.0F);
         this.setScaleY(0.0F);
         this.setPivotX(this.getArrowX());
         this.setPivotY(0.0F);
         this.animate().scaleX(1.0F).scaleY(1.0F).setDuration(400L).setInterpolator(new DecelerateInterpolator()).start();
      }

   }

   @Override
   public void draw(Canvas canvas) {
      // The bubble goes first so the text drawn by super lies on top of it.
      this.drawBubble(canvas);
      super.draw(canvas);
      this.animateIn();
   }

   static {
      arrowHeight = AndroidUtilsKt.dipToPx(18.0F);
      arrowBaseY = arrowHeight * 0.67F;
      radius = AndroidUtilsKt.dipToPx(8.0F);
   }
}
