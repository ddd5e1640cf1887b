// Stand-in for the Pangle ad SDK (no network): the privacy controller an app subclasses to say
// what the SDK may read; the stand-in reads nothing, so it only carries the answer.
package com.bytedance.sdk.openadsdk;

public abstract class TTCustomController {
    public boolean isCanUsePhoneState() {
        return true;
    }
}
