package com.selletra.video.reverse;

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

/** The reverse screen: a range at a speed with the audio muted, and a clip longer than one 15 s piece. */
@RunWith(RobolectricTestRunner.class)
public class ReverseActivityTest {

    /**
     * Every screen test starts with the agreement accepted and storage granted, so the screen
     * opens straight on the picked video.
     */
    @Before
    public void agreed() {
        TestScreens.agreed();
        TestScreens.grantStorage();
    }

    @Test
    public void rangeAtDoubleSpeedMutedHasNoAudio() throws Exception {
        ReverseActivity screen = TestJobs.open(ReverseActivity.class, TestJobs.video(TestMedia.tempDir(), "walk.mp4", "160x120", 4, true));
        Pair<Long, Long> range = TestJobs.narrowRange(screen.findViewById(R.id.cutter));
        long start = range.getFirst();
        long end = range.getSecond();
        // The checks below rely on a range away from both ends of the 4 s clip and longer than 1
        // s.
        assertTrue("range " + start + ".." + end, start > 500 && end < 3500 && end - start > 1000);

        TestScreens.choose(screen, R.id.speed, "x2.0");
        TestScreens.choose(screen, R.id.audio, "Mute");
        File out = exportOne(screen);

        assertEquals("160x120", TestJobs.size(out));
        assertEquals("[video]", TestJobs.streams(out));
        // Range in ms halved by x2. For example, 1000..3000 ms is 2000 ms of input, and 2000 /
        // 2000.0 gives 1.0 s of output.
        assertEquals((end - start) / 2000.0, TestMedia.duration(out), 0.15);
    }

    @Test
    public void clipLongerThanOnePieceIsReversedWhole() throws Exception {
        // 18 s: one 15 s piece and a 3 s one (a tail up to 2 s would join the last piece)
        File input = new File(TestMedia.tempDir(), "long.mp4");
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=5", "-f", "lavfi", "-i", "sine",
                "-t", "18", "-pix_fmt", "yuv420p", input.getAbsolutePath());
        ReverseActivity screen = TestJobs.open(ReverseActivity.class, input);
        TestScreens.choose(screen, R.id.audio, "Reverse");
        File out = exportOne(screen);

        assertEquals("[video, audio]", TestJobs.streams(out));
        assertEquals(18.0, TestMedia.duration(out), 0.3);
        // the output starts where the input ends (the pieces joined last one first)
        File dir = TestMedia.tempDir();
        File first = frame(out, "0", new File(dir, "out_first.png"));
        // The first output frame is compared with the input's last frame and with the start of its
        // 3 s tail.
        double toLast = TestMedia.difference(first, frame(input, "17.8", new File(dir, "in_last.png")));
        double toPieceStart = TestMedia.difference(first, frame(input, "14.8", new File(dir, "in_piece.png")));
        // A quarter leaves room for encoding loss while still telling the two frames apart; only a
        // whole reversal passes.
        assertTrue(toLast + " vs " + toPieceStart, toLast < toPieceStart / 4);
    }

    /** "original" size and medium quality in the name dialog; the job gives one file. */
    private static File exportOne(ReverseActivity screen) throws Exception {
        // Original size and medium quality are pressed in that order after confirm.
        String[] outputs = TestJobs.export(screen, R.id.confirm, R.id.original, R.id.medium);
        assertEquals(1, outputs.length);
        return new File(outputs[0]);
    }

    private static File frame(File video, String at, File png) throws Exception {
        TestMedia.ffmpeg("-ss", at, "-i", video.getAbsolutePath(), "-frames:v", "1", png.getAbsolutePath());
        return png;
    }
}
