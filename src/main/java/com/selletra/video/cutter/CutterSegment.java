package com.selletra.video.cutter;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;

/**
 * The range picked on a CutterView: a start and an end CutterEndpoint over a clip of duration
 * milliseconds, starting as the whole clip. It draws both handles (a line across the strip, a knob
 * in the bottom band, the time in the top band), tells which handle a touch hits, and keeps the
 * activity's CutterEndpointView (id endpoint_view, if the layout has one) on the end last touched.
 */
public final class CutterSegment {
    private final CutterView view;
    private final long duration;
    /**
     * Smallest distance between the two ends, in pixels.
     */
    private final float minGap;
    private final CutterEndpoint start;
    private final CutterEndpoint end;
    /**
     * The end the endpoint view adjusts and the handle drawn in the accent tint.
     */
    private CutterEndpoint selected;
    /**
     * The end held by the current touch, handed to the endpoint view when the touch ends.
     */
    private CutterEndpoint touched;
    /**
     * Set by the first move and never reset.
     */
    private boolean moved;
    /**
     * Reused by getRect, so the returned rect changes on the next call. A caller that keeps it
     * must copy it.
     */
    private final RectF rect = new RectF();

    public CutterSegment(CutterView view, long duration) {
        this(view, duration, CutterView.Companion.getMinGap());
    }

    public CutterSegment(CutterView view, long duration, float minGap) {
        this.view = view;
        this.duration = duration;
        this.minGap = minGap;
        start = new CutterEndpoint(this, 0L);
        end = new CutterEndpoint(this, duration);
        // selected must be set before showSelected, which hands it to the endpoint view.
        selected = start;
        // If the view has no activity yet, nothing is set now. A later onDragEnd or a move of the
        // selected end sets it.
        showSelected();
    }

    public long getDuration() {
        return duration;
    }

    public long getStartTime() {
        return start.getTime();
    }

    public long getEndTime() {
        return end.getTime();
    }

    /**
     * True once either end has been moved.
     */
    public boolean isMoved() {
        return moved;
    }

    /**
     * The selection between the two handles, between the top and bottom bands.
     */
    public RectF getRect() {
        float band = CutterView.Companion.getBandHeight();
        // Offsets are measured from the left band, so the band is added back. The top and bottom
        // bands stay outside the rect.
        rect.set(band + start.getOffsetX(), band, band + end.getOffsetX(), view.getHeight() - band);
        return rect;
    }

    public void draw(Canvas canvas, Paint paint) {
        RectF selection = getRect();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AndroidUtilsKt.dipToPx(2.0F));
        paint.setColor(Color.WHITE);
        // Only the top and bottom edges of the selection are drawn here; the handles supply the
        // sides.
        canvas.drawLine(selection.left, selection.top, selection.right, selection.top, paint);
        canvas.drawLine(selection.left, selection.bottom, selection.right, selection.bottom, paint);
        drawHandle(canvas, paint, start);
        drawHandle(canvas, paint, end);
    }

    private void drawHandle(Canvas canvas, Paint paint, CutterEndpoint endpoint) {
        float band = CutterView.Companion.getBandHeight();
        float x = band + endpoint.getOffsetX();
        float bottom = view.getHeight() - band;
        // Only the selected end is drawn in the accent tint.
        paint.setColor(endpoint == selected ? CutterView.Companion.getAccentTint() : Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AndroidUtilsKt.dipToPx(3.0F));
        canvas.drawLine(x, band, x, bottom, paint);
        paint.setStyle(Paint.Style.FILL);
        // The knob is centred in the bottom band, with a radius of a third of the band height.
        canvas.drawCircle(x, bottom + band / 2, band / 3, paint);
        paint.setTextSize(AndroidUtilsKt.spToPx(12.0F));
        String label = endpoint.getLabel();
        float textWidth = paint.measureText(label);
        // Centred on the handle but kept inside the view, so the labels at 0 and at the end stay
        // readable.
        float textX = Math.max(0.0F, Math.min(x - textWidth / 2, view.getWidth() - textWidth));
        // The baseline is raised by the descent, so descenders stay inside the top band.
        canvas.drawText(label, textX, band - paint.descent(), paint);
    }

    /**
     * The handle within one band width of the touch, the nearer one when both are; when the two
     * handles meet, a touch left of them takes the start. Remembered for onDragEnd.
     */
    public CutterEndpoint findTouchedEndpoint(MotionEvent event) {
        float reach = CutterView.Companion.getBandHeight();
        // Puts the touch in the same frame as getOffsetX, without the left band.
        float x = event.getX() - reach;
        float toStart = Math.abs(x - start.getOffsetX());
        float toEnd = Math.abs(x - end.getOffsetX());
        CutterEndpoint hit;
        // Farther than one band from both handles gives no hit, and touched is cleared, so
        // onDragEnd changes nothing.
        if (toStart > reach && toEnd > reach) {
            hit = null;
        } else if (toStart != toEnd) {
            hit = toStart < toEnd ? start : end;
        } else {
            // Equal distances occur when the handles coincide or the touch is exactly midway. Left
            // of start takes start, which is then the only end free to move left; otherwise end is
            // taken.
            hit = x < start.getOffsetX() ? start : end;
        }
        touched = hit;
        return hit;
    }

    /**
     * Called by CutterView when a touch that held a handle ends: that end becomes the one the
     * endpoint view adjusts.
     */
    public void onDragEnd() {
        // A touch that missed both handles leaves the selection as it was.
        if (touched != null) {
            selected = touched;
            touched = null;
            showSelected();
            view.invalidate();
        }
    }

    Integer getPlayerPosition() {
        return view.getPlayerPosition();
    }

    long lowerLimitOf(CutterEndpoint endpoint) {
        // End may not come closer to start than minGapTime. Start never goes below 0.
        return endpoint == start ? 0L : start.getTime() + minGapTime();
    }

    long upperLimitOf(CutterEndpoint endpoint) {
        // Start stays at least minGapTime before end. End never passes duration.
        return endpoint == start ? end.getTime() - minGapTime() : duration;
    }

    private long minGapTime() {
        CutterView.Companion companion = CutterView.Companion;
        // Same band-offset conversion as moveBy: turns the minGap pixels into milliseconds for
        // this duration.
        return companion.xToTime(companion.getBandHeight() + minGap, duration);
    }

    /**
     * Stops playback and shows the frame at the moved end.
     */
    void onEndpointMoved(CutterEndpoint endpoint) {
        // Set on any move, whether of the selected end or not.
        moved = true;
        view.resetPlayerState();
        view.pausePlayerIfTouched();
        // Guards the division, so a zero-length clip is not seeked. For example, an end at 30000
        // of 60000 ms seeks to 0.5.
        if (duration > 0) {
            view.seekPlayer(endpoint.getTime() * 1.0F / duration);
        }
        // Only the selected end is shown in the endpoint view, so only its label needs refreshing.
        if (endpoint == selected) {
            showSelected();
        }
        view.invalidate();
    }

    private void showSelected() {
        // Without an activity there is no endpoint view to update.
        Activity activity = AndroidUtilsKt.findActivity(view);
        CutterEndpointView endpointView = activity == null ? null
                : activity.findViewById(R.id.endpoint_view);
        if (endpointView != null) {
            // Set again after each move, which also refreshes the label.
            endpointView.setEndPoint(selected);
        }
    }
}
