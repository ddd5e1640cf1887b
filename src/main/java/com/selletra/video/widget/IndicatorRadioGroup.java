/*
 * Draws a drawable indicator behind the checked child of a horizontal radio group and slides it
 * between children when the check changes. The constructor registers the group as its own
 * checked-change listener, and each event is passed on to the listener set from outside. The
 * checked child's bounds are then taken either at once or after that child's next layout. Three
 * rects hold the shared state: startRect is where the indicator rests, targetRect is where it is
 * heading, and indicatorRect is what onDraw paints. A 300 ms animator moves indicatorRect from
 * start to target and then makes the target the new start, and drawIndicator fits the drawable
 * into indicatorRect according to the gravity and size attributes.
 */
package com.selletra.video.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.RectEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewGroupKt;

import com.selletra.video.Styleables;
import com.selletra.video.extension.ExtensionKt;
import com.library.util.AndroidUtilsKt;

import java.util.Iterator;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class IndicatorRadioGroup extends RadioGroup implements RadioGroup.OnCheckedChangeListener {
    /**
     * Resting position of the indicator; it stays empty until the first check of a laid-out child,
     * which makes that first placement a jump rather than an animation.
     */
    private final Rect startRect = new Rect();
    /**
     * Bounds that drawIndicator paints, rewritten on every animation frame.
     */
    private final Rect indicatorRect = new Rect();
    /**
     * Destination of the current slide; it is copied into startRect and then emptied when an
     * animation ends.
     */
    private final Rect targetRect = new Rect();

    /**
     * Last animator started; it is handed to ExtensionKt.stopAnimator at the start of the next
     * checked change.
     */
    private ValueAnimator indicatorAnimator;

    /**
     * Built on the first animation and reused by every later animation of this group.
     */
    private final Lazy<RectEvaluator> rectEvaluator = LazyKt.lazy(EvaluatorFactory.instance);
    private final Lazy<DecelerateInterpolator> interpolator = LazyKt.lazy(InterpolatorFactory.instance);

    private final Drawable indicatorDrawable;
    /**
     * gravity selects the placement mode in drawIndicator; indicatorWidth and indicatorHeight are
     * pixel caps, where 0 means not set.
     */
    private final int gravity, indicatorWidth, indicatorHeight;
    private final boolean boldChecked;
    /**
     * Listener supplied from outside; the RadioGroup's own listener slot keeps holding this view.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener;

    public IndicatorRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attribute indices follow Styleables.indicatorAttrs: 0 drawable, 1 gravity, 2 height, 3 width,
        // 4 bold-checked flag.
        TypedArray it = context.obtainStyledAttributes(attrs, Styleables.indicatorAttrs);
        indicatorDrawable = it.getDrawable(0);
        gravity = it.getInteger(1, 0);
        indicatorWidth = it.getDimensionPixelSize(3, 0);
        indicatorHeight = it.getDimensionPixelSize(2, 0);
        boldChecked = it.getBoolean(4, false);
        it.recycle();
        setOrientation(HORIZONTAL);
        // A ViewGroup skips onDraw by default, so drawing is turned on only when a drawable exists
        // for onDraw to paint.
        setWillNotDraw(indicatorDrawable == null);
        // Registers with RadioGroup directly, bypassing the override below, which only stores an
        // outside listener to be forwarded.
        super.setOnCheckedChangeListener(this);
    }

    private DecelerateInterpolator getAnimInterpolator() {
        return interpolator.getValue();
    }

    private RectEvaluator getRectEvaluator() {
        return rectEvaluator.getValue();
    }

    /**
     * Sets the drawable's bounds from indicatorRect and draws it; when there is no drawable,
     * nothing is drawn.
     */
    private void drawIndicator(Canvas canvas) {
        Drawable it = indicatorDrawable;
        if (it != null) {
            int dw = it.getIntrinsicWidth();
            int dh = it.getIntrinsicHeight();

            int width = indicatorRect.width();
            int height = indicatorRect.height();

            // The caps are clamped to the checked item's size, and each is computed only in the
            // branches that read it.
            Lazy<Integer> widthLimit = LazyKt.lazy(() -> Math.min(indicatorWidth, width));
            Lazy<Integer> heightLimit = LazyKt.lazy(() -> Math.min(indicatorHeight, height));

            // gravity 0 fills the checked item; 2 centers vertically, 3 aligns to the bottom, others to the top
            if (gravity == 0) {
                it.setBounds(indicatorRect);
            } else {
                int w;
                int h;
                // Both sizes set means the clamped caps are used, e.g. caps 40x4 in a 100x48 item
                // give 40x4, and with gravity 3 this becomes left 0+(100-40)/2=30, top 0+48-4=44,
                // bounds 30,44,70,48.
                if (indicatorWidth != 0 && indicatorHeight != 0) {
                    w = widthLimit.getValue();
                    h = heightLimit.getValue();
                } else if (indicatorWidth != 0) {
                    w = widthLimit.getValue();
                    h = dh * w / dw;
                } else if (indicatorHeight != 0) {
                    h = heightLimit.getValue();
                    w = width;
                } else if (dw <= dh) {
                    w = dw * height / dh;
                    h = height;
                } else {
                    h = dh * width / dw;
                    w = width;
                }
                // In every non-zero gravity, the drawable is centered horizontally on the item.
                int l = indicatorRect.left + (width - w) / 2;
                int t;
                if (gravity != 2) {
                    t = indicatorRect.top;
                    if (gravity == 3) {
                        t = t + height - h;
                    }
                } else {
                    t = indicatorRect.top + (height - h) / 2;
                }
                it.setBounds(l, t, l + w, t + h);
            }
            it.draw(canvas);
        }
    }

    @Override
    public void check(int id) {
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested()) {
            super.check(id);
        } else {
            addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(
                        View view,
                        int left,
                        int top,
                        int right,
                        int bottom,
                        int oldLeft,
                        int oldTop,
                        int oldRight,
                        int oldBottom) {
                    view.removeOnLayoutChangeListener(this);
                    IndicatorRadioGroup.super.check(id);
                }
            });
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any slide still in progress is stopped before the new check is handled.
        ValueAnimator runningAnimator = indicatorAnimator;
        if (runningAnimator != null) {
            ExtensionKt.stopAnimator(runningAnimator);
        }
        // The outside listener hears every change, including a cleared check, before any indicator
        // work is done.
        RadioGroup.OnCheckedChangeListener listener = checkedChangeListener;
        if (listener != null) {
            listener.onCheckedChanged(group, checkedId);
        }
        View item = findViewById(checkedId);
        // A cleared check (-1) names no child, so there is nothing to move the indicator to.
        if (item == null) return;
        // A child that is laid out and has no pending layout already has valid bounds; otherwise
        // the same work waits for the child's next layout below.
        if (ViewCompat.isLaidOut(item) && !item.isLayoutRequested()) {
            targetRect.set(item.getLeft(), item.getTop(), item.getRight(), item.getBottom());
            // On the first placement, the indicator jumps straight to the item with no animation.
            if (startRect.isEmpty()) {
                indicatorRect.set(targetRect);
                startRect.set(targetRect);
                invalidate();
            } else {
                // Later changes slide from the resting rect to the item's rect over 300 ms, using
                // the decelerating interpolator.
                ValueAnimator animator = ValueAnimator.ofObject(getRectEvaluator(), startRect, targetRect);
                // On each frame, the evaluated rect is copied into indicatorRect and the view is
                // redrawn.
                animator.addUpdateListener(animation -> {
                    Object animatedValue = animation.getAnimatedValue();
                    Rect newRect = animatedValue instanceof Rect ? (Rect) animatedValue : null;
                    if (newRect != null) {
                        indicatorRect.set(newRect);
                    }
                    invalidate();
                });
                animator.setInterpolator(getAnimInterpolator());
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The destination becomes the new resting position, so the next slide
                        // starts from here.
                        startRect.set(targetRect);
                        targetRect.setEmpty();
                    }
                });
                animator.setDuration(300L);
                animator.start();
                indicatorAnimator = animator;
            }
            // When the bold flag is set, each CompoundButton child is passed whether its id equals
            // the checked id.
            if (boldChecked) {
                for (Iterator<View> iterator = ViewGroupKt.getChildren(this).iterator(); iterator.hasNext();) {
                    View child = iterator.next();
                    CompoundButton button = child instanceof CompoundButton ? (CompoundButton) child : null;
                    if (button != null) {
                        AndroidUtilsKt.setBold(button, child.getId() == checkedId);
                    }
                }
            }
            return;
        }
        // Does the same placement and bold handling as above once the checked child next lays out;
        // the listener removes itself first, so it runs only once.
        item.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    View view,
                    int left,
                    int top,
                    int right,
                    int bottom,
                    int oldLeft,
                    int oldTop,
                    int oldRight,
                    int oldBottom) {
                view.removeOnLayoutChangeListener(this);
                targetRect.set(item.getLeft(), item.getTop(), item.getRight(), item.getBottom());
                if (startRect.isEmpty()) {
                    indicatorRect.set(targetRect);
                    startRect.set(targetRect);
                    invalidate();
                } else {
                    ValueAnimator animator = ValueAnimator.ofObject(getRectEvaluator(), startRect, targetRect);
                    animator.addUpdateListener(animation -> {
                        Object animatedValue = animation.getAnimatedValue();
                        Rect newRect = animatedValue instanceof Rect ? (Rect) animatedValue : null;
                        if (newRect != null) {
                            indicatorRect.set(newRect);
                        }
                        invalidate();
                    });
                    animator.setInterpolator(getAnimInterpolator());
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            startRect.set(targetRect);
                            targetRect.setEmpty();
                        }
                    });
                    animator.setDuration(300L);
                    animator.start();
                    indicatorAnimator = animator;
                }
                if (boldChecked) {
                    for (Iterator<View> iterator = ViewGroupKt.getChildren(IndicatorRadioGroup.this).iterator(); iterator.hasNext();) {
                        View child = iterator.next();
                        CompoundButton button = child instanceof CompoundButton ? (CompoundButton) child : null;
                        if (button != null) {
                            AndroidUtilsKt.setBold(button, child.getId() == checkedId);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The indicator is drawn before super.onDraw, and children are drawn after onDraw, so it
        // appears behind the buttons.
        drawIndicator(canvas);
        super.onDraw(canvas);
    }

    @Override
    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }
}
