/*
 * Robolectric tests of the single-video picker as the main screen's split tile opens it. Setup
 * puts a 3 s and a 1 s video in DCIM/Camera and a 2.5 s one in Movies/Clips, so the folder list
 * shows two rows. Tests open a folder row or use the open-document button, then read the intent
 * started for the split screen through SinglePickerActivity.Companion.getPickedItem. They cover
 * folder labels, the info dialog on long press, the grid sliding in and out with back, the minimum
 * length check and search limited to the folder shown.
 */
package com.selletra.video.picker;

import static com.selletra.video.TestScreens.findText;
import static com.selletra.video.TestScreens.idle;
import static com.selletra.video.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.video.device.DeviceMedia;
import com.selletra.video.main.MainActivity;
import com.selletra.video.split.SplitVideoActivity;
import com.selletra.video.widget.BackToolbar;
import com.selletra.videoking.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SinglePickerActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Content URI of holiday.mp4 as imported, kept so a test can compare its media store ID with
     * the picked item's.
     */
    private Uri longInCamera;

    @Before
    public void putVideosOnTheDevice() throws Exception {
        DeviceMedia.install(ctx);
        File dir = TestMedia.tempDir();
        // Durations sit around the split tile's 2 s minimum: holiday at 3 s and clip at 2.5 s
        // pass, blink at 1 s is too short.
        longInCamera = DeviceMedia.importFile(ctx, TestMedia.video(dir, "holiday.mp4", 3), "DCIM/Camera");
        DeviceMedia.importFile(ctx, TestMedia.video(dir, "blink.mp4", 1), "DCIM/Camera");
        DeviceMedia.importFile(ctx, TestMedia.video(dir, "clip.mp4", 2.5), "Movies/Clips");
        TestScreens.agreed();
        TestScreens.grantStorage();
    }

    /** Taps the split tile of the main screen (minimum 2 s) and starts the picker it asks for. */
    private SinglePickerActivity openFromSplitTile() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.split_video).performClick();
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SinglePickerActivity.class.getName(), intent.getComponent().getClassName());
        SinglePickerActivity picker = Robolectric.buildActivity(SinglePickerActivity.class, intent).setup().get();
        RecyclerView folders = picker.findViewById(R.id.pickerDirView);
        // Two rows are expected, Camera and Clips; unlike the merge picker's helper, this one
        // opens no folder.
        waitFor("folders listed", 10_000, () -> folders.getAdapter() != null && folders.getAdapter().getItemCount() == 2);
        return picker;
    }

    private static View row(RecyclerView list, String title) {
        // Looks only at the child views the list has laid out, not at every adapter item, which
        // covers the two folder rows here.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), title) != null) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    private static String allText(View view) {
        // A TextView gives its text plus a newline, a group concatenates its children depth first,
        // and any other view gives an empty string, so a dialog's whole text can be searched at
        // once.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(allText(g.getChildAt(i)));
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static BaseQuickAdapter<MediaEntity, ?> grid(Activity picker) {
        return (BaseQuickAdapter<MediaEntity, ?>) ((RecyclerView) picker.findViewById(R.id.recycler_view)).getAdapter();
    }

    @Test
    public void folderGridTapOpensTheToolWithThePickedVideo() throws Exception {
        SinglePickerActivity picker = openFromSplitTile();
        RecyclerView folders = picker.findViewById(R.id.pickerDirView);
        View camera = row(folders, "Camera");
        String sizeAndCount = ((TextView) camera.findViewById(R.id.size)).getText().toString();
        // The size label must end with a count of 2 videos after the dot and contain a digit
        // somewhere before a B, as a byte size such as 1.2 MB reads.
        assertTrue(sizeAndCount, sizeAndCount.endsWith(" · 2") && sizeAndCount.matches(".*\\d.*B.*"));
        assertTrue(((TextView) row(folders, "Clips").findViewById(R.id.size)).getText().toString().endsWith(" · 1"));

        camera.performClick();
        idle();
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        assertEquals(2, grid(picker).getItemCount());
        // A translation of zero means the grid has slid fully into view.
        assertEquals(0f, grid.getTranslationY(), 0f);
        assertEquals("Camera", ((BackToolbar) picker.findViewById(R.id.toolbar)).getSubtitle().toString());

        // a long press shows the media info
        int holiday = grid(picker).getData().get(0).getFullName().equals("holiday.mp4") ? 0 : 1;
        grid.findViewHolderForAdapterPosition(holiday).itemView.performLongClick();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String shown = allText(info.getWindow().getDecorView());
        // The dialog text must hold the name, the 320 this test expects, and 00:03, the 3 s
        // duration as minutes and seconds.
        assertTrue(shown, shown.contains("holiday.mp4") && shown.contains("320") && shown.contains("00:03"));
        info.dismiss();

        grid.findViewHolderForAdapterPosition(holiday).itemView.performClick();
        // No idle after the click: the tool screen is started within the click itself.
        Intent target = shadowOf(picker).getNextStartedActivity();
        assertEquals(SplitVideoActivity.class.getName(), target.getComponent().getClassName());
        MediaEntity picked = SinglePickerActivity.Companion.getPickedItem(target);
        // IDs are compared instead of whole URIs, so the picked item must point at the same media
        // store row however its URI is built.
        assertEquals(ContentUris.parseId(longInCamera), ContentUris.parseId(picked.getUri()));
        assertTrue(picked.getPath().endsWith("DCIM/Camera/holiday.mp4"));
        // Duration in milliseconds: 3000 within 100 for the 3 s clip.
        assertEquals(3000, picked.getDuration(), 100);

        // back closes the grid first, then the screen
        picker.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(picker.isFinishing());
        assertEquals(grid.getHeight(), grid.getTranslationY(), 0.5f);
        picker.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void openButtonPicksADocumentForTheTool() throws Exception {
        SinglePickerActivity picker = openFromSplitTile();
        picker.findViewById(R.id.openButton).performClick();
        idle();
        // The button starts an activity for a result: an open-document request limited to video
        // types.
        Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("video/*", open.getType());

        Uri clip = DeviceMedia.importFile(ctx, TestMedia.video(TestMedia.tempDir(), "film.mp4", 2), "Download");
        // Feeds back a result as a document picker would, with the content URI of a newly imported
        // film.mp4 and a read grant.
        shadowOf(picker).receiveResult(open, Activity.RESULT_OK,
                new Intent().setData(clip).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        idle();
        Intent target = shadowOf(picker).getNextStartedActivity();
        assertEquals(SplitVideoActivity.class.getName(), target.getComponent().getClassName());
        MediaEntity picked = SinglePickerActivity.Companion.getPickedItem(target);
        // The picked item keeps the returned URI and resolves its name and its path under Download
        // from it.
        assertEquals(clip, picked.getUri());
        assertEquals("film.mp4", picked.getFullName());
        assertTrue(picked.getPath().endsWith("Download/film.mp4"));
    }

    @Test
    public void tooShortVideoIsRefusedAndSearchFiltersTheShownFolder() throws Exception {
        SinglePickerActivity picker = openFromSplitTile();
        RecyclerView folders = picker.findViewById(R.id.pickerDirView);
        row(folders, "Camera").performClick();
        idle();
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        // blink.mp4 is 1 s long, below the tool's 2 s minimum.
        int blink = grid(picker).getData().get(0).getFullName().equals("blink.mp4") ? 0 : 1;
        grid.findViewHolderForAdapterPosition(blink).itemView.performClick();
        // The refusal is immediate: the toast is there right after the click, and no tool screen
        // is started.
        assertEquals(picker.getString(R.string.video_too_short), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(picker).getNextStartedActivity());

        // One SearchView instance is kept across the folder change below, so a single query field
        // serves both folders.
        SearchView search = (SearchView) ((BackToolbar) picker.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search).getActionView();
        // Uppercase HOLI still finds holiday.mp4, and an empty query brings both Camera videos
        // back.
        search.setQuery("HOLI", false);
        idle();
        assertEquals(1, grid(picker).getItemCount());
        assertEquals("holiday.mp4", grid(picker).getItem(0).getFullName());
        search.setQuery("", false);
        idle();
        assertEquals(2, grid(picker).getItemCount());

        // another folder: the search looks in the folder now shown
        picker.getOnBackPressedDispatcher().onBackPressed();
        idle();
        row(folders, "Clips").performClick();
        idle();
        // cli finds clip.mp4 in Clips, while holi finds nothing though holiday.mp4 would match it
        // in Camera, so the search covers only the folder now shown.
        search.setQuery("cli", false);
        idle();
        assertEquals(1, grid(picker).getData().size());
        assertEquals("clip.mp4", grid(picker).getItem(0).getFullName());
        search.setQuery("holi", false);
        idle();
        assertEquals(0, grid(picker).getData().size());
    }
}
