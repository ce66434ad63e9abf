/*
 * Sets up analytics, then the icon pack manager, once per process, before any activity or service
 * starts.
 */
package com.syvonor.ivy;

import android.app.Application;

import com.syvonor.ivy.iconpack.IconPackManager;
import com.syvonor.ivy.utils.AnalyticsController;

public class IvyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticsController.init(this);
        IconPackManager.init(this);
    }
}
