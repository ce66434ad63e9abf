/*
 * Operations a widget panel can ask of its controller: show, hide, toggle, flip and reading its
 * settings.
 */
package com.syvonor.ivy.widgets;

import android.content.ContentValues;

public interface WidgetPanelCallbacks {
    void togglePanelView();

    void showPanelView();

    void hidePanelView();

    void flipWidgetView();

    ContentValues getValues();
}
