package com.selletra.video.sticker;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.library.util.AndroidUtilsKt;
import com.selletra.video.sticker.event.IconEvent;

/**
 * A round button StickerView draws on one corner of the focused sticker; touches on it go to its
 * IconEvent instead of moving the sticker. A VisibleCondition can hide it.
 */
public class StickerIcon {
    /**
     * The corner values double as indexes into the corner pairs of getBounds: x at corner * 2, y
     * at corner * 2 + 1.
     */
    public static final int LEFT_TOP = 0;
    public static final int RIGHT_TOP = 1;
    public static final int LEFT_BOTTOM = 2;
    public static final int RIGHT_BOTTOM = 3;

    private final Drawable drawable;
    private final int corner;
    private final float radius;
    private IconEvent iconEvent;
    private VisibleCondition visibleCondition;
    /**
     * The icon sits at (0, 0) until setPosition. StickerView positions the icons before each hit
     * test and draw.
     */
    private float x;
    private float y;

    /** @param corner where on the sticker the icon sits: LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM or RIGHT_BOTTOM */
    public StickerIcon(Drawable drawable, int corner) {
        this.drawable = drawable;
        this.corner = corner;
        // A radius of 12dp, so the icon is drawn 24dp across.
        this.radius = AndroidUtilsKt.dipToPx(12.0F);
    }

    public int getCorner() {
        return corner;
    }

    public IconEvent getIconEvent() {
        return iconEvent;
    }

    public void setIconEvent(IconEvent iconEvent) {
        this.iconEvent = iconEvent;
    }

    public void setVisibleCondition(VisibleCondition visibleCondition) {
        this.visibleCondition = visibleCondition;
    }

    /** Visible unless a condition is set and says no. */
    public boolean isVisible() {
        // The condition is asked on every call, so its answer may change between draws.
        return visibleCondition == null || visibleCondition.isVisible();
    }

    /** Centres the icon on the given point (StickerView coordinates). */
    void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    void draw(Canvas canvas) {
        if (drawable != null) {
            // Bounds are rounded to whole pixels around the centre. Without a drawable nothing is
            // drawn, yet contains still reports hits.
            drawable.setBounds(Math.round(x - radius), Math.round(y - radius), Math.round(x + radius), Math.round(y + radius));
            drawable.draw(canvas);
        }
    }

    /** Whether a touch at the point hits the icon (with a little slop around it). */
    boolean contains(float touchX, float touchY) {
        // The hit circle is 1.4 times the radius: about 16.8dp from the centre with the 12dp
        // radius.
        float reach = radius * 1.4F;
        float dx = touchX - x;
        float dy = touchY - y;
        // Squared distances avoid a square root.
        return dx * dx + dy * dy <= reach * reach;
    }

    /** Decides, each time the icons are drawn or touched, whether this icon shows. */
    public interface VisibleCondition {
        boolean isVisible();
    }
}
