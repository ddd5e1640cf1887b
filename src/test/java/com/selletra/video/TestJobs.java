package com.selletra.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.selletra.video.convert.ConvertActivity;
import com.selletra.video.convert.ConvertManager;
import com.selletra.video.convert.ConvertProgressListener;
import com.selletra.video.convert.ConvertService;
import com.selletra.video.cutter.CutterView;
import com.selletra.video.device.DeviceMedia;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.picker.VideoLoader;
import com.selletra.videoking.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * For the editor jobs: small videos, the picker's entity for a file, a job run through ConvertService as
 * the system runs it, and ffprobe facts of the outputs. (Inputs of the common kind: TestMedia.)
 */
public final class TestJobs {

    private TestJobs() {
    }

    /** A 25 fps testsrc mp4 of the given size ("160x120") and length, with a sine tone when audio is true. */
    public static File video(File dir, String name, String size, double seconds, boolean audio)
            throws IOException, InterruptedException {
        // With audio the sine input never ends, so the -t placed before the output path is what
        // cuts both streams to the given length.
        File out = new File(dir, name);
        if (audio) {
            TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=25", "-f", "lavfi", "-i", "sine",
                    "-t", String.valueOf(seconds), "-pix_fmt", "yuv420p", out.getAbsolutePath());
        } else {
            TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=25",
                    "-t", String.valueOf(seconds), "-pix_fmt", "yuv420p", out.getAbsolutePath());
        }
        return out;
    }

    /** Copies the file into DCIM/Camera and returns the entity the picker lists for it. */
    public static MediaEntity picked(File video) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        DeviceMedia.install(app);
        DeviceMedia.importFile(app, video, "DCIM/Camera");
        // The picker is matched by file name alone, so when two imported files share a name the
        // first one listed is returned.
        for (MediaEntity entity : VideoLoader.INSTANCE.loadVideos()) {
            if (entity.getFullName().equals(video.getName())) return entity;
        }
        throw new AssertionError("not listed by the picker: " + video);
    }

    /** The intent the single picker opens its target with. */
    public static Intent pickedIntent(Class<? extends Activity> target, File video) throws IOException {
        return new Intent(RuntimeEnvironment.getApplication(), target).putExtra("key_selected", picked(video));
    }

    /** The intent the multi picker opens its target with, the items in pick order. */
    public static Intent pickedIntent(Class<? extends Activity> target, File... videos) throws IOException {
        MediaEntity[] items = new MediaEntity[videos.length];
        for (int i = 0; i < videos.length; i++) items[i] = picked(videos[i]);
        return new Intent(RuntimeEnvironment.getApplication(), target).putExtra("key_selected", items);
    }

    /** Opens the screen on the video as the single picker does, with the player's surface ready. */
    public static <T extends Activity> T open(Class<T> screen, File video) throws IOException {
        // setup() runs the screen to resumed, so the player's surface listener exists before the
        // surfaces are handed out.
        T activity = Robolectric.buildActivity(screen, pickedIntent(screen, video)).setup().get();
        surfacesReady(activity.getWindow().getDecorView());
        TestScreens.idle();
        return activity;
    }

    /**
     * Drags both range handles of the cutter a quarter of the track inwards, as a finger does, and returns
     * the range it then shows (ms); on a 4 s clip about 1 s to 3 s.
     */
    public static Pair<Long, Long> narrowRange(CutterView cutter) {
        // The handles start at band and at band + track; e.g. width 1000 and band 50 give a 900
        // track, and each handle moves 225 inwards.
        float band = CutterView.Companion.getBandHeight();
        float track = cutter.getWidth() - 2 * band;
        dragHandle(cutter, band, track / 4);
        dragHandle(cutter, band + track, -track / 4);
        return cutter.getRangeTimes();
    }

    private static void dragHandle(CutterView cutter, float x, float dx) {
        float y = cutter.getHeight() / 2f;
        // Ten moves 20 ms apart, then the up at 220 ms at the end point, so the view sees one
        // continuous drag from a single down time.
        long down = SystemClock.uptimeMillis();
        cutter.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            cutter.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        cutter.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x + dx, y, 0));
        TestScreens.idle();
    }

    /**
     * Presses the screen's export button, clicks the given choices in the name dialog it opens (size,
     * quality), confirms and runs the job; returns the outputs.
     */
    public static String[] export(Activity screen, int button, int... choices) throws InterruptedException {
        screen.findViewById(button).performClick();
        TestScreens.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("name dialog", dialog);
        // Choices are clicked in the order given, all before the confirm.
        for (int choice : choices) dialog.findViewById(choice).performClick();
        dialog.findViewById(R.id.confirm).performClick();
        TestScreens.idle();
        return convert();
    }

    /**
     * Runs the job a screen queued on ConvertService as the system does: starts the service, opens the
     * progress screen it sends, and waits (up to 90 s) for the end. Returns the outputs; fails when the job
     * failed or was cancelled. The result screen the service then opens is the next started activity.
     */
    public static String[] convert() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The screen must have queued the job already; without a queued service intent the run
        // fails here.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("no conversion started", service);
        // Cancelled flag and outputs are set together in one step; null means the job has not
        // finished yet.
        AtomicReference<Object[]> result = new AtomicReference<>();
        ConvertManager.addProgressListener(new ConvertProgressListener() {
            @Override
            public void onProgress(String title, String fileName, float progress) {
            }

            @Override
            public void onFinished(boolean cancelled, String[] outputs) {
                result.set(new Object[]{cancelled, outputs});
            }
        });
        // The service is created once, and every later command goes to that same instance.
        ServiceController<ConvertService> controller = Robolectric.buildService(ConvertService.class, service).create();
        // Start ids count up from 1 for each command, as the system numbers them.
        int startId = 0;
        List<ActivityController<ConvertActivity>> screens = new ArrayList<>();
        // A wall-clock limit, because the job runs real encoders on other threads while the main
        // looper stays paused.
        long end = System.currentTimeMillis() + 90_000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            // a job may queue its fallback job on the service again (GPU composer -> FFmpeg)
            if (service != null) controller.withIntent(service).startCommand(0, ++startId);
            Intent started;
            // Every started activity is drained here; only progress screens are built, and any
            // others are consumed unbuilt.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                if (started.getComponent() != null
                        && ConvertActivity.class.getName().equals(started.getComponent().getClassName())) {
                    screens.add(Robolectric.buildActivity(ConvertActivity.class, started).setup());
                }
            }
            // The sleep gives the worker threads real time; idle then runs what they posted to the
            // main looper.
            Thread.sleep(50);
            TestScreens.idle();
            // A new queued intent means another command for the service; null means no command on
            // the next pass.
            service = shadowOf(app).getNextStartedService();
        }
        // the progress screen finished itself at the end: the system takes it down
        for (ActivityController<ConvertActivity> screen : screens) screen.pause().stop().destroy();
        assertNotNull("conversion finished", result.get());
        // The flag arrives boxed, so this compares it as Boolean.FALSE.
        assertEquals("cancelled or failed", false, result.get()[0]);
        return (String[]) result.get()[1];
    }

    /** The next started activity of that class (after a job: the result screen), skipping others; null if none. */
    public static Intent nextStarted(Class<? extends Activity> screen) {
        Intent started;
        // Skipped intents are consumed and cannot be read again.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && screen.getName().equals(started.getComponent().getClassName())) return started;
        }
        return null;
    }

    /** ffprobe's values of some entries, one a line: probe(f, "format=duration"), probe(f, "stream=codec_name"). */
    public static String probe(File file, String entries) throws IOException, InterruptedException {
        // nw=1:nk=1 prints bare values, one per line; errors are merged into the same text so they
        // show in the failure message.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "default=nw=1:nk=1", file.getAbsolutePath()).redirectErrorStream(true).start();
        // The output is read fully before waiting, so a full pipe cannot stall the process.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals("ffprobe " + file + ": " + out, 0, p.waitFor());
        return out;
    }

    /** "WxH" of the first video stream. */
    public static String size(File file) throws IOException, InterruptedException {
        // Takes the first two values, width then height, as printed for the first stream.
        String[] wh = probe(file, "stream=width,height").split("\\s+");
        return wh[0] + "x" + wh[1];
    }

    /** The kinds of streams in order, e.g. "[video, audio]". */
    public static String streams(File file) throws IOException, InterruptedException {
        return Arrays.toString(probe(file, "stream=codec_type").split("\\s+"));
    }

    /**
     * The system's part of showing video: gives every TextureView under root that waits for a surface
     * (a player's video view) its SurfaceTexture, as hardware rendering does once the view is drawn.
     */
    public static void surfacesReady(View root) {
        // Only a TextView with a listener gets a surface; the size is at least 1 because a view
        // not yet laid out is 0 by 0.
        if (root instanceof TextureView && ((TextureView) root).getSurfaceTextureListener() != null) {
            ((TextureView) root).getSurfaceTextureListener()
                    .onSurfaceTextureAvailable(new SurfaceTexture(0), Math.max(1, root.getWidth()), Math.max(1, root.getHeight()));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) surfacesReady(((ViewGroup) root).getChildAt(i));
        }
    }
}
