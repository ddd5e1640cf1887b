package com.selletra.video.mosaic

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.selletra.videoking.R
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Rectangles drawn over the playing video that mark the areas to clean. A rectangle is moved by
 * dragging its inside and resized by dragging one of its corners; the one touched last is the
 * selected one and shows its corner handles. [selectedRects] gives them in video pixels.
 */
class RectSelectView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /** Rectangles in this view's pixels, the last one drawn on top. */
    private val rects = mutableListOf<RectF>()
    /**
     * This is null or one of the objects in rects. It is compared by identity.
     */
    private var selected: RectF? = null

    /** Size of the video area in this view's pixels, as given to [setup]. */
    private var areaWidth = 0
    private var areaHeight = 0

    /** Video pixels per view pixel. */
    private var ratio = 1f

    private val density = resources.displayMetrics.density
    private val handleRadius = 8 * density
    /**
     * This is how close a touch must be to a corner to grab it (24 dp). It is also the step
     * between stacked new rectangles.
     */
    private val touchSlop = 24 * density
    /**
     * This is the smallest side a resize leaves, when the rectangle is at least that large.
     */
    private val minSide = 24 * density

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        // White at alpha 0x40, about a quarter opacity, so the video shows through.
        color = 0x40FFFFFF
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = 0xFFFFFFFF.toInt()
    }
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = context.getColor(R.color.colorAccent)
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = context.getColor(R.color.colorAccent)
    }

    /** What the current touch does: nothing, moving the selected rectangle, or one of its corners. */
    private var dragMode = DRAG_NONE
    private var lastX = 0f
    private var lastY = 0f

    /** The rectangles in video pixels: each view rectangle scaled by the ratio from [setup]. */
    val selectedRects: List<Rect>
        get() = rects.map {
            // Each edge is rounded on its own. With ratio 2, left 10.3 and right 30.2 give 21 and
            // 60, a width of 39 rather than 39.8.
            Rect(
                (it.left * ratio).roundToInt(),
                (it.top * ratio).roundToInt(),
                (it.right * ratio).roundToInt(),
                (it.bottom * ratio).roundToInt()
            )
        }

    /**
     * Sets the video area ([width] x [height] view pixels, [ratio] video pixels per view pixel)
     * and starts over with one rectangle in its middle.
     */
    fun setup(width: Int, height: Int, ratio: Float) {
        areaWidth = width
        areaHeight = height
        this.ratio = ratio
        // Earlier rectangles were in the old area's pixels, so they are dropped.
        rects.clear()
        selected = null
        addRect()
    }

    /**
     * Adds a rectangle a quarter of the area wide and a sixth high, in the middle, shifted down
     * and right a little for each rectangle already there so none hides another; it becomes the
     * selected one. Does nothing before [setup].
     */
    fun addRect() {
        if (areaWidth <= 0 || areaHeight <= 0) return
        // With minSide at 72 px (a 3x screen), a 400x300 area gives 100 x 72. A side shorter than
        // minSide gets the whole side.
        val w = maxOf(areaWidth / 4f, minOf(minSide, areaWidth.toFloat()))
        val h = maxOf(areaHeight / 6f, minOf(minSide, areaHeight.toFloat()))
        // The shift repeats every five rectangles (0 to 4 steps), so the sixth lands where the
        // first did.
        val shift = (rects.size % 5) * touchSlop
        // The clamp keeps a large shift from pushing the rectangle out of the area.
        val left = ((areaWidth - w) / 2 + shift).coerceIn(0f, areaWidth - w)
        val top = ((areaHeight - h) / 2 + shift).coerceIn(0f, areaHeight - h)
        val rect = RectF(left, top, left + w, top + h)
        rects.add(rect)
        selected = rect
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (rect in rects) {
            canvas.drawRect(rect, fillPaint)
            canvas.drawRect(rect, if (rect === selected) selectedPaint else strokePaint)
        }
        selected?.let {
            canvas.drawCircle(it.left, it.top, handleRadius, handlePaint)
            canvas.drawCircle(it.right, it.top, handleRadius, handlePaint)
            canvas.drawCircle(it.left, it.bottom, handleRadius, handlePaint)
            canvas.drawCircle(it.right, it.bottom, handleRadius, handlePaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragMode = findDragMode(event.x, event.y)
                // Returning false lets touches outside every rectangle and corner reach the views
                // below.
                if (dragMode == DRAG_NONE) return false
                lastX = event.x
                lastY = event.y
                // This keeps a scrolling parent from taking the gesture away mid-drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // A move only arrives after a DOWN that returned true, and that DOWN always left a
                // selection.
                val rect = selected ?: return false
                val dx = event.x - lastX
                val dy = event.y - lastY
                lastX = event.x
                lastY = event.y
                if (dragMode == DRAG_MOVE) moveBy(rect, dx, dy) else resizeBy(rect, dx, dy)
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragMode = DRAG_NONE
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        // While a drag is on, other actions such as extra pointers are consumed.
        return dragMode != DRAG_NONE
    }

    /**
     * A corner of the selected rectangle within reach wins; otherwise the topmost rectangle under
     * the touch is selected and moved. A touch outside every rectangle keeps the selection.
     */
    private fun findDragMode(x: Float, y: Float): Int {
        selected?.let {
            val nearLeft = abs(x - it.left) <= touchSlop
            val nearRight = abs(x - it.right) <= touchSlop
            val nearTop = abs(y - it.top) <= touchSlop
            val nearBottom = abs(y - it.bottom) <= touchSlop
            when {
                // Corners are checked before the inside, so a touch near a corner resizes rather
                // than moves. On a rectangle narrower or shorter than twice touchSlop, the order
                // below decides ties.
                nearLeft && nearTop -> return DRAG_LEFT_TOP
                nearRight && nearTop -> return DRAG_RIGHT_TOP
                nearLeft && nearBottom -> return DRAG_LEFT_BOTTOM
                nearRight && nearBottom -> return DRAG_RIGHT_BOTTOM
            }
        }
        // The last match is the topmost, because later rectangles are drawn over earlier ones.
        val hit = rects.lastOrNull { it.contains(x, y) } ?: return DRAG_NONE
        selected = hit
        // The touched rectangle is drawn last, so it stays on top of the others.
        rects.removeAt(rects.indexOfLast { it === hit })
        rects.add(hit)
        return DRAG_MOVE
    }

    /** Moves the rectangle, keeping it whole inside the video area. */
    private fun moveBy(rect: RectF, dx: Float, dy: Float) {
        // For example, with left at 5 a drag of -20 moves by only -5.
        val offsetX = dx.coerceIn(-rect.left, areaWidth - rect.right)
        val offsetY = dy.coerceIn(-rect.top, areaHeight - rect.bottom)
        rect.offset(offsetX, offsetY)
    }

    /**
     * Moves the dragged corner, keeping the corner inside the video area and both sides at least
     * [minSide] long.
     */
    private fun resizeBy(rect: RectF, dx: Float, dy: Float) {
        // An area smaller than minSide allows no smaller rectangle than the area itself.
        val minWidth = minOf(minSide, rect.width())
        val minHeight = minOf(minSide, rect.height())
        when (dragMode) {
            // The left edge stops minWidth short of the right edge. The right edge stops at the
            // area's edge.
            DRAG_LEFT_TOP, DRAG_LEFT_BOTTOM ->
                rect.left = (rect.left + dx).coerceIn(0f, rect.right - minWidth)
            else ->
                rect.right = (rect.right + dx).coerceIn(rect.left + minWidth, areaWidth.toFloat())
        }
        when (dragMode) {
            DRAG_LEFT_TOP, DRAG_RIGHT_TOP ->
                rect.top = (rect.top + dy).coerceIn(0f, rect.bottom - minHeight)
            else ->
                rect.bottom = (rect.bottom + dy).coerceIn(rect.top + minHeight, areaHeight.toFloat())
        }
    }

    private companion object {
        /**
         * DRAG_MOVE and the corner modes are only set by a DOWN that hit something.
         */
        const val DRAG_NONE = 0
        const val DRAG_MOVE = 1
        const val DRAG_LEFT_TOP = 2
        const val DRAG_RIGHT_TOP = 3
        const val DRAG_LEFT_BOTTOM = 4
        const val DRAG_RIGHT_BOTTOM = 5
    }
}
