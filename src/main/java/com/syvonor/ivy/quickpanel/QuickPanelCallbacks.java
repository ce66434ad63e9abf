/*
 * Operations the quick panel views call on their controller: back handling, panel and app drawer
 * visibility, the handle view and the loaded settings.
 */
package com.syvonor.ivy.quickpanel;

import android.content.ContentValues;

public interface QuickPanelCallbacks {
    void onBackPress();

    QuickPanelHandleView getHandle();

    void showPanelView();

    void hidePanelView();

    void togglePanelView();

    void openAppDrawer();

    void closeAppDrawer();

    ContentValues getValues();
}
