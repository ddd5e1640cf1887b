package com.selletra.video.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.library.util.AndroidUtilsKt;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer of stickers over the video. It does not take touches from the view tree: the activity
 * hands it every touch through handleTouchEvent (window coordinates). A touch down on a sticker
 * focuses it and dragging moves it; a touch down on one of the focused sticker's corner icons goes
 * to that icon's IconEvent; a touch down elsewhere on the view, or outside it, drops the focus. In
 * edit-text mode the focus stays on the sticker being edited.
 *
 * <p>The view draws only the stickers, so a snapshot of it is what gets burnt into the video. The
 * focus frame and icons are drawn in the parent's overlay, above the stickers on screen.
 */
public class StickerView extends FrameLayout {
    /**
     * Which gesture the current touch drives, set at the touch down and cleared on up or cancel.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ICON = 2;

    private final List<Sticker> stickers = new ArrayList<>();
    private final List<StickerIcon> icons = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final FocusChrome chrome = new FocusChrome();
    private final float minStickerSize;
    /**
     * Reused on every touch, so handling a move does not allocate these.
     */
    private final int[] windowLocation = new int[2];
    private final Rect visibleRect = new Rect();
    private View chromeHost;
    private Sticker focusSticker;
    private boolean editTextMode;

    private int touchMode = MODE_NONE;
    private StickerIcon touchedIcon;
    private final Matrix downMatrix = new Matrix();
    private final PointF downCenter = new PointF();
    private float downX;
    private float downY;
    private float downDistance;
    private float downAngle;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(AndroidUtilsKt.dipToPx(1.5F));
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setShadowLayer(AndroidUtilsKt.dipToPx(1.0F), 0.0F, 0.0F, 0x99000000);
        // Pinch-zoom never shrinks the sticker's shorter side below 16dp.
        minStickerSize = AndroidUtilsKt.dipToPx(16.0F);
    }

    /** Adds the sticker on top, centred (scaled down to half the view if larger), and focuses it. */
    public void addSticker(Sticker sticker) {
        stickers.add(sticker);
        // Before the first layout the view has no size; onSizeChanged places the sticker once it
        // has one.
        if (getWidth() > 0 && getHeight() > 0) {
            place(sticker);
        }
        setFocusSticker(sticker);
        invalidate();
    }

    /** Removes the sticker (and its focus); false when it is null or not here. */
    public boolean remove(Sticker sticker) {
        if (sticker == null || !stickers.remove(sticker)) {
            return false;
        }
        if (focusSticker == sticker) {
            setFocusSticker(null);
        }
        invalidate();
        return true;
    }

    public Sticker getFocusSticker() {
        return focusSticker;
    }

    public void setIcons(List<StickerIcon> icons) {
        this.icons.clear();
        this.icons.addAll(icons);
        // Copied, so later changes to the caller's list do not affect the view.
        chrome.invalidateSelf();
    }

    /** While on, touches cannot move the focus away from the sticker being edited. */
    public void setEditTextMode(boolean editTextMode) {
        this.editTextMode = editTextMode;
        chrome.invalidateSelf();
    }

    /**
     * The sticker's four corners in this view's coordinates as x, y pairs: left-top, right-top,
     * left-bottom, right-bottom. All zero for no sticker.
     */
    public float[] getStickerPoints(Sticker sticker) {
        // Zeros put every icon at the view's origin.
        return sticker != null ? sticker.getMappedBounds() : new float[8];
    }

    /** Mirrors the sticker left to right. */
    public void flip(Sticker sticker) {
        if (sticker != null) {
            sticker.flip();
            invalidate();
        }
    }

    /**
     * Scales and rotates the focused sticker around its centre, from how it was at the touch down
     * to the event's point (used while dragging the zoom icon).
     */
    public void zoomAndRotateFocusSticker(MotionEvent event) {
        Sticker sticker = focusSticker;
        // downDistance is 0 before any touch down, or when the down was exactly on the centre;
        // dividing by it would give Infinity or NaN.
        if (sticker == null || downDistance <= 0.0F) {
            return;
        }
        float distance = distance(downCenter, event.getX(), event.getY());
        // Relative to the touch down: 100px from the centre at down and 150px now gives 1.5.
        float scale = distance / downDistance;
        // Not smaller than minStickerSize on its shorter side, or it could no longer be touched.
        float downScale = scaleOf(downMatrix);
        float shortSide = Math.min(sticker.getWidth(), sticker.getHeight()) * downScale;
        // A zero-size sticker has no short side to protect, so it is not limited.
        if (shortSide > 0.0F && shortSide * scale < minStickerSize) {
            scale = minStickerSize / shortSide;
        }
        Matrix matrix = sticker.getMatrix();
        // Rebuilt from the touch-down matrix on every move, so steps do not pile up.
        matrix.set(downMatrix);
        matrix.postScale(scale, scale, downCenter.x, downCenter.y);
        // Only the difference of angles is used. A jump of atan2 across ±180 still yields the same
        // rotation modulo 360.
        matrix.postRotate(angle(downCenter, event.getX(), event.getY()) - downAngle, downCenter.x, downCenter.y);
        invalidate();
    }

    /**
     * Takes a touch event in window coordinates (as the activity receives it), after the view tree
     * has handled it. Returns true when the touch belongs to a sticker or icon.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        // A hidden view takes no touches, and a gesture cut off by hiding must not resume later.
        if (!isShown()) {
            touchMode = MODE_NONE;
            return false;
        }
        getLocationInWindow(windowLocation);
        // A copy, so the activity's event keeps its window coordinates. It is recycled in finally
        // even if a handler throws.
        MotionEvent local = MotionEvent.obtain(event);
        local.offsetLocation(-windowLocation[0], -windowLocation[1]);
        try {
            return onStickerTouch(event, local);
        } finally {
            local.recycle();
        }
    }

    private boolean onStickerTouch(MotionEvent windowEvent, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reset at each down in case an up or cancel never arrived.
                touchMode = MODE_NONE;
                touchedIcon = null;
                // Only the part of the view that shows counts (it may sit in a scrolled area).
                boolean inside = getGlobalVisibleRect(visibleRect)
                        && visibleRect.contains((int) windowEvent.getX(), (int) windowEvent.getY());
                if (!inside) {
                    // In edit-text mode the focus stays on the sticker being edited.
                    if (!editTextMode) {
                        setFocusSticker(null);
                    }
                    return false;
                }
                // Icons come before stickers because they sit over the focused sticker's corners.
                StickerIcon icon = findIcon(x, y);
                if (icon != null) {
                    touchedIcon = icon;
                    touchMode = MODE_ICON;
                    // findIcon returns null without a focused sticker, so rememberDown has one
                    // here.
                    rememberDown(x, y);
                    if (icon.getIconEvent() != null) {
                        icon.getIconEvent().onActionDown(this, event);
                    }
                    return true;
                }
                // In edit-text mode only the edited sticker can be dragged; taps on the others are
                // ignored.
                Sticker hit = editTextMode
                        ? (focusSticker != null && focusSticker.contains(x, y) ? focusSticker : null)
                        : findSticker(x, y);
                if (!editTextMode) {
                    // A down on empty space inside the view drops the focus.
                    setFocusSticker(hit);
                }
                if (hit != null) {
                    touchMode = MODE_DRAG;
                    rememberDown(x, y);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == MODE_DRAG && focusSticker != null) {
                    Matrix matrix = focusSticker.getMatrix();
                    matrix.set(downMatrix);
                    // The centre is clamped to the view, so a sticker cannot be dragged out of
                    // reach. With its centre at (100, 100) in a view 500 wide, a move of +450 in x
                    // stops the centre at 500.
                    matrix.postTranslate(clamp(downCenter.x + x - downX, 0, getWidth()) - downCenter.x,
                            clamp(downCenter.y + y - downY, 0, getHeight()) - downCenter.y);
                    invalidate();
                    return true;
                }
                // touchedIcon is always set while the mode is MODE_ICON.
                if (touchMode == MODE_ICON && touchedIcon.getIconEvent() != null) {
                    touchedIcon.getIconEvent().onActionMove(this, event);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                int mode = touchMode;
                StickerIcon upIcon = touchedIcon;
                // Cleared before onActionUp, so the callback already sees no gesture in progress.
                touchMode = MODE_NONE;
                touchedIcon = null;
                if (mode == MODE_ICON && upIcon.getIconEvent() != null) {
                    upIcon.getIconEvent().onActionUp(this, event);
                }
                // An up counts as handled only when it ends a gesture that started here.
                return mode != MODE_NONE;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the gesture without calling the icon's onActionUp.
                touchMode = MODE_NONE;
                touchedIcon = null;
                return false;
            default:
                // Other pointer actions are claimed only during a gesture started here.
                return touchMode != MODE_NONE;
        }
    }

    private void rememberDown(float x, float y) {
        downX = x;
        downY = y;
        // Requires a focused sticker.
        downMatrix.set(focusSticker.getMatrix());
        PointF center = focusSticker.getMappedCenter();
        downCenter.set(center.x, center.y);
        downDistance = distance(downCenter, x, y);
        downAngle = angle(downCenter, x, y);
    }

    /** The visible icon of the focused sticker under the point, if any. */
    private StickerIcon findIcon(float x, float y) {
        if (focusSticker == null) {
            return null;
        }
        // Positions are refreshed first because the sticker may have moved since the last draw.
        placeIcons(focusSticker);
        // The last drawn is on top, so it is tried first.
        for (int i = icons.size() - 1; i >= 0; i--) {
            StickerIcon icon = icons.get(i);
            if (icon.isVisible() && icon.contains(x, y)) {
                return icon;
            }
        }
        return null;
    }

    /** The topmost sticker under the point, if any. */
    private Sticker findSticker(float x, float y) {
        // Later stickers are drawn on top, so the list is searched from the end.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    private void setFocusSticker(Sticker sticker) {
        // The overlay is redrawn only on a real change.
        if (focusSticker != sticker) {
            focusSticker = sticker;
            chrome.invalidateSelf();
        }
    }

    private void placeIcons(Sticker sticker) {
        float[] points = getStickerPoints(sticker);
        for (StickerIcon icon : icons) {
            int corner = icon.getCorner();
            // An icon with any other corner value keeps its last position.
            if (corner >= StickerIcon.LEFT_TOP && corner <= StickerIcon.RIGHT_BOTTOM) {
                icon.setPosition(points[corner * 2], points[corner * 2 + 1]);
            }
        }
    }

    /** Centres the sticker, scaled down so it takes at most half the view's width and height. */
    private void place(Sticker sticker) {
        float width = sticker.getWidth();
        float height = sticker.getHeight();
        float scale = 1.0F;
        if (width > 0.0F && height > 0.0F) {
            // A view of 1000x800 and a sticker of 1200x300 give min(500/1200, 400/300) = 0.4167.
            // The sticker becomes 500x125 at (250, 337.5). A smaller sticker keeps scale 1.
            scale = Math.min(1.0F, Math.min(getWidth() * 0.5F / width, getHeight() * 0.5F / height));
        }
        Matrix matrix = sticker.getMatrix();
        // setScale discards any earlier move, scale or rotation.
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - width * scale) / 2.0F, (getHeight() - height * scale) / 2.0F);
        sticker.placed = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stickers added before the first layout are placed once there is a size.
        if (w > 0 && h > 0) {
            for (Sticker sticker : stickers) {
                if (!sticker.placed) {
                    // A text sticker sized before layout had no width limit, so it is fitted to
                    // the real width before placing.
                    if (sticker instanceof TextSticker) {
                        ((TextSticker) sticker).resizeText();
                    }
                    place(sticker);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (chromeHost != null) {
            // Overlay content is drawn in the parent's coordinates, so the chrome spans the whole
            // parent.
            chrome.setBounds(0, 0, chromeHost.getWidth(), chromeHost.getHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Stickers are drawn after any child views, so they sit above them.
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Called from the super constructor before the fields exist.
        if (chrome != null) {
            chrome.invalidateSelf();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getParent() instanceof ViewGroup) {
            chromeHost = (View) getParent();
            // The parent's overlay draws above all its children. It is not part of this view's own
            // drawing, so a snapshot of this view leaves the frame out.
            chromeHost.getOverlay().add(chrome);
            // Software drawing skips the overlay of a view that does not draw itself.
            chromeHost.setWillNotDraw(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (chromeHost != null) {
            // Taken off the parent's overlay before detaching, so the parent keeps no drawable
            // that reads this view.
            chromeHost.getOverlay().remove(chrome);
            chromeHost = null;
        }
        super.onDetachedFromWindow();
    }

    private void drawFocusChrome(Canvas canvas) {
        Sticker sticker = focusSticker;
        // The overlay belongs to the parent, so hiding this view alone would not hide the frame.
        if (sticker == null || !isShown()) {
            return;
        }
        canvas.save();
        // Moves from the parent's coordinates to this view's; getX and getY include any
        // translation.
        canvas.translate(getX(), getY());
        float[] p = getStickerPoints(sticker);
        // The frame runs left-top, right-top, right-bottom, left-bottom, then back.
        canvas.drawLine(p[0], p[1], p[2], p[3], borderPaint);
        canvas.drawLine(p[2], p[3], p[6], p[7], borderPaint);
        canvas.drawLine(p[6], p[7], p[4], p[5], borderPaint);
        canvas.drawLine(p[4], p[5], p[0], p[1], borderPaint);
        placeIcons(sticker);
        for (StickerIcon icon : icons) {
            if (icon.isVisible()) {
                icon.draw(canvas);
            }
        }
        canvas.restore();
    }

    private static float scaleOf(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // The length of the mapped x axis, which stays right when rotated. Scale 2 at 90 degrees
        // gives hypot(0, 2) = 2.
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    private static float distance(PointF center, float x, float y) {
        return (float) Math.hypot(x - center.x, y - center.y);
    }

    private static float angle(PointF center, float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - center.y, x - center.x));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Draws the focus frame and icons in the parent's overlay. */
    private final class FocusChrome extends Drawable {
        @Override
        public void draw(Canvas canvas) {
            drawFocusChrome(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and colour filter change only the frame, not the icons.
            borderPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            borderPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Only lines and icons over a transparent area.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
