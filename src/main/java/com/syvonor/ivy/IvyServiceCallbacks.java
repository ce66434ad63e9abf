package com.syvonor.ivy;

import android.content.Context;

/**
 * What IvyService offers the window controllers.
 */
public interface IvyServiceCallbacks {
    /** The context that windows are added, inflated and registered with. */
    Context getAppContext();
}
