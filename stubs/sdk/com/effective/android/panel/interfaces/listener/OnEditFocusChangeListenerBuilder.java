// Stands in for PanelSwitchHelper's OnEditFocusChangeListenerBuilder
// (com.effective.android.panel.interfaces.listener.OnEditFocusChangeListenerBuilder), which no
// registry serves. A small working replacement with only the members this project calls.
package com.effective.android.panel.interfaces.listener;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Receiver of PanelSwitchHelper.Builder#addEditTextFocusChangeListener. */
public final class OnEditFocusChangeListenerBuilder {
    private Function2<? super View, ? super Boolean, Unit> onFocusChange;

    /** Sets the callback for the bound EditText gaining or losing focus. */
    public void onFocusChange(Function2<? super View, ? super Boolean, Unit> onFocusChange) {
        this.onFocusChange = onFocusChange;
    }

    /** Called by the helper. */
    public void onFocusChange(View view, boolean hasFocus) {
        if (onFocusChange != null) {
            onFocusChange.invoke(view, hasFocus);
        }
    }
}
