/*
 * Abstract base whose subclasses take a Context and implement onDestroy teardown.
 */
package com.syvonor.ivy;

import android.content.Context;

public abstract class Window {
    public Window(final Context context) {
    }

    public abstract void onDestroy();
}
