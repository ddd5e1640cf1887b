// Stand-in for the Pangle ad SDK (no network): holds the dislike callback that an express ad's
// close control ("X") reports to.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value);

        void onCancel();

        void onRefuse();
    }
}
