/*
 * Fills a horizontal strip with equal-width frame thumbnails spread over the media's presentation
 * time. Each thumbnail is 60dp tall, the count is the screen width divided by that height, and
 * frames are taken at even time steps starting from zero.
 */
package com.selletra.video.cutter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selletra.video.extension.ExtensionKt;
import com.selletra.video.picker.MediaEntity;
import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;

public final class ThumbnailsView extends LinearLayout {
    private final int thumbHeight = AndroidUtilsKt.dipToPxRounded(60);
    /**
     * For example, a 1080 px screen at 3x density has a 180 px height, giving 6 thumbnails.
     */
    private final int thumbCount = AndroidUtilsKt.getScreenWidth() / thumbHeight;

    public ThumbnailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.bg_thumbnails);
    }

    public final void loadThumbnails(MediaEntity media) {
        // For example, 1080 / 6 = 180. Any integer-division remainder is left as space that the
        // centred gravity splits across both sides.
        int width = AndroidUtilsKt.getScreenWidth() / thumbCount;
        // One `LayoutParams` instance is shared by every image. Each call appends a new set of
        // views without removing earlier ones.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, thumbHeight);
        // For example, 60,000,000 µs / 6 = 10,000,000 µs. Frames then come at 0 s through 50 s, so
        // the last one is one interval before the end.
        long intervalTimeUs = media.getPresentTimeUs() / thumbCount;
        for (int i = 0; i < thumbCount; i++) {
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(iv, lp);
            // The frame time is given as i·interval, already in microseconds.
            ExtensionKt.loadFrame(iv, media.getUri(), i * intervalTimeUs);
        }
    }
}
