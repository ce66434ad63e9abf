/*
 * Settings access and show, hide and toggle control offered by a quick panel.
 */
package com.syvonor.ivy.ribbons;

import android.content.ContentValues;

public interface QuickPanelCallbacks {
    ContentValues getValues();
    void togglePanelView();
    void showPanelView();
    void hidePanelView();
}
