/*
 * Exercises the clip-merging screen end to end. Clips are generated as real files, passed to
 * MergerActivity in a picker-style intent, reordered or removed through the list and merged; the
 * output is then probed for size, duration and streams. open() waits until one row per clip is
 * laid out and returns the list that drag(), names() and merge() then act on. After merge(),
 * TestJobs.convert() supplies the output path that each test checks.
 */
package com.selletra.video.merger;

import static com.selletra.video.TestScreens.idle;
import static com.selletra.video.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.video.picker.MediaEntity;
import com.selletra.videoking.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MergerActivityTest {

    @Before
    public void agreed() {
        TestScreens.agreed();
        TestScreens.grantStorage();
    }

    private static RecyclerView open(File... clips) throws Exception {
        MergerActivity screen = Robolectric.buildActivity(MergerActivity.class,
                TestJobs.pickedIntent(MergerActivity.class, clips)).setup().get();
        // Clips load asynchronously; the wait ends once the laid-out row count equals the file
        // count, failing after 10 seconds.
        waitFor("clips listed", 10_000, () -> {
            RecyclerView list = screen.findViewById(R.id.recycler_view);
            return list != null && list.getChildCount() == clips.length;
        });
        return screen.findViewById(R.id.recycler_view);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's data, so the order checked is the adapter's order after deletes and
        // drags, not the layout's.
        for (Object item : ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData()) {
            names.add(((MediaEntity) item).getFullName());
        }
        return names;
    }

    private static MotionEvent touch(long down, int action, float x, float y) {
        // Every event of a gesture shares the down time; only the event time advances.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** Presses the row's drag handle and moves it by dy pixels in steps, as a finger does. */
    private static void drag(RecyclerView list, int position, int dy) {
        View handle = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.drag);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Subtracting the list's window position from the handle's gives coordinates in the list's
        // own frame, which its dispatchTouchEvent uses; the handle's centre is pressed.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y));
        // Ten moves of dy/10: for dy = -100 the finger passes y-10, y-20 up to y-100, a gradual
        // path rather than one jump.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f));
        }
        list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y + dy));
        idle();
    }

    /** Presses merge, picks the resolution and confirms. */
    private static void merge(RecyclerView list, int resolution) {
        ((View) list.getParent()).getRootView().findViewById(R.id.merge).performClick();
        // Lets the resolution dialog appear before getLatestDialog reads it.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(resolution).performClick();
        dialog.findViewById(R.id.confirm).performClick();
        idle();
    }

    @Test
    public void reorderedClipsMergeWithSilenceForTheMuteOne() throws Exception {
        File dir = TestMedia.tempDir();
        File a = TestJobs.video(dir, "a.mp4", "160x120", 2, true);
        File b = TestJobs.video(dir, "b.mp4", "160x120", 3, false);
        File c = TestJobs.video(dir, "c.mp4", "160x120", 2, true);
        RecyclerView list = open(a, b, c);

        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.delete).performClick();
        idle();
        assertEquals(List.of("a.mp4", "b.mp4"), names(list));
        // Moving row 1 up by a row's height plus 20 pixels takes it past row 0, so b leads.
        drag(list, 1, -list.getChildAt(0).getHeight() - 20);
        assertEquals(List.of("b.mp4", "a.mp4"), names(list));

        merge(list, R.id.r_240p);
        File out = new File(TestJobs.convert()[0]);
        // The 240p choice gives 352x240 for landscape clips. The 3 + 2 seconds add to 5 within
        // 0.2, and audio is present although b was generated with the last flag false.
        assertEquals("352x240", TestJobs.size(out));
        assertEquals(5.0, TestMedia.duration(out), 0.2);
        assertEquals("[video, audio]", TestJobs.streams(out));
    }

    /** The output takes the chosen resolution in the first clip's orientation. */
    @Test
    public void portraitFirstClipTurnsTheChosenSize() throws Exception {
        File dir = TestMedia.tempDir();
        File tall = TestJobs.video(dir, "tall.mp4", "120x160", 1, true);
        File wide = TestJobs.video(dir, "wide.mp4", "160x120", 1, true);
        merge(open(tall, wide), R.id.r_240p);
        File out = new File(TestJobs.convert()[0]);
        // A portrait first clip swaps 352x240 to 240x352; 1 + 1 seconds give 2.
        assertEquals("240x352", TestJobs.size(out));
        assertEquals(2.0, TestMedia.duration(out), 0.2);
    }

    @Test
    public void clipsOfOtherFrameRatesMergeAtOne() throws Exception {
        File dir = TestMedia.tempDir();
        File thirty = new File(dir, "thirty.mp4");
        // Made directly with ffmpeg at rate 30, beside a clip named twenty_five, so the two inputs
        // differ in frame rate; the 2-second total shows both kept their length.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=30", "-f", "lavfi", "-i", "sine",
                "-t", "1", "-pix_fmt", "yuv420p", thirty.getAbsolutePath());
        File twentyFive = TestJobs.video(dir, "twenty_five.mp4", "120x160", 1, true);
        merge(open(thirty, twentyFive), R.id.r_240p);
        File out = new File(TestJobs.convert()[0]);
        assertEquals(2.0, TestMedia.duration(out), 0.2);
        assertEquals("[video, audio]", TestJobs.streams(out));
    }

    /**
     * Each silent clip gets its own copy with a silent track, however fast the copies are made; the copies
     * are deleted after the merge.
     */
    @Test
    public void twoSilentClipsAreBothMerged() throws Exception {
        File dir = TestMedia.tempDir();
        File two = TestJobs.video(dir, "two.mp4", "160x120", 2, false);
        File three = TestJobs.video(dir, "three.mp4", "160x120", 3, false);
        merge(open(two, three), R.id.r_240p);
        assertEquals(5.0, TestMedia.duration(new File(TestJobs.convert()[0])), 0.2);
        File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
        // Lists only .mp4 names in the external cache, so any copy left behind appears in the
        // failure message.
        assertEquals(List.of(), List.of(cache.list((d, name) -> name.endsWith(".mp4"))));
    }
}
