/*
 * Draws a three-part pill-shaped handle for one end point of a video cutter and turns touches on
 * it into end-point actions. The touch listener passes events to a GestureDetector. Its listener
 * highlights the pressed region with a gradient. A quick tap on an edge moves the bound end point
 * by 100, back for the left edge and forward for the right. Holding an edge repeats that move
 * every 150 ms through a Runnable that reposts itself, and a center tap calls the end point's
 * center handler. Releasing clears the highlight and stops the repeat.
 */
package com.selletra.video.cutter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selletra.video.analytics.AnalyticsKt;
import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;
import com.library.util.ResourceUtilKt;

public final class CutterEndpointView
    extends View {

    /**
     * Hit regions and arrow anchors, set in onMeasure at fixed dp sizes from the top-left corner
     * and independent of the final laid-out size.
     */
    private final RectF leftRect = new RectF();
    private final RectF centerRect = new RectF();
    private final RectF rightRect = new RectF();
    private String label;
    /**
     * Gradient picked in onDown for the pressed region; null means nothing is pressed, which draws
     * the solid plainDrawable.
     */
    @Nullable
    private Drawable currentDrawable;
    /**
     * Installed as the view background in the constructor, so calling invalidateSelf on it
     * repaints the view.
     */
    private final EndPointDrawable backgroundDrawable = new EndPointDrawable();
    @Nullable
    private CutterEndpoint endPoint;
    /**
     * A single shared Runnable; scheduleDelayed removes any pending post before reposting, so at
     * most one repeat is queued.
     */
    private final DelayedAction delayedAction = new DelayedAction();
    private final TapListener tapListener = new TapListener();
    private final static int primaryColor = ResourceUtilKt.getColor(R.color.colorPrimary);
    private final static int accentColor = ResourceUtilKt.getColor(R.color.colorAccent);
    /**
     * Handle layout in pixels: left 36dp, center 56dp and right 36dp, for a preferred size of
     * 128dp by 32dp.
     */
    private final static float sideWidth = AndroidUtilsKt.dipToPx(36f);
    private final static float centerWidth = AndroidUtilsKt.dipToPx(56f);
    private final static float handleHeight = AndroidUtilsKt.dipToPx(32f);
    private final static float cornerRadius = AndroidUtilsKt.dipToPx(16f);

    public CutterEndpointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final GestureDetector gestureDetector = new GestureDetector(context, tapListener);
        // Raw events are seen before the detector, so up and cancel end the repeat and highlight
        // even when the detector reports no tap.
        setOnTouchListener((View v, MotionEvent event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    tapListener.onTouchReleased();
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Keeps a scrolling parent from taking over the gesture while an edge is held;
                    // up or cancel releases it again.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                default:
                    break;
            }
            // onDown returns true, so the detector consumes the whole stream and onSingleTapUp can
            // fire.
            return gestureDetector.onTouchEvent(event);
        });
        setBackground(backgroundDrawable);

    }

    private boolean isTouchingCenter(MotionEvent event) {
        return centerRect.contains(event.getX(), event.getY());
    }

    private boolean isTouchingRight(MotionEvent event) {
        return rightRect.contains(event.getX(), event.getY());
    }

    private boolean isTouchingLeft(MotionEvent event) {
        return leftRect.contains(event.getX(), event.getY());
    }

    /**
     * Starts the hold-to-repeat chain with the first nudge 150 ms later; clears the suppressed
     * flag left by the last release, or the chain would stop after one run.
     */
    private void scheduleDelayed(boolean isLeft) {
        cancelDelayed();
        delayedAction.setLeftEdge(isLeft);
        delayedAction.setSuppressed(false);
        postDelayed(delayedAction, 150L);
    }

    private void cancelDelayed() {
        removeCallbacks(delayedAction);
    }

    /**
     * Looks up the cutter by id in the host activity on every call; null when no activity is found
     * or it has no such view.
     */
    @Nullable
    private CutterView getCutter() {
        Activity activity = AndroidUtilsKt.findActivity(this);
        return activity == null ? null : activity.findViewById(R.id.cutter_view);
    }

    private final class TapListener
        extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            CutterView cutter = getCutter();
            if (cutter != null) {
                cutter.setTouchedScreen(true);
            }
            // Checked left, then right, then center; a touch outside all three keeps the previous
            // drawable and schedules nothing.
            if (e != null && isTouchingLeft(e)) {
                currentDrawable = primaryToAccentDrawable;
                scheduleDelayed(true);
            } else if (e != null && isTouchingRight(e)) {
                currentDrawable = accentToPrimaryDrawable;
                scheduleDelayed(false);
            } else if (e != null && isTouchingCenter(e)) {
                currentDrawable = symmetricGradientDrawable;
            }
            backgroundDrawable.invalidateSelf();
            return true;
        }

        /**
         * For an edge, the press length decides: under 150 ms the repeat never ran, so one nudge
         * is applied here; otherwise the repeat has already moved the point.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            playSoundEffect(SoundEffectConstants.CLICK);
            boolean tapCenter = e != null && isTouchingCenter(e);
            if (tapCenter) {
                handleCenterClick();
            } else if (e == null || e.getEventTime() - e.getDownTime() < 150L) {
                // Anything that is not center or left, including the right edge and a null event,
                // nudges forward; an edge held 150 ms or more has already nudged by repeat.
                applyNudge(e != null && isTouchingLeft(e));
            }
            // Any tap outside the center region, including a null event, is logged as Edge.
            AnalyticsKt.logEventDefault("Click EndPoint " + (tapCenter ? "Center" : "Edge"));
            return true;
        }

        /**
         * Runs from the raw listener on up or cancel, so the highlight and repeat also stop after
         * a scroll or long press.
         */
        void onTouchReleased() {
            CutterView cutter = getCutter();
            if (cutter != null) {
                cutter.setTouchedScreen(false);
            }
            // The flag stops run from reposting and the removal drops the pending post;
            // scheduleDelayed clears the flag on the next press.
            delayedAction.setSuppressed(true);
            currentDrawable = null;
            cancelDelayed();
            backgroundDrawable.invalidateSelf();
        }
    }

    private void applyNudge(boolean isLeft) {
        // Fixed step of 100, negative for the left edge; nothing happens while no end point is
        // bound.
        long time = isLeft ? -100 : 100;
        if (endPoint != null) {
            endPoint.moveByTime(time);
        }
    }

    private void handleCenterClick() {
        if (endPoint != null) {
            endPoint.onCenterClicked();
        }
    }

    // Keeps nudging the end point while an edge stays pressed.
    private final class DelayedAction
        implements Runnable {
        private boolean leftEdge = true;
        private boolean suppressed;

        public DelayedAction() {
        }

        public void setSuppressed(boolean suppressed) {
            this.suppressed = suppressed;
        }

        public void setLeftEdge(boolean leftEdge) {
            this.leftEdge = leftEdge;
        }

        /**
         * Nudges, then reposts every 150 ms until suppressed: a 500 ms hold ticks at 150, 300 and
         * 450 ms, three nudges.
         */
        @Override
        public void run() {
            playSoundEffect(SoundEffectConstants.CLICK);
            applyNudge(leftEdge);
            if (!suppressed) {
                scheduleDelayed(leftEdge);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Regions sit side by side: left 0 to 36dp, center 36 to 92dp, right 92 to 128dp, all 32dp
        // tall.
        leftRect.set(0f, 0f, sideWidth, handleHeight);
        centerRect.set(leftRect.right, leftRect.top, leftRect.right + centerWidth, leftRect.bottom);
        rightRect.set(centerRect.right, centerRect.top, centerRect.right + sideWidth, centerRect.bottom);
        int width = (int) (leftRect.width() + centerRect.width() + rightRect.width());
        int height = (int) handleHeight;
        // resolveSize lets an exact or at-most parent spec override the 128dp by 32dp preference.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec));
    }

    @Nullable
    public CutterEndpoint getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(@Nullable CutterEndpoint endPoint) {
        this.endPoint = endPoint;
        // A null end point disables nudges and center clicks but keeps the last label and does not
        // redraw.
        if (endPoint != null) {
            label = endPoint.getLabel();
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending repeat so it cannot nudge the end point after the view leaves the
        // window.
        cancelDelayed();
        super.onDetachedFromWindow();
    }

    /**
     * Paints in layers (gradient, left arrow, label, right arrow) instead of a shape; its white
     * anti-aliased paint also draws the label.
     */
    private final class EndPointDrawable
        extends ShapeDrawable {

        EndPointDrawable() {
            final Paint paint = getPaint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(Color.WHITE);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            drawCurrentDrawable(canvas);
            drawMirroredArrow(canvas);
            drawLabel(canvas, getPaint());
            drawRightArrow(canvas);
        }

        @Override
        public boolean isAutoMirrored() {
            return true;
        }
    }

    private void drawCurrentDrawable(@NonNull Canvas canvas) {
        Drawable adjustedDrawable = currentDrawable == null
            ? plainDrawable
            : currentDrawable;
        drawWithBounds(adjustedDrawable, canvas);
    }

    private void drawWithBounds(@NonNull Drawable adjustedDrawable, @NonNull Canvas canvas) {
        // The gradient drawables are static and shared by every instance, so bounds are set again
        // on each draw.
        adjustedDrawable.setBounds(0, 0, getWidth(), getHeight());
        adjustedDrawable.draw(canvas);
    }

    private void drawMirroredArrow(@NonNull Canvas canvas) {
        canvas.save();
        // Flips horizontally around the left region's center so the right-pointing arrow points
        // left in place; restore undoes the flip before the label.
        canvas.scale(-1f, 1f, leftRect.centerX(), leftRect.centerY());
        companion.drawBitmapInRect(canvas, leftRect);
        canvas.restore();
    }

    private void drawLabel(@NonNull Canvas canvas, @NonNull Paint paint) {
        if (label != null) {
            paint.setTextSize(AndroidUtilsKt.spToPx(12f));
            float measureText = paint.measureText(label);
            final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Baseline = (height - top - bottom) / 2, with top negative; for height 32, top -12
            // and bottom 3 it is 20.5, so glyphs span 8.5 to 23.5, centered.
            canvas.drawText(label, (getWidth() - measureText) / 2f, (getHeight() - fontMetrics.top -
                fontMetrics.bottom) / 2f, paint);
        }
    }

    private void drawRightArrow(@NonNull Canvas canvas) {
        companion.drawBitmapInRect(canvas, rightRect);
    }

    private final static Bitmap arrowBitmap = ResourceUtilKt.decodeBitmap(R.drawable.icon_arrow_right, null);
    /**
     * Scratch rectangle shared by all instances; it is reset on each use.
     */
    private final static RectF drawBounds = new RectF();
    private final static GradientDrawable plainDrawable;
    private final static GradientDrawable primaryToAccentDrawable;
    private final static GradientDrawable symmetricGradientDrawable;
    private final static GradientDrawable accentToPrimaryDrawable;

    public final static class Companion {
        private Companion() {
        }

        private void drawBitmapInRect(@NonNull Canvas canvas, @NonNull RectF rect) {
            drawBounds.setEmpty();
            // An empty rect moved to the region center, then inset by minus half the bitmap size:
            // a 24 by 24 bitmap centered at (18, 16) fills 6,4 to 30,28.
            drawBounds.offsetTo(rect.centerX(), rect.centerY());
            drawBounds.inset(-(float) arrowBitmap.getWidth() / 2f, -(float) arrowBitmap
                .getHeight() / 2f);
            canvas.drawBitmap(arrowBitmap, null, drawBounds, null);
        }
    }

    public final static Companion companion = new Companion();

    static {
        // Static fields declared above are initialized first in textual order, so the colors and
        // corner radius are ready here.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(primaryColor);
        plainDrawable = drawable;
        // RIGHT_LEFT with primary then accent puts accent at the left end for a left press; the
        // reversed pair below lights the right end, and the three-stop gradient lights the center.
        primaryToAccentDrawable = new GradientDrawable(GradientDrawable
            .Orientation
            .RIGHT_LEFT, new int[]{primaryColor, accentColor});
        primaryToAccentDrawable.setCornerRadius(cornerRadius);
        symmetricGradientDrawable = new GradientDrawable(GradientDrawable
            .Orientation
            .LEFT_RIGHT, new int[]{primaryColor, accentColor, primaryColor});
        symmetricGradientDrawable.setCornerRadius(cornerRadius);
        accentToPrimaryDrawable = new GradientDrawable(GradientDrawable
            .Orientation
            .RIGHT_LEFT, new int[]{accentColor, primaryColor});
        accentToPrimaryDrawable.setCornerRadius(cornerRadius);
    }

}
