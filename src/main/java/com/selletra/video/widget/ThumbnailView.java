/*
 * An image view that shows a media thumbnail loaded through Glide and paints a play icon centered
 * over it. The icon, transition, transformation and placeholder are built once in the static block
 * and shared by every instance. loadThumbnail fetches the bitmap at a fixed size, center-crops it
 * with rounded corners and cross-fades it in over a rounded accent-colored placeholder. onDraw
 * adds the icon on top unless showPlayIcon is false.
 */
package com.selletra.video.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.selletra.videoking.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.target.ViewTarget;
import com.library.util.AndroidUtilsKt;
import com.library.util.ResourceUtilKt;

import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ThumbnailView extends AppCompatImageView {
   /**
    * Shared by all instances, so any change to its state applies to every view.
    */
   private static final Drawable playIcon;
   private static final float playIconWidth;
   private static final float playIconHeight;
   private static final BitmapTransitionOptions crossFade;
   private static final MultiTransformation<Bitmap> transformation;
   private static final GradientDrawable background;
   public static final ThumbnailView.Companion Companion = new ThumbnailView.Companion(null);
   private boolean showPlayIcon = true;

   public ThumbnailView(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
   }

   public final ViewTarget<ImageView, Bitmap> loadThumbnail(Uri path, int size) {
      RequestBuilder<Bitmap> builder = Glide.with(this).asBitmap();
      builder.load(path);
      // ALL caches both the source data and the transformed bitmap.
      builder = builder.diskCacheStrategy(DiskCacheStrategy.ALL);
      // A single size requests a square of size by size pixels.
      builder = builder.override(size);
      builder = builder.placeholder(background);
      builder.transition(crossFade);
      builder = builder.transform(transformation);
      ViewTarget<ImageView, Bitmap> target = builder.into(this);
      return target;
   }

   public final boolean getShowPlayIcon() {
      return this.showPlayIcon;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (this.showPlayIcon && canvas != null) {
         // save and restore keep the translation from leaking into later drawing on the canvas.
         canvas.save();
         // Centers the icon using its 0.8-scaled size: in a 200 by 200 view, an icon of intrinsic
         // 60 by 60 is 48 by 48 and starts at (76, 76).
         canvas.translate(((float)this.getWidth() - playIconWidth) / 2.0F, ((float)this.getHeight() - playIconHeight) / 2.0F);
         playIcon.draw(canvas);
         canvas.restore();
      }

   }

   public final void setShowPlayIcon(boolean showPlayIcon) {
      // Takes effect the next time onDraw runs.
      this.showPlayIcon = showPlayIcon;
   }

   static {
      Drawable icon = ResourceUtilKt.getDrawable(R.drawable.ic_play);
      AndroidUtilsKt.scaleDrawable(icon, 0.8F);
      playIcon = icon;
      playIconWidth = (float)playIcon.getIntrinsicWidth() * 0.8F;
      playIconHeight = (float)playIcon.getIntrinsicHeight() * 0.8F;
      crossFade = new BitmapTransitionOptions().crossFade();
      transformation = new MultiTransformation<>(Arrays.asList(new CenterCrop(), new RoundedCorners(AndroidUtilsKt.dipToPxRounded(4))));
      // The same drawable serves as the placeholder of every load and is exposed through
      // Companion.
      background = AndroidUtilsKt.createRoundDrawable(ResourceUtilKt.getColor(R.color.colorAccent), 4.0F);
   }

   public static final class Companion {
      public final GradientDrawable getBackground() {
         return ThumbnailView.background;
      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
