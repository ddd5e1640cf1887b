/*
 * Exports GIFs from the GIF screen through Robolectric on generated clips, after storage consent
 * and permission are set up before each test. One test narrows the range on a 4 s clip, picks
 * double speed and checks codec, size, duration and frame rate of the result; the other confirms
 * the dialog at once on a 320x240 clip and checks the GIF keeps its size.
 */
package com.selletra.video.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.videoking.R;

import java.io.File;

import kotlin.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifActivityTest {

    @Before
    public void agreed() {
        TestScreens.agreed();
        TestScreens.grantStorage();
    }

    @Test
    public void rangeAtDoubleSpeedBecomesAGif() throws Exception {
        File input = TestJobs.video(TestMedia.tempDir(), "jump.mp4", "160x120", 4, true);
        GifActivity screen = TestJobs.open(GifActivity.class, input);

        // The range is in milliseconds; it must lie well inside the 4 s clip and span over a
        // second so halving it is measurable.
        Pair<Long, Long> range = TestJobs.narrowRange(screen.findViewById(R.id.cutter));
        long start = range.getFirst();
        long end = range.getSecond();
        assertTrue("range " + start + ".." + end, start > 500 && end < 3500 && end - start > 1000);

        TestScreens.choose(screen, R.id.speed, "x2.0");

        // The first path TestJobs.export returns is taken as the GIF written with those dialog
        // choices.
        File gif = new File(TestJobs.export(screen, R.id.confirm, R.id.original, R.id.medium)[0]);
        assertTrue(gif.getName(), gif.getName().endsWith(".gif"));
        assertEquals("gif", TestJobs.probe(gif, "stream=codec_name"));
        assertEquals("160x120", TestJobs.size(gif));
        // the span played at double speed
        assertEquals((end - start) / 2000.0, TestMedia.duration(gif), 0.15);
        // medium quality on a short GIF: 15 frames a second
        assertEquals("15/1", TestJobs.probe(gif, "stream=r_frame_rate"));
    }

    /** Under 480 lines the dialog checks the largest resolution left, so confirming at once works. */
    @Test
    public void dialogConfirmedAtOnceOnASmallVideo() throws Exception {
        // 240 lines is under the 480 of the comment above, so confirming at once keeps 320x240.
        File input = TestJobs.video(TestMedia.tempDir(), "small.mp4", "320x240", 1, true);
        File gif = new File(TestJobs.export(TestJobs.open(GifActivity.class, input), R.id.confirm)[0]);
        assertEquals("gif", TestJobs.probe(gif, "stream=codec_name"));
        assertEquals("320x240", TestJobs.size(gif));
    }
}
