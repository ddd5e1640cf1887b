/*
 * Drives the splash screen under Robolectric through the first-launch agreement dialog and a later
 * launch. It checks which screen is started next and what MyApp.settings records. Each test begins
 * with launch(); agreement() and accept() then read the latest dialog Robolectric tracked, so they
 * need launch() first. The ad test relies on the first launch's acceptance and launch count still
 * being in the settings when the second launch runs.
 */
package com.selletra.video.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.selletra.video.TestScreens.findText;
import static com.selletra.video.TestScreens.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.selletra.video.MyApp;
import com.selletra.videoking.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static final int[] TILES = {R.id.snapshot, R.id.video_cut, R.id.video_gif, R.id.output, R.id.video_merge,
            R.id.video_reverse, R.id.video_rotate, R.id.adjust_speed, R.id.water_mark, R.id.split_video,
            R.id.split_audio, R.id.video_crop, R.id.background, R.id.no_watermark};

    /**
     * setup() runs create, start and resume; idle() then runs the work they posted, so the dialog
     * is up before anyone looks for it.
     */
    private static ActivityController<SplashActivity> launch() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        return splash;
    }

    private static Dialog agreement() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("agreement dialog", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Ticks the box and presses OK, as the user does on the first launch. */
    private static Intent accept(ActivityController<SplashActivity> splash) {
        Dialog dialog = agreement();
        View ok = dialog.findViewById(R.id.ok);
        // OK stays disabled until the checkbox is ticked; both states are asserted around the
        // tick.
        assertFalse(ok.isEnabled());
        dialog.findViewById(R.id.checkbox).performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle();
        // getNextStartedActivity removes the intent it returns, so each start is seen once.
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    @Test
    public void acceptedAgreementOpensTheMainScreenWithItsTiles() {
        ActivityController<SplashActivity> splash = launch();
        Intent next = accept(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        assertTrue(MyApp.settings.isProtocolAgree());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        for (int tile : TILES) {
            // The resource entry name labels a failure with the missing tile's id.
            assertNotNull(main.getResources().getResourceEntryName(tile), main.findViewById(tile));
        }
    }

    @Test
    public void declinedAgreementFinishes() {
        ActivityController<SplashActivity> splash = launch();
        agreement().findViewById(R.id.cancel).performClick();
        idle();
        assertTrue(splash.get().isFinishing());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertFalse(MyApp.settings.isProtocolAgree());
    }

    @Test
    public void splashAdOnlyFromTheSecondLaunch() throws InterruptedException {
        // first launch: straight to the main screen, no ad
        ActivityController<SplashActivity> first = launch();
        assertEquals(MainActivity.class.getName(), accept(first).getComponent().getClassName());
        assertNull(findText(first.get().getWindow().getDecorView(), "Ad"));
        // After one accepted launch the counter is 1, and no ad was shown.
        assertEquals(1, MyApp.settings.getEnterAppTimes());

        // a later launch shows the splash ad; skipping it opens the main screen
        ActivityController<SplashActivity> second = launch();
        // With no new dialog, the latest one is the first launch's, now dismissed, so isShowing is
        // false.
        assertFalse("no agreement dialog once accepted", ShadowDialog.getLatestDialog().isShowing());
        View root = second.get().getWindow().getDecorView();
        assertNotNull("splash ad", findText(root, "Ad"));
        // Nothing starts while the ad is shown.
        assertNull(shadowOf(second.get()).getNextStartedActivity());
        findText(root, "Skip").performClick();
        // ad events are delivered on the ad event thread
        Intent next = null;
        // Up to 100 rounds of 20 ms, about two seconds, each running the main looper so work
        // handed over from the ad event thread gets done.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            idle();
            next = shadowOf(second.get()).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
