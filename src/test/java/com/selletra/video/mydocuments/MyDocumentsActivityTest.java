package com.selletra.video.mydocuments;

import static com.selletra.video.TestScreens.findText;
import static com.selletra.video.TestScreens.idle;
import static com.selletra.video.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.video.ads.ReadyAdController;
import com.selletra.video.device.DeviceMedia;
import com.selletra.video.main.MainActivity;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.result.MediaResultActivity;
import com.selletra.video.widget.BackToolbar;
import com.selletra.videoking.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyDocumentsActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        DeviceMedia.install(ctx);
        TestScreens.agreed();
        TestScreens.grantStorage();
    }

    /** Moves a made file into an output folder of the app and into the media store, as a finished job leaves it. */
    private File output(File dir, File made) throws Exception {
        dir.mkdirs();
        File out = new File(dir, made.getName());
        Files.move(made.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DeviceMedia.addFile(ctx, out);
        return out;
    }

    private static RecyclerView page(MyDocumentsActivity docs, int index) {
        ViewPager pager = docs.findViewById(R.id.view_pager);
        return (RecyclerView) ((View[]) ReflectionHelpers.getField(pager.getAdapter(), "views"))[index];
    }

    private static List<String> names(RecyclerView page) {
        List<String> names = new ArrayList<>();
        for (Object item : ((BaseQuickAdapter<?, ?>) page.getAdapter()).getData()) names.add(((MediaEntity) item).getFullName());
        return names;
    }

    @Test
    public void tabsListTheOutputsSearchFiltersAndADeleteInTheResultReloads() throws Exception {
        File tmp = TestMedia.tempDir();
        StorageDirs dirs = StorageDirs.instance;
        File cutterDir = dirs.getAllDirs()[0];
        output(cutterDir, TestMedia.video(tmp, "cut_1.mp4", 2));
        File merged = output(dirs.getAllDirs()[1], TestMedia.video(tmp, "merged_1.mp4", 1));
        output(dirs.getSnapshotDirs()[0], TestMedia.picture(tmp, "shot_1.jpg"));
        output(dirs.getGifDirs()[0], TestMedia.gif(tmp, "anim_1.gif"));
        output(dirs.getAudioSplitDirs()[0], TestMedia.audio(tmp, "tone_1.m4a", 1));
        // neither a hidden nor an empty file is listed
        try (FileOutputStream out = new FileOutputStream(new File(cutterDir, ".part.mp4"))) {
            out.write(1);
        }
        new File(cutterDir, "empty.mp4").createNewFile();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.output).performClick();
        idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MyDocumentsActivity.class.getName(), open.getComponent().getClassName());
        MyDocumentsActivity docs = Robolectric.buildActivity(MyDocumentsActivity.class, open).setup().get();
        waitFor("all tabs loaded", 10_000, () -> names(page(docs, 3)).size() == 1 && names(page(docs, 0)).size() == 2
                && names(page(docs, 1)).size() == 1 && names(page(docs, 2)).size() == 1);
        assertTrue(names(page(docs, 0)).contains("cut_1.mp4") && names(page(docs, 0)).contains("merged_1.mp4"));
        assertEquals("[shot_1.jpg]", names(page(docs, 1)).toString());
        assertEquals("[anim_1.gif]", names(page(docs, 2)).toString());
        assertEquals("[tone_1.m4a]", names(page(docs, 3)).toString());
        ViewPager pager = docs.findViewById(R.id.view_pager);
        docs.findViewById(R.id.gifs).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        docs.findViewById(R.id.videos).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());

        SearchView search = (SearchView) ((BackToolbar) docs.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search).getActionView();
        search.setQuery("MERGED", false);
        idle();
        assertEquals("[merged_1.mp4]", names(page(docs, 0)).toString());
        search.setQuery("", false);
        idle();
        assertEquals(2, names(page(docs, 0)).size());

        // a tap opens the result screen from the documents (after the output ad's loading pause)
        waitFor("output ad ready", 10_000, ReadyAdController::isReady);
        RecyclerView videos = page(docs, 0);
        videos.findContainingItemView(findText(videos, "merged_1.mp4")).performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor("result screen opened", 10_000, () -> shadowOf(docs).peekNextStartedActivity() != null);
        started[0] = shadowOf(docs).getNextStartedActivityForResult();
        Intent resultIntent = started[0].intent;
        assertEquals(MediaResultActivity.class.getName(), resultIntent.getComponent().getClassName());
        assertTrue(resultIntent.getBooleanExtra("key_from_documents", false));

        MediaResultActivity result = Robolectric.buildActivity(MediaResultActivity.class, resultIntent).setup().get();
        idle();
        result.findViewById(R.id.delete).performClick();
        Dialog[] ask = new Dialog[1];
        waitFor("delete asked", 10_000, () -> {
            View close = findText(result.getWindow().getDecorView(), "Close");
            if (close != null) close.performClick();   // the interstitial, when one was ready
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && (ask[0] = d) != null;
        });
        ((AlertDialog) ask[0]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("result closed", 10_000, result::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        assertFalse(merged.exists());

        shadowOf(docs).receiveResult(resultIntent, Activity.RESULT_OK, null);
        waitFor("list reloaded", 10_000, () -> names(page(docs, 0)).toString().equals("[cut_1.mp4]"));
        assertNotNull(findText(videos, "cut_1.mp4"));
    }
}
