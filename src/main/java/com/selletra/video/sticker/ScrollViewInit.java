/*
 * A one-argument Kotlin function that WatermarkActivity hands to ActivityTaskKt.runTask with
 * itself as the receiver. configure attaches a new ScrollToStickerListener to the video scroll
 * view and passes that view along, so the listener can later remove itself.
 */
package com.selletra.video.sticker;

import android.view.View;

import com.selletra.video.ViewIds;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class ScrollViewInit extends Lambda implements Function1 {
   public static final ScrollViewInit INSTANCE = new ScrollViewInit();

   ScrollViewInit() {
      super(1);
   }

   @Override
   public Object invoke(Object receiver) {
      this.configure((WatermarkActivity) receiver);
      return Unit.INSTANCE;
   }

   public final void configure(WatermarkActivity activity) {
      View scrollView = activity.findViewCompat(ViewIds.video_scroll_view);
      scrollView.addOnLayoutChangeListener(new ScrollToStickerListener(scrollView, activity));
   }
}
