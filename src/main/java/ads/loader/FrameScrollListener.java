/*
 * Checks a FrameView's visibility on every scroll change and unregisters itself once the view has
 * been found on screen; the view passed in must be a FrameView.
 */
package ads.loader;

import android.view.View;
import android.view.ViewTreeObserver;

/*default*/ final
class FrameScrollListener implements ViewTreeObserver.OnScrollChangedListener {

    final
    View view;

    /*default*/
    FrameScrollListener(View v) {
        view  = v;
    }


    @Override
    public
    void onScrollChanged() {
        AdViewBase<?>.FrameView frameView = (AdViewBase<?>.FrameView) view;
        frameView.checkVisibility();
        if (frameView.visibleOnScreen) view.getViewTreeObserver().removeOnScrollChangedListener(this);
    }
}
