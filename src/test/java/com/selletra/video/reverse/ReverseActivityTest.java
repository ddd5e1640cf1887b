package com.selletra.video.reverse;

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
import java.nio.file.Files;

import kotlin.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The reverse screen: a range at a speed with the audio muted, and a clip longer than one 15 s piece. */
@RunWith(RobolectricTestRunner.class)
public class ReverseActivityTest {

    @Before
    public void agreed() {
        TestScreens.agreed();
        TestScreens.grantStorage();
    }

    private static ReverseActivity open(File video) throws Exception {
        ReverseActivity screen = Robolectric.buildActivity(ReverseActivity.class,
                TestJobs.pickedIntent(ReverseActivity.class, video)).setup().get();
        TestJobs.surfacesReady(screen.getWindow().getDecorView());
        idle();
        return screen;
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

    /** Taps the screen's text view, picks the option shown as choice in the dialog it opens, and OK. */
    private static void choose(ReverseActivity screen, int view, String choice) {
        TextView text = screen.findViewById(view);
        text.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TestScreens.findText(dialog.getWindow().getDecorView(), choice).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(choice, text.getText().toString());
    }

    /** Confirm, then "original" size and medium quality in the name dialog; runs the job. */
    private static File export(ReverseActivity screen) throws Exception {
        screen.findViewById(R.id.confirm).performClick();
        idle();
        Dialog name = ShadowDialog.getLatestDialog();
        name.findViewById(R.id.original).performClick();
        name.findViewById(R.id.medium).performClick();
        name.findViewById(R.id.confirm).performClick();
        idle();
        String[] outputs = TestJobs.convert();
        assertEquals(1, outputs.length);
        return new File(outputs[0]);
    }

    @Test
    public void rangeAtDoubleSpeedMutedHasNoAudio() throws Exception {
        ReverseActivity screen = open(TestJobs.video(TestMedia.tempDir(), "walk.mp4", "160x120", 4, true));
        CutterView cutter = screen.findViewById(R.id.cutter);
        float band = CutterView.Companion.getBandHeight();
        float track = cutter.getWidth() - 2 * band;
        drag(cutter, band, track / 4);
        drag(cutter, band + track, -track / 4);
        Pair<Long, Long> range = cutter.getRangeTimes();
        long start = range.getFirst();
        long end = range.getSecond();
        assertTrue("range " + start + ".." + end, start > 500 && end < 3500 && end - start > 1000);

        choose(screen, R.id.speed, "x2.0");
        choose(screen, R.id.audio, "Mute");
        File out = export(screen);

        assertEquals("160x120", TestJobs.size(out));
        assertEquals("[video]", TestJobs.streams(out));
        assertEquals((end - start) / 2000.0, TestMedia.duration(out), 0.15);
    }

    @Test
    public void clipLongerThanOnePieceIsReversedWhole() throws Exception {
        // 18 s: one 15 s piece and a 3 s one (a tail up to 2 s would join the last piece)
        File input = new File(TestMedia.tempDir(), "long.mp4");
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=5", "-f", "lavfi", "-i", "sine",
                "-t", "18", "-pix_fmt", "yuv420p", input.getAbsolutePath());
        ReverseActivity screen = open(input);
        choose(screen, R.id.audio, "Reverse");
        File out = export(screen);

        assertEquals("[video, audio]", TestJobs.streams(out));
        assertEquals(18.0, TestMedia.duration(out), 0.3);
        // the output starts where the input ends (the pieces joined last one first)
        File dir = TestMedia.tempDir();
        File first = frame(out, "0", new File(dir, "out_first.png"));
        double toLast = difference(first, frame(input, "17.8", new File(dir, "in_last.png")));
        double toPieceStart = difference(first, frame(input, "14.8", new File(dir, "in_piece.png")));
        assertTrue(toLast + " vs " + toPieceStart, toLast < toPieceStart / 4);
    }

    private static File frame(File video, String at, File png) throws Exception {
        TestMedia.ffmpeg("-ss", at, "-i", video.getAbsolutePath(), "-frames:v", "1", png.getAbsolutePath());
        return png;
    }

    /** Mean absolute difference of two pictures' grey pixels (ffmpeg scales both to 16x12). */
    private static double difference(File a, File b) throws Exception {
        byte[] pa = grey(a);
        byte[] pb = grey(b);
        double sum = 0;
        for (int i = 0; i < pa.length; i++) sum += Math.abs((pa[i] & 0xff) - (pb[i] & 0xff));
        return sum / pa.length;
    }

    private static byte[] grey(File picture) throws Exception {
        File raw = new File(picture.getPath() + ".gray");
        TestMedia.ffmpeg("-i", picture.getAbsolutePath(), "-vf", "scale=16:12", "-f", "rawvideo", "-pix_fmt", "gray",
                raw.getAbsolutePath());
        return Files.readAllBytes(raw.toPath());
    }
}
