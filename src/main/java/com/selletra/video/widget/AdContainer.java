package com.selletra.video.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holder that the banner controllers show their ads in; as a FrameLayout it centres the ad view
 * the ad loader adds.
 */
public class AdContainer extends FrameLayout {
    public AdContainer(Context context) {
        // Instances made in code have no XML attributes, so null is passed on.
        this(context, null);
    }

    public AdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
