package com.selletra.video.sticker;

import android.view.View;

import com.selletra.video.ViewIds;

import e.c0.c.l;
import e.c0.d.m;
import e.v;

/**
 * Task run when text editing starts; it adds a ScrollToStickerListener to the video scroll view.
 * Every call adds a new listener.
 */
final class ScrollViewInit extends m implements l {
   public static final ScrollViewInit INSTANCE = new ScrollViewInit();

   ScrollViewInit() {
      super(1);
   }

   @Override
   public Object l(Object receiver) {
      this.configure((WatermarkActivity) receiver);
      return v.a;
   }

   public final void configure(WatermarkActivity $this$addContentScrollHandler) {
      View scrollView = $this$addContentScrollHandler.findViewCompat(ViewIds.video_scroll_view);
      scrollView.addOnLayoutChangeListener(new ScrollToStickerListener(scrollView, $this$addContentScrollHandler));
   }
}
