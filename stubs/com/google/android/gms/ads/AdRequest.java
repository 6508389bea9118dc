package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob ad request: the ad service is not rebuilt here, so a request carries
 * nothing and no ad is ever fetched with it.
 */
public class AdRequest {

    /** The "no fill" code that the stand-in's ad views report to their listeners. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Builds the empty request. */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
