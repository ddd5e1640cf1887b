/*
 * Robolectric tests of the ad loader. Requests combined through AdRequestFactory load by priority
 * group into a container, report to a visibility listener, and keep late or preloaded answers in
 * AdCache. FakeRequest answers by posting to the main looper, so each test moves time with idle()
 * or idleFor. It then checks the shared loads list, the text placed in the container and the
 * listener's calls. Two more tests cover show events for an ad bound below the screen and the tap
 * area of AdTextView.
 */
package ads.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.ad.widget.AdTextView;
import com.library.common.base.TestApp;
import com.library.util.AndroidUtilsKt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AdLoaderTest {

    /**
     * Keys passed to doLoad, in call order; static and shared across tests, so each loader test
     * clears it first.
     */
    private static final List<String> loads = new ArrayList<>();

    /** Shows an ad's text. */
    public static class TextAdView extends AdViewBase<String> {
        @Override
        protected boolean bindAdView(ViewGroup holder, String data, FrameConfig config) {
            TextView text = new TextView(holder.getContext());
            text.setText(data);
            holder.addView(text);
            // The view holds only the ad's text, which shownText reads back.
            return true;
        }
    }

    /** Answers on the main thread: with an ad, with a failure, or not at all. */
    private static final class FakeRequest extends AdRequest<String> {
        /**
         * Three states: true answers with an ad, false with a failure, null never answers by
         * itself.
         */
        private final Boolean succeeds;

        FakeRequest(String key, int priority, Boolean succeeds) {
            super(key, TextAdView.class);
            this.succeeds = succeeds;
            setPriority(priority);
        }

        @Override
        protected void doLoad(String[] providedKeys) {
            loads.add(getKey());
            if (succeeds != null) {
                // Posting defers the answer until the test runs the looper, so a request can be
                // seen as loaded before it has answered.
                new Handler(Looper.getMainLooper()).post(this::answer);
            }
        }

        /**
         * Callable by hand for a late answer; a null request takes the success branch here.
         */
        void answer() {
            if (Boolean.FALSE.equals(succeeds)) {
                onFailure("network_failure", null);
            } else {
                onSuccess("network_success", "ad:" + getKey());
            }
        }
    }

    private final FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
    private final List<Boolean> visibility = new ArrayList<>();
    /**
     * Appends each boolean the loader reports, in order.
     */
    private final VisibilityListener listener = visibility::add;

    /**
     * Depth-first search for the first TextView under group; null when there is none.
     */
    private static String shownText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) return ((TextView) group.getChildAt(i)).getText().toString();
            if (group.getChildAt(i) instanceof ViewGroup) {
                String text = shownText((ViewGroup) group.getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }

    /**
     * Runs only tasks already due, without moving the looper's clock, so no timeout fires.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void higherGroupFirstThenNextGroupOnFailure() {
        loads.clear();
        AdRequestFactory.instance.combine(
                new FakeRequest("low", 0, true),
                new FakeRequest("high", 2, false),
                new FakeRequest("mid", 1, true))
                .load(new AdViewBase.FrameConfig(), container, listener, null);
        idle();
        // Priority 2 loads first and fails, so priority 1 loads next and succeeds; priority 0 is
        // never asked.
        assertEquals(List.of("high", "mid"), loads);
        assertEquals("ad:mid", shownText(container));
        // One call, with true, for the one ad shown.
        assertEquals(List.of(true), visibility);
    }

    @Test
    public void localTimeoutMovesOnAndALateAnswerIsCached() {
        loads.clear();
        FakeRequest slow = new FakeRequest("slow", 1, null);
        slow.setTimeout(100);
        AdRequestFactory.instance.combine(slow, new FakeRequest("backup", 0, true))
                .load(new AdViewBase.FrameConfig(), container, listener, null);
        idle();
        // The clock has not moved: only slow has started and nothing is shown.
        assertEquals(List.of("slow"), loads);
        assertEquals(List.of(), visibility);
        // 150 ms passes slow's 100 ms timeout, so backup loads and its posted answer runs within
        // the same call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(List.of("slow", "backup"), loads);
        assertEquals("ad:backup", shownText(container));
        assertFalse(AdRequestFactory.instance.isCached("slow"));
        // This answer comes after the loader moved on, so it goes into the cache under slow's key
        // instead of the container.
        slow.answer();
        assertTrue(AdRequestFactory.instance.isCached("slow"));
    }

    @Test
    public void preloadedAdIsShownOnceFromTheCache() {
        loads.clear();
        // With no container the ad only fills the cache.
        AdRequestFactory.instance.combine(new FakeRequest("cached", 0, true)).loadWithoutContainer(null);
        idle();
        assertTrue(AdRequestFactory.instance.isCached("cached"));

        AdRequestFactory.instance.combine(new FakeRequest("cached", 0, true))
                .load(new AdViewBase.FrameConfig(), container, listener, null);
        idle();
        // The second request never reaches doLoad: the cached ad under the same key is used.
        assertEquals(List.of("cached"), loads);
        assertEquals("ad:cached", shownText(container));
        // Showing the cached ad removes it.
        assertFalse(AdRequestFactory.instance.isCached("cached"));

        // an expired entry is refused by the cache
        assertFalse(AdCache.instance.put(new AdEntry<>("old", "x", TextAdView.class, null, System.currentTimeMillis() - 1, 1)));
    }

    @Test
    public void aFailureWaitsForTheRestOfItsGroup() {
        loads.clear();
        AdRequestFactory.instance.combine(
                new FakeRequest("g-fails", 1, false),
                new FakeRequest("g-pending", 1, null),
                new FakeRequest("g-lower", 0, true))
                .load(new AdViewBase.FrameConfig(), container, listener, null);
        idle();
        // Both priority 1 requests load together; g-fails has failed but g-pending has not
        // answered, so g-lower is not loaded and nothing is shown.
        assertEquals(List.of("g-fails", "g-pending"), loads);
        assertEquals(List.of(), visibility);
    }

    @Test
    public void noShowEventBelowTheScreen() throws InterruptedException {
        // onShow runs on the event thread while this thread reads the list.
        List<String> shows = new CopyOnWriteArrayList<>();
        AdEventListener events = new AdEventListener() {
            @Override
            public void onShow(String key) {
                shows.add(key);
            }
        };
        AdEventHandler.instance.addListener("below", events);
        AdEventHandler.instance.addListener("probe", events);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout page = new LinearLayout(screen);
        page.setOrientation(LinearLayout.VERTICAL);
        // A spacer taller than the screen by 100 px, so the holder after it lies off screen.
        page.addView(new View(screen), new LinearLayout.LayoutParams(10, AndroidUtilsKt.getScreenHeight() + 100));
        FrameLayout holder = new FrameLayout(screen);
        page.addView(holder);
        screen.setContentView(page);
        new TextAdView().bindTo(holder, "below", "ad:below", new AdViewBase.FrameConfig());
        idle();
        // events are handled in order on their thread: once the probe is in, the other has been seen
        AdEventHandler.instance.sendShow("probe");
        // Polls every 20 ms, for up to 2 s.
        for (int i = 0; i < 100 && !shows.contains("probe"); i++) Thread.sleep(20);
        // The ad bound off screen raised no show event.
        assertEquals(List.of("probe"), shows);
    }

    @Test
    public void adTextTakesATapOnItsTextInsidePadding() {
        AdTextView text = new AdTextView(RuntimeEnvironment.getApplication(), null);
        text.setText("Install now");
        // Padding of 200 px left and 50 px top; the tap at (202, 52) lands just inside that
        // corner, where the text begins.
        text.setPadding(200, 50, 0, 0);
        text.setClickable(true);
        text.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        text.layout(0, 0, 600, 200);
        long now = SystemClock.uptimeMillis();
        assertTrue(text.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 202, 52, 0)));
    }
}
