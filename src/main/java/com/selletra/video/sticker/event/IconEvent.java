package com.selletra.video.sticker.event;

import android.view.MotionEvent;

import com.selletra.video.sticker.StickerView;

/**
 * What a StickerIcon does with the touch that started on it. Events are in StickerView
 * coordinates; the sticker concerned is stickerView.getFocusSticker().
 */
public interface IconEvent {
    /**
     * Called once, when the touch begins on the icon.
     */
    void onActionDown(StickerView stickerView, MotionEvent event);

    /**
     * Called for each move of that same touch, so it may run many times between down and up.
     */
    void onActionMove(StickerView stickerView, MotionEvent event);

    /**
     * Called once, when that touch ends.
     */
    void onActionUp(StickerView stickerView, MotionEvent event);

    /** Base for events that only react to some of the actions; the others do nothing. */
    abstract class Adapter implements IconEvent {
        @Override
        public void onActionDown(StickerView stickerView, MotionEvent event) {
        }

        @Override
        public void onActionMove(StickerView stickerView, MotionEvent event) {
        }

        @Override
        public void onActionUp(StickerView stickerView, MotionEvent event) {
        }
    }
}
