package com.valvorio.filemanager;

import android.graphics.Typeface;

/**
 * Cross-activity shared state.
 */
public class AppGlobals {

    /**
     * Both counters are reset to 0 in MainActivity whenever the main screen is left by back.
     */
    public static int interstitialsShown = 0;
    public static int backStackIndex = 0;
    public static String pendingPath = "";

    /** OAuth scopes needed for OneDrive cloud access. */
    public static final String[] oauthScopes = new String[]{"wl.signin", "wl.skydrive_update", "wl.offline_access"};

    /** Set when the main activity needs a restart. Checked in MainActivity.onStart(). */
    public static boolean restartRequested = false;

    public static String deletedImagePath;

    public static Typeface typeface;

    public static boolean playerStarted;

    public static boolean trackLoaded;

    public static int imageSource;

    public static boolean playerPaused;

    public static boolean searchActive;

    public static boolean imageDeleted;

    public static String videoPath;

    /** The path of the image that ImageDetailActivity shows. */
    public static String imagePath;

    public static boolean cacheReady;

}
