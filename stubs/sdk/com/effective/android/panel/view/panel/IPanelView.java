// Stands in for PanelSwitchHelper's IPanelView (com.effective.android.panel.view.panel.IPanelView),
// which no registry serves. A small working replacement with only the members this project calls.
package com.effective.android.panel.view.panel;

/**
 * A panel (a View) that PanelSwitchHelper shows in place of the soft keyboard. The helper finds
 * every View implementing this in the activity's content and shows the panel when the view with
 * {@link #getBindingTriggerViewId()} is clicked.
 */
public interface IPanelView {
    /** Id of the view (looked up in the activity) whose click opens this panel. */
    int getBindingTriggerViewId();

    boolean isShowing();

    /** Whether clicking the trigger again while this panel shows switches back to the keyboard. */
    boolean isTriggerViewCanToggle();
}
