/*
 * Tests StickerView geometry with no app screen around it. setUp puts a bare view in an empty
 * activity and gives it one right-bottom icon driven by a DragIconEvent. bar() adds a 100x20
 * bitmap sticker, and drag() sends one down, move and up sequence to handleTouchEvent. The tests
 * then read the mapped centre, the four corners from getStickerPoints, and contains(), to check
 * rotation, scaling, clamping to the view, losing focus, and the text sizing rules.
 */
package com.selletra.video.sticker;

import static com.selletra.video.TestScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.selletra.video.sticker.event.DragIconEvent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The sticker rules: hit test, move, zoom and rotate with the icon, text resize. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerViewTest {

    /**
     * Host activity, also the source of resources for bitmap drawables.
     */
    private Activity activity;
    private StickerView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new StickerView(activity);
        activity.setContentView(view);
        // An icon with no drawable, placed at the right-bottom corner; its DragIconEvent makes a
        // drag from that corner rotate and scale the sticker.
        StickerIcon zoom = new StickerIcon(null, StickerIcon.RIGHT_BOTTOM);
        zoom.setIconEvent(new DragIconEvent());
        // The only icon, so no other corner reacts to a touch.
        view.setIcons(List.of(zoom));
        idle();
    }

    /**
     * A 100x20 sticker, far longer than high, so a hit test 40 px from the centre tells the two
     * orientations apart.
     */
    private DrawableSticker bar() {
        DrawableSticker sticker = new DrawableSticker(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888)));
        view.addSticker(sticker);
        return sticker;
    }

    /** A finger from (x, y) to (toX, toY) in the view's coordinates, handed over as the screen does. */
    private void drag(float x, float y, float toX, float toY) {
        // Offsets by the view's position in the window, because handleTouchEvent takes coordinates
        // as the screen passes them.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        view.handleTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        view.handleTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, at[0] + toX, at[1] + toY, 0));
        view.handleTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, at[0] + toX, at[1] + toY, 0));
    }

    @Test
    public void zoomIconRotatesAndTheHitTestFollowsTheShape() {
        DrawableSticker sticker = bar();
        PointF c = sticker.getMappedCenter();
        // 40 is inside the half-width of 50 but outside the half-height of 10.
        assertTrue(sticker.contains(c.x + 40, c.y));
        assertFalse(sticker.contains(c.x, c.y + 40));

        // the right-bottom corner (c + (50, 10)) turned a quarter round the centre: (c + (-10, 50))
        drag(c.x + 50, c.y + 10, c.x - 10, c.y + 50);
        // After the quarter turn the long side is vertical, so the two hit tests swap.
        assertFalse(sticker.contains(c.x + 40, c.y));
        assertTrue(sticker.contains(c.x, c.y + 40));
        float[] p = view.getStickerPoints(sticker);
        // Both corners are √(50²+10²) from the centre, so the drag only rotates; the first edge
        // keeps its length of 100.
        assertEquals("same size", 100, Math.hypot(p[2] - p[0], p[3] - p[1]), 0.5);

        // dragged onto the centre it keeps a minimum size (16dp on its short side) to be touched
        p = view.getStickerPoints(sticker);
        // p[6], p[7] is the corner that holds the zoom icon; dragging it to 1 px from the centre
        // would shrink the sticker to almost nothing.
        drag(p[6], p[7], c.x + 1, c.y + 1);
        p = view.getStickerPoints(sticker);
        // The edge from the first to the third corner, the short side, is held at 16.
        assertEquals(16, Math.hypot(p[4] - p[0], p[5] - p[1]), 0.5);
    }

    @Test
    public void movedStickerStaysInTheView() {
        DrawableSticker sticker = bar();
        PointF c = sticker.getMappedCenter();
        // A drag of 1000 right and 1000 up; the centre stops at the view's right edge and its top.
        drag(c.x, c.y, c.x + 1000, c.y - 1000);
        assertEquals(view.getWidth(), sticker.getMappedCenter().x, 0.5);
        assertEquals(0, sticker.getMappedCenter().y, 0.5);
        // a touch beside every sticker takes the focus away
        drag(5, view.getHeight() - 5, 5, view.getHeight() - 5);
        assertEquals(null, view.getFocusSticker());
    }

    @Test
    public void textResizeFitsTheTextAndKeepsTheCentre() {
        // The text sticker is given the view, and resizeText sizes the sticker after each setText.
        TextSticker text = new TextSticker(view);
        view.addSticker(text);
        text.setText("ab");
        text.resizeText();
        PointF c = text.getMappedCenter();
        int oneLine = text.getHeight();
        int width = text.getWidth();

        text.setText("ab ab ab");
        text.resizeText();
        assertTrue(text.getWidth() > width);
        // The box grows around the same centre, within half a pixel.
        assertEquals(c.x, text.getMappedCenter().x, 0.5);
        assertEquals(c.y, text.getMappedCenter().y, 0.5);

        // past 80% of the view's width the text wraps
        text.setText("a long line of text that cannot fit in one line of this view at all");
        text.resizeText();
        // The width is held at 80% of the view, and the extra text goes onto more lines.
        assertTrue(text.getWidth() <= view.getWidth() * 0.8f);
        assertTrue(text.getHeight() > oneLine);
    }
}
