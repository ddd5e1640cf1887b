/*
 * A LinearLayoutManager whose vertical scroll cannot throw: any Exception from the base scroll is
 * reported through AppHolder and becomes a scroll of 0 pixels.
 */
package com.selletra.audioeditor.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.library.common.base.AppHolder;

public final class SafeLinearLayoutManager extends LinearLayoutManager {
    public SafeLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    // A failing scroll is reported and treated as no scroll instead of crashing.
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        Integer scrolled;
        try {
            scrolled = super.scrollVerticallyBy(dy, recycler, state);
        } catch (Exception e) {
            AppHolder.reportFailure();
            scrolled = null;
        }
        // Only Exception subclasses are caught, so an Error still propagates. Returning 0 tells
        // RecyclerView that none of dy was consumed.
        return scrolled != null ? scrolled : 0;
    }
}
