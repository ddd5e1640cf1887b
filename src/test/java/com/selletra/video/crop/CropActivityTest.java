package com.selletra.video.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.videoking.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The crop screen on a 3 s 160x120 clip: the aspect presets' boxes and the export of a box. */
@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    private File video;
    private CropActivity activity;
    private CropView cropView;

    @Before
    public void setUp() throws Exception {
        TestScreens.agreed();
        TestScreens.grantStorage();
        video = TestJobs.video(TestMedia.tempDir(), "clip.mp4", "160x120", 3, true);
        activity = TestJobs.open(CropActivity.class, video);
        settle();
        cropView = activity.findViewById(R.id.crop_view);
    }

    /** Lets the list's scroll and the box's animation end. */
    private static void settle() {
        // Advances the main looper's clock by 1 s, running everything due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** The box in video pixels. */
    private RectF box() {
        // A copy, so later changes to the crop view don't alter a box already taken.
        return new RectF(cropView.getCropOriginalRect());
    }

    @Test
    public void everyPresetBoxHasItsRatioInsideTheVideo() {
        for (AspectRatio ratio : AspectRatio.getAllRatios()) {
            cropView.setAspectRatio(ratio);
            settle();
            RectF box = box();
            // The free preset's box is expected to keep the video's own 160:120 ratio.
            float expected = ratio.isFree() ? 160f / 120f : ratio.getAspectValue();
            assertEquals(ratio.getTitle(), expected, box.width() / box.height(), expected * 0.02f);
            assertTrue(ratio.getTitle() + " inside: " + box,
                    box.left >= 0 && box.top >= 0 && box.right <= 160.5f && box.bottom <= 120.5f);
        }
    }

    @Test
    public void exportWritesTheBoxAtTheChosenQuality() throws Exception {
        View list = activity.findViewById(R.id.aspect_list);
        TextView item = TestScreens.findText(list, "Ins 4:5");
        assertNotNull("4:5 in the list", item);
        ((View) item.getParent()).performClick();
        settle();
        RectF box = box();
        assertEquals(0.8f, box.width() / box.height(), 0.02f);

        File out = export();

        String[] wh = TestJobs.size(out).split("x");
        int w = Integer.parseInt(wh[0]);
        int h = Integer.parseInt(wh[1]);
        assertEquals("width of " + box, box.width(), w, 1.01f);
        assertEquals("height of " + box, box.height(), h, 1.01f);
        // H.264 in 4:2:0 needs even width and height.
        assertTrue("even size " + w + "x" + h, w % 2 == 0 && h % 2 == 0);
        assertEquals(w + " * " + h, ((TextView) activity.findViewById(R.id.output_size)).getText().toString());
        assertEquals(3.0, TestMedia.duration(out), 0.15);
        assertEquals("[video, audio]", TestJobs.streams(out));

        // low quality: half the input's bitrate scaled to the box's share of the pixels (x264 keeps it in kb/s)
        int total = Integer.parseInt(TestJobs.probe(video, "format=bit_rate"));
        // E.g. a 4:5 box of 96x120 is 0.6 of 160x120; at 400000 b/s total that gives 240000,
        // halved to 120000, i.e. 120 kb/s.
        long bitrate = Math.round(Math.round(total * (w * h) / (160f * 120f)) * 0.5f);
        assertEquals(bitrate / 1000, x264Bitrate(out), 1);
    }

    /** A play tap before the preview is prepared starts it once prepared (the player is the switch's listener). */
    @Test
    public void aPlayTapWhilePreparingPlaysOncePrepared() {
        CropActivity screen = Robolectric.buildActivity(CropActivity.class, activity.getIntent()).setup().get();
        TestJobs.surfacesReady(screen.getWindow().getDecorView());
        CheckBox switcher = screen.findViewById(R.id.switcher);
        switcher.performClick();
        settle();
        // The listener is an inner class; its outer instance is the player.
        Object player = ReflectionHelpers.getField(ReflectionHelpers.getField(switcher, "mOnCheckedChangeListener"), "this$0");
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).isPlaying());
    }

    /** An odd box whose right edge is the video's is made even inside the video, so the crop runs. */
    @Test
    public void oddBoxAtTheEdgeIsCroppedInsideTheVideo() throws Exception {
        RectF view = cropView.getViewRect();
        // One video pixel is view.width()/160 view units: the box runs from video x=1 to the right
        // edge (159 px wide) at full height.
        cropView.getCropRect().set(view.width() / 160f, 0, view.right, view.width() * 120 / 160f);
        assertEquals(1f, box().left, 0f);
        assertEquals(159f, box().width(), 0f);
        // The odd 159 is rounded down to 158 so the box stays inside the video.
        assertEquals("158x120", TestJobs.size(export()));
    }

    /** Done, low quality in the name dialog, confirm: the cropped file. */
    private File export() throws Exception {
        activity.findViewById(R.id.done).performClick();
        TestScreens.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("name dialog", dialog);
        dialog.findViewById(R.id.low).performClick();
        dialog.findViewById(R.id.confirm).performClick();
        TestScreens.idle();
        return new File(TestJobs.convert()[0]);
    }

    /** The "bitrate=" x264 wrote into the stream's options, in kb/s. */
    private static int x264Bitrate(File video) throws Exception {
        Matcher m = Pattern.compile("bitrate=(\\d+)")
                .matcher(new String(Files.readAllBytes(video.toPath()), StandardCharsets.ISO_8859_1));
        assertTrue("x264 options with a bitrate", m.find());
        return Integer.parseInt(m.group(1));
    }
}
