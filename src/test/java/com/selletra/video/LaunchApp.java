package com.selletra.video;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.selletra.video.device.DeviceMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program under Robolectric, doing only the host's part: the video files named in
 * -Dlaunch.videos (comma-separated) go into the device's Movies folder and media store, the manifest's
 * launcher activity (or -Dlaunch.activity) starts with the manifest's application, the main looper runs,
 * and every window's view tree is printed and drawn to a PNG. With -Dlaunch.accept=true (the default) the
 * agreement dialog is accepted the way a user would, and each screen the app opens next is shown too.
 * Not matched by surefire's default includes: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Defaults to target/screenshots under the working directory.
     */
    private final File shots = new File(System.getProperty("screenshot.dir", "target/screenshots"));

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        // the device: media store, shared storage, and native graphics loaded on this thread before any activity
        DeviceMedia.install(ctx);
        // An unset property splits into one empty string, which is skipped.
        for (String path : System.getProperty("launch.videos", "").split(",")) {
            if (!path.isEmpty()) System.out.println("VIDEO " + DeviceMedia.importFile(ctx, new File(path), "DCIM/Camera"));
        }

        Intent intent;
        String override = System.getProperty("launch.activity", "");
        if (!override.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).setClassName(ctx, override);
        } else {
            // Null when the manifest has no MAIN/LAUNCHER activity; the assert stops the run then.
            intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            assertNotNull("no MAIN/LAUNCHER activity in manifest", intent);
        }
        boolean accept = Boolean.parseBoolean(System.getProperty("launch.accept", "true"));
        // At most 4 screens, so an app that keeps starting activities still ends.
        for (int hop = 0; intent != null && hop < 4; hop++) {
            // Throws ClassNotFoundException when the named activity is not on the classpath.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start and resume and makes it visible.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            System.out.println("LAUNCHED " + cls.getName() + " in " + ctx.getApplicationContext().getClass().getName());
            showWindows(cls.getSimpleName());
            // ok is clicked only after a checkbox was found and clicked, so screens without the
            // agreement are left alone.
            if (accept && click("checkbox") && click("ok")) {
                System.out.println("ACCEPTED the agreement");
                settle();
            }
            // Null when the activity started nothing, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
            // An intent with no component names no class to build here, so it is printed and the
            // chain stops.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("STARTED " + intent);
                intent = null;
            }
        }
    }

    /** Runs the main looper and lets background work land, for a few seconds of app time. */
    private static void settle() throws InterruptedException {
        // 10 rounds of 500 ms give 5 s of app time; each real 50 ms sleep lets background threads
        // post their results.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    /** Clicks the first shown view with this id name in any window; false when there is none. */
    private boolean click(String idName) {
        // getIdentifier returns 0 for an unknown name, and then no view can match.
        int id = ctx.getResources().getIdentifier(idName, "id", ctx.getPackageName());
        // Copied, because a click may add or remove windows.
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // From last to first, so the most recently added window, such as a dialog, wins.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = id == 0 ? null : roots.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                view.performClick();
                return true;
            }
        }
        return false;
    }

    private void showWindows(String name) throws Exception {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            // Hidden or zero-sized windows are skipped; a bitmap cannot be made with zero width or
            // height.
            if (!root.isShown() || root.getWidth() == 0 || root.getHeight() == 0) continue;
            System.out.println("WINDOW " + i + " of " + name);
            dump(root, 1);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File(shots, name + "-window" + i + ".png");
            // Creates the screenshot directory when it is missing.
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("SCREENSHOT " + out.getAbsolutePath());
        }
    }

    private static void dump(View v, int depth) {
        // A GONE view is skipped together with all of its children.
        if (v.getVisibility() == View.GONE) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                sb.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        sb.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
