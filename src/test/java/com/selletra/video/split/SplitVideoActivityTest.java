/*
 * Splits generated clips on the split-video screen, by piece count or by piece length, and checks
 * the pieces. split() opens the screen with the picker's intent, selects the tab and checks the
 * summary text against the formatted resource before pressing split. It then confirms the name
 * dialog and turns the converted paths into files. The count test also follows the result-list
 * activity that the split starts and checks that it lists every piece.
 */
package com.selletra.video.split;

import static com.selletra.video.TestScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.video.convert.ConvertResultListActivity;
import com.selletra.videoking.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplitVideoActivityTest {

    @Before
    public void agreed() {
        // Preconditions must be set before split() builds the screen.
        TestScreens.agreed();
        TestScreens.grantStorage();
    }

    /** Opens the screen, picks the tab, presses split and confirms the name dialog; returns the pieces. */
    private static File[] split(File input, int tab, String info) throws Exception {
        SplitVideoActivity screen = Robolectric.buildActivity(SplitVideoActivity.class,
                TestJobs.pickedIntent(SplitVideoActivity.class, input)).setup().get();
        idle();
        screen.findViewById(tab).performClick();
        idle();
        // The summary text proves the plan the screen computed before any file is written.
        assertEquals(info, ((TextView) screen.findViewById(R.id.split_info_display)).getText().toString());
        screen.findViewById(R.id.splitCloseButton).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog opened by the split button; its confirm view starts the job.
        dialog.findViewById(R.id.confirm).performClick();
        idle();
        String[] outputs = TestJobs.convert();
        File[] pieces = new File[outputs.length];
        // The files keep the order of the paths returned by convert.
        for (int i = 0; i < outputs.length; i++) pieces[i] = new File(outputs[i]);
        return pieces;
    }

    @Test
    public void byCountTwoHalvesListedAsResults() throws Exception {
        File input = TestJobs.video(TestMedia.tempDir(), "trip.mp4", "160x120", 4, true);
        // A 4 s clip split into 2 pieces gives a summary of 2 pieces of 00:02.
        File[] pieces = split(input, R.id.tab_count, screenText(R.string.split_by_count, "2", "00:02"));

        assertEquals(2, pieces.length);
        double whole = TestMedia.duration(input);
        // The halves are measured against the input's probed duration, within 0.15 s each.
        assertEquals(whole / 2, TestMedia.duration(pieces[0]), 0.15);
        assertEquals(whole / 2, TestMedia.duration(pieces[1]), 0.15);
        // The pieces keep the audio stream as well as the video.
        assertEquals("[video, audio]", TestJobs.streams(pieces[1]));
        assertEquals("160x120", TestJobs.size(pieces[0]));

        Intent list = TestJobs.nextStarted(ConvertResultListActivity.class);
        assertNotNull("result list", list);
        ConvertResultListActivity results = Robolectric.buildActivity(ConvertResultListActivity.class, list).setup().get();
        idle();
        RecyclerView rows = results.findViewById(R.id.recycler_view);
        // The list shows one row per piece, and the first piece's file name appears in it.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertNotNull(TestScreens.findText(rows, pieces[0].getName()));
    }

    /** 11 s in 10 s pieces: the last piece would be 1 s, so the cut moves back to leave it 2 s. */
    @Test
    public void byLengthKeepsTheLastPieceAtLeastTwoSeconds() throws Exception {
        File input = TestJobs.video(TestMedia.tempDir(), "walk.mp4", "160x120", 11, false);
        // The summary shows 00:10 pieces and a count of 2 for the 11 s clip without audio.
        File[] pieces = split(input, R.id.tab_duration, screenText(R.string.split_by_duration, "00:10", "2"));

        assertEquals(2, pieces.length);
        // 9 + 2 = 11, so the first piece gives up one second to the last.
        assertEquals(9.0, TestMedia.duration(pieces[0]), 0.1);
        assertEquals(2.0, TestMedia.duration(pieces[1]), 0.1);
    }

    /**
     * Formats the string resource with the two values, so the expected text follows the resource's
     * wording.
     */
    private static String screenText(int id, String a, String b) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id, a, b);
    }
}
