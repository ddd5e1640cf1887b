package com.selletra.video.sticker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.DynamicDrawableSpan;
import android.util.TypedValue;

import com.library.util.AndroidUtilsKt;
import com.selletra.video.emotion.Emotion;

/**
 * Text sticker of the StickerView it is made for: centred lines of text, emoticon tags drawn as
 * their images at the text size. setText and the style setters keep the box; resizeText fits the
 * box to the text again (wrapping at 80% of the view's width), keeping its centre in place.
 */
public class TextSticker extends Sticker {
    private final StickerView stickerView;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int padding;
    /**
     * Never null; setText turns null into an empty string.
     */
    private String text = "";
    private float textSizeSp;
    private StaticLayout layout;
    private int width;
    private int height;

    public TextSticker(StickerView stickerView) {
        this.stickerView = stickerView;
        this.padding = AndroidUtilsKt.dipToPxRounded(6);
        paint.setColor(Color.WHITE);
        setTextSize(20.0F);
        // Before the view has a width the text is not wrapped. onSizeChanged refits the sticker
        // before placing it.
        resizeText();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        stickerView.invalidate();
    }

    public int getTextColor() {
        return paint.getColor();
    }

    /** Text size in sp; resizeText applies it to the box. */
    public void setTextSize(float sizeSp) {
        this.textSizeSp = sizeSp;
        // Converted from sp with the display metrics, so the text follows the user's font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                stickerView.getResources().getDisplayMetrics()));
        // drawContent rebuilds the layout within the current box until resizeText fits the box
        // again.
        layout = null;
        stickerView.invalidate();
    }

    public float getTextSize() {
        return textSizeSp;
    }

    /** Keeps a plain copy of the text (the caller may go on editing what it passed). */
    public void setText(CharSequence text) {
        // toString drops any spans; emoticons are added again from their tags when drawn.
        this.text = text != null ? text.toString() : "";
        layout = null;
        stickerView.invalidate();
    }

    public CharSequence getText() {
        return text;
    }

    public boolean hasText() {
        // Text of only whitespace counts as empty.
        return text.trim().length() > 0;
    }

    /** Fits the box to the text at the current size; the centre stays where it was. */
    public void resizeText() {
        int oldWidth = width;
        int oldHeight = height;
        CharSequence display = displayText();
        int textWidth = (int) Math.ceil(Layout.getDesiredWidth(display, paint));
        // With a view 1000px wide and an 18px padding, the text wraps at 800 - 36 = 764px.
        int maxWidth = (int) (stickerView.getWidth() * 0.8F) - 2 * padding;
        // Zero or less means no width yet, so the text is not capped.
        if (maxWidth > 0 && textWidth > maxWidth) {
            textWidth = maxWidth;
        }
        // An empty sticker still gets a box one text size wide, so it can be seen and moved.
        textWidth = Math.max(textWidth, (int) paint.getTextSize());
        layout = makeLayout(display, textWidth);
        width = textWidth + 2 * padding;
        height = layout.getHeight() + 2 * padding;
        // An unplaced sticker gets its position from StickerView, so there is no centre to keep
        // yet.
        if (placed) {
            // Uses the size read before width and height changed.
            keepCenter(oldWidth, oldHeight);
        }
        stickerView.invalidate();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (layout == null) {
            // Text or size changed without resizeText: wrap within the current box.
            layout = makeLayout(displayText(), Math.max(width - 2 * padding, 1));
        }
        canvas.save();
        canvas.translate(padding, padding);
        layout.draw(canvas);
        canvas.restore();
    }

    private CharSequence displayText() {
        // Emoticon images are drawn at the text size in pixels, rounded.
        return Emotion.companion.applyEmotionSpans(text, DynamicDrawableSpan.ALIGN_BOTTOM, Math.round(paint.getTextSize()));
    }

    private StaticLayout makeLayout(CharSequence display, int layoutWidth) {
        // Includes the font's top and bottom padding, so tall glyphs and images are not clipped at
        // the box edges.
        return StaticLayout.Builder.obtain(display, 0, display.length(), paint, layoutWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(true)
                .build();
    }
}
