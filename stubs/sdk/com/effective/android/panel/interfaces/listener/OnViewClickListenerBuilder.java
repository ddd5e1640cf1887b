// Stands in for PanelSwitchHelper's OnViewClickListenerBuilder
// (com.effective.android.panel.interfaces.listener.OnViewClickListenerBuilder), which no registry
// serves. A small working replacement with only the members this project calls.
package com.effective.android.panel.interfaces.listener;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Receiver of PanelSwitchHelper.Builder#addViewClickListener. */
public final class OnViewClickListenerBuilder {
    private Function1<? super View, Unit> onClickBefore;

    /** Sets the callback run when a panel trigger view is clicked, before the helper switches. */
    public void onClickBefore(Function1<? super View, Unit> onClickBefore) {
        this.onClickBefore = onClickBefore;
    }

    /** Called by the helper. */
    public void onClickBefore(View view) {
        if (onClickBefore != null) {
            onClickBefore.invoke(view);
        }
    }
}
