/*
 * Shows one draggable split marker over the timeline while checked: a vertical line, a round
 * handle in the bottom band and the formatted time at the top. Dragging the handle or calling
 * `shiftByTime` moves a logical x coordinate. `setCoordinateValue` converts that coordinate to
 * time with the `CutterView` companion, seeks the player and pushes the time to the
 * `SplitAdjustView` in the same activity. `bind` must come before anything that needs the
 * duration, because the duration is read from `mediaEntity` lazily. Right-to-left layouts mirror
 * the drawing while the coordinate stays left-to-right.
 */
package com.selletra.video.cutter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.selletra.video.extension.ExtensionKt;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.widget.SimpleVideoPlayer;
import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;
import com.library.util.ResourceUtilKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import java.util.List;

/**
 * 标尺
 */
public final class SplitView extends View {
    private long timeValue; // 0 ~ totalDuration
    /**
     * Gates drawing and every coordinate update.
     */
    private boolean checked;
    private SimpleVideoPlayer player;
    private MediaEntity mediaEntity;
    /**
     * Logical x in left-to-right track space; -1 means not yet placed. `toViewX` mirrors it for
     * right-to-left layouts.
     */
    private float coordinate = -1.0F;
    /**
     * A square the size of the band; its top is set to the bottom band on first placement and its
     * left follows the coordinate.
     */
    private final RectF handleRect;
    /**
     * Scratch rect reused by every hit test.
     */
    private final RectF hitRect;
    private final Lazy<Long> totalDuration;
    private final int accentColor;
    private final Paint textPaint;
    private final Lazy<List<Rect>> exclusionRects;

    public SplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CutterView.Companion companion = CutterView.Companion;
        handleRect = new RectF(0.0F, 0.0F, companion.getBandHeight(), companion.getBandHeight());
        hitRect = new RectF();
        // Read on first use and then cached. A later `bind` with other media keeps the first
        // duration, and a read before any `bind` throws on the null `mediaEntity`.
        totalDuration = LazyKt.lazy(new Function0<Long>() {
            @Override
            public Long invoke() {
                return mediaEntity.getDuration();
            }
        });
        accentColor = ResourceUtilKt.getColor(R.color.colorAccent);
        Paint paint = new Paint();
        paint.setTextSize(AndroidUtilsKt.spToPx(12.0F));
        paint.setAntiAlias(true);
        paint.setDither(true);
        textPaint = paint;
        // Two full-height strips, each band-wide, at the left and right edges, computed once on
        // first access.
        exclusionRects = LazyKt.lazy(new Function0<List<Rect>>() {
            @Override
            public List<Rect> invoke() {
                int gapWidth = (int) CutterView.Companion.getBandHeight();
                return CollectionsKt.listOf(
                        new Rect(0, 0, gapWidth, SplitView.this.getHeight()),
                        new Rect(SplitView.this.getWidth() - gapWidth, 0, SplitView.this.getWidth(),
                                SplitView.this.getHeight()));
            }
        });
        initTouchListener();
    }

    /**
     * In right-to-left layouts, x becomes width − x − band. For example, with width 1080 and band
     * 72, a left edge of 264 (coordinate 300) maps to 744. The handle then spans 744–816, centred
     * at 780 = 1080 − 300.
     */
    private float toViewX(float value) {
        return ExtensionKt.isLayoutRtl(this) ? getWidth() - value - CutterView.Companion.getBandHeight() : value;
    }

    private List<Rect> getGestureExclusionRects() {
        return exclusionRects.getValue();
    }

    private long getTotalDuration() {
        return totalDuration.getValue();
    }

    /**
     * The circle's diameter equals the band size. `textPaint` is shared, so each draw method sets
     * its own style and colour first.
     */
    private void drawHandle(Canvas canvas) {
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(accentColor);
        canvas.drawCircle(handleRect.centerX(), handleRect.centerY(), handleRect.width() / 2.0F, textPaint);
    }

    private void drawCenterLine(Canvas canvas) {
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(accentColor);
        textPaint.setStrokeWidth(AndroidUtilsKt.dipToPx(3.0F));
        float lineX = handleRect.centerX();
        CutterView.Companion companion = CutterView.Companion;
        // The line runs from the bottom of the top band to the top of the bottom band, through the
        // handle centre, with a 3dp stroke.
        canvas.drawLine(lineX, companion.getBandHeight(), handleRect.centerX(), getHeight() - companion.getBandHeight(), textPaint);
    }

    private void drawTime(Canvas canvas) {
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        String text = ExtensionKt.formatDuration(timeValue);
        float textWidth = textPaint.measureText(text);
        float textX = toViewX(coordinate);
        // The baseline sits at the text size, so the label rests just inside the top edge.
        // Left-to-right centres it on the coordinate; right-to-left offsets the mirrored x by a
        // quarter of the text width.
        canvas.drawText(text, ExtensionKt.isLayoutRtl(this) ? textX + textWidth / 4 : textX - textWidth / 2,
                textPaint.getTextSize(), textPaint);
    }

    private void seekPlayerToTime() {
        SimpleVideoPlayer player = this.player;
        if (player != null) {
            player.hideThumbnail();
            // Multiplying by 1.0F forces float division; for example, 15000 of 60000 gives 0.25.
            player.seekToFraction(timeValue * 1.0F / getTotalDuration());
        }
    }

    /**
     * Claims the gesture from the parent on down and releases it on up or cancel, after resetting
     * the drag state.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initTouchListener() {
        final SplitGestureHandler gestureHandler = new SplitGestureHandler();
        final GestureDetector gestureDetector = new GestureDetector(getContext(), gestureHandler);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    SplitView.this.getParent().requestDisallowInterceptTouchEvent(true);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    gestureHandler.reset();
                    SplitView.this.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * A negative inset grows the rect by half its width on every side, giving a hit square three
     * times the handle's size. For example, a 72 px handle gets a 216 px square around its centre.
     */
    private boolean isTouchOnHandle(MotionEvent event) {
        hitRect.set(handleRect);
        float inset = -handleRect.width() / 2;
        hitRect.inset(inset, inset);
        return hitRect.contains(event.getX(), event.getY());
    }

    /**
     * Looks up the adjuster by id in the host activity on each call; it does nothing if either is
     * missing.
     */
    private void updateSplitAdjust() {
        Activity activity = AndroidUtilsKt.findActivity(this);
        if (activity != null) {
            SplitAdjustView view = activity.findViewById(R.id.split_adjust);
            if (view != null) {
                view.showTime(timeValue);
            }
        }
    }

    private void updateExclusionRects() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return;
        }
        setSystemGestureExclusionRects(getGestureExclusionRects());
    }

    /**
     * Ignored unless checked and unless the value lies within [band, screenWidth − band].
     * Out-of-range values are dropped, not clamped, so a drag past an end leaves the marker at its
     * last valid spot. For example, with screen 1080, band 72 and duration 60000, a value of 540
     * gives time 30000.
     */
    private void setCoordinateValue(float value) {
        if (!checked) {
            return;
        }
        CutterView.Companion companion = CutterView.Companion;
        if (value < companion.getBandHeight() || value > AndroidUtilsKt.getScreenWidth() - companion.getBandHeight()) {
            return;
        }
        coordinate = value;
        timeValue = companion.xToTime(value, getTotalDuration());
        seekPlayerToTime();
        // The handle's left edge is the coordinate minus half its width, mirrored in right-to-left
        // layouts.
        handleRect.offsetTo(toViewX(value - handleRect.width() / 2.0F), handleRect.top);
        updateSplitAdjust();
        invalidate();
    }

    public final void bind(MediaEntity mediaEntity, SimpleVideoPlayer player) {
        this.mediaEntity = mediaEntity;
        this.player = player;
    }

    public final long getTimeValue() {
        return timeValue;
    }

    public final boolean isChecked() {
        return checked;
    }

    public final void shiftByTime(long time) {
        // Converts the time step to a track distance. For example, 100 of 60000 on a 936 px track
        // gives about 1.56 px. The new time is then recomputed from x, so it is truncated rather
        // than exactly +100.
        float offset = CutterView.Companion.timeToX(time, getTotalDuration());
        setCoordinateValue(coordinate + offset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while unchecked, including the exclusion rects.
        if (!checked) {
            return;
        }
        updateExclusionRects();
        drawCenterLine(canvas);
        drawHandle(canvas);
        drawTime(canvas);
    }

    public final void setChecked(boolean value) {
        checked = value;
        // Only the first check places the marker; a later re-check keeps the previous coordinate.
        // `checked` is already true here, so the update below passes its gate.
        if (value && coordinate < 0) {
            // Places the marker now if layout is settled; otherwise it waits for the next layout
            // pass.
            if (ViewCompat.isLaidOut(this) && !isLayoutRequested()) {
                handleRect.offsetTo(handleRect.left, getHeight() - CutterView.Companion.getBandHeight());
                setCoordinateValue(getWidth() / 2.0F);
            } else {
                addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The listener removes itself so the placement runs once.
                        view.removeOnLayoutChangeListener(this);
                        handleRect.offsetTo(handleRect.left,
                                SplitView.this.getHeight() - CutterView.Companion.getBandHeight());
                        setCoordinateValue(SplitView.this.getWidth() / 2.0F);
                    }
                });
            }
        }
    }

    public final void setTouchedScreen(boolean touched) {}

    private final class SplitGestureHandler extends GestureDetector.SimpleOnGestureListener {
        /**
         * Set on down only when the finger lands in the enlarged hit area of the handle.
         */
        private boolean dragging;

        public final void reset() {
            SplitView.this.setTouchedScreen(false);
            dragging = false;
            SplitView.this.invalidate();
        }

        @Override
        public boolean onDown(MotionEvent event) {
            SplitView.this.setTouchedScreen(true);
            dragging = isTouchOnHandle(event);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (dragging) {
                // `distanceX` is the previous x minus the current x, so left-to-right layouts
                // negate it. Right-to-left layouts keep its sign, because the coordinate is stored
                // in left-to-right space.
                float realX = coordinate + (!ExtensionKt.isLayoutRtl(SplitView.this) ? -distanceX : distanceX);
                setCoordinateValue(realX);
                SplitView.this.invalidate();
            }
            // Scrolls that start off the handle are not consumed.
            return dragging;
        }
    }
}
