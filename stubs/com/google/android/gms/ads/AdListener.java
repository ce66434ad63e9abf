package com.google.android.gms.ads;

/**
 * Stand-in for the ad listener (see AdView): no ad ever calls it.
 */
public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdLeftApplication() {
    }
}
