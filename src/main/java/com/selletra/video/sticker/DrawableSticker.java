package com.selletra.video.sticker;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Image sticker: draws a drawable at its intrinsic size (StickerView scales it down to fit when
 * it is added).
 */
public class DrawableSticker extends Sticker {
    private final Drawable drawable;

    public DrawableSticker(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public int getWidth() {
        // getIntrinsicWidth returns -1 for a drawable with no intrinsic size. It is clamped to 0,
        // so the box is empty rather than negative.
        return Math.max(drawable.getIntrinsicWidth(), 0);
    }

    @Override
    public int getHeight() {
        return Math.max(drawable.getIntrinsicHeight(), 0);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        // Bounds are set before every draw, so the drawable fills exactly the sticker's own box
        // whatever bounds it had before.
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
    }
}
