// Stands in for PanelSwitchHelper's OnPanelChangeListenerBuilder
// (com.effective.android.panel.interfaces.listener.OnPanelChangeListenerBuilder), which no registry
// serves. A small working replacement with only the members this project calls.
package com.effective.android.panel.interfaces.listener;

import com.effective.android.panel.view.panel.IPanelView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function6;

/**
 * Receiver of PanelSwitchHelper.Builder#addPanelChangeListener: callbacks for the switch to the
 * keyboard, to nothing (all closed), to a panel, and for a shown panel's size change.
 */
public final class OnPanelChangeListenerBuilder {
    private Function0<Unit> onKeyboard;
    private Function0<Unit> onNone;
    private Function1<? super IPanelView, Unit> onPanel;
    private Function6<? super IPanelView, ? super Boolean, ? super Integer, ? super Integer,
            ? super Integer, ? super Integer, Unit> onPanelSizeChange;

    public void onKeyboard(Function0<Unit> onKeyboard) {
        this.onKeyboard = onKeyboard;
    }

    public void onNone(Function0<Unit> onNone) {
        this.onNone = onNone;
    }

    public void onPanel(Function1<? super IPanelView, Unit> onPanel) {
        this.onPanel = onPanel;
    }

    /** Arguments: panel, portrait, old width, old height, width, height. */
    public void onPanelSizeChange(Function6<? super IPanelView, ? super Boolean, ? super Integer,
            ? super Integer, ? super Integer, ? super Integer, Unit> onPanelSizeChange) {
        this.onPanelSizeChange = onPanelSizeChange;
    }

    /** Called by the helper. */
    public void onKeyboard() {
        if (onKeyboard != null) {
            onKeyboard.invoke();
        }
    }

    /** Called by the helper. */
    public void onNone() {
        if (onNone != null) {
            onNone.invoke();
        }
    }

    /** Called by the helper. */
    public void onPanel(IPanelView panel) {
        if (onPanel != null) {
            onPanel.invoke(panel);
        }
    }

    /** Called by the helper. */
    public void onPanelSizeChange(IPanelView panel, boolean portrait, int oldWidth, int oldHeight, int width, int height) {
        if (onPanelSizeChange != null) {
            onPanelSizeChange.invoke(panel, portrait, oldWidth, oldHeight, width, height);
        }
    }
}
