/*
 * Checks the entries of the settings screen by clicking each one and reading the activity intent
 * that Robolectric records as started. The feedback entry must give a mailto intent with a fixed
 * subject. The about and agreement entries name their target activity, and the test then builds
 * that activity from the same intent to check its text or page. findWebView searches the protocol
 * page's views depth first to reach the web view whose last loaded URL is compared. open() runs
 * before each test and leaves a resumed screen with its queued work done.
 */
package com.selletra.video.settings;

import static com.selletra.video.TestScreens.findText;
import static com.selletra.video.TestScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.selletra.video.TestScreens;
import com.selletra.videoking.R;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The screen under test, built and idled in open().
     */
    private SettingsActivity settings;

    @Before
    public void open() {
        TestScreens.agreed();
        // setup() moves the activity through create, start and resume; idle() then runs the work
        // it posted.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
    }

    /**
     * Clicks a view and returns the intent it started; the assertion fails the test if the click
     * started nothing. getNextStartedActivity takes the intent off the queue, so each click is
     * matched with its own intent.
     */
    private Intent click(int id) {
        settings.findViewById(id).performClick();
        idle();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    @Test
    public void feedbackWritesAMail() {
        Intent mail = click(R.id.feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail address comes from the string resource, so changing the resource does not break
        // the test.
        assertEquals("mailto:" + settings.getString(R.string.feedback_email), mail.getDataString());
        // The subject carries the app name and version code 1 exactly as shown.
        assertEquals("[Feedback]Video King VersionCode:1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        Intent about = click(R.id.about);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The started intent is passed on, so AboutActivity sees the same extras it would get on a
        // device.
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Video King v1.0", ((TextView) screen.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void agreementAndPrivacyShowTheirPages() throws Exception {
        // Each row pairs the clicked view id with the title string id, and pages holds the asset
        // file for the same index.
        int[][] items = {{R.id.user, R.string.user}, {R.id.privacy, R.string.privacy}};
        String[] pages = {"user.html", "yinsi.html"};
        for (int i = 0; i < items.length; i++) {
            Intent open = click(items[i][0]);
            assertEquals(ProtocolActivity.class.getName(), open.getComponent().getClassName());
            ProtocolActivity page = Robolectric.buildActivity(ProtocolActivity.class, open).setup().get();
            String title = settings.getString(items[i][1]);
            // The title is used as the failure message, so a missing title names itself.
            assertNotNull(title, findText(page.getWindow().getDecorView(), title));
            WebView web = findWebView((android.view.ViewGroup) page.getWindow().getDecorView());
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
            try (InputStream in = page.getAssets().open(pages[i])) {
                // read() returns -1 only at end of stream, so a result of 0 or more proves the
                // asset has at least one byte.
                assertTrue(pages[i], in.read() >= 0);
            }
        }
    }

    /**
     * Returns the first WebView in child order, searching each group's children depth first, or
     * null if there is none.
     */
    private static WebView findWebView(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (child instanceof WebView) return (WebView) child;
            if (child instanceof android.view.ViewGroup) {
                WebView found = findWebView((android.view.ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }
}
