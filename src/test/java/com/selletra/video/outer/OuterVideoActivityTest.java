/*
 * Simulates another app sharing a video. The file is imported into the device media store, an
 * ACTION_SEND for its uri is resolved through the package manager, and the resolved
 * OuterVideoActivity is started with it. Once that activity finishes, every activity it started is
 * collected by class name. MainActivity must be among them, along with a CutterActivity intent
 * whose selected media carries the shared uri, name and storage path. The cutter is then built
 * from that intent and must stay open.
 */
package com.selletra.video.outer;

import static com.selletra.video.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.video.cutter.CutterActivity;
import com.selletra.video.device.DeviceMedia;
import com.selletra.video.main.MainActivity;
import com.selletra.video.picker.MediaEntity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OuterVideoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sharedVideoOpensMainAndTheCutter() throws Exception {
        TestScreens.agreed();
        TestScreens.grantStorage();
        DeviceMedia.install(app);
        File video = TestMedia.video(TestMedia.tempDir(), "shared.mp4", 2);
        // Places the file under DCIM/Camera of external storage and returns its content uri;
        // DeviceMedia.install runs before it.
        Uri uri = DeviceMedia.importFile(app, video, "DCIM/Camera");

        // what a gallery app sends; the manifest's filter takes it
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri);
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(send, 0);
        assertEquals(1, handlers.size());
        assertEquals(OuterVideoActivity.class.getName(), handlers.get(0).activityInfo.name);

        OuterVideoActivity outer = Robolectric.buildActivity(OuterVideoActivity.class,
                new Intent(send).setClassName(app, handlers.get(0).activityInfo.name)).setup().get();
        waitFor("relay done", 10_000, outer::isFinishing);
        Map<String, Intent> started = new HashMap<>();
        // Pops starts until none remain; a second start of one class would replace the first in
        // the map.
        for (Intent next; (next = shadowOf(outer).getNextStartedActivity()) != null; ) {
            started.put(next.getComponent().getClassName(), next);
        }
        assertNotNull("main screen", started.get(MainActivity.class.getName()));
        Intent cut = started.get(CutterActivity.class.getName());
        assertNotNull("cutter", cut);
        MediaEntity media = cut.getParcelableExtra("key_selected");
        assertEquals(uri, media.getUri());
        assertEquals("shared.mp4", media.getFullName());
        // Rebuilt from external storage and the import folder, where importFile placed the file.
        assertEquals(new File(new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera"), "shared.mp4")
                .getAbsolutePath(), media.getPath());

        CutterActivity cutter = Robolectric.buildActivity(CutterActivity.class, cut).setup().get();
        TestScreens.idle();
        assertFalse("cutter keeps the video", cutter.isFinishing());
    }
}
