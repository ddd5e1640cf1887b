package com.selletra.video;

import com.selletra.videoking.R;

/**
 * Each array lists attribute ids in the order callers index them, so reordering an entry changes
 * which attribute an index reads. res/values/public.xml pins the app's ids so each array is in
 * ascending order.
 */
public final class Styleables {
    public final static int[] panelAttrs = {R.attr.edit_view, R.attr.panel_toggle, R.attr.panel_trigger};
    public final static int[] indicatorAttrs = {R.attr.indicatorDrawable, R.attr.indicatorGravity, R.attr.indicatorHeight, R.attr.indicatorWidth, R.attr.selectedBold};
    /**
     * The first two entries are platform ids, which sit in a different range from the app's own
     * ids.
     */
    public final static int[] mainButtonAttrs = {android.R.attr.tint, android.R.attr.text, R.attr.icon, R.attr.iconRotation};
    public final static int[] playerAttrs = {R.attr.autoPlay, R.attr.thumbnailMarginBottom, R.attr.hideController, R.attr.progressColor, R.attr.showFullscreenToggle};
    public final static int[] paddingAttrs = {2130903106, 2130903107, 2130903110, 2130903441};
}
