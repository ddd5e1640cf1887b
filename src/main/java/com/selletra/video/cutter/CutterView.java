/*
 * Draws the trim selection over a video timeline and lets the user drag its ends. `bind` supplies
 * the media and player. The `CutterSegment` range is then built from the media's duration, either
 * immediately if the view is laid out or on the first size change. Touches go through a
 * `GestureDetector` to whichever endpoint the range reports under the finger on down. Each draw
 * paints the segment and then darkens the area outside the selection in trim mode, or the
 * selection itself otherwise. The companion maps between x and time across the screen width minus
 * a band on each side.
 */
package com.selletra.video.cutter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.selletra.video.extension.ExtensionKt;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.widget.SimpleVideoPlayer;
import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;
import com.library.util.ColorUtilsKt;
import com.library.util.ResourceUtilKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import java.util.List;

public final class CutterView extends View {
    public static final Companion Companion = new Companion();
    /**
     * 24dp, used both as the height of the top and bottom strips in `onDraw` and as the width of
     * the left and right margins in `xToTime`, `timeToX` and the exclusion rects.
     */
    private static final float bandHeight = AndroidUtilsKt.dipToPx(24.0F);
    private static final int accentTint = ColorUtilsKt.darken(ResourceUtilKt.getColor(R.color.colorAccent), 0.1F);
    /**
     * Always 0 px; it is only read through the companion getter.
     */
    private static final float minGap = AndroidUtilsKt.dipToPx(0.0F);
    /**
     * True from touch down until up or cancel; `pausePlayerIfTouched` reads it.
     */
    private boolean touchedScreen;
    /**
     * Stays null until both `mediaEntity` and a size are known, so every reader null-checks it.
     */
    private CutterSegment range;
    private SimpleVideoPlayer player;
    private MediaEntity mediaEntity;
    /**
     * Chooses clip-out (true) or clip-in (false) in `onDraw`.
     */
    private boolean trimMode = true;
    private final Paint paint;
    /**
     * Lazy, so the rects use the width and height at first access and are reused after that; a
     * later resize does not update them.
     */
    private final Lazy<List<Rect>> exclusionRects;
    private final Path clipPath;

    public CutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setDither(true);
        this.paint = paint;
        // Two full-height strips, each `bandHeight` wide, at the left and right edges. For
        // example, with width 1080 and band 72 they are x 0–72 and 1008–1080.
        exclusionRects = LazyKt.lazy(new Function0<List<Rect>>() {
            @Override
            public List<Rect> invoke() {
                int gapWidth = (int) CutterView.Companion.getBandHeight();
                return CollectionsKt.listOf(
                        new Rect(0, 0, gapWidth, CutterView.this.getHeight()),
                        new Rect(CutterView.this.getWidth() - gapWidth, 0, CutterView.this.getWidth(),
                                CutterView.this.getHeight()));
            }
        });
        initTouchListener();
        clipPath = new Path();
    }

    /**
     * Does nothing while no media is bound, which leaves `range` null.
     */
    private void initRange() {
        MediaEntity mediaEntity = this.mediaEntity;
        if (mediaEntity != null) {
            long duration = mediaEntity.getDuration();
            // Built only once mediaEntity is known: on the first size change, or in bind() when the
            // view is already laid out.
            range = new CutterSegment(this, duration);
        }
    }

    private List<Rect> getGestureExclusionRects() {
        return exclusionRects.getValue();
    }

    /**
     * On down, it asks the parent not to intercept, so a scrolling container cannot take over the
     * drag. On up or cancel, it ends the drag before giving interception back. Every event still
     * goes to the detector.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initTouchListener() {
        final CutterGestureHandler gestureHandler = new CutterGestureHandler();
        final GestureDetector gestureDetector = new GestureDetector(getContext(), gestureHandler);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    CutterView.this.getParent().requestDisallowInterceptTouchEvent(true);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    gestureHandler.endTouch();
                    CutterView.this.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * `setSystemGestureExclusionRects` exists only from API 29, so older devices return early.
     * This runs on every draw.
     */
    private void updateExclusionRects() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return;
        }
        setSystemGestureExclusionRects(getGestureExclusionRects());
    }

    /**
     * If the view is already laid out, the range is rebuilt at once from the new duration.
     * Otherwise `onSizeChanged` builds it later.
     */
    public final void bind(MediaEntity mediaEntity, SimpleVideoPlayer player) {
        this.mediaEntity = mediaEntity;
        this.player = player;
        if (isLaidOut()) {
            initRange();
        }
    }

    /**
     * Null when no player is bound.
     */
    public final Integer getPlayerPosition() {
        SimpleVideoPlayer player = this.player;
        return player != null ? Integer.valueOf(player.getCurrentPosition()) : null;
    }

    /**
     * Only when a touch is in progress and a player is bound does this hide the player's
     * thumbnail; otherwise it does nothing.
     */
    public final void pausePlayerIfTouched() {
        if (touchedScreen) {
            SimpleVideoPlayer player = this.player;
            if (player != null) {
                player.hideThumbnail();
            }
        }
    }

    /**
     * False until the range exists.
     */
    public final boolean isDragging() {
        CutterSegment range = this.range;
        return range != null ? range.isMoved() : false;
    }

    public final boolean isTrim() {
        return trimMode;
    }

    /**
     * The value goes to the player unchanged; no clamping happens here.
     */
    public final void seekPlayer(float value) {
        SimpleVideoPlayer player = this.player;
        if (player != null) {
            player.seekToFraction(value);
        }
    }

    /**
     * Before the range exists, this falls back to (0, media duration), or (0, 0) with no media.
     */
    public final Pair<Long, Long> getRangeTimes() {
        CutterSegment range = this.range;
        if (range != null) {
            return TuplesKt.to(range.getStartTime(), range.getEndTime());
        }
        Long start = 0L;
        MediaEntity mediaEntity = this.mediaEntity;
        return TuplesKt.to(start, mediaEntity != null ? mediaEntity.getDuration() : 0L);
    }

    /**
     * Returns null when no player is bound and `Unit` otherwise, so callers can tell which case
     * ran.
     */
    public final Unit resetPlayerState() {
        SimpleVideoPlayer player = this.player;
        if (player == null) {
            return null;
        }
        player.setPlaying(false);
        return Unit.INSTANCE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateExclusionRects();
        // Clears the previous frame's rectangles while keeping the path's storage.
        clipPath.rewind();
        CutterSegment range = this.range;
        if (range != null) {
            range.draw(canvas, paint);
            RectF cutRect = range.getRect();
            // The clip applied below is undone by the `restore` at the end.
            canvas.save();
            clipPath.addRect(cutRect, Path.Direction.CCW);
            // In trim mode the path holds the selection plus both strips, and clip-out excludes
            // them. The overlay then covers only the area outside the selection between the
            // strips. Otherwise the canvas is clipped to the selection alone, so the overlay
            // covers the selection.
            if (trimMode) {
                // 选区和上下两条边带镂空
                clipPath.addRect(0.0F, 0.0F, getWidth(), bandHeight, Path.Direction.CCW);
                clipPath.addRect(0.0F, getHeight() - bandHeight, getWidth(), getHeight(), Path.Direction.CCW);
                ExtensionKt.clipOutPathCompat(canvas, clipPath);
            } else {
                canvas.clipPath(clipPath);
            }
            // Alpha 200 of 255 gives about 78% opacity.
            canvas.drawColor(ColorUtilsKt.withAlpha(ResourceUtilKt.getColor(R.color.colorPrimary), 200));
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first size change creates the range; later resizes keep the existing one.
        if (range == null) {
            initRange();
        }
    }

    public final void setTouchedScreen(boolean touched) {
        touchedScreen = touched;
    }

    public final void setTrim(boolean isTrim) {
        trimMode = isTrim;
        // Redraws so the overlay switches mode at once.
        invalidate();
    }

    private final class CutterGestureHandler extends GestureDetector.SimpleOnGestureListener {
        /**
         * The endpoint grabbed on down; null when no drag is active.
         */
        private CutterEndpoint activeHandle;

        /**
         * `onDragEnd` is called only if a handle was grabbed, but the view always redraws.
         */
        public final void endTouch() {
            CutterView.this.setTouchedScreen(false);
            if (activeHandle != null) {
                CutterSegment range = CutterView.this.range;
                if (range != null) {
                    range.onDragEnd();
                }
                activeHandle = null;
            }
            CutterView.this.invalidate();
        }

        @Override
        public boolean onDown(MotionEvent event) {
            CutterView.this.setTouchedScreen(true);
            CutterSegment range = CutterView.this.range;
            CutterEndpoint endpoint = range != null ? range.findTouchedEndpoint(event) : null;
            // A down that misses both endpoints leaves the previous value, which `endTouch` has
            // normally cleared on up or cancel.
            if (endpoint != null) {
                activeHandle = endpoint;
            }
            // Returning true claims the gesture, so the detector delivers later scroll events.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            CutterEndpoint handle = activeHandle;
            // `distanceX` is the previous x minus the current x, so it is negated. A finger moving
            // 10 px right gives -10, and the handle moves by +10. With no grabbed handle this
            // returns false.
            return handle != null && handle.moveBy(-distanceX);
        }
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Maps x linearly over the track between the two side bands, using screen width rather
         * than view width. For example, with screen 1080 and band 72 the track is 936 px. Then x =
         * 540 gives 468/936 = 0.5 of the duration.
         */
        public final long xToTime(float x, long duration) {
            return (long) ((x - getBandHeight()) / (AndroidUtilsKt.getScreenWidth() - getBandHeight() * 2) * duration);
        }

        public final float timeToX(long time, long duration) {
            // This is the inverse of `xToTime` without adding the band offset, so it returns a
            // distance along the track. For example, half the duration gives 468 on a 936 px
            // track.
            return (float) time / duration * (AndroidUtilsKt.getScreenWidth() - getBandHeight() * 2);
        }

        public final int getAccentTint() {
            return accentTint;
        }

        // 左右2边预留带宽用于手势调节
        public final float getBandHeight() {
            return bandHeight;
        }

        public final float getMinGap() {
            return minGap;
        }
    }
}
