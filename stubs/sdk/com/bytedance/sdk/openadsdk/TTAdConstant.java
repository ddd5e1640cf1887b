// Stand-in for the Pangle ad SDK (no network): the constants the app passes to AdSlot.Builder.
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    /** The portrait video orientation for AdSlot.Builder.setOrientation. */
    public static final int VERTICAL = 1;
}
