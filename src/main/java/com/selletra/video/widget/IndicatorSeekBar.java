/*
 * Seek bar that draws a thin accent-colored vertical line at each step boundary of its track, once
 * setMax has been called and only while max is above 1. The line positions come from the view's
 * width, its padding and the height of the progress drawable's background layer. They are stored
 * in a SparseArray keyed by max and handed to Canvas.drawLines after the normal seek bar has been
 * drawn.
 */
package com.selletra.video.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;
import com.library.util.ResourceUtilKt;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class IndicatorSeekBar extends AppCompatSeekBar {

    /**
     * Set by setMax and never cleared in this class.
     */
    private boolean showSegments;
    private final Paint segmentPaint;
    /**
     * Holds the background layer of the progress drawable when that drawable is a LayerDrawable,
     * else null; it is resolved once, so a progress drawable set after the first lookup is not
     * seen.
     */
    private final Lazy<Drawable> backgroundDrawable;
    private final SparseArray<float[]> segmentCache;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ResourceUtilKt.getColor(R.color.colorAccent));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AndroidUtilsKt.dipToPx(1.0F));
        segmentPaint = paint;
        backgroundDrawable = LazyKt.lazy(() -> {
            Drawable progressDrawable = getProgressDrawable();
            LayerDrawable layerDrawable = progressDrawable instanceof LayerDrawable
                    ? (LayerDrawable) progressDrawable : null;
            return layerDrawable != null ? layerDrawable.findDrawableByLayerId(android.R.id.background) : null;
        });
        segmentCache = new SparseArray<>();
    }

    /**
     * Worked example: width 420, padding 10 on each side and max 4 give part (420-20)/4=100 and
     * three lines at x=110, 210 and 310, each running from segmentTop to segmentBottom, in an
     * array of 4*(4-1)=12 floats.
     */
    private float[] computeSegmentPoints() {
        float part = (getWidth() - getPaddingStart() - getPaddingEnd()) * 1.0F / getCount();
        Drawable bgDrawable = getBgDrawable();
        // The line height matches the background layer's intrinsic height, or a rounded 2dp when
        // there is no such layer, and the line is centered vertically in the view.
        int height = bgDrawable != null ? bgDrawable.getIntrinsicHeight() : AndroidUtilsKt.dipToPxRounded(2);
        float segmentTop = (getHeight() - height) / 2.0F;
        float segmentBottom = (getHeight() + height) / 2.0F;

        // each segment line is stored as x, top, x, bottom
        float[] points = new float[4 * (getCount() - 1)];
        float x = 0.0F;
        for (int i = 0; i < points.length; i++) {
            float value;
            switch (i % 4) {
                case 0:
                    // i/4 is the line index, so line k is placed k+1 parts after the start
                    // padding.
                    x = (i / 4 + 1) * part + getPaddingStart();
                    value = x;
                    break;
                case 1:
                    value = segmentTop;
                    break;
                case 2:
                    value = x;
                    break;
                default:
                    value = segmentBottom;
                    break;
            }
            points[i] = value;
        }
        segmentCache.put(getCount(), points);
        return points;
    }

    private Drawable getBgDrawable() {
        return backgroundDrawable.getValue();
    }

    private int getCount() {
        return getMax();
    }

    private float[] getSegmentPoints() {
        return segmentCache.get(getCount(), computeSegmentPoints());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A count above 1 is required, because with max 1 or 0 the array size 4*(count-1) would be
        // 0 or negative.
        if (showSegments && getCount() > 1 && canvas != null) {
            canvas.drawLines(getSegmentPoints(), segmentPaint);
        }
    }

    @Override
    public void setMax(int max) {
        super.setMax(max);
        AndroidUtilsKt.logDebug("IndicatorSeekBar", "max=" + max);
        showSegments = true;
    }
}
