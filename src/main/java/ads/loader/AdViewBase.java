/*
 * Base for an ad view: bindTo records the key and data, adds a FrameView wrapper to the holder and
 * lets the subclass fill it through bindAdView. The wrapper sends a show event the first time it
 * is found on screen after layout or scroll, and a close event when it leaves the window, both
 * through AdEventHandler under the ad key. Window focus changes reach subclasses and, when a focus
 * guard is present, may empty and hide the wrapper.
 */
package ads.loader;

import static com.library.util.AndroidUtilsKt.getScreenHeight;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ads.R;
import ads.AdFrameColor;

import com.library.util.ResourceUtilKt;

import kotlin.jvm.functions.Function0;

public abstract
class AdViewBase<AdData> {

    public static final
    Companion companion = new Companion();

    /**
     * Static and shared by all ad views; exposed through Companion.getFocusGuard.
     */
    private static
    Function0<Boolean> focusGuard;

    private final
    boolean frameEnabled;

    private
    String key;

    private
    AdData adData;

    {
        // Fixed to true here; subclasses change framing by overriding isFrameEnabled.
        frameEnabled = true;
    }

    protected
    boolean isFrameEnabled() { return frameEnabled; }

    public final
    void setLayoutName(String layoutName) {}

    protected abstract
    boolean bindAdView(ViewGroup holder, AdData adData, FrameConfig bindConfig);

    protected
    void onFocusChanged(boolean gainedFocus, AdData adData) {}

    protected
    void onAdClosed(AdData adData) {
        // This also makes AdEventHandler drop the listener for the key, so overrides should keep
        // the super call to preserve the close event.
        AdEventHandler.instance.sendClose(key);
    }

    public
    boolean bindTo(ViewGroup holder, String key, AdData data, FrameConfig bindConfig) {
        // Stored before binding because the show and close events read key.
        this.key = key;
        adData = data;
        FrameView adView = null;
        // With a null holder no wrapper is made, and bindAdView receives null.
        if (holder != null) {
            final Context context = holder.getContext();
            adView = new FrameView(context);
            holder.setTag(R.id.plStickerLayout, this);
            // Adding first gives the wrapper default layout params from the holder, which the
            // framing below reads and changes.
            holder.addView(adView);
            if (isFrameEnabled()) {
                ViewGroup.LayoutParams params = adView.getLayoutParams();
                final int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = wrap;
                params.height = wrap;
                // A FrameLayout holder centers the wrapper; a LinearLayout holder instead gets
                // bottom-centered gravity on itself.
                if (params instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
                } else if (holder instanceof LinearLayout) {
                    ((LinearLayout) holder).setGravity(Gravity.BOTTOM | Gravity.CENTER);
                }
            }
        }
        return bindAdView(adView, data, bindConfig);
    }

    public final
    String getKey() { return key; }

    private
    void sendShowEvent() {
        AdEventHandler.instance.sendShow(key);
    }

    public static final
    class FrameConfig {

        private final
        int frameWidthDp;

        private final
        int frameColor;

        private final
        int frameRadius;

        public
        FrameConfig() {
            // Defaults: a 2 dp frame in the AdFrameColor color with radius 0.
            this(2, ResourceUtilKt.getColor(AdFrameColor.resId), 0);
        }

        public
        FrameConfig(int frameWidthDp, int frameColor, int frameRadius) {
            this.frameWidthDp = frameWidthDp;
            this.frameColor = frameColor;
            this.frameRadius = frameRadius;
        }

        @Override
        public
        boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FrameConfig)) return false;
            FrameConfig other = (FrameConfig) o;
            return frameWidthDp == other.frameWidthDp && frameColor == other.frameColor && frameRadius == other.frameRadius;
        }

        @Override
        public
        int hashCode() {
            // For example, width 2, color c and radius 0 hash to (62 + c) * 31.
            return (frameWidthDp * 31 + frameColor) * 31 + frameRadius;
        }

        @Override
        public
        String toString() {
            return "FrameConfig(frameWidthDp=" + frameWidthDp + ", frameColor=" + frameColor + ", frameRadius=" + frameRadius + ")";
        }
    }

    final
    class FrameView extends FrameLayout {

        /**
         * Package-visible so FrameScrollListener can stop listening once it turns true.
         */
        boolean visibleOnScreen;

        private final
        FrameScrollListener scrollListener = new FrameScrollListener(this);

        /**
         * Sends the show event once, on the first call that finds the view on screen.
         */
        public final
        void checkVisibility() {
            if (visibleOnScreen) return;
            int[] locations = new int[2];
            getLocationOnScreen(locations);
            int y = locations[1];
            // Only the top edge is compared with the screen height: with a height of 1920, a top
            // at 1500 counts as shown and one at 2000 does not.
            boolean visible = y <= getScreenHeight();
            visibleOnScreen = visible;
            if (visible) sendShowEvent();
        }

        {
            // Instance initializers run after super(context) and in text order, so scrollListener
            // is already set when registered here.
            addOnLayoutChangeListener(new FrameLayoutChangeListener(this));
            getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }

        /**
         * Detaching is treated as closing the ad: the scroll check stops and the data reference is
         * dropped.
         */
        @Override
        protected
        void onDetachedFromWindow() {
            getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            super.onDetachedFromWindow();
            // Called after the super call, and adData is cleared afterwards, so later focus
            // callbacks receive null.
            onAdClosed(adData);
            adData = null;
        }

        @Override
        public
        void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            AdViewBase.this.onFocusChanged(hasWindowFocus, adData);
            // Asked only on focus gain with children present; once cleared, the empty wrapper is
            // not checked again.
            if (AdViewBase.focusGuard != null && hasWindowFocus && getChildCount() > 0) {
                boolean needClear = AdViewBase.focusGuard.invoke();
                if (needClear) {
                    removeAllViews();
                    setVisibility(View.GONE);
                }
            }
        }

        public
        FrameView(Context context) {
            super(context);
        }
    }

    public static final
    class Companion {

        public final
        Function0<Boolean> getFocusGuard() {
            return focusGuard;
        }

        private
        Companion() {}
    }

}
