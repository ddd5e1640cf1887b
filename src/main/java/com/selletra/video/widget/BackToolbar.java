package com.selletra.video.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;

/**
 * Toolbar with a back arrow that presses back on its activity. Screens also hand it to the ad
 * controllers as an ad container (it is a ViewGroup).
 */
public class BackToolbar extends Toolbar {
    public BackToolbar(Context context) {
        this(context, null);
    }

    public BackToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The toolbar shows the AppCompat back arrow from the start.
        setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // Goes through onBackPressed, so the screen's back actions run; a screen may replace
        // this listener with its own.
        setNavigationOnClickListener(view -> {
            // Null when no activity is found from this view; the tap then does nothing.
            Activity activity = AndroidUtilsKt.findActivity(this);
            if (activity != null) {
                activity.onBackPressed();
            }
        });
    }
}
