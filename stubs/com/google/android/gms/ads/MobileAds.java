/*
 * Stand-in for the ad SDK's entry point, which is not served here: there is nothing to set up.
 */
package com.google.android.gms.ads;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize() {
    }
}
