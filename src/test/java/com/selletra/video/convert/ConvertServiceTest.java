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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ServiceController<ConvertService> service;
    private int startId;
    /** Activities the app started (pending intents included), in order. */
    private final List<Intent> started = new ArrayList<>();
    /** What the job reported at its end: [cancelled, outputs]. */
    private Object[] finished;
    private final List<ActivityController<ConvertActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MyApp.settings.setProtocolAgree(true);
        // the progress screen shows a banner, whose config is read after the agreement's init
        UmHelper.instance.onAgreementAccepted();
        DeviceMedia.install(app);
    }

    /** A finished screen is destroyed by the system; its static "resumed" flag goes with it. */
    @After
    public void tearDown() {
        for (ActivityController<ConvertActivity> screen : screens) {
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
    }

    @Test
    public void trimRunsInTheServiceWithProgressAndOpensTheResult() throws Exception {
        MediaEntity media = pick(video("clip.mp4", "320x240", 4));
        // what the editors read from the picked file
        assertEquals(4000, media.getDuration(), 100);
        assertEquals(320, media.getWidth());
        assertEquals(240, media.getHeight());
        assertTrue(media.hasAudioTrack());
        assertEquals(new File(media.getPath()).length(), media.getSize());
        assertTrue(media.getTotalBitrate() > 0);

        // as CutterActivity trims: the composer (a stand-in without encoder) fails, FFmpeg does the cut
        File out = StorageDirs.instance.createCutterFile("clip_trim", "mp4");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Movies/BetterVideo/Cutter/clip_trim.mp4"), out);
        ConvertService.Companion.start(new NativeCutTask("Trim", media.getPath(), media.getUri(),
                Arrays.asList(Pair.create(out, new Range<>(500L, 3500L))), new Size(320, 240),
                media.getTotalBitrate(), media.hasAudioTrack()));
        ActivityController<ConvertActivity> screen = startServiceAndScreen();
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull("foreground notification", foreground);
        assertEquals(2222, shadowOf(service.get()).getLastForegroundNotificationId());

        waitUntil(() -> finished != null, 60_000);
        idle();
        assertEquals(false, finished[0]);
        assertTrue(screen.get().isFinishing());
        // FFmpeg's statistics drove the screen
        int progress = ((ProgressBar) screen.get().findViewById(ViewIds.progressBar)).getProgress();
        assertTrue("progress " + progress, progress > 0);
        assertEquals(progress + "%", text(screen.get().findViewById(ViewIds.progress_value)));
        assertEquals("Trim", String.valueOf(((androidx.appcompat.widget.Toolbar) screen.get().findViewById(ViewIds.toolbar)).getTitle()));

        Intent result = startedActivity(MediaResultActivity.class);
        assertNotNull("result screen opened", result);
        MediaEntity output = result.getBundleExtra("key_extra_data").getParcelable("key_media");
        assertEquals(out.getAbsolutePath(), output.getPath());
        assertEquals(3000, output.getDuration(), 150);
        assertNotNull("in the media store", MediaEntityKt.queryInMediaStore(output));
        Map<String, String> probe = probe(out);
        assertEquals(3.0, Double.parseDouble(probe.get("duration")), 0.15);
        assertEquals("320x240", probe.get("size"));
        assertEquals("h264,aac", probe.get("codecs"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull("progress notification removed", notification(2222));
    }

    @Test
    public void convertInBackgroundKeepsRunningAndPostsTheFinishedNotification() throws Exception {
        MediaEntity media = pick(video("long.mp4", "640x480", 12));
        ConvertService.Companion.start(new AdjustSpeedActivity.SpeedConvertTask("fast", media.getPath(),
                media.getDuration(), 2f, null, media.getTotalBitrate(), media.hasAudioTrack()));
        ActivityController<ConvertActivity> screen = startServiceAndScreen();
        waitUntil(() -> ((ProgressBar) screen.get().findViewById(ViewIds.progressBar)).getProgress() > 0, 60_000);

        screen.get().getOnBackPressedDispatcher().onBackPressed();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertNull("still running", finished);

        waitUntil(() -> finished != null, 60_000);
        idle();
        assertEquals(false, finished[0]);
        assertNull(startedActivity(MediaResultActivity.class));
        Notification done = finishedNotification();
        assertNotNull("finished notification", done);
        Intent result = shadowOf(done.contentIntent).getSavedIntents()[1];
        assertEquals(MediaResultActivity.class.getName(), result.getComponent().getClassName());
        MediaEntity output = result.getBundleExtra("key_extra_data").getParcelable("key_media");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Movies/BetterVideo/FastForward/fast.mp4").getPath(), output.getPath());
        assertEquals(output.getFullName(), String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(6.0, Double.parseDouble(probe(new File(output.getPath())).get("duration")), 0.2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void cancelStopsFfmpegAndLeavesNoResult() throws Exception {
        MediaEntity media = pick(video("long.mp4", "640x480", 12));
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

        assertEquals(true, finished[0]);
        assertEquals(255, FFmpeg.getLastReturnCode());
        String[] outputs = (String[]) finished[1];
        assertEquals(1, outputs.length);
        assertFalse("output removed", new File(outputs[0]).exists());
        assertNull(startedActivity(MediaResultActivity.class));
        assertNull(startedActivity(ConvertResultListActivity.class));
        assertNull(finishedNotification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(ConvertService.Companion.isRunning());
    }

    @Test
    public void ffmpegFailureIsReportedAsFailure() throws Exception {
        // a damaged file: the first kilobytes of a real video
        File whole = video("whole.mp4", "320x240", 2);
        File damaged = new File(whole.getParentFile(), "damaged.mp4");
        Files.write(damaged.toPath(), Arrays.copyOf(Files.readAllBytes(whole.toPath()), 2048));
        MediaEntity media = pick(damaged);
        ConvertService.Companion.start(new AdjustSpeedActivity.SpeedConvertTask("broken", media.getPath(),
                2000, 2f, null, 1_000_000, true));
        ActivityController<ConvertActivity> screen = startServiceAndScreen();
        waitUntil(() -> finished != null, 60_000);
        idle();

        assertEquals(true, finished[0]);
        assertTrue(FFmpeg.getLastReturnCode() != 0 && FFmpeg.getLastReturnCode() != 255);
        assertTrue(screen.get().isFinishing());
        for (String path : (String[]) finished[1]) assertFalse(new File(path).exists());
        assertNull(startedActivity(MediaResultActivity.class));
        assertNull(finishedNotification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void severalOutputsReachTheResultList() throws Exception {
        MediaEntity media = pick(video("clip.mp4", "320x240", 4));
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
        Intent list = startedActivity(ConvertResultListActivity.class);
        assertNotNull("result list opened", list);
        ConvertResultListActivity screen = Robolectric.buildActivity(ConvertResultListActivity.class, list).setup().get();
        idle();
        RecyclerView rows = screen.findViewById(ViewIds.recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());
        for (Pair<File, Range<Long>> piece : pieces) {
            assertEquals(2.0, Double.parseDouble(probe(piece.first).get("duration")), 0.15);
        }
    }

    // ---- the host's part: delivering the service start, the progress screen, waiting ----

    /**
     * Delivers ConvertService.start to the service as Android would, then opens the progress screen
     * the service asked for.
     */
    private ActivityController<ConvertActivity> startServiceAndScreen() {
        deliverServiceStarts();
        listenForTheEnd();
        Intent progress = startedActivity(ConvertActivity.class);
        assertNotNull("progress screen requested", progress);
        ActivityController<ConvertActivity> screen = Robolectric.buildActivity(ConvertActivity.class, progress).setup();
        screens.add(screen);
        return screen;
    }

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

    private Intent startedActivity(Class<?> type) {
        deliverServiceStarts();
        for (Intent intent : started) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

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
        return shadowOf(notifications()).getNotification(id);
    }

    private Notification finishedNotification() {
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            if ("com.selletra.videoking.CONVERT_FINISHED".equals(n.getChannelId())) return n;
        }
        return null;
    }

    private static String text(Object view) {
        return String.valueOf(((TextView) view).getText());
    }

    // ---- media ----

    /** A test video made with ffmpeg: test pattern and a tone, seconds long. */
    private File video(String name, String size, int seconds) throws IOException, InterruptedException {
        File file = new File(tmp.getRoot(), name);
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc2=size=" + size + ":rate=25",
                "-f", "lavfi", "-i", "sine", "-t", String.valueOf(seconds), "-shortest", "-pix_fmt", "yuv420p",
                "-preset", "ultrafast", file.getAbsolutePath());
        return file;
    }

    /** Puts the file on the device and makes the entity as the picker and SingleMediaActivity do. */
    private MediaEntity pick(File file) throws IOException {
        Uri uri = DeviceMedia.importFile(app, file, "DCIM/Camera");
        MediaEntity entity = MediaEntityKt.uriToMediaEntity(uri);
        entity.loadMetadata();
        return entity;
    }

    /** duration (s), size (WxH of the video) and codecs (comma-separated) of a media file. */
    private static Map<String, String> probe(File file) throws IOException, InterruptedException {
        String out = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height:format=duration",
                "-of", "default=nw=1", file.getAbsolutePath());
        Map<String, String> info = new HashMap<>();
        List<String> codecs = new ArrayList<>();
        String width = null;
        for (String line : out.split("\n")) {
            String[] kv = line.trim().split("=", 2);
            if (kv.length < 2) continue;
            switch (kv[0]) {
                case "codec_name": codecs.add(kv[1]); break;
                case "width": width = kv[1]; break;
                case "height": info.put("size", width + "x" + kv[1]); break;
                case "duration": info.put("duration", kv[1]); break;
                default: break;
            }
        }
        info.put("codecs", String.join(",", codecs));
        return info;
    }

    private static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) out.append(line).append('\n');
        }
        assertEquals(out.toString(), 0, process.waitFor());
        return out.toString();
    }
}
