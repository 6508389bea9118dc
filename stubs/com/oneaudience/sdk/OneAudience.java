package com.oneaudience.sdk;

import android.content.Context;

/**
 * Stand-in for the OneAudience SDK: init does nothing and nothing is collected or sent.
 */
public class OneAudience {

    public static void init(Context context, String appKey) {
    }
}
