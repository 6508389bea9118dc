package com.valvorio.filemanager;

import android.graphics.Typeface;

/**
 * Cross-activity shared state.
 */
public class AppGlobals {

    /**
     * Both counters are reset to 0 in MainActivity whenever the main screen is left by back.
     */
    public static int backStackCount = 0;
    public static int backStackIndex = 0;
    public static String pendingPath = "";

    /** OAuth scopes needed for OneDrive cloud access. */
    public static final String[] oauthScopes = new String[]{"wl.signin", "wl.skydrive_update", "wl.offline_access"};

    /** Set when the main activity needs a restart. Checked in MainActivity.onStart(). */
    public static boolean restartRequested = false;

    public static String pendingIntentUrl;

    public static Typeface typeface;

    public static boolean sdCardMounted;

    public static boolean lockScreenEnabled;

    public static int launchCount;

    public static boolean fileListSorted;

    public static boolean searchActive;

    public static boolean analyticsEnabled;

    public static String currentFolder;

    /** The path of the image that ImageDetailActivity shows. */
    public static String sdkVersion;

    public static boolean cacheReady;

}
