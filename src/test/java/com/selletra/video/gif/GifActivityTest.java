package com.selletra.video.gif;

import static com.selletra.video.TestScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.video.cutter.CutterView;
import com.selletra.videoking.R;

import java.io.File;

import kotlin.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GifActivityTest {

    @Before
    public void agreed() {
        TestScreens.agreed();
        TestScreens.grantStorage();
    }

    /** Drags the range handle at x by dx pixels, as a finger does. */
    private static void drag(CutterView cutter, float x, float dx) {
        float y = cutter.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        cutter.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            cutter.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        cutter.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle();
    }

    @Test
    public void rangeAtDoubleSpeedBecomesAGif() throws Exception {
        File input = TestJobs.video(TestMedia.tempDir(), "jump.mp4", "160x120", 4, true);
        GifActivity screen = Robolectric.buildActivity(GifActivity.class,
                TestJobs.pickedIntent(GifActivity.class, input)).setup().get();
        TestJobs.surfacesReady(screen.getWindow().getDecorView());
        idle();

        CutterView cutter = screen.findViewById(R.id.cutter);
        float band = CutterView.Companion.getBandHeight();
        float track = cutter.getWidth() - 2 * band;
        drag(cutter, band, track / 4);
        drag(cutter, band + track, -track / 4);
        Pair<Long, Long> range = cutter.getRangeTimes();
        long start = range.getFirst();
        long end = range.getSecond();
        assertTrue("range " + start + ".." + end, start > 500 && end < 3500 && end - start > 1000);

        TextView speed = screen.findViewById(R.id.speed);
        speed.performClick();
        idle();
        AlertDialog speeds = (AlertDialog) ShadowDialog.getLatestDialog();
        TestScreens.findText(speeds.getWindow().getDecorView(), "x2.0").performClick();
        speeds.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("x2.0", speed.getText().toString());

        screen.findViewById(R.id.confirm).performClick();
        idle();
        Dialog name = ShadowDialog.getLatestDialog();
        name.findViewById(R.id.original).performClick();
        name.findViewById(R.id.medium).performClick();
        name.findViewById(R.id.confirm).performClick();
        idle();

        File gif = new File(TestJobs.convert()[0]);
        assertTrue(gif.getName(), gif.getName().endsWith(".gif"));
        assertEquals("gif", TestJobs.probe(gif, "stream=codec_name"));
        assertEquals("160x120", TestJobs.size(gif));
        // the span played at double speed
        assertEquals((end - start) / 2000.0, TestMedia.duration(gif), 0.15);
        // medium quality on a short GIF: 15 frames a second
        assertEquals("15/1", TestJobs.probe(gif, "stream=r_frame_rate"));
    }
}
