/*
 * Runs one visibility check on the first layout change of a FrameView and then unregisters itself,
 * leaving later checks to scroll events.
 */
package ads.loader;

import android.view.View;

/*default*/ final
class FrameLayoutChangeListener implements View.OnLayoutChangeListener {

    final
    View view;

    /*default*/
    FrameLayoutChangeListener(View v) {
        view = v;
    }


    @Override
    public
    void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ((AdViewBase<?>.FrameView) view).checkVisibility();
        view.removeOnLayoutChangeListener(this);
    }
}
