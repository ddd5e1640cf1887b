/*
 * Robolectric tests of the result screen that a finished job's notification opens. Each test moves
 * a generated video, GIF or picture into the first storage folder and wraps it as a MediaEntity.
 * It then starts the screen from the last intent of the notification's PendingIntent. Tests drive
 * playback, sharing, GIF toggling, the picture viewer, renaming behind an interstitial ad and
 * deletion. They check the file on disk, its media store rows through storeRows, the activity
 * result and the toast, and force failures with a provider that deletes nothing and with a name
 * already taken.
 */
package com.selletra.video.result;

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
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.video.ads.BannerAdController;
import com.selletra.video.device.DeviceMedia;
import com.selletra.video.device.MediaStoreProvider;
import com.selletra.video.mydocuments.StorageDirs;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.picker.MediaEntityKt;
import com.selletra.video.snapshot.PicBrowseActivity;
import com.selletra.video.widget.SimpleVideoPlayer;
import com.selletra.videoking.R;

import ad.request.RemoteAdConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaResultActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh temporary folder for each test's generated media before output moves it.
     */
    private File tmp;

    @Before
    public void setUp() throws Exception {
        DeviceMedia.install(app);
        TestScreens.agreed();
        TestScreens.grantStorage();
        tmp = TestMedia.tempDir();
    }

    /** A finished job's output: in the cutter folder, scanned into the media store as the job does. */
    private MediaEntity output(File made) throws Exception {
        // The first of the storage folders; mkdirs creates it when missing and changes nothing
        // when it exists.
        File dir = StorageDirs.instance.getAllDirs()[0];
        dir.mkdirs();
        File out = new File(dir, made.getName());
        // Files.move without options throws if the target exists, so each file a test makes needs
        // a name not already in that folder.
        Files.move(made.toPath(), out.toPath());
        // true here, unlike the false used for the unlisted file in
        // aFailedDeleteIsNotReportedAsSuccess, gives the file a media store row.
        return MediaEntityKt.fileToMediaEntity(out, true);
    }

    /** The result screen as the job's notification opens it. */
    private MediaResultActivity open(MediaEntity entity) throws Exception {
        PendingIntent pending = MediaResultActivity.Companion.createPendingIntent(entity);
        // The pending intent carries several intents and the result screen's is the last;
        // aVideoAfterAGifIsShown takes index 1 for the same screen.
        Intent[] intents = shadowOf(pending).getSavedIntents();
        MediaResultActivity result = Robolectric.buildActivity(MediaResultActivity.class, intents[intents.length - 1])
                .setup().get();
        idle();
        return result;
    }

    private int storeRows(String path) {
        // Counts rows of the external files table whose _data column equals the path; 0 means the
        // file is not listed, 1 that it is listed once. Try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {"_id"}, "_data=?", new String[] {path}, null)) {
            return c.getCount();
        }
    }

    private static AlertDialog deleteDialog() {
        // Fails the test unless the newest dialog is an AlertDialog on screen, then returns it so
        // a button can be clicked.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    @Test
    public void videoPlaysAndShareSendsTheFile() throws Exception {
        MediaEntity video = output(TestMedia.video(tmp, "cut_1.mp4", 2));
        MediaResultActivity result = open(video);
        SimpleVideoPlayer player = result.findViewById(R.id.video_player);
        TestJobs.surfacesReady(player);
        // The media player is read by reflection from the view's mediaPlayer field, so its
        // shadow's state can be polled until PREPARED.
        MediaPlayer mp = ReflectionHelpers.getField(player, "mediaPlayer");
        waitFor("prepared", 10_000, () -> shadowOf(mp).getState() == ShadowMediaPlayer.State.PREPARED);
        // The two-second clip must report 2000 ms within 100.
        assertEquals(2000, mp.getDuration(), 100);
        // The switcher starts playback, and both the view and its media player must report
        // playing.
        result.findViewById(R.id.switcher).performClick();
        idle();
        assertTrue(player.isPlaying());
        assertTrue(mp.isPlaying());

        result.findViewById(R.id.share).performClick();
        idle();
        // Sharing pauses playback before the chooser opens.
        assertFalse(mp.isPlaying());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The shared stream is a content URI; querying its _data column must give back the
        // output's own path.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (Cursor c = app.getContentResolver().query(stream, new String[] {"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(video.getPath(), c.getString(0));
        }
    }

    @Test
    public void aVideoAfterAGifIsShown() throws Exception {
        Intent[] gif = shadowOf(MediaResultActivity.Companion.createPendingIntent(output(TestMedia.gif(tmp, "anim_2.gif")))).getSavedIntents();
        Intent[] video = shadowOf(MediaResultActivity.Companion.createPendingIntent(output(TestMedia.video(tmp, "cut_6.mp4", 1)))).getSavedIntents();
        // The screen is created for the GIF and then receives the video's intent through
        // newIntent; the video player must replace the picture view.
        MediaResultActivity result = Robolectric.buildActivity(MediaResultActivity.class, gif[1]).setup().newIntent(video[1]).get();
        assertEquals(View.VISIBLE, result.findViewById(R.id.video_player).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.pic_player).getVisibility());
    }

    @Test
    public void aTapWhilePreparingPlaysOncePrepared() throws Exception {
        SimpleVideoPlayer player = open(output(TestMedia.video(tmp, "cut_7.mp4", 2))).findViewById(R.id.video_player);
        TestJobs.surfacesReady(player);
        // The thumbnail is tapped before PREPARED is reached; idle then lets preparation finish,
        // and the earlier tap must show up as playback.
        player.findViewById(R.id.thumbnail).performClick();
        idle();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).isPlaying());
    }

    @Test
    public void gifTapTogglesTheAnimationAndAPictureTapOpensTheViewer() throws Exception {
        MediaResultActivity gif = open(output(TestMedia.gif(tmp, "anim_1.gif")));
        ImageView pic = gif.findViewById(R.id.pic_player);
        // Waits until the image view holds a GifDrawable, that is until the GIF has been decoded
        // and set.
        waitFor("gif shown", 10_000, () -> pic.getDrawable() instanceof GifDrawable);
        GifDrawable drawable = (GifDrawable) pic.getDrawable();
        assertTrue(drawable.isRunning());
        // More than one frame means the GIF animates, so running can be toggled.
        assertTrue(drawable.getFrameCount() > 1);
        // Each tap flips the animation at once; no idle is needed between tap and check.
        pic.performClick();
        assertFalse(drawable.isRunning());
        pic.performClick();
        assertTrue(drawable.isRunning());
        // The media info starts with the size as width*height and a | separator, here 160*120.
        waitFor("resolution shown", 10_000, () -> ((TextView) gif.findViewById(R.id.media_info)).getText().toString().startsWith("160*120 | "));

        MediaEntity shot = output(TestMedia.picture(tmp, "shot_1.jpg"));
        MediaResultActivity picture = open(shot);
        ImageView still = picture.findViewById(R.id.pic_player);
        waitFor("picture shown", 10_000, () -> still.getDrawable() != null);
        still.performClick();
        // A tap on a still picture opens the viewer with the file path in key_data.
        Intent browse = shadowOf(picture).getNextStartedActivity();
        assertEquals(PicBrowseActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(shot.getPath(), browse.getStringExtra("key_data"));
        PicBrowseActivity viewer = Robolectric.buildActivity(PicBrowseActivity.class, browse).setup().get();
        // The viewer's content is an ImageView as first child; tapping it closes the viewer.
        ImageView photo = (ImageView) ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        waitFor("picture in the viewer", 10_000, () -> photo.getDrawable() != null);
        photo.performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void renameAfterTheInterstitialRenamesTheFile() throws Exception {
        MediaEntity video = output(TestMedia.video(tmp, "cut_2.mp4", 1));
        File old = new File(video.getPath());
        MediaResultActivity result = open(video);
        // The ad is loaded first and awaited until the remote config reports an active ad for the
        // banner unit, so the rename tap meets an interstitial.
        BannerAdController.INSTANCE.preloadAd();
        waitFor("result ad ready", 10_000, () -> RemoteAdConfig.INSTANCE.hasActiveAd(BannerAdController.INSTANCE.getAdUnitId()));

        result.findViewById(R.id.rename).performClick();
        // The interstitial is found by its Close text, and closing it leads on to the name dialog.
        waitFor("interstitial shown", 10_000, () -> findText(result.getWindow().getDecorView(), "Close") != null);
        findText(result.getWindow().getDecorView(), "Close").performClick();
        waitFor("name asked", 10_000, () -> ShadowDialog.getLatestDialog() instanceof FileNameDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.file_alias);
        // The field starts with the current name without its extension.
        assertEquals("cut_2", name.getText().toString());
        // Outer spaces are trimmed, : and / each become _, and the .mp4 extension is kept: "
        // my:clip/1 " gives my_clip_1.mp4.
        name.setText("  my:clip/1 ");
        dialog.findViewById(R.id.confirm).performClick();
        waitFor("renamed", 10_000, result::isFinishing);

        File renamed = new File(old.getParentFile(), "my_clip_1.mp4");
        assertFalse(old.exists());
        assertTrue(renamed.exists());
        // The content survives the rename: still 1 s within 0.1.
        assertEquals(1.0, TestMedia.duration(renamed), 0.1);
        // The media store row follows the file: none left for the old path, exactly one for the
        // new.
        assertEquals(0, storeRows(old.getAbsolutePath()));
        assertEquals(1, storeRows(renamed.getAbsolutePath()));
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        assertEquals(app.getString(R.string.operation_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndItsRow() throws Exception {
        MediaEntity video = output(TestMedia.video(tmp, "cut_3.mp4", 1));
        File file = new File(video.getPath());
        MediaResultActivity result = open(video);

        result.findViewById(R.id.delete).performClick();
        idle();
        // The negative button cancels: the file stays and the screen stays open.
        deleteDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(file.exists());
        assertFalse(result.isFinishing());

        result.findViewById(R.id.delete).performClick();
        idle();
        deleteDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A successful delete finishes the screen; the wait polls for that before the file and its
        // row are checked.
        waitFor("deleted", 10_000, result::isFinishing);
        assertFalse(file.exists());
        assertEquals(0, storeRows(file.getAbsolutePath()));
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        assertEquals(app.getString(R.string.operation_success), ShadowToast.getTextOfLatestToast());
    }

    /** A media store that refuses deletes (as a phone does for an item the app may not remove): 0 rows. */
    public static final class RefusingMediaStore extends MediaStoreProvider {
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Reports zero rows deleted for any URI and selection.
            return 0;
        }
    }

    @Test
    public void aFailedDeleteIsNotReportedAsSuccess() throws Exception {
        MediaEntity video = output(TestMedia.video(tmp, "cut_4.mp4", 1));
        File file = new File(video.getPath());
        MediaResultActivity result = open(video);

        // Registered under DeviceMedia.AUTHORITY after the screen opened, so the delete below
        // reaches this provider.
        Robolectric.setupContentProvider(RefusingMediaStore.class, DeviceMedia.AUTHORITY);
        result.findViewById(R.id.delete).performClick();
        idle();
        deleteDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A failed delete leaves the screen open, so there is no finish to wait for; ten rounds of
        // 50 ms sleep and idle give background work about half a second.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(app.getString(R.string.operation_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(result.isFinishing());
        assertTrue(file.exists());

        // no row for the file at all
        MediaEntity unlisted = MediaEntityKt.fileToMediaEntity(TestMedia.video(tmp, "loose.mp4", 1), false);
        MediaResultActivity other = open(unlisted);
        other.findViewById(R.id.delete).performClick();
        idle();
        // The earlier failure toast is cleared first, so the check below can only see a toast from
        // this attempt.
        ShadowToast.reset();
        deleteDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.operation_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(other.isFinishing());
        assertTrue(new File(unlisted.getPath()).exists());
    }

    @Test
    public void namesAreSanitisedAndATakenNameIsRefused() throws Exception {
        // Each run of forbidden characters becomes one underscore: / gives one, :: one and |<>
        // one, so a/b::c|<>d gives a_b_c_d.
        assertEquals("a_b_c_d", FileNameDialog.Companion.sanitizeFileName("a/b::c|<>d"));
        StringBuilder longName = new StringBuilder();
        // 150 letters cycling from a to z.
        for (int i = 0; i < 150; i++) longName.append((char) ('a' + i % 26));
        String cut = FileNameDialog.Companion.sanitizeFileName(longName.toString());
        // Above 100 characters the name keeps its first 50 and last 50 joined by three dots, 50 +
        // 3 + 50 = 103; exactly 100 is kept whole.
        assertEquals(103, cut.length());
        assertEquals(longName.substring(0, 50) + "..." + longName.substring(100), cut);
        assertEquals(100, FileNameDialog.Companion.sanitizeFileName(longName.substring(0, 100)).length());

        MediaEntity video = output(TestMedia.video(tmp, "cut_5.mp4", 1));
        // taken.mp4 goes into the same folder as cut_5.mp4, so renaming to taken collides with it.
        output(TestMedia.video(tmp, "taken.mp4", 1));
        MediaResultActivity result = open(video);
        result.findViewById(R.id.rename).performClick();
        idle();
        // Here the name dialog is up right after the tap and idle, with no interstitial first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FileNameDialog);
        ((EditText) dialog.findViewById(R.id.file_alias)).setText("taken");
        dialog.findViewById(R.id.confirm).performClick();
        // A refused rename also leaves the screen open, so this polls for about half a second
        // instead of waiting for a finish.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle();
        }
        // A taken name is refused: failure toast, screen still open, original file in place.
        assertEquals(app.getString(R.string.operation_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(result.isFinishing());
        assertTrue(new File(video.getPath()).exists());
    }
}
