// Stand-in for the Pangle ad SDK (no network): a full-screen "video" ad. showFullScreenVideoAd puts
// a solid rectangle with the word "Ad" and a "Close" control over the whole activity and reports
// onAdShow; a click on it reports onAdVideoBarClick; after a few seconds the video counts as played
// (onVideoComplete); "Close" takes it away (onSkippedVideo first if not played through) -> onAdClose.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class TTFullScreenVideoAd {
    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    /** Length of the imaginary video. */
    static final long VIDEO_MS = 5000;

    private FullScreenVideoAdInteractionListener listener;
    private FrameLayout overlay;
    private boolean shown;
    private boolean completed;
    private boolean closed;
    private final Runnable complete = () -> {
        if (!closed && !completed) {
            completed = true;
            if (listener != null) {
                listener.onVideoComplete();
            }
        }
    };

    TTFullScreenVideoAd() {
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Shows once; a second call, or one on a finishing activity, does nothing. */
    public void showFullScreenVideoAd(Activity activity) {
        if (shown || activity == null || activity.isFinishing()) {
            return;
        }
        shown = true;
        overlay = Placeholder.adBox(activity, 0xFF37474F);
        overlay.setOnClickListener(v -> {
            if (!closed && listener != null) {
                listener.onAdVideoBarClick();
            }
        });
        Placeholder.addControl(overlay, "Close").setOnClickListener(v -> close());
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Placeholder.MAIN.post(() -> {
            if (!closed && listener != null) {
                listener.onAdShow();
            }
        });
        Placeholder.MAIN.postDelayed(complete, VIDEO_MS);
    }

    private void close() {
        if (closed) {
            return;
        }
        Placeholder.MAIN.removeCallbacks(complete);
        if (!completed && listener != null) {
            listener.onSkippedVideo();
        }
        closed = true;
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        if (listener != null) {
            listener.onAdClose();
        }
    }
}
