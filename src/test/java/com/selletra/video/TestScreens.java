package com.selletra.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selletra.video.extension.UmHelper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Small helpers for the screen tests: the paused main looper, waits for background work, view lookups. */
public final class TestScreens {

    private TestScreens() {
    }

    /** The user accepted the agreement earlier: the SDKs and the remote-config defaults are set up as after it. */
    public static void agreed() {
        // The flag is set before the SDK step, as it is when the agreement is accepted.
        MyApp.settings.setProtocolAgree(true);
        UmHelper.instance.onAgreementAccepted();
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void idle() {
        // Moves the paused main looper's clock 300 ms and runs all it has due by then; later posts
        // stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Runs the main looper in real time until the condition holds (ad events and coroutines need it). */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The real sleep lets other threads progress between looper runs; the condition is checked
        // once more for the assertion.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Taps the screen's text view, picks the option shown as choice in the dialog it opens, and OK. */
    public static void choose(Activity screen, int view, String choice) {
        TextView text = screen.findViewById(view);
        text.performClick();
        idle();
        // Expects the latest dialog to be an appcompat AlertDialog; any other dialog fails the
        // cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A choice that the dialog does not show yields null here and the click throws.
        findText(dialog.getWindow().getDecorView(), choice).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(choice, text.getText().toString());
    }

    /** The first TextView under root showing exactly this text, or null. */
    public static TextView findText(View root, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text in any window (activities, dialogs, popups), or null. */
    public static TextView findTextInWindows(String text) {
        // Searches every attached root, dialogs and popups included; the first window in the
        // manager's order wins.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            TextView found = findText(windows.getRootView(name), text);
            if (found != null) return found;
        }
        return null;
    }
}
