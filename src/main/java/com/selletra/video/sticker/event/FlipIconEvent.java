package com.selletra.video.sticker.event;

import android.view.MotionEvent;

import com.selletra.video.sticker.StickerView;

/** Mirrors the focused sticker left to right when the icon is released. */
public class FlipIconEvent extends IconEvent.Adapter {
    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        // Acts on release only, so one tap flips once rather than on every move.
        stickerView.flip(stickerView.getFocusSticker());
    }
}
