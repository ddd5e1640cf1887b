/*
 * Tests the watermark screen through its real touch and activity-result paths. open() renders a
 * blue 320x240, 2 s video with ffmpeg and opens the screen on it. drag() sends touches through the
 * activity itself, so the screen routes them to the sticker view. addImage() answers the gallery
 * pick and the crop request through Robolectric's shadow results. pixel() maps a point of a
 * sticker into view coordinates and reads it from a snapshot of the sticker view. The tests cover
 * typing and styling text stickers, inserting and deleting emoji, a layout too low for a row of
 * emoji, moving, zooming, flipping and closing an image sticker, the export that draws stickers
 * into the frames, and an export that fails when the frame size is unknown.
 */
package com.selletra.video.sticker;

import static com.selletra.video.TestScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import com.library.util.AndroidUtilsKt;
import com.selletra.video.TestJobs;
import com.selletra.video.TestMedia;
import com.selletra.video.TestScreens;
import com.selletra.video.device.DeviceMedia;
import com.selletra.video.emotion.Emotion;
import com.selletra.video.emotion.EmotionPanelView;
import com.selletra.videoking.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkActivityTest {

    /**
     * Fresh temporary folder for the generated video and pictures.
     */
    private File dir;
    /**
     * Set by open(), or directly by a test that opens a different input.
     */
    private WatermarkActivity screen;
    /**
     * The screen's sticker view, found by id after open().
     */
    private StickerView stickers;

    @Before
    public void agreed() throws Exception {
        TestScreens.agreed();
        TestScreens.grantStorage();
        // Preconditions are set here; each test opens its own screen.
        dir = TestMedia.tempDir();
    }

    /** Opens the screen on a blue 320x240 video, as the picker does. */
    private void open() throws Exception {
        File video = new File(dir, "blue.mp4");
        // ffmpeg's colour source gives a plain blue frame, which the export test relies on away
        // from the sticker.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "color=c=blue:size=320x240:rate=25", "-t", "2", "-pix_fmt", "yuv420p",
                video.getAbsolutePath());
        screen = TestJobs.open(WatermarkActivity.class, video);
        // The sticker view is looked up after the screen is set up, so its layout exists.
        stickers = screen.findViewById(R.id.sticker_view);
    }

    /** A finger from (x, y) to (x + dx, y + dy) in the sticker view's coordinates, through the screen. */
    private void drag(float x, float y, float dx, float dy) {
        // Touches are given in window coordinates, so the sticker view's position in the window is
        // added to each point.
        int[] at = new int[2];
        stickers.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        // Five moves at 20 ms steps, each a fifth of the way along. For dx 30 the x offsets are 6,
        // 12, 18, 24 and 30.
        for (int i = 1; i <= 5; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    at[0] + x + dx * i / 5, at[1] + y + dy * i / 5, 0));
        }
        // The up event lands on the end point 120 ms after the down.
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, at[0] + x + dx, at[1] + y + dy, 0));
        idle();
    }

    /** Taps a corner of the focused sticker: 0 left-top (close), 1 right-top (flip), 3 right-bottom (zoom). */
    private void tapCorner(int corner) {
        // Four corner pairs, x then y, so corner n sits at indices 2n and 2n+1; a drag of zero
        // length acts as a tap there.
        float[] points = stickers.getStickerPoints(stickers.getFocusSticker());
        drag(points[corner * 2], points[corner * 2 + 1], 0, 0);
    }

    /** A PNG, left half red and right half green, made with ffmpeg. */
    private File redGreen(String name, int width, int height) throws Exception {
        // Two colour sources of width/2 each are joined side by side and one frame is written.
        // 64x32 gives two 32x32 halves, red left and lime right.
        File png = new File(dir, name);
        TestMedia.ffmpeg("-f", "lavfi", "-i", "color=c=red:size=" + width / 2 + "x" + height,
                "-f", "lavfi", "-i", "color=c=lime:size=" + width / 2 + "x" + height,
                "-filter_complex", "[0][1]hstack", "-frames:v", "1", png.getAbsolutePath());
        return png;
    }

    /** Picks the picture from the gallery and plays the crop app, which keeps the whole picture. */
    private DrawableSticker addImage(File picture) throws Exception {
        // The image button starts a gallery pick for a result.
        screen.findViewById(R.id.image_sticker).performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // importFile adds the picture to the device's media under Pictures, and its Uri is
        // returned as the pick's data.
        Uri picked = DeviceMedia.importFile(RuntimeEnvironment.getApplication(), picture, "Pictures");
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // After the pick, the screen asks for a crop of the picked Uri and names an output Uri in
        // the output extra.
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra("output");
        // The whole picture is written as PNG to the named output path. The result then carries no
        // data, so the screen must read the file from that path.
        TestMedia.ffmpeg("-i", picture.getAbsolutePath(), "-f", "image2", "-c:v", "png", output.getPath());
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue("image sticker shown", stickers.getFocusSticker() instanceof DrawableSticker);
        // Once loaded, the screen deletes the cropped file.
        assertTrue("the cropped temp file is removed", !new File(output.getPath()).exists());
        return (DrawableSticker) stickers.getFocusSticker();
    }

    /**
     * Near-pure red: strong red with weak green and blue.
     */
    private static boolean isRed(int color) {
        return Color.red(color) > 200 && Color.green(color) < 60 && Color.blue(color) < 60;
    }

    /**
     * u and v are fractions of the sticker's size, mapped through its matrix into view pixels and
     * rounded. On the 64x32 sticker, (0.25, 0.5) is (16, 16), inside the red half.
     */
    private int pixel(Sticker sticker, float u, float v) {
        float[] point = {sticker.getWidth() * u, sticker.getHeight() * v};
        sticker.getMatrix().mapPoints(point);
        // Reads the pixel from the sticker view rendered into an ARGB bitmap.
        return AndroidUtilsKt.snapshot(stickers, Bitmap.Config.ARGB_8888).getPixel(Math.round(point[0]), Math.round(point[1]));
    }

    /**
     * A new text sticker opens the input bar with the keyboard on it. Text settings stay disabled
     * until there is text.
     */
    @Test
    public void textStickerTypedColouredAndSized() throws Exception {
        open();
        screen.findViewById(R.id.text_sticker).performClick();
        idle();
        TextSticker sticker = (TextSticker) stickers.getFocusSticker();
        assertNotNull("a text sticker to type into", sticker);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.action_real_layout).getVisibility());
        assertTrue("keyboard on the input", screen.findViewById(R.id.input).hasFocus());
        assertTrue("text settings wait for text", !screen.findViewById(R.id.text_setting).isEnabled());

        EditText input = screen.findViewById(R.id.input);
        // Typing into the input updates the sticker's text and resizes its box.
        input.setText("Hi");
        int shortWidth = sticker.getWidth();
        input.append(" there");
        assertEquals("Hi there", sticker.getText().toString());
        assertTrue("the box grows with the text", sticker.getWidth() > shortWidth);

        screen.findViewById(R.id.text_setting).performClick();
        idle();
        TextPanelView panel = screen.findViewById(R.id.text_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The third child of the panel's second row is clicked, and the sticker must take that
        // colour.
        View row = ((android.view.ViewGroup) panel).getChildAt(1);
        ((android.view.ViewGroup) row).getChildAt(2).performClick();
        assertEquals(0xFFF44336, sticker.getTextColor());
        int width = sticker.getWidth();
        SeekBar size = (SeekBar) ((android.view.ViewGroup) panel).getChildAt(3);
        // The seek bar's progress is offset by 12, so progress 28 gives text size 40.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 40 - 12, true);
        assertEquals(40f, sticker.getTextSize(), 0f);
        assertTrue("bigger text, bigger box", sticker.getWidth() > width);

        // OK closes the input bar, brings back the show layout and keeps the sticker focused.
        screen.findViewById(R.id.action_ok).performClick();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.action_show_layout).getVisibility());
        assertEquals("the typed sticker stays", sticker, stickers.getFocusSticker());

        // closing the input of a new sticker with no text removes it
        screen.findViewById(R.id.text_sticker).performClick();
        idle();
        Sticker empty = stickers.getFocusSticker();
        screen.findViewById(R.id.text_close).performClick();
        idle();
        // remove returns false because closing the empty input already took that sticker out.
        assertTrue(!stickers.remove(empty));
    }

    @Test
    public void emojiInsertedAndDeletedWhole() throws Exception {
        open();
        screen.findViewById(R.id.text_sticker).performClick();
        idle();
        EditText input = screen.findViewById(R.id.input);
        input.setText("a");
        // The cursor goes after "a", so the emoji is added at the end.
        input.setSelection(1);
        screen.findViewById(R.id.emotion).performClick();
        idle();
        EmotionPanelView panel = null;
        // From each touchable view, walks up to the root and keeps any EmotionPanelView it meets.
        for (View v : screen.getWindow().getDecorView().getTouchables()) {
            for (View p = v; p != null && p.getParent() instanceof View; p = (View) p.getParent()) {
                if (p instanceof EmotionPanelView) panel = (EmotionPanelView) p;
            }
        }
        assertNotNull("emoji panel shown", panel);
        // The first shown grid is the visible emoji page.
        GridView grid = findGrid(panel);
        assertNotNull("emoji grid", grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The inserted text is the adapter's first item, checked in both the input and the
        // sticker.
        String emoji = ((Emotion) grid.getAdapter().getItem(0)).getText();
        assertEquals("a" + emoji, input.getText().toString());
        assertEquals("a" + emoji, ((TextSticker) stickers.getFocusSticker()).getText().toString());

        // One backspace press, down then up, must remove all of the emoji's characters.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("backspace takes the whole emoji", "a", input.getText().toString());
    }

    /** Too low for a row of emoji (or for the dot strip): no pages and nothing to draw. */
    @Test
    public void emojiPanelTooLowForARow() {
        // Built on its own with no attributes, so only the forced sizes below lay it out.
        EmotionPanelView panel = new EmotionPanelView(RuntimeEnvironment.getApplication(), null);
        for (int pass = 0; pass < 2; pass++) { // the second lays out what the first added, as a window does
            panel.forceLayout();
            // Exactly 300 wide and 30 high, too low for a row.
            panel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
            panel.layout(0, 0, 300, 30);
        }
        // There is no assertion: the test passes if drawing the panel into a bitmap throws
        // nothing.
        AndroidUtilsKt.snapshot(panel, Bitmap.Config.ARGB_8888);
    }

    /**
     * Depth-first search for the first GridView that is shown, which skips hidden pages; returns
     * null if none.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView && view.isShown()) return (GridView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                GridView found = findGrid(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void imageStickerMovedZoomedFlippedAndClosed() throws Exception {
        open();
        DrawableSticker sticker = addImage(redGreen("logo.png", 64, 32));
        // The crop kept the whole 64-pixel width, and the left quarter samples red.
        assertEquals(64, sticker.getWidth());
        assertTrue("red on the left", isRed(pixel(sticker, 0.25f, 0.5f)));

        PointF center = sticker.getMappedCenter();
        // Dragging from the centre by (30, 20) must move the centre by the same amount, within 1
        // px.
        drag(center.x, center.y, 30, 20);
        assertEquals(center.x + 30, sticker.getMappedCenter().x, 1);
        assertEquals(center.y + 20, sticker.getMappedCenter().y, 1);

        // the zoom icon, dragged away from the centre to twice the distance, doubles the size
        float[] before = stickers.getStickerPoints(sticker);
        center = sticker.getMappedCenter();
        // The zoom corner moves by its own offset from the centre, so its distance doubles. A
        // corner at centre+(32,16) ends at centre+(64,32).
        drag(before[6], before[7], before[6] - center.x, before[7] - center.y);
        float[] after = stickers.getStickerPoints(sticker);
        // The first edge doubles in length, within 2 px.
        assertEquals(2 * (before[2] - before[0]), after[2] - after[0], 2);

        tapCorner(1);
        // The sample is taken at the same mapped point, three quarters across, and must now be
        // red.
        assertTrue("flipped: red on the right", isRed(pixel(sticker, 0.75f, 0.5f)));

        tapCorner(0);
        // The close corner removes the sticker and leaves nothing focused.
        assertNull(stickers.getFocusSticker());
        assertTrue("closed", !stickers.remove(sticker));
    }

    @Test
    public void exportBurnsTheStickersIntoTheVideo() throws Exception {
        open();
        DrawableSticker sticker = addImage(redGreen("logo.png", 64, 32));
        // The point a quarter across and half down, in the red half, mapped into sticker-view
        // coordinates.
        float[] red = {sticker.getWidth() * 0.25f, sticker.getHeight() * 0.5f};
        sticker.getMatrix().mapPoints(red);
        // Converts sticker-view pixels into video pixels: a view 640 wide would give a scale of
        // 0.5.
        float scale = 320f / stickers.getWidth();

        // Exports at the original resolution through the confirm flow in TestJobs.
        File out = new File(TestJobs.export(screen, R.id.export, R.id.original)[0]);
        // The output is written to a folder whose name ends with WaterMark.
        assertTrue(out.getParent(), out.getParent().endsWith("WaterMark"));
        assertEquals("320x240", TestJobs.size(out));
        assertEquals(2.0, TestMedia.duration(out), 0.2);

        // Samples the exported frame at the scaled red point; the message shows the actual colour
        // if the check fails.
        int[] rgb = TestMedia.pixel(out, 1, Math.round(red[0] * scale), Math.round(red[1] * scale));
        assertTrue("red sticker in the frame: " + rgb[0] + "," + rgb[1] + "," + rgb[2], rgb[0] > 180 && rgb[1] < 80 && rgb[2] < 80);
        int[] corner = TestMedia.pixel(out, 1, 5, 5);
        // Near the top-left corner the blue source video must still show.
        assertTrue("blue video around it", corner[2] > 180 && corner[0] < 80);
    }

    /** A video whose frame size is unknown (here: sound only): the export says it failed. */
    @Test
    public void exportWithoutAKnownVideoSizeFails() throws Exception {
        File song = new File(dir, "song.mp4");
        // ffmpeg's sine source gives a file with sound and no video stream.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "sine", "-t", "2", song.getAbsolutePath());
        screen = TestJobs.open(WatermarkActivity.class, song);
        // Export, then confirm in the dialog; with no frame size the screen shows the failure
        // toast.
        screen.findViewById(R.id.export).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        idle();
        assertEquals(screen.getString(R.string.operation_failure), ShadowToast.getTextOfLatestToast());
    }
}
