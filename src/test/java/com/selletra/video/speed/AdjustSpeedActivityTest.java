package com.selletra.video.speed;

import static com.selletra.video.TestScreens.idle;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.videoking.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        AdjustSpeedActivity screen = Robolectric.buildActivity(AdjustSpeedActivity.class,
                TestJobs.pickedIntent(AdjustSpeedActivity.class, input)).setup().get();
        TestJobs.surfacesReady(screen.getWindow().getDecorView());
        idle();
        TestScreens.findText(screen.findViewById(R.id.speed_container), "x2.0").performClick();
        idle();
        screen.findViewById(R.id.convert_button).performClick();
        idle();
        Dialog name = ShadowDialog.getLatestDialog();
        name.findViewById(R.id.original).performClick();
        name.findViewById(R.id.medium).performClick();
        name.findViewById(R.id.confirm).performClick();
        idle();
        String[] outputs = TestJobs.convert();
        assertEquals(1, outputs.length);

        File out = new File(outputs[0]);
        assertEquals("160x120", TestJobs.size(out));
        assertEquals(2.0, TestMedia.duration(out), 0.15);
        // one line each: video, its duration, audio, its duration
        String[] streams = TestJobs.probe(out, "stream=codec_type,duration").split("\\s+");
        assertEquals("video", streams[0]);
        assertEquals(2.0, Double.parseDouble(streams[1]), 0.15);
        assertEquals("audio", streams[2]);
        // atempo keeps the sound in step
        assertEquals(2.0, Double.parseDouble(streams[3]), 0.15);
    }
}
