/*
 * Runs the rotate screen end to end on generated clips and checks what it writes. Each test builds
 * an input in the temp folder, then rotate() opens RotateActivity on it, clicks one option, saves
 * at one resolution and returns the first exported file. The test then probes that file's size,
 * duration, streams or pixels. setUp has to run before each test, because it prepares the screen
 * preconditions and the folder the inputs are written to.
 */
package com.selletra.video.rotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.videoking.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rotate screen's options on a 160x120 clip, exported as the user saves them. */
@RunWith(RobolectricTestRunner.class)
public class RotateActivityTest {

    /**
     * Fresh temporary folder from setUp; each test writes its input clip here.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Shared screen preconditions from TestScreens; they must be in place before TestJobs.open
        // starts the activity.
        TestScreens.agreed();
        TestScreens.grantStorage();
        dir = TestMedia.tempDir();
    }

    /** Opens the screen on the video, checks the option, saves at the resolution and runs the job. */
    private File rotate(File video, int option, int resolution) throws Exception {
        RotateActivity activity = TestJobs.open(RotateActivity.class, video);
        // The option is clicked before export, so the job built on save already uses the chosen
        // rotation or flip.
        activity.findViewById(option).performClick();
        // export presses the confirm view, picks the resolution view and returns the output paths;
        // only the first path is used.
        return new File(TestJobs.export(activity, R.id.confirm, resolution)[0]);
    }

    @Test
    public void rightTurnSwapsTheSize() throws Exception {
        // 240p scales (-s) the 400x300 input to 320x240, which the turn makes 240x320
        File out = rotate(TestJobs.video(dir, "clip.mp4", "400x300", 3, true), R.id.rotate_right, R.id.r_240p);
        // Width and height swap: 320x240 in the scaled frame becomes 240x320 after a quarter turn.
        assertEquals("240x320", TestJobs.size(out));
        // The duration must stay 3 s, within 0.15 s.
        assertEquals(3.0, TestMedia.duration(out), 0.15);
        assertEquals("[video, audio]", TestJobs.streams(out));
    }

    /**
     * The input is a red 160x60 band stacked above a blue 160x60 band, 160x120 in all.
     */
    @Test
    public void verticalFlipKeepsTheSizeAndPutsTheTopBelow() throws Exception {
        File video = new File(dir, "redOverBlue.mp4");
        TestMedia.ffmpeg("-f", "lavfi", "-i", "color=c=red:size=160x60:rate=25", "-f", "lavfi",
                "-i", "color=c=blue:size=160x60:rate=25", "-filter_complex", "[0][1]vstack", "-t", "2",
                "-pix_fmt", "yuv420p", video.getAbsolutePath());
        // The original resolution is kept, so the size check below tests only the flip.
        File out = rotate(video, R.id.rotate_flip_vertical, R.id.original);
        assertEquals("160x120", TestJobs.size(out));
        assertEquals(2.0, TestMedia.duration(out), 0.15);
        // The samples are taken at x 80, at y 10 (upper band) and y 110 (lower band); index 0 is
        // read as red and 2 as blue.
        int[] top = TestMedia.pixel(out, 0, 80, 10);
        int[] bottom = TestMedia.pixel(out, 0, 80, 110);
        assertTrue("blue on top", top[2] > 180 && top[0] < 80);
        assertTrue("red below", bottom[0] > 180 && bottom[2] < 80);
    }
}
