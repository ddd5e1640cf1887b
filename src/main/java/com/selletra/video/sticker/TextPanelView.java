/*
 * Builds a vertical panel of a colour label, a row of eight round swatches, a size label and a
 * slider, all created in code. A swatch click sets the bound sticker's colour and moves the accent
 * ring to that swatch; moving the slider sets the text size and refits the sticker's box.
 * setTextSticker binds a sticker, enabling the controls and syncing them to its current colour and
 * size. The IPanelView methods report the trigger view read from the panel attributes and whether
 * the panel is on screen.
 */
package com.selletra.video.sticker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.effective.android.panel.view.panel.IPanelView;
import com.library.util.AndroidUtilsKt;
import com.selletra.video.Styleables;
import com.selletra.videoking.R;

/**
 * Text settings panel, shown by the panel helper in place of the keyboard: a row of colours and a
 * text size slider, applied at once to the text sticker being edited (setTextSticker).
 */
public final class TextPanelView extends LinearLayout implements IPanelView {
    /**
     * Swatch i shows COLORS[i]; a sticker colour not in this list, compared as an exact ARGB int,
     * highlights no swatch.
     */
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, 0xFFF44336, 0xFFFF9800, 0xFFFFEB3B,
            0xFF4CAF50, 0xFF2196F3, 0xFF9C27B0};
    /**
     * Slider progress 0..48 maps to 12..60 sp; for example progress 8 gives 20 sp.
     */
    private static final int MIN_TEXT_SIZE = 12;
    private static final int MAX_TEXT_SIZE = 60;

    private final int triggerViewId;
    private final View[] swatches = new View[COLORS.length];
    private final SeekBar sizeBar;
    private TextSticker textSticker;
    /** Set while the controls are synced from the sticker, so they do not write back. */
    private boolean binding;

    public TextPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The same panel attributes as the emoji panel; index 2 is the view that opens the panel.
        TypedArray t = context.obtainStyledAttributes(attrs, Styleables.panelAttrs);
        triggerViewId = t.getResourceId(2, 0);
        t.recycle();

        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int pad = AndroidUtilsKt.dipToPxRounded(16);
        setPadding(pad, pad, pad, pad);

        addView(label(R.string.watermark_text_color));
        LinearLayout colorRow = new LinearLayout(context);
        colorRow.setOrientation(HORIZONTAL);
        for (int i = 0; i < COLORS.length; i++) {
            // Copied per iteration so each click listener keeps its own colour.
            final int color = COLORS[i];
            View swatch = new View(context);
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(color);
            background.setStroke(AndroidUtilsKt.dipToPxRounded(2), Color.LTGRAY);
            swatch.setBackground(background);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no sticker bound, a click only clears the highlight, since selectColor
                    // needs a sticker to mark any swatch.
                    if (textSticker != null) {
                        textSticker.setTextColor(color);
                    }
                    selectColor(color);
                }
            });
            // Zero width with weight 1 shares the row equally among the eight swatches, each 32 dp
            // tall.
            LayoutParams params = new LayoutParams(0, AndroidUtilsKt.dipToPxRounded(32), 1.0F);
            params.setMargins(AndroidUtilsKt.dipToPxRounded(4), AndroidUtilsKt.dipToPxRounded(8), AndroidUtilsKt.dipToPxRounded(4), AndroidUtilsKt.dipToPxRounded(8));
            colorRow.addView(swatch, params);
            swatches[i] = swatch;
        }
        addView(colorRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        addView(label(R.string.watermark_text_size));
        sizeBar = new SeekBar(context);
        sizeBar.setMax(MAX_TEXT_SIZE - MIN_TEXT_SIZE);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!binding && textSticker != null) {
                    // setTextSize only drops the layout, so resizeText follows to refit the box
                    // around its current centre.
                    textSticker.setTextSize(MIN_TEXT_SIZE + progress);
                    textSticker.resizeText();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(sizeBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Starts unbound, so the controls begin disabled and no swatch is highlighted.
        setTextSticker(null);
    }

    /** Binds the panel to the sticker (null: nothing to edit, the controls are disabled). */
    public void setTextSticker(TextSticker sticker) {
        this.textSticker = sticker;
        binding = true;
        sizeBar.setEnabled(sticker != null);
        for (View swatch : swatches) {
            swatch.setEnabled(sticker != null);
        }
        if (sticker != null) {
            // A 20 sp sticker gives progress 8; the slider keeps out-of-range values within
            // 0..max.
            sizeBar.setProgress(Math.round(sticker.getTextSize()) - MIN_TEXT_SIZE);
            selectColor(sticker.getTextColor());
        } else {
            // Any colour works here: with no sticker, every swatch gets the grey ring.
            selectColor(0);
        }
        binding = false;
    }

    private void selectColor(int color) {
        for (int i = 0; i < COLORS.length; i++) {
            boolean selected = textSticker != null && COLORS[i] == color;
            swatches[i].setSelected(selected);
            ((GradientDrawable) swatches[i].getBackground()).setStroke(AndroidUtilsKt.dipToPxRounded(2), selected ? getContext().getColor(R.color.colorAccent) : Color.LTGRAY);
        }
    }

    private TextView label(int textRes) {
        TextView label = new TextView(getContext());
        label.setText(textRes);
        label.setTextColor(Color.DKGRAY);
        label.setGravity(Gravity.START);
        return label;
    }

    @Override
    public int getBindingTriggerViewId() {
        return triggerViewId;
    }

    @Override
    public boolean isShowing() {
        // False also while an ancestor is hidden, not only this view.
        return isShown();
    }

    @Override
    public boolean isTriggerViewCanToggle() {
        return false;
    }
}
