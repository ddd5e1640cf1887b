// Stand-in for the Pangle ad SDK (no network, no real ads): shared helpers that build the
// placeholder ad views (one solid rectangle with the word "Ad") and post answers on the main Looper.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

final class Placeholder {
    /** Interaction type reported with clicks and shows (a plain landing-page ad). */
    static final int INTERACTION_TYPE = 2;

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Placeholder() {
    }

    /** A solid rectangle of the given colour with a large white "Ad" in its centre. */
    static FrameLayout adBox(Context context, int colour) {
        FrameLayout box = new FrameLayout(context);
        box.setBackgroundColor(colour);
        box.setClickable(true);
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        box.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return box;
    }

    /** A small white-on-dark control (e.g. "Skip", "Close") in the top-right corner of the box. */
    static TextView addControl(FrameLayout box, String text) {
        Context context = box.getContext();
        TextView control = new TextView(context);
        control.setText(text);
        control.setTextColor(Color.WHITE);
        control.setBackgroundColor(0xCC000000);
        control.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int pad = dp(context, 6);
        control.setPadding(pad * 2, pad, pad * 2, pad);
        control.setClickable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        params.setMargins(pad, pad, pad, pad);
        box.addView(control, params);
        return control;
    }

    static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
