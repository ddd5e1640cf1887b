/*
 * Image span that draws its drawable at a settable alpha, vertically centred between the font's
 * ascent and descent, and makes the line as tall as the image.
 */
package com.selletra.video.emotion;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class EmotionSpan extends ImageSpan {
    private int alpha;

    public EmotionSpan(Drawable drawable, int alpha) {
        super(drawable);
        this.alpha = alpha;
    }

    public EmotionSpan(Drawable drawable, int verticalAlignment, int alpha) {
        super(drawable, verticalAlignment);
        this.alpha = alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        // With y 100, ascent -30, descent 8 and bounds 0 to 40, the top is (108 + 70 - 40) / 2 =
        // 69, so the centre 89 sits midway between 70 and 108.
        int translate = (int) ((y + paint.getFontMetricsInt().descent + y + paint.getFontMetricsInt().ascent - drawable.getBounds().bottom) * 0.5f);
        canvas.save();
        canvas.translate(x, translate);
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = getDrawable();
        Rect rect = drawable.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int textHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;
            int centerY = drHeight / 2;
            int offsetY = textHeight / 4;
            int top = centerY - offsetY;
            // A 40px drawable with 32px-high text gives ascent -28 and descent 12: the line is
            // 40px tall, shifted up by a quarter of the text height.
            fm.ascent = -(centerY + offsetY);
            fm.top = fm.ascent;
            fm.bottom = top;
            fm.descent = top;
        }
        // Width is the right edge of the drawable's bounds.
        return rect.right;
    }
}
