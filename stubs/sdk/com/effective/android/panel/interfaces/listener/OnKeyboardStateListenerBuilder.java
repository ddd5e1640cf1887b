// Stands in for PanelSwitchHelper's OnKeyboardStateListenerBuilder
// (com.effective.android.panel.interfaces.listener.OnKeyboardStateListenerBuilder), which no
// registry serves. A small working replacement with only the members this project calls.
package com.effective.android.panel.interfaces.listener;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Receiver of PanelSwitchHelper.Builder#addKeyboardStateListener. */
public final class OnKeyboardStateListenerBuilder {
    private Function2<? super Boolean, ? super Integer, Unit> onKeyboardChange;

    /** Sets the callback for keyboard shown (true, height in px) or hidden (false, 0). */
    public void onKeyboardChange(Function2<? super Boolean, ? super Integer, Unit> onKeyboardChange) {
        this.onKeyboardChange = onKeyboardChange;
    }

    /** Called by the helper. */
    public void onKeyboardChange(boolean visible, int height) {
        if (onKeyboardChange != null) {
            onKeyboardChange.invoke(visible, height);
        }
    }
}
