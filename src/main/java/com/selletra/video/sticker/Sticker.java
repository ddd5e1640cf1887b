package com.selletra.video.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Something StickerView draws over the video: content of getWidth() x getHeight() in its own
 * coordinates, placed in the view by its matrix (move, scale, rotate) and optionally mirrored
 * horizontally around its centre.
 */
public abstract class Sticker {
    private final Matrix matrix = new Matrix();
    /**
     * Kept as a field, so hit tests do not allocate a matrix each time.
     */
    private final Matrix inverse = new Matrix();
    private boolean flippedHorizontally;
    /** False until StickerView has given the sticker its first place (needs the view's size). */
    boolean placed;

    public abstract int getWidth();

    public abstract int getHeight();

    /** Draws the content in the sticker's own coordinates, (0, 0) to (width, height). */
    protected abstract void drawContent(Canvas canvas);

    /** Maps the sticker's own coordinates into the StickerView's. */
    public Matrix getMatrix() {
        return matrix;
    }

    /** Mirrors the content left to right (again to undo). */
    public void flip() {
        flippedHorizontally = !flippedHorizontally;
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        if (flippedHorizontally) {
            // Mirrors in the sticker's own coordinates around its centre, after the matrix. With
            // width 100, x 10 draws at 90. The box and its corners do not move, so bounds and hit
            // tests can ignore the flip.
            canvas.scale(-1.0F, 1.0F, getWidth() / 2.0F, getHeight() / 2.0F);
        }
        drawContent(canvas);
        canvas.restore();
    }

    /** The four corners in the sticker's own coordinates: left-top, right-top, left-bottom, right-bottom. */
    public float[] getBounds() {
        float width = getWidth();
        float height = getHeight();
        return new float[]{0.0F, 0.0F, width, 0.0F, 0.0F, height, width, height};
    }

    /** The four corners (as in getBounds) mapped into the StickerView's coordinates. */
    public float[] getMappedBounds() {
        float[] points = getBounds();
        // Maps in place; getBounds returns a fresh array each call, so the caller owns the result.
        matrix.mapPoints(points);
        return points;
    }

    public PointF getMappedCenter() {
        float[] center = {getWidth() / 2.0F, getHeight() / 2.0F};
        matrix.mapPoints(center);
        return new PointF(center[0], center[1]);
    }

    /** Whether the point (in StickerView coordinates) lies on the sticker. */
    public boolean contains(float x, float y) {
        // A matrix with zero scale cannot be inverted; such a sticker has no area to hit.
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        // Edges count as inside.
        return point[0] >= 0.0F && point[0] <= getWidth() && point[1] >= 0.0F && point[1] <= getHeight();
    }

    /**
     * Keeps the sticker's centre where it is on screen when its content size changes from
     * oldWidth x oldHeight to the current size.
     */
    protected void keepCenter(int oldWidth, int oldHeight) {
        // preTranslate works in the sticker's own units, so any scale and rotation apply to the
        // shift too. Growing from 100x40 to 140x40 shifts by (-20, 0) own units, and the centre
        // stays put on screen.
        matrix.preTranslate((oldWidth - getWidth()) / 2.0F, (oldHeight - getHeight()) / 2.0F);
    }
}
