/*
 * Tests BackgroundActivity end to end. Each test generates a 160x120 input video and opens the
 * screen with the intent of a picked file. It then drives the ratio list, colour swatches and
 * export name dialog through their views. TestJobs.convert runs the queued job, and the output's
 * size, duration, pixels and streams are checked with ffmpeg and ffprobe helpers. The last test
 * builds FileNameDialog directly to see the size its callback receives.
 */
package com.selletra.video.background;

import static com.selletra.video.TestScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.Size;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.video.picker.MediaEntity;
import com.selletra.videoking.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundActivityTest {

    @Before
    public void agreed() {
        TestScreens.agreed();
        TestScreens.grantStorage();
    }

    /**
     * The RecyclerView only has holders for laid-out rows, so the row is scrolled to and the
     * looper idled before the holder is looked up. Without this, findViewHolderForAdapterPosition
     * returns null and the assert fails.
     */
    static void clickRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        holder.itemView.performClick();
        idle();
    }

    /** Presses export and confirms the file-name dialog with its preselected values. */
    static void export(BackgroundActivity screen) {
        screen.findViewById(R.id.export).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm).performClick();
        idle();
    }

    @Test
    public void colourBackgroundAtNineToSixteen() throws Exception {
        File input = TestJobs.video(TestMedia.tempDir(), "walk.mp4", "160x120", 2, true);
        BackgroundActivity screen = Robolectric.buildActivity(BackgroundActivity.class,
                TestJobs.pickedIntent(BackgroundActivity.class, input)).setup().get();
        idle();
        // Row positions follow the ratio order checked in suggestedSizeForEachRatio, where index 3
        // is 9:16.
        clickRow(screen.findViewById(R.id.ratio_list_view), 3); // 9:16
        screen.findViewById(R.id.color).performClick();
        idle();
        ColorListView colours = screen.findViewById(R.id.color_list_view);
        // The swatches are the ColorListView's second child, reached by cast rather than by id.
        RecyclerView swatches = (RecyclerView) colours.getChildAt(1);
        clickRow(swatches, 8); // 0xFFC62828
        export(screen);

        // convert returns the paths of the finished outputs, one per exported file.
        String[] outputs = TestJobs.convert();
        assertEquals(1, outputs.length);
        File out = new File(outputs[0]);
        // 160x120 into 9:16: the width stays, the height grows to 160 * 16 / 9
        assertEquals("160x284", TestJobs.size(out));
        assertEquals(2.0, TestMedia.duration(out), 0.15);
        // Row 20 lies in the coloured area. Red above 170 with green and blue below 70 matches the
        // chosen swatch (198, 40, 40).
        int[] band = TestMedia.pixel(out, 0, 80, 20);
        assertTrue("colour band " + java.util.Arrays.toString(band), band[0] > 170 && band[1] < 70 && band[2] < 70);
        // Row 142 is the vertical middle of the 284-pixel frame, where the video lies, so it must
        // differ from the band's colour.
        int[] middle = TestMedia.pixel(out, 0, 80, 142);
        assertTrue("video in the middle", !java.util.Arrays.equals(band, middle));
    }

    @Test
    public void blurBackgroundAtSixteenToNineIsEven() throws Exception {
        File input = TestJobs.video(TestMedia.tempDir(), "blur.mp4", "160x120", 2, false);
        BackgroundActivity screen = Robolectric.buildActivity(BackgroundActivity.class,
                TestJobs.pickedIntent(BackgroundActivity.class, input)).setup().get();
        idle();
        // Row 2 is 16:9. Blur is already selected, so no colour is chosen.
        clickRow(screen.findViewById(R.id.ratio_list_view), 2); // 16:9, blur is preselected
        export(screen);

        File out = new File(TestJobs.convert()[0]);
        // 120 * 16 / 9 = 213, made even for the encoder
        assertEquals("214x120", TestJobs.size(out));
        assertEquals(2.0, TestMedia.duration(out), 0.15);
        // The output carries only a video stream.
        assertEquals("[video]", TestJobs.streams(out));
    }

    /** The suggested output size: the side the ratio needs grows, the video's sides never shrink. */
    @Test
    public void suggestedSizeForEachRatio() throws Exception {
        File input = TestJobs.video(TestMedia.tempDir(), "wide.mp4", "160x120", 1, false);
        BackgroundActivity screen = Robolectric.buildActivity(BackgroundActivity.class,
                TestJobs.pickedIntent(BackgroundActivity.class, input)).setup().get();
        idle();
        RecyclerView ratios = screen.findViewById(R.id.ratio_list_view);
        android.widget.TextView size = screen.findViewById(R.id.output_size);
        // The tag holds the suggested Size. For 1:1 the longer side, 160, becomes the square's
        // side.
        assertEquals("1:1 preselected", new android.util.Size(160, 160), size.getTag());
        // Traced: 4:5 keeps width 160 and grows height to 160 * 5 / 4 = 200, and 16:9 keeps height
        // 120 and grows width to 213. The suggestion stays odd at 213, while the exported file
        // above became 214.
        String[] expected = {"160x160", "160x200", "213x120", "160x284", "160x128", "160x213", "160x120",
                "180x120", "160x240", "240x120", "160x320"};
        for (int i = 0; i < expected.length; i++) {
            clickRow(ratios, i);
            // Size.toString gives "WxH", which is compared with the expected strings.
            assertEquals("ratio " + i, expected[i], size.getTag().toString());
        }
    }

    /** With no duration the sizes are hidden and none is checked: confirming keeps the suggested size. */
    @Test
    public void nameDialogWithoutDurationConfirms() throws Exception {
        File input = TestJobs.video(TestMedia.tempDir(), "still.mp4", "160x120", 1, false);
        BackgroundActivity screen = Robolectric.buildActivity(BackgroundActivity.class,
                TestJobs.pickedIntent(BackgroundActivity.class, input)).setup().get();
        // The picked MediaEntity travels in the "key_selected" extra of the intent TestJobs built.
        MediaEntity media = screen.getIntent().getParcelableExtra("key_selected");
        List<Size> sizes = new ArrayList<>();
        // The 0L argument is the duration this test leaves out. The callback records each size it
        // receives and returns Unit.INSTANCE because it implements a Kotlin function type.
        new FileNameDialog(screen, media, new Size(160, 160), "still", 160, 0L, media.getTotalBitrate(), 1f,
                (name, size, bitrate) -> {
                    sizes.add(size);
                    return Unit.INSTANCE;
                }).showDialog();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Exactly one confirmation happened, and it kept the suggested 160x160 rather than a size
        // from the hidden list.
        assertEquals(List.of(new Size(160, 160)), sizes);
    }
}
