// Stands in for PanelSwitchHelper's PanelHeightMeasurerBuilder
// (com.effective.android.panel.interfaces.PanelHeightMeasurerBuilder), which no registry serves.
// A small working replacement with only the members this project calls (none).
package com.effective.android.panel.interfaces;

/**
 * Receiver of PanelSwitchHelper.Builder#addPanelHeightMeasurer. In the stand-in each panel keeps
 * the height its layout gives it, so nothing can be set here.
 */
public final class PanelHeightMeasurerBuilder {
}
