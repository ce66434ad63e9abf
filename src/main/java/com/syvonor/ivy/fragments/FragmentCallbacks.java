package com.syvonor.ivy.fragments;

/**
 * This interface lets an activity pass back button presses to a fragment.
 */

public interface FragmentCallbacks {
    /**
     * The host activity calls this for each back press, and the result tells it whether the
     * fragment handled the press.
     */
    public boolean onBackPressed();
}
