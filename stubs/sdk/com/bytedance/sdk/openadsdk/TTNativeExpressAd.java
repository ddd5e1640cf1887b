// Stand-in for the Pangle ad SDK (no network): an express banner. render() answers on the main
// Looper with onRenderSuccess(view, width, height) (dp), the view being a solid rectangle with the
// word "Ad" at the accepted size; attached it reports onAdShow, clicked onAdClicked; its "X"
// control reports to the dislike callback (onShow, then onSelected); destroy() detaches it.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The sizes are fixed when the ad is built, with a non-positive width or height falling back to
 * 320 by 50 dp. The view is built once and reused. onAdShow is reported only on its first attach.
 * After destroy(), neither render nor clicks report anything.
 */
public final class TTNativeExpressAd {
    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String message, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    private final Context context;
    private final float widthDp;
    private final float heightDp;
    private ExpressAdInteractionListener listener;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;
    private FrameLayout view;
    private boolean shown;
    private boolean destroyed;

    TTNativeExpressAd(Context context, float widthDp, float heightDp) {
        this.context = context;
        this.widthDp = widthDp > 0 ? widthDp : 320f;
        this.heightDp = heightDp > 0 ? heightDp : 50f;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        this.dislikeCallback = callback;
    }

    public void render() {
        Placeholder.MAIN.post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            listener.onRenderSuccess(view(), widthDp, heightDp);
        });
    }

    public void destroy() {
        destroyed = true;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private View view() {
        if (view == null) {
            view = Placeholder.adBox(context, 0xFF00796B);
            view.setLayoutParams(new ViewGroup.LayoutParams(Placeholder.dp(context, widthDp),
                    Placeholder.dp(context, heightDp)));
            view.setOnClickListener(v -> {
                if (!destroyed && listener != null) {
                    listener.onAdClicked(v, Placeholder.INTERACTION_TYPE);
                }
            });
            Placeholder.addControl(view, "X").setOnClickListener(v -> {
                if (!destroyed && dislikeCallback != null) {
                    dislikeCallback.onShow();
                    dislikeCallback.onSelected(0, "Not interested");
                }
            });
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (!shown && !destroyed && listener != null) {
                        shown = true;
                        listener.onAdShow(v, Placeholder.INTERACTION_TYPE);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
        return view;
    }
}
