/*
 * A layout listener that scrolls the video ScrollView so the focused sticker comes into view
 * during text editing. On each layout pass it compares the ScrollView's height with the sticker
 * view's height. Only when the content is taller does it compute a target from the focused
 * sticker's corner points, smooth-scroll there and detach itself.
 */
package com.selletra.video.sticker;

import android.view.View;
import android.widget.ScrollView;

import com.selletra.video.ViewIds;

import kotlin.collections.ArraysKt;

public final class ScrollToStickerListener implements View.OnLayoutChangeListener {
   final View scrollView;
   final WatermarkActivity activity;

   public ScrollToStickerListener(View scrollView, WatermarkActivity activity) {
      super();
      this.scrollView = scrollView;
      this.activity = activity;
   }

   @Override
   public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      ScrollView videoScrollView = (ScrollView) this.activity.findViewCompat(ViewIds.video_scroll_view);
      int videoH = videoScrollView.getHeight();
      StickerView stickerView = (StickerView) this.activity.findViewCompat(ViewIds.sticker_view);
      int stickerH = stickerView.getHeight();
      // If the sticker view fits, nothing scrolls and the listener stays attached, so it checks
      // again on the next layout.
      boolean shouldScroll = videoH < stickerH;
      if (shouldScroll) {
         float[] corners = stickerView.getStickerPoints(stickerView.getFocusSticker());
         // getStickerPoints holds the four corners as x, y pairs, so indices 1, 3, 5 and 7 are the
         // y values.
         float[] ySet = new float[]{corners[1], corners[3], corners[5], corners[7]};
         Float lowest = ArraysKt.minOrNull(ySet);
         float maxTouchY = 0.0F;
         float minTouchY;
         if (lowest != null) {
            minTouchY = lowest;
         } else {
            minTouchY = 0.0F;
         }

         Float highest = ArraysKt.maxOrNull(ySet);
         if (highest != null) {
            maxTouchY = highest;
         }

         // margin that centres the focused sticker inside the visible scroll area
         float threshold = (videoH - (maxTouchY - minTouchY)) / 2;
         int toScroll = stickerH;
         // Example: videoH 800, stickerH 1200 and a sticker spanning y 300 to 500 give threshold
         // (800 - 200) / 2 = 300. Since 1200 - 500 = 700 exceeds it, the target is 300 - 300 = 0.
         // A sticker spanning 900 to 1100 lies within 300 of the bottom, so the target is
         // stickerH, which ScrollView clamps to its furthest scroll position.
         if (!(stickerH - maxTouchY <= threshold)) {
            if (stickerH - minTouchY <= threshold) {
               toScroll = 0;
            } else {
               toScroll = (int) (minTouchY - threshold);
            }
         }

         ((ScrollView) this.activity.findViewCompat(ViewIds.video_scroll_view)).smoothScrollTo(0, toScroll);
      }

      if (shouldScroll) {
         this.scrollView.removeOnLayoutChangeListener(this);
      }

   }
}
