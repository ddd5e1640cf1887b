/*
 * Robolectric tests of the multi-video picker as the main screen's merge tile opens it. Each test
 * starts from five one-second videos imported into DCIM/Camera and opens that folder through
 * openCameraFromMergeTile. It then drives the grid with tap and reads the checkboxes, the
 * selection strip and the confirm button. The tests cover the selection order carried to the
 * merger intent, the 2 to 4 clip limits, search confined to the folder on screen, and a strip
 * entry staying tied to its video after the grid was filtered.
 */
package com.selletra.video.picker;

import static com.selletra.video.TestScreens.findText;
import static com.selletra.video.TestScreens.idle;
import static com.selletra.video.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.video.device.DeviceMedia;
import com.selletra.video.main.MainActivity;
import com.selletra.video.merger.MergerActivity;
import com.selletra.video.widget.BackToolbar;
import com.selletra.videoking.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultiPickerActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void putVideosOnTheDevice() throws Exception {
        DeviceMedia.install(ctx);
        File dir = TestMedia.tempDir();
        // All five videos go into one folder, so the folder list must hold exactly one row and the
        // grid five cells; the helper below asserts both counts.
        for (String name : new String[] {"a.mp4", "b.mp4", "c.mp4", "d.mp4", "e.mp4"}) {
            DeviceMedia.importFile(ctx, TestMedia.video(dir, name, 1), "DCIM/Camera");
        }
        TestScreens.agreed();
        TestScreens.grantStorage();
    }

    /** Taps the merge tile of the main screen (2 to 4 clips) and opens the Camera folder of the picker it asks for. */
    private MultiPickerActivity openCameraFromMergeTile() throws InterruptedException {
        // setup() runs the main screen through its lifecycle to resumed, and idle() lets posted
        // work run before the tile is tapped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.video_merge).performClick();
        idle();
        // The picker is built from the very intent the tile started, so whatever extras the main
        // screen puts on it reach the picker unchanged.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MultiPickerActivity.class.getName(), intent.getComponent().getClassName());
        MultiPickerActivity picker = Robolectric.buildActivity(MultiPickerActivity.class, intent).setup().get();
        RecyclerView folders = picker.findViewById(R.id.dir_view);
        // The folders are not listed at once, so this polls for up to 10 s; the null check comes
        // first because the adapter may not be set yet.
        waitFor("folders listed", 10_000, () -> folders.getAdapter() != null && folders.getAdapter().getItemCount() == 1);
        // findText finds the Camera label, and findContainingItemView climbs from it to the row
        // view that takes the click.
        folders.findContainingItemView(findText(folders, "Camera")).performClick();
        idle();
        assertEquals(5, ((RecyclerView) picker.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        return picker;
    }

    /** Taps the grid cell of the video with this name. */
    private static View tap(MultiPickerActivity picker, String name) {
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) grid.getAdapter();
        // Matches on the adapter's data rather than on screen text, so the position found is that
        // video's adapter position even while a search filters the grid.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (((MediaEntity) adapter.getItem(i)).getFullName().equals(name)) {
                View cell = grid.findViewHolderForAdapterPosition(i).itemView;
                cell.performClick();
                idle();
                return cell;
            }
        }
        // Reaching here means no item has that name, which fails the test with the name in the
        // message.
        throw new AssertionError("no cell " + name);
    }

    private static boolean checked(View cell) {
        return ((CheckBox) cell.findViewById(R.id.checkbox)).isChecked();
    }

    @Test
    public void checkedVideosGoToTheMergerInOrder() throws Exception {
        MultiPickerActivity picker = openCameraFromMergeTile();
        LinearLayout strip = picker.findViewById(R.id.selected);
        View confirm = picker.findViewById(R.id.confirm);

        // Checking order is c, a, e. Tapping a again leaves c and e, so the strip entry at index 1
        // is e's, and clicking it must uncheck e's grid cell too.
        View c = tap(picker, "c.mp4");
        assertTrue(checked(c));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.selected_container).getVisibility());
        tap(picker, "a.mp4");
        View e = tap(picker, "e.mp4");
        assertEquals(3, strip.getChildCount());
        // unchecking takes the video off the strip; tapping its strip entry does the same
        tap(picker, "a.mp4");
        assertEquals(2, strip.getChildCount());
        strip.getChildAt(1).performClick();
        idle();
        assertFalse(checked(e));
        assertEquals(1, strip.getChildCount());
        // One clip is below the minimum of 2, so confirm stays disabled until b makes two.
        assertFalse(confirm.isEnabled());
        tap(picker, "b.mp4");
        assertTrue(confirm.isEnabled());

        confirm.performClick();
        Intent target = shadowOf(picker).getNextStartedActivity();
        assertEquals(MergerActivity.class.getName(), target.getComponent().getClassName());
        // The selection keeps tap order, not grid order: c was checked before b, so it comes
        // first.
        MediaEntity[] selected = MultiPickerActivity.Launcher.getSelected(target);
        assertEquals(2, selected.length);
        assertEquals("c.mp4", selected[0].getFullName());
        assertEquals("b.mp4", selected[1].getFullName());
        assertTrue(selected[1].getPath().endsWith("DCIM/Camera/b.mp4"));
        // The picker closes itself once it hands the clips over.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void confirmFromTheMinimumAndNothingPastTheMaximum() throws Exception {
        MultiPickerActivity picker = openCameraFromMergeTile();
        View confirm = picker.findViewById(R.id.confirm);
        // a alone is one clip, under the minimum; b brings the count to 2 and enables confirm, and
        // c and d reach the maximum of 4.
        tap(picker, "a.mp4");
        assertFalse(confirm.isEnabled());
        tap(picker, "b.mp4");
        assertTrue(confirm.isEnabled());
        tap(picker, "c.mp4");
        tap(picker, "d.mp4");
        assertTrue(confirm.isEnabled());

        // A fifth tap is refused: e stays unchecked, a toast names the limit of 4, and the strip
        // keeps its four entries.
        View e = tap(picker, "e.mp4");
        assertFalse(checked(e));
        assertEquals(picker.getString(R.string.max_items, 4), ShadowToast.getTextOfLatestToast());
        assertEquals(4, ((LinearLayout) picker.findViewById(R.id.selected)).getChildCount());

        // Unchecking d frees one place, so e can then be checked and the strip is back at four.
        tap(picker, "d.mp4");
        assertTrue(checked(tap(picker, "e.mp4")));
        assertEquals(4, ((LinearLayout) picker.findViewById(R.id.selected)).getChildCount());
    }

    private static SearchView search(MultiPickerActivity picker) {
        // The search field is the action view of the toolbar's search menu item.
        return (SearchView) ((BackToolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
    }

    @Test
    public void searchLooksInTheFolderNowShown() throws Exception {
        // A sixth video in a second folder, so the folder list holds two rows, Camera and Clips.
        DeviceMedia.importFile(ctx, TestMedia.video(TestMedia.tempDir(), "clip.mp4", 1), "Movies/Clips");
        // Started directly with the key_target extra instead of through the main screen, since
        // this test needs only the folder list and search.
        MultiPickerActivity picker = Robolectric.buildActivity(MultiPickerActivity.class,
                new Intent(ctx, MultiPickerActivity.class).putExtra("key_target", MergerActivity.class.getName())).setup().get();
        RecyclerView folders = picker.findViewById(R.id.dir_view);
        waitFor("folders listed", 10_000, () -> folders.getAdapter() != null && folders.getAdapter().getItemCount() == 2);
        folders.findContainingItemView(findText(folders, "Camera")).performClick();
        idle();
        // Back leaves the Camera grid for the folder list, where the Clips row can then be
        // clicked.
        picker.getOnBackPressedDispatcher().onBackPressed();
        idle();
        folders.findContainingItemView(findText(folders, "Clips")).performClick();
        idle();
        // setQuery with submit false filters on the text alone. Only Camera has names with an a,
        // so zero hits shows the search does not reach the folder shown before; CL then finding
        // clip.mp4 shows the match ignores case.
        search(picker).setQuery("a", false);
        idle();
        BaseQuickAdapter<?, ?> grid = (BaseQuickAdapter<?, ?>) ((RecyclerView) picker.findViewById(R.id.recycler_view)).getAdapter();
        assertEquals(0, grid.getData().size());
        search(picker).setQuery("CL", false);
        idle();
        assertEquals(1, grid.getData().size());
    }

    @Test
    public void aStripTapAfterASearchUnchecksItsOwnVideo() throws Exception {
        MultiPickerActivity picker = openCameraFromMergeTile();
        // Among a.mp4 to e.mp4 only c.mp4 contains a c, so the filtered grid holds it alone, at
        // position 0.
        search(picker).setQuery("c", false);
        idle();
        tap(picker, "c.mp4");
        // Clearing the query restores all five cells, with c.mp4 back at its place in the full
        // list.
        search(picker).setQuery("", false);
        idle();
        LinearLayout strip = picker.findViewById(R.id.selected);
        // The strip entry must act on c.mp4 itself, not on the filtered position 0 where it was
        // tapped; the loop then checks that all five cells are unchecked.
        strip.getChildAt(0).performClick();
        idle();
        assertEquals(0, strip.getChildCount());
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        for (int i = 0; i < 5; i++) assertFalse(checked(grid.findViewHolderForAdapterPosition(i).itemView));
    }
}
