package com.syvonor.ivy;

import android.content.res.Configuration;
import android.view.accessibility.AccessibilityEvent;

/**
 * An overlay that IvyService runs: it is told of configuration changes and accessibility events,
 * and removes its windows in onDestroy.
 */
public interface WindowController {
    void onDestroy();

    void onConfigurationChange(Configuration newConfig);

    void onAccessibilityEvent(AccessibilityEvent event);
}
