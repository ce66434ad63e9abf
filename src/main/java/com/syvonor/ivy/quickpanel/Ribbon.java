/*
 * Contract for a pager page: setup, its view, refresh and teardown.
 */
package com.syvonor.ivy.quickpanel;

import android.view.View;

public interface Ribbon {
    void init(QuickPanelCallbacks callbacks);
    View getView();
    void updateAdapter();
    void destroy();
}
