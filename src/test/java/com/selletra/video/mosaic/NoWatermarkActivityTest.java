/*
 * Generates a video with ffmpeg, opens NoWatermarkActivity on it, moves and resizes selection
 * rectangles by synthetic touches, exports, and samples pixels of the output. dir is set before
 * each test, while screen and rects are set inside the test before drag() or rect() read them.
 * Rectangle positions are handled in video pixels: drag() converts them to window coordinates, and
 * getSelectedRects() is compared in the same units.
 */
package com.selletra.video.mosaic;

import static com.selletra.video.TestScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.videoking.R;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The no-watermark screen: rectangles placed by touch over white marks on a blue 160x120 video, removed by delogo. */
@RunWith(RobolectricTestRunner.class)
public class NoWatermarkActivityTest {

    private File dir;
    private NoWatermarkActivity screen;
    private RectSelectView rects;

    @Before
    public void agreed() throws Exception {
        TestScreens.agreed();
        TestScreens.grantStorage();
        dir = TestMedia.tempDir();
    }

    /** A finger from (x, y) to (x + dx, y + dy) in video pixels, through the screen. */
    private void drag(float x, float y, float dx, float dy) {
        // Video-to-view scale taken from the width alone; for a view 480 wide it is 3, so video
        // point (10, 20) lies 30 and 60 pixels into the view.
        float scale = rects.getWidth() / 160f;
        int[] at = new int[2];
        rects.getLocationInWindow(at);
        // Adding the view's window position gives the window coordinates the activity's
        // dispatchTouchEvent takes.
        float fx = at[0] + x * scale;
        float fy = at[1] + y * scale;
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fx, fy, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves 20 ms apart, each a fifth further, then the up at 120 ms on the end
            // point.
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    fx + dx * scale * i / 5, fy + dy * scale * i / 5, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP,
                fx + dx * scale, fy + dy * scale, 0));
        idle();
    }

    private Rect rect(int index) {
        return rects.getSelectedRects().get(index);
    }

    @Test
    public void rectanglesDraggedOverTheMarksCleanThemInTheExport() throws Exception {
        // white marks on blue: A in the top-left corner, B lower right, C upper right (left alone)
        File video = new File(dir, "marked.mp4");
        TestMedia.ffmpeg("-f", "lavfi", "-i", "color=c=blue:size=160x120:rate=25", "-t", "2",
                "-vf", "drawbox=x=6:y=6:w=12:h=8:c=white:t=fill,drawbox=x=110:y=70:w=24:h=20:c=white:t=fill,"
                        + "drawbox=x=120:y=8:w=20:h=12:c=white:t=fill",
                "-pix_fmt", "yuv420p", video.getAbsolutePath());
        screen = TestJobs.open(NoWatermarkActivity.class, video);
        rects = screen.findViewById(R.id.rect_select_view);
        assertEquals("the screen starts with one rectangle", 1, rects.getSelectedRects().size());

        // the first one pushed past the top-left corner stops at the frame's edge
        Rect first = rect(0);
        // A drag of -150 from the centre overshoots the corner; the asserts show the rectangle
        // clamped at 0, 0.
        drag(first.exactCenterX(), first.exactCenterY(), -150, -150);
        assertEquals(0, rect(0).left);
        assertEquals(0, rect(0).top);
        // Rect(6, 6, 18, 14) is mark A as drawn: x 6, y 6, 12 wide, 8 high.
        assertTrue("covers A: " + rect(0), rect(0).contains(new Rect(6, 6, 18, 14)));

        // a second one from the button, moved by its inside to (104, 64), its bottom-right corner dragged to (140, 96)
        screen.findViewById(R.id.add_rect).performClick();
        idle();
        Rect second = rect(1);
        // A press inside moves the rectangle; a press on its bottom-right corner then resizes it.
        drag(second.exactCenterX(), second.exactCenterY(), 104 - second.left, 64 - second.top);
        second = rect(1);
        drag(second.right, second.bottom, 140 - second.right, 96 - second.bottom);
        List<Rect> placed = rects.getSelectedRects();
        // The result covers B, drawn from 110 to 134 across and 70 to 90 down.
        assertEquals(new Rect(104, 64, 140, 96), placed.get(1));

        File out = new File(TestJobs.export(screen, R.id.save, R.id.original)[0]);
        assertEquals("160x120", TestJobs.size(out));
        assertEquals(2.0, TestMedia.duration(out), 0.2);

        assertBlue("A cleaned (the rectangle at the frame's edge is kept inside it)", TestMedia.pixel(out, 1, 12, 10));
        assertBlue("B cleaned", TestMedia.pixel(out, 1, 122, 80));
        // C at (130, 14) lies in neither rectangle, so it must stay white.
        int[] c = TestMedia.pixel(out, 1, 130, 14);
        assertTrue("C, outside the rectangles, still white: " + c[0] + "," + c[1] + "," + c[2],
                c[0] > 200 && c[1] > 200 && c[2] > 200);
        assertBlue("blue around", TestMedia.pixel(out, 1, 80, 110));
    }

    private static void assertBlue(String what, int[] rgb) {
        // Blue means blue above 180 with red and green under 80.
        assertTrue(what + ": " + rgb[0] + "," + rgb[1] + "," + rgb[2], rgb[2] > 180 && rgb[0] < 80 && rgb[1] < 80);
    }
}
