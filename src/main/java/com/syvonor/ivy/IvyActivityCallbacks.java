package com.syvonor.ivy;

/**
 * What IvyActivity offers its screens.
 */
public interface IvyActivityCallbacks {
    /** Shows the string as the screen's title. */
    void setTitle(int titleId);

    /** Opens the screen whose title is the given string (FragmentHelper.getFragmentResForId). */
    void switchFragmentByTitle(int titleId);
}
