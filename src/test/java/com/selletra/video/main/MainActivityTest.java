/*
 * Launches the home screen as the splash does and follows the intents its tiles, toolbar items and
 * back press start, checking the extras passed to the pickers, the storage-permission round trip
 * and the one-time output hint. opened skips permission-request intents so next and the null
 * checks see only real screens. menuItem and windowsWith walk view trees to find toolbar items by
 * title and count windows showing a text. The hint test first empties the output folders, since
 * StorageDirs.instance keeps them across uses.
 */
package com.selletra.video.main;

import static com.selletra.video.TestScreens.findTextInWindows;
import static com.selletra.video.TestScreens.grantStorage;
import static com.selletra.video.TestScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.selletra.video.TestScreens;
import com.selletra.video.background.BackgroundActivity;
import com.selletra.video.crop.CropActivity;
import com.selletra.video.cutter.CutterActivity;
import com.selletra.video.gif.GifActivity;
import com.selletra.video.merger.MergerActivity;
import com.selletra.video.mosaic.NoWatermarkActivity;
import com.selletra.video.mydocuments.MyDocumentsActivity;
import com.selletra.video.mydocuments.StorageDirs;
import com.selletra.video.picker.MultiPickerActivity;
import com.selletra.video.picker.SinglePickerActivity;
import com.selletra.video.reverse.ReverseActivity;
import com.selletra.video.rotate.RotateActivity;
import com.selletra.video.settings.SettingsActivity;
import com.selletra.video.snapshot.SnapshotActivity;
import com.selletra.video.speed.AdjustSpeedActivity;
import com.selletra.video.split.SplitAudioActivity;
import com.selletra.video.split.SplitVideoActivity;
import com.selletra.video.sticker.WatermarkActivity;
import com.selletra.videoking.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application, used to build the launch intent and read strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void agreed() {
        TestScreens.agreed();
    }

    /** As the splash opens it. */
    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        idle();
        return main;
    }

    /** The next screen started, past the system's permission dialog. */
    private static Intent opened(MainActivity main) {
        // Robolectric records permission requests as started intents with
        // ACTION_REQUEST_PERMISSIONS; the loop drops them and returns the first other intent, or
        // null when none was started.
        Intent next;
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    /**
     * Fails when nothing opened or a screen other than expected did; returns the intent for
     * checking its extras.
     */
    private static Intent next(MainActivity main, Class<?> expected) {
        Intent next = opened(main);
        assertNotNull(expected.getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static View menuItem(View view, String title) {
        // Titles are compared with contentEquals because the item's title is a CharSequence.
        if (view instanceof ActionMenuItemView && title.contentEquals(((ActionMenuItemView) view).getItemData().getTitle())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = menuItem(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void everyTileOpensItsScreen() {
        grantStorage();
        MainActivity main = launch().get();
        // Each row pairs a tile id with the screen the single picker should forward to, passed in
        // key_target as its canonical name.
        Object[][] picked = {
                {R.id.snapshot, SnapshotActivity.class}, {R.id.video_cut, CutterActivity.class},
                {R.id.video_gif, GifActivity.class}, {R.id.video_reverse, ReverseActivity.class},
                {R.id.video_rotate, RotateActivity.class}, {R.id.adjust_speed, AdjustSpeedActivity.class},
                {R.id.water_mark, WatermarkActivity.class}, {R.id.split_video, SplitVideoActivity.class},
                {R.id.split_audio, SplitAudioActivity.class}, {R.id.video_crop, CropActivity.class},
                {R.id.background, BackgroundActivity.class}, {R.id.no_watermark, NoWatermarkActivity.class}};
        for (Object[] tile : picked) {
            int id = (Integer) tile[0];
            main.findViewById(id).performClick();
            Intent picker = next(main, SinglePickerActivity.class);
            assertEquals(((Class<?>) tile[1]).getCanonicalName(), picker.getStringExtra("key_target"));
            // Only the split-video tile sends a 2000 ms key_duration, every other tile 0; the −1
            // default tells an absent extra apart from 0.
            assertEquals(id == R.id.split_video ? 2000L : 0L, picker.getLongExtra("key_duration", -1L));
        }
        main.findViewById(R.id.video_merge).performClick();
        Intent multi = next(main, MultiPickerActivity.class);
        assertEquals(MergerActivity.class.getCanonicalName(), multi.getStringExtra("key_target"));
        // The merger's picker must allow from 2 to 4 items.
        assertEquals(2, multi.getIntExtra("key_min_count", 0));
        assertEquals(4, multi.getIntExtra("key_max_count", 0));
        main.findViewById(R.id.output).performClick();
        next(main, MyDocumentsActivity.class);
    }

    @Test
    public void tileAsksForStorageFirst() {
        // Storage is not granted here, so the tile asks for permission and opens nothing.
        MainActivity main = launch().get();
        main.findViewById(R.id.video_cut).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertNotNull("storage permission asked", asked);
        assertNull(opened(main));

        // refused: a hint, and nothing opens
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(main.getString(common.base.res.R.string.storage_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(opened(main));

        // granted on the next try: the picker opens for the cutter
        main.findViewById(R.id.video_cut).performClick();
        idle();
        asked = shadowOf(main).getLastRequestedPermission();
        // Storage is granted in the shadow before the callback, so the grant and the callback
        // agree.
        grantStorage();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(CutterActivity.class.getCanonicalName(), next(main, SinglePickerActivity.class).getStringExtra("key_target"));
    }

    @Test
    public void toolbarOpensMyDocumentsAndSettings() {
        grantStorage();
        MainActivity main = launch().get();
        View root = main.getWindow().getDecorView();
        menuItem(root, main.getString(R.string.my_documents)).performClick();
        next(main, MyDocumentsActivity.class);
        menuItem(root, main.getString(R.string.settings)).performClick();
        next(main, SettingsActivity.class);
    }

    /**
     * Counts windows whose view tree holds the text, so a second dialog with the same hint would
     * count twice.
     */
    private static int windowsWith(String text) {
        int count = 0;
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            if (TestScreens.findText(windows.getRootView(name), text) != null) count++;
        }
        return count;
    }

    @Test
    public void outputHintOnceAfterAResultWhenOutputsExist() throws IOException {
        // the output folders are fixed when first used: empty them
        StorageDirs dirs = StorageDirs.instance;
        // Only the top-level entries of each folder are deleted, enough for these folders to hold
        // no output.
        for (File[] group : new File[][] {dirs.getAllDirs(), dirs.getSnapshotDirs(), dirs.getAudioSplitDirs(), dirs.getGifDirs()}) {
            for (File dir : group) {
                File[] files = dir.listFiles();
                for (int i = 0; files != null && i < files.length; i++) files[i].delete();
            }
        }
        ActivityController<MainActivity> main = launch();
        String hint = app.getString(R.string.hint_output);

        // a result screen closed, but no outputs yet: no hint
        MainDialogManager.onResultClosed();
        main.pause().resume();
        idle();
        assertNull(findTextInWindows(hint));

        // with an output the hint shows, and only once
        File dir = StorageDirs.instance.getSnapshotDirs()[0];
        dir.mkdirs();
        // A one-byte file is enough to count as an output.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "shot.jpg"))) {
            out.write(1);
        }
        main.pause().resume();
        idle();
        assertEquals("output hint", 1, windowsWith(hint));
        // Another resume without a newly closed result must not add a second hint window.
        main.pause().resume();
        idle();
        assertEquals("output hint shown once", 1, windowsWith(hint));
    }

    @Test
    public void backLeavesTheApp() {
        MainActivity main = launch().get();
        // Back through the dispatcher must finish the home screen.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }
}
