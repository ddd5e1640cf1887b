/*
 * A row inflated from a layout, with minus and plus buttons that nudge the split marker, looked up
 * by id in the host activity, backwards or forwards by 100 time units. It also has a text field
 * where `SplitView` shows the marker's current time.
 */
package com.selletra.video.cutter;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selletra.video.extension.ExtensionKt;
import com.selletra.videoking.R;
import com.library.util.AndroidUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.HashMap;

public final class SplitAdjustView extends LinearLayout {
    /**
     * Created on first lookup; it maps view ids to views found under this row.
     */
    private HashMap<Integer, View> viewCache;

    public SplitAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.widget_time_adjust, this);

        View minus = findCachedViewById(R.id.minus);
        ExtensionKt.setThrottledClickListener(minus, new Function1<View, Unit>() {
            @Override
            public Unit invoke(View view) {
                shiftSplit(true);
                return Unit.INSTANCE;
            }
        });
        View plus = findCachedViewById(R.id.plus);
        ExtensionKt.setThrottledClickListener(plus, new Function1<View, Unit>() {
            @Override
            public Unit invoke(View view) {
                shiftSplit(false);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Minus (true) shifts by -100 and plus by +100. The split view is looked up on each click, and
     * nothing happens if it or the activity is not found.
     */
    private void shiftSplit(boolean add) {
        long offset = add ? -100L : 100L;
        Activity activity = AndroidUtilsKt.findActivity(this);
        if (activity != null) {
            SplitView view = activity.findViewById(R.id.split_view);
            if (view != null) {
                view.shiftByTime(offset);
            }
        }
    }

    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A lookup that returned null is not cached as a hit, so it is retried on the next call.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    public final void showTime(long time) {
        // The cast assumes the layout's `current_value` view is a `TextView`.
        TextView currentValue = (TextView) findCachedViewById(R.id.current_value);
        currentValue.setText(ExtensionKt.formatDuration(time));
    }
}
