/*
 * Custom SDK controller that allows phone-state access. Every other check keeps the
 * TTCustomController default.
 */
package com.library.ad.pangle;

import com.bytedance.sdk.openadsdk.TTCustomController;

public final class PangleCustomController extends TTCustomController {
    PangleCustomController() {
    }

    @Override
    public boolean isCanUsePhoneState() {
        return true;
    }
}
