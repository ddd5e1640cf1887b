/*
 * Draws an adjustable crop frame over content and reports its position, scaled to image
 * coordinates, while the user moves it, drags an edge midpoint or corner, or animates it to a new
 * aspect ratio. setImageSize has to run first, since it sets the view and content bounds, the
 * scale and the callback. On touch-down a hit test picks the DragState and, for resizes, fixes
 * minRect and maxRect from the frame at that moment. Each resize move then changes cropRect and
 * clamps it between them, and every active move reports it. Free ratios move sides directly, while
 * fixed ratios keep proportions relative to the edge or corner opposite the pointer.
 */
package com.selletra.video.crop

import android.animation.ObjectAnimator
import android.animation.RectEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import com.selletra.video.crop.CropView.Corner.*
import com.selletra.video.crop.CropView.DragState.*
import com.selletra.video.crop.CropView.Edge.*
import com.selletra.video.extension.clipOutRectCompat
import com.selletra.videoking.R
import com.library.util.logDebug
import kotlin.math.max
import kotlin.math.min

class CropView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    enum class Edge { LEFT, TOP, RIGHT, BOTTOM }
    enum class Corner { TOP_RIGHT, TOP_LEFT, BOTTOM_RIGHT, BOTTOM_LEFT }

    /**
     * The edge and corner states are data classes carrying which one is held, while Idle and
     * DraggingBody are singletons, so the != checks in onTouchEvent compare against those single
     * objects.
     */
    sealed class DragState {
        object Idle : DragState()
        object DraggingBody : DragState()
        data class DraggingEdge(val edge: Edge) : DragState()
        data class DraggingCorner(val corner: Corner) : DragState()
    }

    /**
     * Chooses between the free and fixed-ratio branches of every resize, minimum and maximum
     * calculation; widthRatio and heightRatio are read only outside the free case.
     */
    private var aspectRatio = AspectRatio.getFree()

    /**
     * Starts a 300 ms animation of the frame toward the largest centred rectangle of the new ratio
     * that fits the content area. Call it after setImageSize, because before that the view and
     * content sizes are zero and no usable target can be computed.
     */
    fun setAspectRatio(aspectRatio: AspectRatio) {
        this.aspectRatio = aspectRatio
        animateToAspect()
        invalidate()
    }

    /**
     * Receives the crop in image coordinates after each active touch move and each animation
     * frame; it gets the same shared RectF instance every time.
     */
    private var onCropChanged: ((cropRect: RectF) -> Unit)? = null

    /**
     * Size of the area that aspect targets are fitted into: the view size less cropMargin on each
     * side. Touch limits use viewRect instead, so a dragged frame can reach into the margin.
     */
    private var contentWidth = 0f
    private var contentHeight = 0f

    private var draggingState: DragState = Idle

    /**
     * Resets the frame to the whole view, without animating, and stores the callback. The scale
     * maps view coordinates to image coordinates in cropOriginalRect: with a scale of 2, a frame
     * from (10,20) to (110,220) is reported as (20,40) to (220,440).
     */
    fun setImageSize(
        width: Int,
        height: Int,
        scale: Float,
        onChange: ((cropRect: RectF) -> Unit)?
    ) {
        onCropChanged = onChange
        scaleMatrix.setScale(scale, scale)
        contentWidth = width.toFloat() - cropMargin * 2
        contentHeight = height.toFloat() - cropMargin * 2
        viewRect.set(0f, 0f, width.toFloat(), height.toFloat())
        cropRect.set(viewRect)
        invalidate()
    }

    // Cached
    private val gridLineWidth = resources.getDimension(R.dimen.grid_line_width)
    private val gridPaint = Paint().apply {
        color = 0xFFCCCCCC.toInt()
        strokeWidth = gridLineWidth
        style = Paint.Style.STROKE
    }
    /**
     * Handle stroke thickness and arm length; three arm lengths are also the default for
     * minRectLength.
     */
    private val cornerToggleWidth = resources.getDimension(R.dimen.corner_toggle_width)
    private val cornerToggleLength = resources.getDimension(R.dimen.corner_toggle_length)
    private val cornerPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.colorAccent)
        strokeWidth = cornerToggleWidth
        style = Paint.Style.STROKE
    }
    /**
     * Colour painted over everything outside the frame in onDraw.
     */
    private val cropAlphaColor = ContextCompat.getColor(context, R.color.colorCropAlpha)
    /**
     * Half the side of the square hit area around each corner and edge midpoint, in pixels; see
     * isPointNear.
     */
    private val touchThreshold = resources.getDimensionPixelSize(R.dimen.touch_threshold).toFloat()
    /**
     * Last pointer position, which only body dragging uses as the origin of the next delta; -1
     * marks no gesture and is restored on ACTION_UP.
     */
    private var touchX = -1f
    private var touchY = -1f

    /**
     * 裁剪框的最小边长
     */
    var minRectLength = cornerToggleLength * 3
    /**
     * Smallest and largest frame the current resize may reach, computed once on ACTION_DOWN from
     * the frame at that moment and emptied on ACTION_UP. The frame must contain minRect and stay
     * inside maxRect. Since minRectLength is read only then, changing it mid-gesture takes effect
     * on the next touch.
     */
    private val minRect = RectF()
    private val maxRect = RectF()

    /**
     * crop框的最大冗余范围
     */
    private val cropMargin = resources.getDimensionPixelSize(R.dimen.margin_max_crop_rect).toFloat()
    /**
     * Whole view bounds set by setImageSize; body drags and maximum rectangles are bounded by it,
     * and aspect targets are centred on its centre.
     */
    val viewRect = RectF()

    /**
     * Reused output buffer for cropOriginalRect.
     */
    private val originalRect = RectF()

    /**
     * Maps cropRect through the scale from setImageSize on every read and returns the shared
     * originalRect, so a caller that keeps the result sees it overwritten by the next read.
     */
    val cropOriginalRect: RectF
        get() {
            scaleMatrix.mapRect(originalRect, cropRect)
            return originalRect
        }

    /**
     * Frame in view coordinates, read by drawing, hit tests and the change callback, and written
     * by touch handling and the animation listeners.
     */
    val cropRect = RectF()
    /**
     * Scratch rectangle for animateToAspect; it is emptied once its bounds have been copied into
     * the animator's end Rect.
     */
    private val targetRect = RectF()
    /**
     * Scratch rectangle reused by every isPointNear call.
     */
    private val touchRect = RectF()

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Both tests run before the state is chosen. A corner hit wins over an edge hit,
                // and a touch inside the frame that hits neither starts a body drag. A touch
                // outside everything leaves the view Idle, but the event is still consumed.
                val hitEdge = hitTestEdge(event)
                val hitCorner = hitTestCorner(event)
                touchX = event.x
                touchY = event.y
                draggingState = when {
                    hitCorner != null -> DraggingCorner(hitCorner)
                    hitEdge != null -> DraggingEdge(hitEdge)
                    cropRect.contains(touchX, touchY) -> DraggingBody
                    else -> Idle
                }
                // The limits depend on draggingState and the current frame, so they must be
                // computed after the state is set and before the first move.
                if (draggingState != Idle) {
                    updateMinRect()
                    updateMaxRect()
                }
                logDebug("CropView", "draggingState=$draggingState minRect=$minRect maxRect=$maxRect")
            }
            MotionEvent.ACTION_MOVE -> {
                when (val selected = draggingState) {
                    is DraggingCorner -> resizeByCorner(selected.corner, event)
                    is DraggingEdge -> resizeByEdge(selected.edge, event)
                    DraggingBody -> dragCropRect(event)
                    Idle -> {
                    }
                }
                // Body drags are bounded inside dragCropRect instead. Resize results are clamped
                // to maxRect first and to minRect second, so when the two conflict, the minimum
                // size wins.
                if (draggingState != Idle) {
                    if (draggingState != DraggingBody) {
                        clampToMaxRect()
                        clampToMinRect()
                    }
                    // Dispatches on every move of an active gesture, even when the clamps left the
                    // frame unchanged.
                    dispatchCropChange()
                }
            }
            // Clears the limits and the pointer; draggingState keeps its value until the next
            // ACTION_DOWN replaces it.
            MotionEvent.ACTION_UP -> {
                minRect.setEmpty()
                maxRect.setEmpty()
                touchX = -1f
                touchY = -1f
            }
        }
        // Redraws after every event, including events that changed nothing, and reports every
        // non-null event as consumed.
        invalidate()
        return true
    }

    private val scaleMatrix = Matrix()
    /**
     * Only one rectangle animation runs at a time; starting another cancels this one.
     */
    private var animator: ValueAnimator? = null
    /**
     * Animates integer bounds from rectF to rect and writes each frame back into rectF, the live
     * cropRect, so the frame itself changes. Cancelling a running animator fires its end listener,
     * which snaps rectF to that animation's target before the new start bounds are read.
     */
    private fun animateRect(rectF: RectF, rect: Rect, onChange: (cropRect: RectF) -> Unit) {
        animator?.cancel()
        // Rounding the current frame outward gives RectEvaluator the integer start value it needs,
        // so intermediate frames land on whole pixels.
        val animator = ObjectAnimator.ofObject(
            RectEvaluator(),
            Rect().also { rectF.roundOut(it) },
            rect
        )
            .apply {
                duration = 300
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener(RectUpdateListener(rectF, onChange, rect))
                addListener(AnimationEndListener(rectF, onChange, rect))
                start()
            }
        this.animator = animator
    }

    /**
     * For a free ratio the target takes the view's own proportions, normalised so the shorter side
     * is 1: a 1080×1920 view gives 1 and about 1.78.
     */
    private fun animateToAspect() {
        val aspectWidth: Float
        val aspectHeight: Float
        if (aspectRatio == AspectRatio.getFree()) {
            aspectWidth = viewRect.width() / min(viewRect.width(), viewRect.height())
            aspectHeight = viewRect.height() / min(viewRect.width(), viewRect.height())
        } else {
            aspectWidth = aspectRatio.widthRatio
            aspectHeight = aspectRatio.heightRatio
        }
        val newAspectRatio = aspectWidth / aspectHeight
        targetRect.run {
            // The target starts as the full content area and one side is shrunk. If the ratio is
            // wider than the content, the width is kept and the height derived; otherwise the
            // height is kept. For example, content of 1000×1800 with 1:1 gives 1 > 0.56, so the
            // target is 1000×1000.
            var newCropWidth = contentWidth
            var newCropHeight = contentHeight
            //根据当前空间中可用的区域，选择合适的缩放比例以避免溢出
            if (newAspectRatio > contentWidth / contentHeight) {
                newCropHeight = aspectHeight * newCropWidth / aspectWidth
            } else {
                newCropWidth = aspectWidth * newCropHeight / aspectHeight
            }

            //居中
            val left = viewRect.centerX() - newCropWidth / 2
            val top = viewRect.centerY() - newCropHeight / 2
            set(left, top, left + newCropWidth, top + newCropHeight)
        }
        logDebug("CropView", "targetRect=$targetRect")
        // The animator gets its own integer copy, so targetRect can be emptied straight after.
        // Rounding out can make the end bounds larger than the computed target by less than a
        // pixel on each side.
        val targetBounds = Rect().also { targetRect.roundOut(it) }
        // Each frame redraws and reports the crop, so listeners see every intermediate size during
        // the animation.
        animateRect(cropRect, targetBounds) {
            invalidate()
            dispatchCropChange()
        }
        targetRect.setEmpty()
    }


    /**
     * Length of the rectangle's diagonal, which fixed-ratio corner resizing compares with the
     * pointer's distance from the anchor corner.
     */
    private fun diagonalOf(rect: RectF): Float {
        return Math.hypot(rect.height().toDouble(), rect.width().toDouble()).toFloat()
    }

    /**
     * Sets maxRect from the frame at touch-down. In free mode only the dragged sides may reach the
     * view bounds and the others are pinned. In fixed mode the frame is scaled about the point
     * opposite the pointer by the largest factor that still fits in viewRect. Body drags and Idle
     * leave maxRect as it was.
     */
    private fun updateMaxRect() {
        val originContentRect = viewRect
        if (aspectRatio.isFree) {
            when (val state = draggingState) {
                is DraggingEdge -> {
                    when (state.edge) {
                        LEFT -> maxRect.set(
                            originContentRect.left,
                            cropRect.top,
                            cropRect.right,
                            cropRect.bottom
                        )
                        TOP -> maxRect.set(
                            cropRect.left,
                            originContentRect.top,
                            cropRect.right,
                            cropRect.bottom
                        )
                        RIGHT -> maxRect.set(
                            cropRect.left,
                            cropRect.top,
                            originContentRect.right,
                            cropRect.bottom
                        )
                        BOTTOM -> maxRect.set(
                            cropRect.left,
                            cropRect.top,
                            cropRect.right,
                            originContentRect.bottom
                        )

                    }
                }
                is DraggingCorner -> {
                    when (state.corner) {
                        TOP_RIGHT -> maxRect.set(
                            cropRect.left,
                            originContentRect.top,
                            originContentRect.right,
                            cropRect.bottom
                        )
                        TOP_LEFT -> maxRect.set(
                            originContentRect.left,
                            originContentRect.top,
                            cropRect.right,
                            cropRect.bottom
                        )
                        BOTTOM_RIGHT -> maxRect.set(
                            cropRect.left,
                            cropRect.top,
                            originContentRect.right,
                            originContentRect.bottom
                        )
                        BOTTOM_LEFT -> maxRect.set(
                            originContentRect.left,
                            cropRect.top,
                            cropRect.right,
                            originContentRect.bottom
                        )
                        else -> {
                        }
                    }
                }
                else -> {
                }
            }
        } else {
            // For a fixed ratio, maxRect is the frame scaled by a factor limited by the nearest
            // view border in each direction the frame grows.
            val state = draggingState
            val m = Matrix()
            when (state) {
                is DraggingEdge -> {
                    // These centre-based factors apply to the direction across a dragged edge,
                    // which grows evenly about the centre. Each one is the room from the centre to
                    // a border divided by half the frame size.
                    val widthLeftScale = (cropRect.centerX() - originContentRect.left) / (cropRect.width() / 2)
                    val heightTopScale = (cropRect.centerY() - originContentRect.top) / (cropRect.height() / 2)
                    val heightBottomScale = (originContentRect.bottom - cropRect.centerY()) / (cropRect.height() / 2)
                    val widthRightScale = (originContentRect.right - cropRect.centerX()) / (cropRect.width() / 2)
                    when (state.edge) {
                        // The dragged direction grows away from the anchor edge, so its factor,
                        // which shadows the centre-based one, is the room from the opposite edge
                        // to the border over the full width. For a frame at x 200–600, y 300–500
                        // in an 800×1000 view, this gives 600/400 = 1.5 against 4 and 6
                        // vertically, so maxRect spans x 0–600 and y 250–550.
                        LEFT -> {
                            val widthLeftScale = (cropRect.right - originContentRect.left) / (cropRect.width())
                            val minScale = min(widthLeftScale, min(heightTopScale, heightBottomScale))
                            m.setScale(minScale, minScale, cropRect.right, cropRect.centerY())
                        }
                        TOP -> {
                            val heightTopScale = (cropRect.bottom - originContentRect.top) / (cropRect.height())
                            val minScale = min(heightTopScale, min(widthLeftScale, widthRightScale))
                            m.setScale(minScale, minScale, cropRect.centerX(), cropRect.bottom)
                        }
                        RIGHT -> {
                            val widthRightScale = (originContentRect.right - cropRect.left) / (cropRect.width())
                            val minScale = min(widthRightScale, min(heightTopScale, heightBottomScale))
                            m.setScale(minScale, minScale, cropRect.left, cropRect.centerY())
                        }
                        BOTTOM -> {
                            val heightBottomScale = (originContentRect.bottom - cropRect.top) / (cropRect.height())
                            val minScale = min(heightBottomScale, min(widthLeftScale, widthRightScale))
                            m.setScale(minScale, minScale, cropRect.centerX(), cropRect.top)
                        }
                    }


                }
                is DraggingCorner -> {
                    // A corner grows away from the fixed opposite corner, so each factor is the
                    // room from that corner to a border over the full size; only the two facing
                    // the pointer are used.
                    val widthLeftScale = (cropRect.right - originContentRect.left) / (cropRect.width())
                    val heightTopScale = (cropRect.bottom - originContentRect.top) / (cropRect.height())
                    val heightBottomScale = (originContentRect.bottom - cropRect.top) / (cropRect.height())
                    val widthRightScale = (originContentRect.right - cropRect.left) / (cropRect.width())

                    when (state.corner) {
                        TOP_RIGHT -> {
                            val minScale = min(widthRightScale, heightTopScale)
                            m.setScale(minScale, minScale, cropRect.left, cropRect.bottom)
                        }
                        TOP_LEFT -> {
                            val minScale = min(widthLeftScale, heightTopScale)
                            m.setScale(minScale, minScale, cropRect.right, cropRect.bottom)
                        }
                        BOTTOM_RIGHT -> {
                            val minScale = min(widthRightScale, heightBottomScale)
                            m.setScale(minScale, minScale, cropRect.left, cropRect.top)
                        }
                        BOTTOM_LEFT -> {
                            val minScale = min(widthLeftScale, heightBottomScale)
                            m.setScale(minScale, minScale, cropRect.right, cropRect.top)
                        }
                        else -> return
                    }
                }
                else -> return
            }
            // Scaling the frame about the anchor by the chosen factor gives the largest rectangle
            // of the same shape, which is written into maxRect.
            m.mapRect(maxRect, cropRect)
        }
    }


    /**
     * Sets minRect from the frame at touch-down. Free mode moves each dragged side to
     * minRectLength from its opposite side and leaves the others as they are. Fixed mode scales
     * the whole frame about the same anchors updateMaxRect uses. Body drags and Idle return
     * without touching minRect.
     */
    private fun updateMinRect() {
        val state = draggingState
        val limit = minRectLength
        val m = Matrix()

        if (aspectRatio.isFree) {
            when (state) {
                is DraggingEdge -> {
                    when (state.edge) {
                        LEFT -> minRect.set(
                            cropRect.right - limit,
                            cropRect.top,
                            cropRect.right,
                            cropRect.bottom
                        )
                        TOP -> minRect.set(
                            cropRect.left,
                            cropRect.bottom - limit,
                            cropRect.right,
                            cropRect.bottom
                        )
                        RIGHT -> minRect.set(
                            cropRect.left,
                            cropRect.top,
                            cropRect.left + limit,
                            cropRect.bottom
                        )
                        BOTTOM -> minRect.set(
                            cropRect.left,
                            cropRect.top,
                            cropRect.right,
                            cropRect.top + limit
                        )
                    }
                }
                is DraggingCorner -> {
                    when (state.corner) {
                        TOP_RIGHT -> minRect.set(
                            cropRect.left,
                            cropRect.bottom - limit,
                            cropRect.left + limit,
                            cropRect.bottom
                        )
                        TOP_LEFT -> minRect.set(
                            cropRect.right - limit,
                            cropRect.bottom - limit,
                            cropRect.right,
                            cropRect.bottom
                        )
                        BOTTOM_RIGHT -> minRect.set(
                            cropRect.left,
                            cropRect.top,
                            cropRect.left + limit,
                            cropRect.top + limit
                        )
                        BOTTOM_LEFT -> minRect.set(
                            cropRect.right - limit,
                            cropRect.top,
                            cropRect.right,
                            cropRect.top + limit
                        )
                    }
                }
                else -> return
            }
        } else {
            // The larger factor brings the shorter side down to minRectLength and keeps the ratio:
            // a 400×200 frame with a limit of 150 gives max(0.375, 0.75) = 0.75, or 300×150. A
            // frame already below the limit gets a factor above 1, so the first move enlarges it
            // to the minimum.
            val scale = max(limit / cropRect.width(), limit / cropRect.height())
            when (state) {
                is DraggingEdge -> {
                    when (state.edge) {
                        LEFT -> m.setScale(scale, scale, cropRect.right, cropRect.centerY())
                        TOP -> m.setScale(scale, scale, cropRect.centerX(), cropRect.bottom)
                        RIGHT -> m.setScale(scale, scale, cropRect.left, cropRect.centerY())
                        BOTTOM -> m.setScale(scale, scale, cropRect.centerX(), cropRect.top)
                    }
                }
                is DraggingCorner -> {
                    when (state.corner) {
                        TOP_RIGHT -> m.setScale(scale, scale, cropRect.left, cropRect.bottom)
                        TOP_LEFT -> m.setScale(scale, scale, cropRect.right, cropRect.bottom)
                        BOTTOM_RIGHT -> m.setScale(scale, scale, cropRect.left, cropRect.top)
                        BOTTOM_LEFT -> m.setScale(scale, scale, cropRect.right, cropRect.top)
                    }
                }
                else -> return
            }
            m.mapRect(minRect, cropRect)
        }
    }


    /**
     * Draws an L-shaped handle at each corner and a short bar at each edge midpoint with the thick
     * accent paint. The half-stroke offsets keep each stroke inside the frame along its edge, and
     * the gridLineWidth terms shift it one grid-line width outward so it covers the outline drawn
     * by drawGrid.
     */
    private fun drawCornerToggles(canvas: Canvas) {
        // 左上
        canvas.drawLine(
            cropRect.left - gridLineWidth,
            cropRect.top + cornerToggleWidth / 2 - gridLineWidth,
            cropRect.left + cornerToggleLength,
            cropRect.top + cornerToggleWidth / 2 - gridLineWidth,
            cornerPaint
        )
        canvas.drawLine(
            cropRect.left + cornerToggleWidth / 2 - gridLineWidth,
            cropRect.top - gridLineWidth,
            cropRect.left + cornerToggleWidth / 2 - gridLineWidth,
            cropRect.top + cornerToggleLength,
            cornerPaint
        )
        //上中
        canvas.drawLine(
            cropRect.centerX() - cornerToggleLength / 2, cropRect.top + cornerToggleWidth / 2 - gridLineWidth,
            cropRect.centerX() + cornerToggleLength / 2, cropRect.top + cornerToggleWidth / 2 - gridLineWidth,
            cornerPaint
        )
        // 右上
        canvas.drawLine(
            cropRect.right - cornerToggleLength,
            cropRect.top + cornerToggleWidth / 2 - gridLineWidth,
            cropRect.right + gridLineWidth,
            cropRect.top + cornerToggleWidth / 2 - gridLineWidth,
            cornerPaint
        )
        canvas.drawLine(
            cropRect.right - cornerToggleWidth / 2 + gridLineWidth,
            cropRect.top - gridLineWidth,
            cropRect.right - cornerToggleWidth / 2 + gridLineWidth,
            cropRect.top + cornerToggleLength,
            cornerPaint
        )
        // 左下
        canvas.drawLine(
            cropRect.left - gridLineWidth,
            cropRect.bottom - cornerToggleWidth / 2 + gridLineWidth,
            cropRect.left + cornerToggleLength,
            cropRect.bottom - cornerToggleWidth / 2 + gridLineWidth,
            cornerPaint
        )
        canvas.drawLine(
            cropRect.left + cornerToggleWidth / 2 - gridLineWidth,
            cropRect.bottom + gridLineWidth,
            cropRect.left + cornerToggleWidth / 2 - gridLineWidth,
            cropRect.bottom - cornerToggleLength,
            cornerPaint
        )
        //左侧中
        canvas.drawLine(
            cropRect.left + cornerToggleWidth / 2 - gridLineWidth, cropRect.centerY() + cornerToggleLength / 2,
            cropRect.left + cornerToggleWidth / 2 - gridLineWidth, cropRect.centerY() - cornerToggleLength / 2,
            cornerPaint
        )
        // 下中
        canvas.drawLine(
            cropRect.centerX() - cornerToggleLength / 2, cropRect.bottom - cornerToggleWidth / 2 + gridLineWidth,
            cropRect.centerX() + cornerToggleLength / 2, cropRect.bottom - cornerToggleWidth / 2 + gridLineWidth,
            cornerPaint
        )
        // 右下
        canvas.drawLine(
            cropRect.right - cornerToggleLength,
            cropRect.bottom - cornerToggleWidth / 2 + gridLineWidth,
            cropRect.right + gridLineWidth,
            cropRect.bottom - cornerToggleWidth / 2 + gridLineWidth,
            cornerPaint
        )
        canvas.drawLine(
            cropRect.right - cornerToggleWidth / 2 + gridLineWidth,
            cropRect.bottom + gridLineWidth,
            cropRect.right - cornerToggleWidth / 2 + gridLineWidth,
            cropRect.bottom - cornerToggleLength,
            cornerPaint
        )
        //右侧中
        canvas.drawLine(
            cropRect.right - cornerToggleWidth / 2 + gridLineWidth, cropRect.centerY() + cornerToggleLength / 2,
            cropRect.right - cornerToggleWidth / 2 + gridLineWidth, cropRect.centerY() - cornerToggleLength / 2,
            cornerPaint
        )
    }

    /**
     * Outlines the frame and splits it into thirds with two vertical and two horizontal lines, all
     * in the thin grid paint.
     */
    private fun drawGrid(canvas: Canvas) {
        canvas.drawRect(cropRect, gridPaint)
        canvas.drawLine(
            cropRect.left + cropRect.width() / 3,
            cropRect.top,
            cropRect.left + cropRect.width() / 3,
            cropRect.bottom,
            gridPaint
        )
        canvas.drawLine(
            cropRect.left + cropRect.width() * 2 / 3,
            cropRect.top,
            cropRect.left + cropRect.width() * 2 / 3,
            cropRect.bottom,
            gridPaint
        )
        canvas.drawLine(
            cropRect.left,
            cropRect.top + cropRect.height() / 3,
            cropRect.right,
            cropRect.top + cropRect.height() / 3,
            gridPaint
        )
        canvas.drawLine(
            cropRect.left,
            cropRect.top + cropRect.height() * 2 / 3,
            cropRect.right,
            cropRect.top + cropRect.height() * 2 / 3,
            gridPaint
        )
    }

    /**
     * The dimming goes first and stays inside save and restore: clipping out cropRect keeps
     * drawColor off the frame interior, and restoring removes that clip, so the grid and handles
     * drawn on top are not clipped.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.clipOutRectCompat(cropRect)
        canvas.drawColor(cropAlphaColor)
        canvas.restore()
        drawGrid(canvas)
        drawCornerToggles(canvas)
    }

    /**
     * All four corners use the same square hit area. When a small frame makes the areas overlap,
     * the order top-left, top-right, bottom-left, bottom-right decides.
     */
    private fun hitTestCorner(event: MotionEvent): Corner? {
        val leftTop = isPointNear(cropRect.left, cropRect.top, event)
        val rightTop = isPointNear(cropRect.right, cropRect.top, event)
        val leftBottom = isPointNear(cropRect.left, cropRect.bottom, event)
        val rightBottom = isPointNear(cropRect.right, cropRect.bottom, event)
        return when {
            leftTop -> TOP_LEFT
            rightTop -> TOP_RIGHT
            leftBottom -> BOTTOM_LEFT
            rightBottom -> BOTTOM_RIGHT
            else -> null
        }
    }


    /**
     * Only the midpoint of each edge can be hit, not its whole length; a touch elsewhere on an
     * edge becomes a body drag if it lies inside the frame. The order left, top, right, bottom
     * decides overlaps.
     */
    private fun hitTestEdge(event: MotionEvent): Edge? {
        val left = isPointNear(cropRect.left, cropRect.centerY(), event)
        val top = isPointNear(cropRect.centerX(), cropRect.top, event)
        val right = isPointNear(cropRect.right, cropRect.centerY(), event)
        val bottom = isPointNear(cropRect.centerX(), cropRect.bottom, event)
        return when {
            left -> LEFT
            top -> TOP
            right -> RIGHT
            bottom -> BOTTOM
            else -> null
        }
    }

    /**
     * Builds a square of side 2 × touchThreshold centred on (x, y) in the shared touchRect:
     * setEmpty plus offsetTo leave a zero-size rectangle at the point, and a negative inset grows
     * it by the threshold on every side. RectF.contains excludes the right and bottom edges.
     */
    private fun isPointNear(x: Float, y: Float, event: MotionEvent): Boolean {
        touchRect.run {
            setEmpty()
            offsetTo(x, y)
            inset(-touchThreshold, -touchThreshold)
        }
        return touchRect.contains(event.x, event.y)
    }

    /**
     * Does nothing while no callback is set; otherwise it reports cropRect mapped to image
     * coordinates.
     */
    private fun dispatchCropChange() {
        onCropChanged?.invoke(cropOriginalRect)
    }


    /**
     * Moves the frame by the pointer's motion since the previous event, then pushes it back inside
     * viewRect one side at a time without resizing it. The stored pointer advances even when the
     * frame is held at a border, so reversing direction moves the frame at once.
     */
    private fun dragCropRect(event: MotionEvent) {
        val dx = event.x - touchX
        val dy = event.y - touchY
        cropRect.offset(dx, dy)
        if (cropRect.left < viewRect.left) {
            cropRect.offsetTo(viewRect.left, cropRect.top)
        }
        if (cropRect.top < viewRect.top) {
            cropRect.offsetTo(cropRect.left, viewRect.top)
        }
        // The right and bottom checks run after the left and top ones, so a frame wider or taller
        // than the view ends up aligned to the right or bottom border.
        if (cropRect.right > viewRect.right) {
            cropRect.offsetTo(viewRect.right - cropRect.width(), cropRect.top)
        }
        if (cropRect.bottom > viewRect.bottom) {
            cropRect.offsetTo(cropRect.left, viewRect.bottom - cropRect.height())
        }
        touchX = event.x
        touchY = event.y
    }


    /**
     * 固定比例时按斜边长度变化缩放，并始终维持对角不动
     */
    private fun resizeByCorner(corner: Corner, event: MotionEvent) {
        // Free mode moves both sides at the corner straight to the pointer. They may cross the
        // opposite sides here, because clampToMinRect afterwards restores at least minRectLength.
        if (aspectRatio.isFree) {
            when (corner) {
                TOP_RIGHT -> {
                    cropRect.top = event.y
                    cropRect.right = event.x
                }
                TOP_LEFT -> {
                    cropRect.top = event.y
                    cropRect.left = event.x
                }
                BOTTOM_RIGHT -> {
                    cropRect.bottom = event.y
                    cropRect.right = event.x
                }
                BOTTOM_LEFT -> {
                    cropRect.bottom = event.y
                    cropRect.left = event.x
                }
            }
        } else {
            // Fixed mode keeps the opposite corner in place and changes the size according to how
            // the pointer's distance from that corner compares with the current diagonal.
            when (corner) {
                TOP_RIGHT -> {
                    // 禁止crop框右上角超过边界
                    if (event.y > minRect.top && event.x < minRect.right) {
                        return
                    }
                    val eventHypoLength =
                        Math.hypot((event.y - cropRect.bottom).toDouble(), (event.x - cropRect.left).toDouble()).toFloat()
                    val currentHypoLen = diagonalOf(cropRect)
                    // Half the gap between the diagonal and the pointer's distance becomes the
                    // width change, and the height follows the ratio. A 4:3 frame of 400×300
                    // (diagonal 500) with the pointer 400 away gives deltaLen 50 and deltaY 37.5,
                    // so the frame becomes 350×262.5. A pointer farther away than the diagonal
                    // gives negative values and grows the frame.
                    val deltaLen = (currentHypoLen - eventHypoLength) / 2
                    val deltaY = aspectRatio.heightRatio * deltaLen / aspectRatio.widthRatio
                    cropRect.top += deltaY
                    cropRect.right -= deltaLen
                }
                // The anchor is the bottom-right corner; a positive deltaLen moves the top and
                // left sides inward.
                TOP_LEFT -> {
                    // 禁止crop框左上角超过边界
                    if (event.y > minRect.top && event.x > minRect.left) {
                        return
                    }
                    val eventHypoLength =
                        Math.hypot((cropRect.bottom - event.y).toDouble(), (cropRect.right - event.x).toDouble()).toFloat()
                    val currentHypoLen = diagonalOf(cropRect)
                    val deltaLen = (currentHypoLen - eventHypoLength) / 2
                    val deltaY = aspectRatio.heightRatio * deltaLen / aspectRatio.widthRatio
                    cropRect.top += deltaY
                    cropRect.left += deltaLen
                }
                // The anchor is the top-left corner; a positive deltaLen moves the bottom and
                // right sides inward.
                BOTTOM_RIGHT -> {
                    // 禁止crop框右下角超过边界
                    if (event.y < minRect.bottom && event.x < minRect.right) {
                        return
                    }
                    val eventHypoLength =
                        Math.hypot((cropRect.top - event.y).toDouble(), (cropRect.left - event.x).toDouble()).toFloat()
                    val currentHypoLen = diagonalOf(cropRect)
                    val deltaLen = (currentHypoLen - eventHypoLength) / 2
                    val deltaY = aspectRatio.heightRatio * deltaLen / aspectRatio.widthRatio
                    cropRect.bottom -= deltaY
                    cropRect.right -= deltaLen
                }
                // The anchor is the top-right corner; a positive deltaLen moves the bottom and
                // left sides inward.
                BOTTOM_LEFT -> {
                    // 禁止crop框左下角超过边界
                    if (event.y < minRect.bottom && event.x > minRect.left) {
                        return
                    }
                    val eventHypoLength =
                        Math.hypot((cropRect.top - event.y).toDouble(), (cropRect.right - event.x).toDouble()).toFloat()
                    val currentHypoLen = diagonalOf(cropRect)
                    val deltaLen = (currentHypoLen - eventHypoLength) / 2
                    val deltaY = aspectRatio.heightRatio * deltaLen / aspectRatio.widthRatio
                    cropRect.bottom -= deltaY
                    cropRect.left += deltaLen
                }
            }
        }
    }


    /**
     * 自由比例时直接移动对应的边
     * 固定比例时另一方向按宽高比对称调整
     */
    private fun resizeByEdge(edge: Edge, event: MotionEvent) {
        if (aspectRatio.isFree) {
            when (edge) {
                LEFT -> cropRect.left = event.x
                TOP -> cropRect.top = event.y
                RIGHT -> cropRect.right = event.x
                BOTTOM -> cropRect.bottom = event.y
            }

        } else {
            // Each delta is signed so that a positive value means the pointer moved inward. Only
            // the change is proportional, so the frame keeps the chosen ratio only if it already
            // had it. For example, at 16:9 a left side dragged 32 px inward gives deltaY 18, so
            // the top moves down 9 and the bottom up 9.
            when (edge) {
                LEFT -> {
                    val deltaX = event.x - cropRect.left
                    val deltaY: Float = aspectRatio.heightRatio * deltaX / aspectRatio.widthRatio
                    cropRect.left += deltaX
                    cropRect.top += deltaY / 2
                    cropRect.bottom -= deltaY / 2
                }
                TOP -> {
                    val deltaY: Float = event.y - cropRect.top
                    val deltaX: Float = aspectRatio.widthRatio * deltaY / aspectRatio.heightRatio
                    cropRect.top += deltaY
                    cropRect.left += deltaX / 2
                    cropRect.right -= deltaX / 2
                }
                // deltaX is measured from the right side back toward the pointer, so an inward
                // move is again positive.
                RIGHT -> {
                    val deltaX: Float = cropRect.right - event.x
                    val deltaY: Float = aspectRatio.heightRatio * deltaX / aspectRatio.widthRatio
                    cropRect.right -= deltaX
                    cropRect.top += deltaY / 2
                    cropRect.bottom -= deltaY / 2
                }
                BOTTOM -> {
                    val deltaY: Float = cropRect.bottom - event.y
                    val deltaX: Float = aspectRatio.widthRatio * deltaY / aspectRatio.heightRatio
                    cropRect.bottom -= deltaY
                    cropRect.left += deltaX / 2
                    cropRect.right -= deltaX / 2
                }
            }
        }
    }


    /**
     * Each side is clamped on its own, so reaching maxRect on one side does not move the others.
     */
    private fun clampToMaxRect() {
        if (cropRect.left < maxRect.left) cropRect.left = maxRect.left
        if (cropRect.top < maxRect.top) cropRect.top = maxRect.top
        if (cropRect.right > maxRect.right) cropRect.right = maxRect.right
        if (cropRect.bottom > maxRect.bottom) cropRect.bottom = maxRect.bottom
    }

    /**
     * The frame must contain minRect, so each side can only be pushed outward to it, never inward.
     * This runs after clampToMaxRect and so overrides it.
     */
    private fun clampToMinRect() {
        if (cropRect.left > minRect.left) cropRect.left = minRect.left
        if (cropRect.top > minRect.top) cropRect.top = minRect.top
        if (cropRect.right < minRect.right) cropRect.right = minRect.right
        if (cropRect.bottom < minRect.bottom) cropRect.bottom = minRect.bottom
    }

}
