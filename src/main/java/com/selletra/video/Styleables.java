package com.selletra.video;

/**
 * Each array lists attribute ids in the order callers index them, so reordering an entry changes
 * which attribute an index reads.
 */
public final class Styleables {
    public final static int[] colorAttrs = {2130903208, 2130903396, 2130903398};
    public final static int[] sizeAttrs = {2130903264, 2130903265, 2130903266, 2130903267, 2130903438};
    /**
     * The first two entries are platform ids, which sit in a different range from the app's own
     * ids.
     */
    public final static int[] platformAttrs = {16843041, 16843087, 2130903257, 2130903258};
    public final static int[] shapeAttrs = {2130903090, 2130903161, 2130903443, 2130903486, 2130903505};
    public final static int[] paddingAttrs = {2130903106, 2130903107, 2130903110, 2130903441};
}
