package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob ad listener, with the callbacks that the app overrides.
 */
public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
