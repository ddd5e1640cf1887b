package com.selletra.video.sticker.event;

import android.view.MotionEvent;

import com.selletra.video.sticker.StickerView;

/** Removes the focused sticker when the icon is released. */
public class CloseIconEvent extends IconEvent.Adapter {
    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        // Acts on release only; down and move do nothing, per the Adapter.
        stickerView.remove(stickerView.getFocusSticker());
    }
}
