/*
 * Tests how ads behave across the app's screens. Before each test the app is put in its
 * post-agreement state and storage access is granted. Each test opens real activities and spots an
 * ad only by a view showing the text "Ad", polling in real time while the main looper is idled.
 * Day clicks live in the "ads" preferences under "adDayClicks" as "<millis>,<count>", and the cap
 * tests read and overwrite that record. The blacklist test gets its own instrumented sandbox
 * because the rules read the blacklist only once.
 */
package com.selletra.video.ads;

import static com.selletra.video.TestScreens.findText;
import static com.selletra.video.TestScreens.findTextInWindows;
import static com.selletra.video.TestScreens.idle;
import static com.selletra.video.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.video.cutter.CutterActivity;
import com.selletra.video.extension.AdConfig;
import com.selletra.video.main.MainActivity;
import com.selletra.video.picker.MediaEntity;
import com.selletra.video.picker.SinglePickerActivity;
import com.selletra.video.result.MediaResultActivity;
import com.selletra.video.rotate.RotateActivity;
import com.selletra.videoking.R;
import com.umeng.cconfig.UMRemoteConfig;

import ad.request.RemoteAdConfig;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * One day in milliseconds. It backdates the stored click record so that its timestamp falls on
     * the previous day.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each screen starts with the ad SDKs and remote-config defaults
     * ready and its storage permission already granted.
     */
    @Before
    public void agreed() {
        TestScreens.agreed();
        TestScreens.grantStorage();
    }

    /**
     * Each call builds a separate, fully set-up MainActivity and idles its start-up posts. The cap
     * test relies on this to get a new ad request every time it calls main().
     */
    private MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        idle();
        return main;
    }

    /** The placeholder ad ("Ad") inside the view, once it has loaded. */
    private static View awaitAd(View container) throws InterruptedException {
        // Fails after 5 seconds with no ad. The parent of the "Ad" text is returned because that
        // is the ad view the cap test clicks.
        waitFor("ad shown", 5_000, () -> findText(container, "Ad") != null);
        return (View) findText(container, "Ad").getParent();
    }

    /**
     * Unlike awaitAd this never asserts. It polls every 50 ms for up to ms milliseconds and
     * reports whether an ad appeared, so a test can assert that none did.
     */
    private static boolean showsAdWithin(View container, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && findText(container, "Ad") == null) {
            Thread.sleep(50);
            idle();
        }
        return findText(container, "Ad") != null;
    }

    /**
     * The raw click record, or an empty string when nothing has been stored yet.
     */
    private String dayClicks() {
        return app.getSharedPreferences("ads", Context.MODE_PRIVATE).getString("adDayClicks", "");
    }

    @Test
    public void mainScreenShowsItsInlineAd() throws InterruptedException {
        MainActivity main = main();
        awaitAd(main.findViewById(R.id.ad_container2));
        // A finishing main screen is how a blacklisted app reacts (see the last test), so this
        // shows the default config lets the app run.
        assertFalse("not blacklisted by the defaults", main.isFinishing());
    }

    @Test
    public void pickerAndEditorShowBanners() throws Exception {
        // the main screen preloads the picker's banner, which the picker shows when it is ready
        main();
        String pickerBanner = AdConfig.instance.getAdPickerBanner();
        // The picker shows the banner only if it is already preloaded, so the test waits for
        // hasActiveAd before opening the picker.
        waitFor("picker banner preloaded", 5_000, () -> RemoteAdConfig.INSTANCE.hasActiveAd(pickerBanner));
        Intent pick = new Intent(app, SinglePickerActivity.class)
                .putExtra("key_target", CutterActivity.class.getCanonicalName()).putExtra("key_duration", 0L);
        SinglePickerActivity picker = Robolectric.buildActivity(SinglePickerActivity.class, pick).setup().get();
        awaitAd(picker.findViewById(R.id.ad_container));

        // an editor loads its banner by itself
        File video = TestMedia.video(TestMedia.tempDir(), "banner.mp4", 2);
        // The editor gets the intent TestJobs builds for a picked file, here a generated 2-second
        // video.
        RotateActivity editor = Robolectric.buildActivity(RotateActivity.class,
                TestJobs.pickedIntent(RotateActivity.class, video)).setup().get();
        awaitAd(editor.findViewById(R.id.ad_container));
    }

    @Test
    public void resultActionWaitsForTheInterstitial() throws Exception {
        MediaEntity media = TestJobs.picked(TestMedia.video(TestMedia.tempDir(), "result.mp4", 2));
        // preloaded as the editors' name dialogs do before an export
        BannerAdController.INSTANCE.preloadAd();
        String interstitial = BannerAdController.INSTANCE.getAdUnitId();
        // Without an active interstitial, the share action would go straight to the share sheet
        // and the test would not see the ad first.
        waitFor("interstitial preloaded", 5_000, () -> RemoteAdConfig.INSTANCE.hasActiveAd(interstitial));
        Bundle extra = new Bundle();
        extra.putParcelable("key_media", media);
        MediaResultActivity result = Robolectric.buildActivity(MediaResultActivity.class,
                new Intent(app, MediaResultActivity.class).putExtra("key_extra_data", extra)
                        .putExtra("key_from_documents", false)).setup().get();
        idle();
        View screen = result.getWindow().getDecorView();

        // share: the ad comes first, the share sheet once it is closed
        result.findViewById(R.id.share).performClick();
        // "Close" is the interstitial's close control. Until it is pressed, no activity may start
        // (next line).
        waitFor("interstitial shown", 5_000, () -> findText(screen, "Close") != null);
        assertNull(shadowOf(app).getNextStartedActivity());
        findText(screen, "Close").performClick();
        Intent[] shared = new Intent[1];
        // peekNextStartedActivity leaves the intent queued. The one-element array lets the lambda
        // hand the intent out.
        waitFor("share sheet", 5_000, () -> (shared[0] = shadowOf(app).peekNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, shared[0].getAction());

        // delete with no ad ready: the confirmation comes at once
        assertFalse(RemoteAdConfig.INSTANCE.hasActiveAd(interstitial));
        // Showing the interstitial used it up, so the delete action finds no ad and opens its
        // confirmation at once.
        result.findViewById(R.id.delete).performClick();
        idle();
        assertNotNull(findTextInWindows(result.getString(R.string.delete_confirm)));
    }

    @Test
    public void noAdsPastTheDayClickCap() throws InterruptedException {
        // Nine clicks on one inline ad. The count is then read back as ",9" at the end of the
        // record.
        View ad = awaitAd(main().findViewById(R.id.ad_container2));
        for (int i = 0; i < 9; i++) ad.performClick();
        // clicks are counted on the ad event thread
        waitFor("9 clicks counted", 5_000, () -> dayClicks().endsWith(",9"));
        // At 9 clicks a fresh main screen still gets an ad.
        ad = awaitAd(main().findViewById(R.id.ad_container2));

        // The tenth click brings the stored count to 10. At that count a new main screen shows no
        // ad within one second.
        ad.performClick();
        waitFor("10 clicks counted", 5_000, () -> dayClicks().endsWith(",10"));
        assertFalse("no ad at the cap", showsAdWithin(main().findViewById(R.id.ad_container2), 1_000));

        // yesterday's clicks don't count today
        app.getSharedPreferences("ads", Context.MODE_PRIVATE).edit()
                .putString("adDayClicks", (System.currentTimeMillis() - DAY_MS) + ",10").commit();
        // With the record backdated by DAY_MS, the count of 10 belongs to yesterday, so today's
        // main screen shows an ad again.
        awaitAd(main().findViewById(R.id.ad_container2));
    }

    @Test
    public void reachingTheDayClickCapIsReported() {
        // Starting at 9 clicks today, one more click reaches 10. That should log the
        // "ad_day_clicks_10" event under the MobclickAgent tag.
        app.getSharedPreferences("ads", Context.MODE_PRIVATE).edit()
                .putString("adDayClicks", System.currentTimeMillis() + ",9").commit();
        AdDayClicks.INSTANCE.onClick("ad");
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(log -> log.msg.startsWith("event ad_day_clicks_10")));
    }

    /** Its own sandbox: the blacklist is read once, when the ad rules are first used. */
    @Test
    @Config(instrumentedPackages = "com.selletra.video.ads")
    public void blacklistedAppClosesTheMainScreen() {
        // what a fetched remote config would serve: this app's id on the blacklist
        UMRemoteConfig config = UMRemoteConfig.getInstance();
        // The key must already be among the config's defaults. The private "defaults" map is then
        // read by reflection and its entry replaced with JSON that lists this app's package.
        assertNotNull(config.getConfigValue("fun_ads_controller"));
        Map<String, String> values = ReflectionHelpers.getField(config, "defaults");
        values.put("fun_ads_controller", "{\"day_max_clicks\":10,\"black_list\":\"" + app.getPackageName() + "\"}");
        // The first main screen built in this sandbox reads the changed blacklist and finishes at
        // once.
        assertTrue(main().isFinishing());
    }
}
