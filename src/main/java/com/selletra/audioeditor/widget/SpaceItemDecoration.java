/*
 * Gives every RecyclerView item the same four pixel insets, fixed at construction and copied into
 * each item's offset rect whatever its position or the list state.
 */
package com.selletra.audioeditor.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.library.util.AndroidUtilsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public SpaceItemDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    // Bits of mask mark arguments left to their defaults: 12dp for left and top, left and top for right and bottom.
    public SpaceItemDecoration(int left, int top, int right, int bottom, int mask, DefaultConstructorMarker marker) {
        // Example: mask 12 with left 8 and top 4 gives (8, 4, 8, 4). Mask 15 gives 12dp on every
        // side, because right and bottom copy the already defaulted left and top.
        this((mask & 1) != 0 ? AndroidUtilsKt.getDpInt(12) : left,
                (mask & 2) != 0 ? AndroidUtilsKt.getDpInt(12) : top,
                (mask & 4) != 0 ? ((mask & 1) != 0 ? AndroidUtilsKt.getDpInt(12) : left) : right,
                (mask & 8) != 0 ? ((mask & 2) != 0 ? AndroidUtilsKt.getDpInt(12) : top) : bottom);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // set replaces whatever offsets the rect held before.
        outRect.set(this.left, this.top, this.right, this.bottom);
    }
}
