/*
 * Reports which widget provider entry was chosen from the list.
 */
package com.syvonor.ivy.fragments.widgets;

import android.appwidget.AppWidgetProviderInfo;

public interface WidgetSelectedCallback {
    void onWidgetSelected(AppWidgetProviderInfo providerInfo);
}
