/*
 * Covers taking a snapshot of one video frame. The test steps the position with plus and minus
 * taps and confirms. It then polls until the result screen's intent appears and checks the saved
 * JPEG. Next it builds the result screen and then the picture browser from the intents they were
 * started with. Native graphics mode makes decoded bitmaps real, so the drawable checks can see
 * pixels.
 */
package com.selletra.video.snapshot;

import static com.selletra.video.TestScreens.idle;
import static com.selletra.video.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.result.MediaResultActivity;
import com.selletra.videoking.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapshotActivityTest {

    @Before
    public void agreed() {
        // Screen preconditions are set before any activity opens.
        TestScreens.agreed();
        TestScreens.grantStorage();
    }

    /** A short tap: the step buttons repeat while held. */
    private static void tap(View button) {
        // Down and up share one timestamp, so the press has no held time and counts as a single
        // step, not a repeating one.
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    @Test
    public void steppedFrameSavedAsJpegShownAndBrowsed() throws Exception {
        File input = TestJobs.video(TestMedia.tempDir(), "cat.mp4", "160x120", 2, true);
        SnapshotActivity screen = TestJobs.open(SnapshotActivity.class, input);
        View plus = screen.findViewById(R.id.plus);
        // Five steps forward and one back leave four steps. The reading 00:00.400 below means each
        // step moves 100 ms.
        for (int i = 0; i < 5; i++) tap(plus);
        tap(screen.findViewById(R.id.minus));
        TextView time = screen.findViewById(R.id.current_value);
        assertEquals("00:00.400", time.getText().toString());
        // formatDuration writes minutes, seconds and milliseconds: 1050 ms gives 00:01.050.
        assertEquals("00:01.050", com.selletra.video.extension.ExtensionKt.formatDuration(1050L));

        screen.findViewById(R.id.confirm).performClick();
        // The lambda can only change a holder, and the intent is kept once found, so later polls
        // do not replace it.
        AtomicReference<Intent> result = new AtomicReference<>();
        // The capture runs off the test thread, so this polls for up to 30 s until the result
        // screen is started.
        waitFor("result screen", 30_000, () -> {
            if (result.get() == null) result.set(TestJobs.nextStarted(MediaResultActivity.class));
            return result.get() != null;
        });
        // The result screen gets the saved file as a MediaEntity inside the bundle under these
        // keys.
        MediaEntity shot = result.get().getBundleExtra("key_extra_data").getParcelable("key_media");
        File jpeg = new File(shot.getPath());
        // The mjpeg codec is how ffprobe names a JPEG image; the size must match the 160x120
        // source.
        assertEquals("mjpeg", TestJobs.probe(jpeg, "stream=codec_name"));
        assertEquals("160x120", TestJobs.size(jpeg));

        MediaResultActivity shown = Robolectric.buildActivity(MediaResultActivity.class, result.get()).setup().get();
        ImageView picture = shown.findViewById(R.id.pic_player);
        // The picture loads asynchronously, so this waits up to 10 s for a drawable.
        waitFor("picture shown", 10_000, () -> picture.getDrawable() != null);
        assertEquals(View.VISIBLE, picture.getVisibility());
        picture.performClick();
        idle();
        Intent browse = TestJobs.nextStarted(PicBrowseActivity.class);
        assertNotNull("picture browser", browse);
        // The browser is given the JPEG's absolute path under key_data.
        assertEquals(jpeg.getAbsolutePath(), browse.getStringExtra("key_data"));
        PicBrowseActivity browser = Robolectric.buildActivity(PicBrowseActivity.class, browse).setup().get();
        // The browser's image view is the first child of its content view.
        ImageView photo = (ImageView) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        waitFor("picture browsed", 10_000, () -> photo.getDrawable() != null);
        assertTrue(photo.getDrawable().getIntrinsicWidth() > 0);
    }
}
