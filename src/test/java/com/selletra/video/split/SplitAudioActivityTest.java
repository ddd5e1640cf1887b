/*
 * Exports from the split-audio screen with one of two choices and checks the file that results.
 * export() makes a 3 s 160x120 clip with sound and opens the screen with the picker's intent. It
 * then clicks the choice, confirm, and confirm again in the dialog that opens, and
 * TestJobs.convert runs the job and returns its paths.
 */
package com.selletra.video.split;

import static com.selletra.video.TestScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
public class SplitAudioActivityTest {

    @Before
    public void agreed() {
        // Preconditions are set before the screen is built in export().
        TestScreens.agreed();
        TestScreens.grantStorage();
    }

    private static File export(int choice) throws Exception {
        File input = TestJobs.video(TestMedia.tempDir(), "talk.mp4", "160x120", 3, true);
        SplitAudioActivity screen = Robolectric.buildActivity(SplitAudioActivity.class,
                TestJobs.pickedIntent(SplitAudioActivity.class, input)).setup().get();
        idle();
        // The choice is clicked before confirm, so the job uses it.
        screen.findViewById(choice).performClick();
        screen.findViewById(R.id.confirm).performClick();
        idle();
        // The dialog opened by the first confirm; its own confirm view starts the job.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm).performClick();
        idle();
        return new File(TestJobs.convert()[0]);
    }

    @Test
    public void extractsTheAudioAsMp3() throws Exception {
        File out = export(R.id.keep_audio);
        // The name is passed as the message, so a wrong extension shows the actual file name.
        assertTrue(out.getName(), out.getName().endsWith(".mp3"));
        assertEquals("mp3", TestJobs.probe(out, "stream=codec_name"));
        assertEquals(3.0, TestMedia.duration(out), 0.15);
    }

    @Test
    public void writesTheVideoWithoutAudio() throws Exception {
        File out = export(R.id.mute_video);
        // Only a video stream remains, and its size and length are unchanged.
        assertEquals("[video]", TestJobs.streams(out));
        assertEquals("160x120", TestJobs.size(out));
        assertEquals(3.0, TestMedia.duration(out), 0.15);
    }
}
