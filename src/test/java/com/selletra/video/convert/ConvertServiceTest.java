/*
 * Runs whole conversions through ConvertService and checks what reaches the user. Each test first
 * imports a generated file with pick() and queues a job with ConvertService.Companion.start.
 * startServiceAndScreen then plays Android's part. deliverServiceStarts feeds queued service
 * intents to one ServiceController and records started activities in the started list. A progress
 * listener stores the job's end in finished, and ConvertActivity is built from the intent the
 * service asked for. waitUntil polls in real time until finished is set, and a final idle runs the
 * main-looper work before the assertions on files, activities and notifications.
 */
package com.selletra.video.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.selletra.video.MyApp;
import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.ViewIds;
import com.selletra.video.cutter.NativeCutTask;
import com.selletra.video.device.DeviceMedia;
import com.selletra.video.extension.UmHelper;
import com.selletra.video.mydocuments.StorageDirs;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.picker.MediaEntityKt;
import com.selletra.video.result.MediaResultActivity;
import com.selletra.video.reverse.ReverseActivity;
import com.selletra.video.speed.AdjustSpeedActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Conversions as the app runs them: ConvertService.start(job) from the caller, the service runs the
 * app's job on FFmpeg (Debian's ffmpeg through the mobile-ffmpeg stand-in), ConvertActivity shows
 * the progress, and the result reaches the result screen, the result list or a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertServiceTest {

    /**
     * A per-test folder for generated inputs, removed by JUnit after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * The controller is kept across starts and replaced only after the service has stopped itself
     * (see deliverServiceStarts).
     */
    private ServiceController<ConvertService> service;
    /**
     * Grows by one per delivered start, as Android numbers onStartCommand calls.
     */
    private int startId;
    /** Activities the app started (pending intents included), in order. */
    private final List<Intent> started = new ArrayList<>();
    /** What the job reported at its end: [cancelled, outputs]. */
    private Object[] finished;
    /**
     * Every progress screen a test opened, so tearDown can destroy those still alive.
     */
    private final List<ActivityController<ConvertActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MyApp.settings.setProtocolAgree(true);
        // the progress screen shows a banner, whose config is read after the agreement's init
        UmHelper.instance.onAgreementAccepted();
        // Set up before pick() imports files through DeviceMedia.
        DeviceMedia.install(app);
    }

    /** A finished screen is destroyed by the system; its static "resumed" flag goes with it. */
    @After
    public void tearDown() {
        for (ActivityController<ConvertActivity> screen : screens) {
            // Screens a test already destroyed itself are skipped.
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
    }

    @Test
    public void trimRunsInTheServiceWithProgressAndOpensTheResult() throws Exception {
        // A 4-second 320x240 clip. The assertions check the metadata loadMetadata gave the entity.
        MediaEntity media = pick(TestJobs.video(tmp.getRoot(), "clip.mp4", "320x240", 4, true));
        // what the editors read from the picked file
        assertEquals(4000, media.getDuration(), 100);
        assertEquals(320, media.getWidth());
        assertEquals(240, media.getHeight());
        assertTrue(media.hasAudioTrack());
        assertEquals(new File(media.getPath()).length(), media.getSize());
        assertTrue(media.getTotalBitrate() > 0);

        // as CutterActivity trims: the composer (a stand-in without encoder) fails, FFmpeg does the cut
        File out = StorageDirs.instance.createCutterFile("clip_trim", "mp4");
        // Cutter outputs go under external storage in Movies/BetterVideo/Cutter, named from the
        // given name and extension.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Movies/BetterVideo/Cutter/clip_trim.mp4"), out);
        // The kept range runs from 500 to 3500 ms, so the output should last 3000 ms, as checked
        // below.
        ConvertService.Companion.start(new NativeCutTask("Trim", media.getPath(), media.getUri(),
                Arrays.asList(Pair.create(out, new Range<>(500L, 3500L))), new Size(320, 240),
                media.getTotalBitrate(), media.hasAudioTrack()));
        ActivityController<ConvertActivity> screen = startServiceAndScreen();
        // The service went to the foreground with id 2222. A notification with that id must be
        // gone at the end.
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull("foreground notification", foreground);
        assertEquals(2222, shadowOf(service.get()).getLastForegroundNotificationId());

        // Up to 60 seconds for the real ffmpeg run. The idle afterwards lets the finish handling
        // posted to the main looper run.
        waitUntil(() -> finished != null, 60_000);
        idle();
        // finished[0] false means the job was not cancelled.
        assertEquals(false, finished[0]);
        assertTrue(screen.get().isFinishing());
        // FFmpeg's statistics drove the screen
        int progress = ((ProgressBar) screen.get().findViewById(ViewIds.progressBar)).getProgress();
        assertTrue("progress " + progress, progress > 0);
        // The percentage text must match the bar's value.
        assertEquals(progress + "%", text(screen.get().findViewById(ViewIds.progress_value)));
        assertEquals("Trim", String.valueOf(((androidx.appcompat.widget.Toolbar) screen.get().findViewById(ViewIds.toolbar)).getTitle()));

        // The result screen is found among the activity intents recorded in started.
        Intent result = startedActivity(MediaResultActivity.class);
        assertNotNull("result screen opened", result);
        MediaEntity output = result.getBundleExtra("key_extra_data").getParcelable("key_media");
        assertEquals(out.getAbsolutePath(), output.getPath());
        assertEquals(3000, output.getDuration(), 150);
        assertNotNull("in the media store", MediaEntityKt.queryInMediaStore(output));
        assertEquals(3.0, TestMedia.duration(out), 0.15);
        assertEquals("320x240", TestJobs.size(out));
        // ffprobe lists one codec name per stream, so one video and one audio stream are expected.
        assertEquals("h264\naac", TestJobs.probe(out, "stream=codec_name"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull("progress notification removed", notification(2222));
    }

    @Test
    public void convertInBackgroundKeepsRunningAndPostsTheFinishedNotification() throws Exception {
        // A 12-second input at speed 2 should give a 6-second output (checked below).
        MediaEntity media = pick(TestJobs.video(tmp.getRoot(), "long.mp4", "640x480", 12, true));
        ConvertService.Companion.start(new AdjustSpeedActivity.SpeedConvertTask("fast", media.getPath(),
                media.getDuration(), 2f, null, media.getTotalBitrate(), media.hasAudioTrack()));
        ActivityController<ConvertActivity> screen = startServiceAndScreen();
        // Waiting for progress above zero ensures the job is really running before the screen is
        // left.
        waitUntil(() -> ((ProgressBar) screen.get().findViewById(ViewIds.progressBar)).getProgress() > 0, 60_000);

        screen.get().getOnBackPressedDispatcher().onBackPressed();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button leaves the screen while the job goes on. The screen is then
        // destroyed to show the service does not depend on it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertNull("still running", finished);

        waitUntil(() -> finished != null, 60_000);
        idle();
        assertEquals(false, finished[0]);
        // With the screen gone, no result screen opens, and a finished notification is posted
        // instead.
        assertNull(startedActivity(MediaResultActivity.class));
        Notification done = finishedNotification();
        assertNotNull("finished notification", done);
        // The notification's pending intent holds several intents. The second one opens the result
        // screen.
        Intent result = shadowOf(done.contentIntent).getSavedIntents()[1];
        assertEquals(MediaResultActivity.class.getName(), result.getComponent().getClassName());
        MediaEntity output = result.getBundleExtra("key_extra_data").getParcelable("key_media");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Movies/BetterVideo/FastForward/fast.mp4").getPath(), output.getPath());
        // The notification text is the output's full name.
        assertEquals(output.getFullName(), String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(6.0, TestMedia.duration(new File(output.getPath())), 0.2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void cancelStopsFfmpegAndLeavesNoResult() throws Exception {
        MediaEntity media = pick(TestJobs.video(tmp.getRoot(), "long.mp4", "640x480", 12, true));
        ConvertService.Companion.start(new ReverseActivity.ReverseTask(media.getPath(), "reversed", 0, media.getDuration(),
                2, 1f, null, media.getTotalBitrate(), media.hasAudioTrack()));
        ActivityController<ConvertActivity> screen = startServiceAndScreen();
        waitUntil(() -> ((ProgressBar) screen.get().findViewById(ViewIds.progressBar)).getProgress() > 0, 60_000);

        screen.get().getOnBackPressedDispatcher().onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen.get().isFinishing());
        waitUntil(() -> finished != null, 20_000);
        idle();

        // finished[0] true means cancelled. FFmpeg's last return code of 255 is what the cancelled
        // run leaves.
        assertEquals(true, finished[0]);
        assertEquals(255, FFmpeg.getLastReturnCode());
        // The job still reports its single output path, but the file must have been deleted.
        String[] outputs = (String[]) finished[1];
        assertEquals(1, outputs.length);
        assertFalse("output removed", new File(outputs[0]).exists());
        assertNull(startedActivity(MediaResultActivity.class));
        assertNull(startedActivity(ConvertResultListActivity.class));
        assertNull(finishedNotification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // No run is left registered after the cancel.
        assertFalse(ConvertService.Companion.isRunning());
    }

    @Test
    public void ffmpegFailureIsReportedAsFailure() throws Exception {
        // a damaged file: the first kilobytes of a real video
        File whole = TestJobs.video(tmp.getRoot(), "whole.mp4", "320x240", 2, true);
        File damaged = new File(whole.getParentFile(), "damaged.mp4");
        // Only the first 2048 bytes of a valid video are kept.
        Files.write(damaged.toPath(), Arrays.copyOf(Files.readAllBytes(whole.toPath()), 2048));
        MediaEntity media = pick(damaged);
        // A fixed duration, bitrate and audio flag are passed instead of the damaged entity's
        // values.
        ConvertService.Companion.start(new AdjustSpeedActivity.SpeedConvertTask("broken", media.getPath(),
                2000, 2f, null, 1_000_000, true));
        ActivityController<ConvertActivity> screen = startServiceAndScreen();
        waitUntil(() -> finished != null, 60_000);
        idle();

        // A failure is reported like a cancel (true). The return code is nonzero and not 255,
        // which tells it apart from a user cancel.
        assertEquals(true, finished[0]);
        assertTrue(FFmpeg.getLastReturnCode() != 0 && FFmpeg.getLastReturnCode() != 255);
        assertTrue(screen.get().isFinishing());
        // Every listed output must be gone.
        for (String path : (String[]) finished[1]) assertFalse(new File(path).exists());
        assertNull(startedActivity(MediaResultActivity.class));
        assertNull(finishedNotification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void severalOutputsReachTheResultList() throws Exception {
        MediaEntity media = pick(TestJobs.video(tmp.getRoot(), "clip.mp4", "320x240", 4, true));
        // as SplitVideoActivity splits into two pieces
        List<Pair<File, Range<Long>>> pieces = Arrays.asList(
                Pair.create(StorageDirs.instance.createSplitVideoFile("clip_01", "mp4"), new Range<>(0L, 2000L)),
                Pair.create(StorageDirs.instance.createSplitVideoFile("clip_02", "mp4"), new Range<>(2000L, 4000L)));
        ConvertService.Companion.start(new NativeCutTask("Split", media.getPath(), media.getUri(), pieces, null,
                media.getTotalBitrate(), media.hasAudioTrack()));
        startServiceAndScreen();
        waitUntil(() -> finished != null, 60_000);
        idle();

        assertEquals(false, finished[0]);
        // Two outputs open ConvertResultListActivity rather than the single-result screen.
        Intent list = startedActivity(ConvertResultListActivity.class);
        assertNotNull("result list opened", list);
        ConvertResultListActivity screen = Robolectric.buildActivity(ConvertResultListActivity.class, list).setup().get();
        idle();
        RecyclerView rows = screen.findViewById(ViewIds.recycler_view);
        // One row per piece. Each 2000 ms range should give a file of about 2 seconds.
        assertEquals(2, rows.getAdapter().getItemCount());
        for (Pair<File, Range<Long>> piece : pieces) {
            assertEquals(2.0, TestMedia.duration(piece.first), 0.15);
        }
    }

    // ---- the host's part: delivering the service start, the progress screen, waiting ----

    /**
     * Delivers ConvertService.start to the service as Android would, then opens the progress screen
     * the service asked for.
     */
    private ActivityController<ConvertActivity> startServiceAndScreen() {
        // The service must receive its start first, because the progress screen's intent comes
        // from it. listenForTheEnd then clears any earlier result.
        deliverServiceStarts();
        listenForTheEnd();
        Intent progress = startedActivity(ConvertActivity.class);
        assertNotNull("progress screen requested", progress);
        // setup() takes the screen through create, start and resume.
        ActivityController<ConvertActivity> screen = Robolectric.buildActivity(ConvertActivity.class, progress).setup();
        screens.add(screen);
        return screen;
    }

    /**
     * Each call clears finished and adds a new listener that stores [cancelled, outputs] when the
     * job ends. Progress reports are ignored here.
     */
    private void listenForTheEnd() {
        finished = null;
        ConvertManager.addProgressListener(new ConvertProgressListener() {
            @Override
            public void onProgress(String prefix, String name, float percent) {
            }

            @Override
            public void onFinished(boolean cancelled, String[] res) {
                finished = new Object[]{cancelled, res};
            }
        });
    }

    /**
     * getNextStartedService and getNextStartedActivity consume their queues, so every intent is
     * handled once. A new controller is created only when there is none or the old service stopped
     * itself; otherwise the same instance gets another start with the next startId. Started
     * activities are appended to started in order.
     */
    private void deliverServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(ConvertService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        Intent activity;
        while ((activity = shadowOf(app).getNextStartedActivity()) != null) started.add(activity);
    }

    /**
     * Pending starts are delivered first so the newest activity intents are recorded. The first
     * intent whose component class matches is returned; intents without a component, such as a
     * chooser, are skipped.
     */
    private Intent startedActivity(Class<?> type) {
        deliverServiceStarts();
        for (Intent intent : started) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    private static void idle() {
        // Runs posted work without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The condition is checked after each delivery and idle and before the timeout assert, so a
     * success found on the last pass still passes. Between passes the thread sleeps 50 ms.
     */
    private void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            deliverServiceStarts();
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification(int id) {
        // Returns null when no notification with that id is posted, for example after it was
        // cancelled.
        return shadowOf(notifications()).getNotification(id);
    }

    private Notification finishedNotification() {
        // The finished notification is recognised by its channel id; the first match is returned.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            if ("com.selletra.videoking.CONVERT_FINISHED".equals(n.getChannelId())) return n;
        }
        return null;
    }

    private static String text(Object view) {
        return String.valueOf(((TextView) view).getText());
    }

    // ---- media ----

    /** Puts the file on the device and makes the entity as the picker and SingleMediaActivity do. */
    private MediaEntity pick(File file) throws IOException {
        // The file is imported into DCIM/Camera on the device and turned into an entity from its
        // uri. loadMetadata fills the duration, size, dimensions, bitrate and audio flag that the
        // tests read.
        Uri uri = DeviceMedia.importFile(app, file, "DCIM/Camera");
        MediaEntity entity = MediaEntityKt.uriToMediaEntity(uri);
        entity.loadMetadata();
        return entity;
    }
}
