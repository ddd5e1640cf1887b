// Stand-in for the Pangle ad SDK (no network): the constants the app passes to AdSlot.Builder.
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    /** Video orientations for AdSlot.Builder.setOrientation. */
    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 2;
}
