package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase crash reporting: a report goes to the device log only, never to a server.
 */
public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.w("FirebaseCrash", "report", throwable);
    }
}
