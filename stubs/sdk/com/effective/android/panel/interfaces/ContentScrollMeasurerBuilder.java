// Stands in for PanelSwitchHelper's ContentScrollMeasurerBuilder
// (com.effective.android.panel.interfaces.ContentScrollMeasurerBuilder), which no registry serves.
// A small working replacement with only the members this project calls (none).
package com.effective.android.panel.interfaces;

/**
 * Receiver of PanelSwitchHelper.Builder#addContentScrollMeasurer. The stand-in never scrolls the
 * content itself (the window's adjustResize does), so nothing can be set here.
 */
public final class ContentScrollMeasurerBuilder {
}
