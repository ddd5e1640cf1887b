package com.selletra.video.speed;

import static com.selletra.video.TestScreens.idle;
import static org.junit.Assert.assertEquals;

import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.videoking.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The speed screen at x2 on a 4 s clip with sound: the video and its audio both take half the time. */
@RunWith(RobolectricTestRunner.class)
public class AdjustSpeedActivityTest {

    @Before
    public void agreed() {
        TestScreens.agreed();
        TestScreens.grantStorage();
    }

    @Test
    public void doubleSpeedHalvesVideoAndAudio() throws Exception {
        File input = TestJobs.video(TestMedia.tempDir(), "run.mp4", "160x120", 4, true);
        AdjustSpeedActivity screen = TestJobs.open(AdjustSpeedActivity.class, input);
        // The x2.0 option is found by its label inside the speed row.
        TestScreens.findText(screen.findViewById(R.id.speed_container), "x2.0").performClick();
        idle();
        String[] outputs = TestJobs.export(screen, R.id.convert_button, R.id.original, R.id.medium);
        // One input gives one output file.
        assertEquals(1, outputs.length);

        File out = new File(outputs[0]);
        assertEquals("160x120", TestJobs.size(out));
        // 4 s at x2 gives 4 / 2 = 2.0 s.
        assertEquals(2.0, TestMedia.duration(out), 0.15);
        // one line each: video, its duration, audio, its duration
        String[] streams = TestJobs.probe(out, "stream=codec_type,duration").split("\\s+");
        assertEquals("video", streams[0]);
        // The video stream's own duration, not only the container's.
        assertEquals(2.0, Double.parseDouble(streams[1]), 0.15);
        assertEquals("audio", streams[2]);
        // atempo keeps the sound in step
        assertEquals(2.0, Double.parseDouble(streams[3]), 0.15);
    }
}
