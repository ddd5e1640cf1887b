package com.selletra.video.sticker.event;

import android.view.MotionEvent;

import com.selletra.video.sticker.StickerView;

/**
 * Zooms and rotates the focused sticker around its centre as the icon is dragged: the distance to
 * the centre gives the scale, the direction the angle.
 */
public class DragIconEvent extends IconEvent.Adapter {
    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {
        // Runs on every move of the touch, so the scale and angle follow the finger continuously.
        stickerView.zoomAndRotateFocusSticker(event);
    }
}
