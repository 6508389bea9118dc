package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob ad sizes that the app names.
 */
public class AdSize {

    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
}
