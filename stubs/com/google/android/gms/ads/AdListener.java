/*
 * Stand-in for the ad SDK's listener of an ad's events, which is not served here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
