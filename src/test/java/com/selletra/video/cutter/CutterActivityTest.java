/*
 * Drives the cutter screen through Robolectric on a generated 3 s 160x120 clip with audio, feeding
 * touch events to the cutter and split views, clicking the mode buttons and the name dialog, then
 * probing the files whose paths TestJobs.convert returns. setUp reads the band height and derives
 * the track width between the two bands, and drag and selectOneToTwoSeconds rely on that geometry
 * to map a third of the track to one second of the clip. save must come after a selection, since
 * it takes whatever dialog was shown last. Outputs are checked for duration, size and streams, the
 * snapshot against frames cut with ffmpeg, and the preview through the VideoView's shadow.
 */
package com.selletra.video.cutter;

import static com.selletra.video.TestScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.result.MediaResultActivity;
import com.selletra.video.widget.IndicatorRadioGroup;
import com.selletra.videoking.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The cutter screen's jobs on a 3 s 160x120 clip: trim, cut out, split, snapshot, preview. */
@RunWith(RobolectricTestRunner.class)
public class CutterActivityTest {

    private File video;
    private CutterActivity activity;
    private CutterView cutter;
    /**
     * Height of the cutter's bands; the start handle sits at x = band and the end handle at x =
     * band + track.
     */
    private float band;
    private float track;

    @Before
    public void setUp() throws Exception {
        TestScreens.agreed();
        video = TestJobs.video(TestMedia.tempDir(), "clip.mp4", "160x120", 3, true);
        activity = TestJobs.open(CutterActivity.class, video);
        cutter = activity.findViewById(R.id.cutter_view);
        band = CutterView.Companion.getBandHeight();
        // Track width is the view width less one band on each side, e.g. a 1000 px view with 40 px
        // bands gives 920 px, so 306.7 px stands for one second of the 3 s clip.
        track = cutter.getWidth() - 2 * band;
    }

    /** Drags from (x, y) by dx, as a finger does. */
    private static void drag(View view, float x, float y, float dx) {
        // Every event shares the down time t, with event times 50 ms apart and a half-way move
        // before the last one; idle() then runs whatever the release posted.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle();
    }

    /** Drags the cutter's handles to 1.0 s and 2.0 s. */
    private void selectOneToTwoSeconds() {
        float y = cutter.getHeight() / 2f;
        // The start handle moves a third of the track right (0 + 3000/3 = 1000 ms) and the end
        // handle a third left (3000 − 1000 = 2000 ms); 20 ms allows for pixel rounding.
        drag(cutter, band, y, track / 3);
        drag(cutter, band + track, y, -track / 3);
        assertEquals(1000, cutter.getRangeTimes().getFirst(), 20);
        assertEquals(2000, cutter.getRangeTimes().getSecond(), 20);
    }

    /** Save, then "original" and OK in the name dialog. */
    private void save() {
        activity.findViewById(R.id.save).performClick();
        // The dialog is read straight after the click without idling, so it has to be shown during
        // the click itself.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("name dialog", dialog);
        dialog.findViewById(R.id.original).performClick();
        dialog.findViewById(R.id.confirm).performClick();
        idle();
    }

    /**
     * A 0.15 s slack on duration; size and the video-plus-audio stream list must match the input,
     * which the "original" choice in save is expected to keep.
     */
    private static void assertClip(String path, double seconds) throws Exception {
        File out = new File(path);
        assertEquals(path, seconds, TestMedia.duration(out), 0.15);
        assertEquals("160x120", TestJobs.size(out));
        assertEquals("[video, audio]", TestJobs.streams(out));
    }

    @Test
    public void trimKeepsTheRange() throws Exception {
        selectOneToTwoSeconds();
        save();
        // Trim mode is the default here, so the kept 1.0 to 2.0 s range becomes one 1 s file.
        String[] outputs = TestJobs.convert();
        assertEquals(1, outputs.length);
        assertClip(outputs[0], 1.0);
    }

    @Test
    public void cutJoinsThePartsAroundTheRange() throws Exception {
        // Cut mode is chosen before selecting, so the range is dropped and 0–1 s plus 2–3 s are
        // joined into one 2 s file.
        activity.findViewById(R.id.cut).performClick();
        selectOneToTwoSeconds();
        save();
        String[] outputs = TestJobs.convert();
        assertEquals(1, outputs.length);
        assertClip(outputs[0], 2.0);
    }

    @Test
    public void theModeCheckCanBeClearedAndSetAgain() {
        // Clearing must leave no button checked (-1), and checking split afterwards must still
        // reach the split view.
        IndicatorRadioGroup modes = activity.findViewById(R.id.radio_group);
        modes.clearCheck();
        idle();
        assertEquals(-1, modes.getCheckedRadioButtonId());
        modes.check(R.id.split);
        idle();
        assertTrue(((SplitView) activity.findViewById(R.id.split_view)).isChecked());
    }

    @Test
    public void splitMakesTwoFiles() throws Exception {
        activity.findViewById(R.id.split).performClick();
        idle();
        SplitView split = activity.findViewById(R.id.split_view);
        // The marker starts at half of 3000 ms; dragging its knob by −track/6 (half of the third
        // that means a second) moves it 500 ms to 1000.
        assertEquals("marker starts in the middle", 1500, split.getTimeValue(), 20);
        // the marker's knob sits in the bottom band
        drag(split, split.getWidth() / 2f, split.getHeight() - band / 2, -track / 6);
        assertEquals(1000, split.getTimeValue(), 20);
        save();
        String[] outputs = TestJobs.convert();
        // Cutting at 1 s yields the 1.0 s head first and the 2.0 s tail second.
        assertEquals(2, outputs.length);
        assertClip(outputs[0], 1.0);
        assertClip(outputs[1], 2.0);
    }

    @Test
    public void snapshotSavesTheFrameShown() throws Exception {
        // moving a handle shows its frame
        drag(cutter, band, cutter.getHeight() / 2f, track / 2);
        ActionMenuItemView snapshot = findMenuItem(activity.findViewById(R.id.toolbar));
        assertNotNull("snapshot menu item", snapshot);
        snapshot.performClick();
        // The result screen opens after the frame is written, so the test polls for up to 30 s for
        // a started activity.
        TestScreens.waitFor("result screen", 30_000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaResultActivity.class.getName(), result.getComponent().getClassName());
        MediaEntity media = result.getBundleExtra("key_extra_data").getParcelable("key_media");
        File jpg = new File(media.getPath());
        assertEquals("160x120", TestJobs.size(jpg));
        assertEquals("mjpeg", TestJobs.probe(jpg, "stream=codec_name"));
        // the frame at 1.5 s, not the first one
        File expected = new File(jpg.getParentFile(), "expected.png");
        File first = new File(jpg.getParentFile(), "first.png");
        // Two reference frames, at 1.5 s and at the start; the JPEG only has to be closer to the
        // first, which tolerates its compression loss.
        TestMedia.ffmpeg("-ss", "1.5", "-i", video.getAbsolutePath(), "-frames:v", "1", expected.getAbsolutePath());
        TestMedia.ffmpeg("-i", video.getAbsolutePath(), "-frames:v", "1", first.getAbsolutePath());
        assertTrue(TestMedia.difference(jpg, expected) < TestMedia.difference(jpg, first));
    }

    @Test
    public void previewPlaysTheKeptParts() throws Exception {
        activity.findViewById(R.id.cut).performClick();
        selectOneToTwoSeconds();
        activity.findViewById(R.id.preview).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        VideoView videoView = findVideoView(dialog.getWindow().getDecorView());
        ShadowVideoView player = shadowOf(videoView);
        // The shadow never prepares on its own, so its prepared listener is fired by hand with no
        // player.
        player.getOnPreparedListener().onPrepared(null);
        // the part before the range plays first, then the part after it
        assertEquals(0, videoView.getCurrentPosition());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        long start = cutter.getRangeTimes().getFirst();
        long end = cutter.getRangeTimes().getSecond();
        // Seeking into the range's start should, after 60 ms of main-looper time, land on the
        // range's end, skipping the cut part; reaching 3000 ms, the clip's end, leaves it paused.
        videoView.seekTo((int) start);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(end, videoView.getCurrentPosition());
        videoView.seekTo(3000);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }

    /**
     * Depth-first over the tree, returning the first ActionMenuItemView found or null; the
     * snapshot test takes that first toolbar item.
     */
    private static ActionMenuItemView findMenuItem(View root) {
        if (root instanceof ActionMenuItemView) return (ActionMenuItemView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ActionMenuItemView found = findMenuItem(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Same depth-first walk as findMenuItem, returning the first VideoView in the preview dialog
     * or null.
     */
    private static VideoView findVideoView(View root) {
        if (root instanceof VideoView) return (VideoView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                VideoView found = findVideoView(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
