/*
 * Checks the documents screen against outputs really produced by the snapshot and cutter screens.
 * It then exercises tab switching, search, opening a result, deleting it and reloading, plus a
 * direct StorageDirs naming test with a media store that refuses inserts. DeviceMedia.install sets
 * up the device media store before each test. The first test is order-bound: outputs are made
 * first, MainActivity's output tile opens the documents screen, and the result screen's delete
 * result is handed back to it. page() reads tabs by index through the pager adapter's private
 * views array; tab 0 lists videos and tab 1 snapshots, as asserted.
 */
package com.selletra.video.mydocuments;

import static com.selletra.video.TestScreens.findText;
import static com.selletra.video.TestScreens.idle;
import static com.selletra.video.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.video.ads.ReadyAdController;
import com.selletra.video.cutter.CutterActivity;
import com.selletra.video.device.DeviceMedia;
import com.selletra.video.device.MediaStoreProvider;
import com.selletra.video.main.MainActivity;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.result.MediaResultActivity;
import com.selletra.video.snapshot.SnapshotActivity;
import com.selletra.video.widget.BackToolbar;
import com.selletra.videoking.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyDocumentsActivityTest {

    /**
     * The Robolectric application, the context DeviceMedia.install receives.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        DeviceMedia.install(ctx);
        TestScreens.agreed();
        TestScreens.grantStorage();
    }

    private static RecyclerView page(MyDocumentsActivity docs, int index) {
        ViewPager pager = docs.findViewById(R.id.view_pager);
        // Reflection reads the adapter's private views field; each element is taken as that tab's
        // RecyclerView.
        return (RecyclerView) ((View[]) ReflectionHelpers.getField(pager.getAdapter(), "views"))[index];
    }

    private static List<String> names(RecyclerView page) {
        List<String> names = new ArrayList<>();
        for (Object item : ((BaseQuickAdapter<?, ?>) page.getAdapter()).getData()) names.add(((MediaEntity) item).getFullName());
        return names;
    }

    @Test
    public void jobOutputsAreListedInTheirTabsSearchedAndOpened() throws Exception {
        File clip = TestJobs.video(TestMedia.tempDir(), "clip.mp4", "160x120", 2, true);
        TestJobs.open(SnapshotActivity.class, clip).findViewById(R.id.confirm).performClick();
        Intent[] shot = new Intent[1];
        // The poll keeps the first result intent in shot[0], so later polls neither pop another
        // start nor lose this one.
        waitFor("snapshot taken", 30_000, () -> shot[0] != null || (shot[0] = TestJobs.nextStarted(MediaResultActivity.class)) != null);
        File trimmed = new File(TestJobs.export(TestJobs.open(CutterActivity.class, clip), R.id.save, R.id.original)[0]);
        // Takes the result-screen start the export causes, so it is not mistaken for a later one.
        TestJobs.nextStarted(MediaResultActivity.class);
        // neither a hidden nor an empty file is listed
        try (FileOutputStream out = new FileOutputStream(new File(trimmed.getParentFile(), ".part.mp4"))) {
            // One byte keeps .part.mp4 non-empty, so only its leading dot excludes it; empty.mp4
            // covers the zero-length case.
            out.write(1);
        }
        new File(trimmed.getParentFile(), "empty.mp4").createNewFile();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.output).performClick();
        idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MyDocumentsActivity.class.getName(), open.getComponent().getClassName());
        MyDocumentsActivity docs = Robolectric.buildActivity(MyDocumentsActivity.class, open).setup().get();
        // Tab 1 fills asynchronously, so the wait is on it; tab 0 is then asserted directly.
        waitFor("outputs listed", 10_000, () -> names(page(docs, 1)).size() == 1);
        assertEquals("[" + trimmed.getName() + "]", names(page(docs, 0)).toString());
        MediaEntity snapshot = shot[0].getBundleExtra("key_extra_data").getParcelable("key_media");
        assertEquals("[" + snapshot.getFullName() + "]", names(page(docs, 1)).toString());
        // Nothing from these jobs lands in tabs 2 or 3.
        assertEquals(0, names(page(docs, 2)).size() + names(page(docs, 3)).size());
        ViewPager pager = docs.findViewById(R.id.view_pager);
        docs.findViewById(R.id.snapshots).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());

        SearchView search = (SearchView) ((BackToolbar) docs.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search).getActionView();
        // An upper-case query without the extension still finds the trimmed video, and the
        // snapshot tab empties under it.
        search.setQuery(trimmed.getName().replace(".mp4", "").toUpperCase(), false);
        idle();
        assertEquals(1, names(page(docs, 0)).size());
        assertEquals(0, names(page(docs, 1)).size());
        search.setQuery("", false);
        idle();
        assertEquals(1, names(page(docs, 1)).size());

        // a tap opens the result screen from the documents (after the output ad's loading pause)
        waitFor("output ad ready", 10_000, ReadyAdController::isReady);
        RecyclerView videos = page(docs, 0);
        // findContainingItemView goes from the name's text view up to its row, so the whole row is
        // clicked.
        videos.findContainingItemView(findText(videos, trimmed.getName())).performClick();
        Intent[] opened = new Intent[1];
        waitFor("result screen opened", 10_000, () -> opened[0] != null || (opened[0] = TestJobs.nextStarted(MediaResultActivity.class)) != null);
        Intent resultIntent = opened[0];
        assertTrue(resultIntent.getBooleanExtra("key_from_documents", false));

        MediaResultActivity result = Robolectric.buildActivity(MediaResultActivity.class, resultIntent).setup().get();
        idle();
        result.findViewById(R.id.delete).performClick();
        Dialog[] ask = new Dialog[1];
        // Each poll closes an interstitial when its Close text is present and stores the
        // confirmation once an AlertDialog shows. The assignment sits inside the condition, which
        // stays true.
        waitFor("delete asked", 10_000, () -> {
            View close = findText(result.getWindow().getDecorView(), "Close");
            if (close != null) close.performClick();   // the interstitial, when one was ready
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && (ask[0] = d) != null;
        });
        ((AlertDialog) ask[0]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("result closed", 10_000, result::isFinishing);
        // Confirming must finish with RESULT_OK and delete the file.
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        assertFalse(trimmed.exists());

        // Delivers RESULT_OK for the intent the documents screen started, which must make it
        // reload without the deleted file.
        shadowOf(docs).receiveResult(resultIntent, Activity.RESULT_OK, null);
        waitFor("list reloaded", 10_000, () -> names(page(docs, 0)).isEmpty());
    }

    /** A media store that takes no new items (insert answers null). */
    public static final class NoInsertMediaStore extends MediaStoreProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    @Test
    public void aNewFileBesideTheMediaStoreKeepsAnOldFileOfThatName() throws Exception {
        // An empty cut.mp4 already in the first storage dir occupies the name.
        File old = new File(StorageDirs.instance.getAllDirs()[0], "cut.mp4");
        old.getParentFile().mkdirs();
        old.createNewFile();
        // Registered under DeviceMedia.AUTHORITY, this provider answers every insert with null.
        Robolectric.setupContentProvider(NoInsertMediaStore.class, DeviceMedia.AUTHORITY);
        File made = StorageDirs.instance.createCutterFile("cut", "mp4");
        // The new file lands in the same directory under a different, not yet created path, so it
        // is not the old file.
        assertEquals(old.getParentFile(), made.getParentFile());
        assertFalse(made.exists());
    }
}
