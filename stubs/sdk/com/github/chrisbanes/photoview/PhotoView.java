// Stands in for PhotoView (com.github.chrisbanes.photoview.PhotoView), which no registry serves.
// A small working replacement with only the members this project calls.
package com.github.chrisbanes.photoview;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/** An ImageView that shows its whole image centred in the view (no zooming in the stand-in). */
public class PhotoView extends AppCompatImageView {
    /**
     * Only this constructor exists, unlike PhotoView, which also has the AttributeSet constructors
     * that XML layout inflation needs.
     */
    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
