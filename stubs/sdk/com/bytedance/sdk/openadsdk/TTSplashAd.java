// Stand-in for the Pangle ad SDK (no network): a splash ad whose view is a solid rectangle with the
// word "Ad" and a "Skip" control. Attached to a window it reports onAdShow and starts a countdown;
// a click on it reports onAdClicked; "Skip" reports onAdSkip, the countdown's end onAdTimeOver.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class TTSplashAd {
    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    /** How long the splash stays before it times over by itself. */
    static final long COUNTDOWN_MS = 5000;

    private final Context context;
    private AdInteractionListener listener;
    private FrameLayout view;
    private boolean shown;
    private boolean finished;
    private final Runnable timeOver = () -> finish(false);

    TTSplashAd(Context context) {
        this.context = context;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public View getSplashView() {
        if (view == null) {
            view = Placeholder.adBox(context, 0xFF3F51B5);
            view.setOnClickListener(v -> {
                if (!finished && listener != null) {
                    listener.onAdClicked(v, Placeholder.INTERACTION_TYPE);
                }
            });
            Placeholder.addControl(view, "Skip").setOnClickListener(v -> finish(true));
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (finished) {
                        return;
                    }
                    if (!shown) {
                        shown = true;
                        if (listener != null) {
                            listener.onAdShow(v, Placeholder.INTERACTION_TYPE);
                        }
                    }
                    Placeholder.MAIN.removeCallbacks(timeOver);
                    Placeholder.MAIN.postDelayed(timeOver, COUNTDOWN_MS);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    Placeholder.MAIN.removeCallbacks(timeOver);
                }
            });
        }
        return view;
    }

    private void finish(boolean skipped) {
        if (finished) {
            return;
        }
        finished = true;
        Placeholder.MAIN.removeCallbacks(timeOver);
        if (listener != null) {
            if (skipped) {
                listener.onAdSkip();
            } else {
                listener.onAdTimeOver();
            }
        }
    }
}
