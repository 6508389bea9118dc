package com.e.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the OneDrive sign-in client: one local account, always connected, no network.
 */
public class r {

    private static final String TOKEN = UUID.randomUUID().toString();

    public r(Context context, String clientId) {
    }

    /** Answers CONNECTED with a session on the main thread. */
    public void a(Iterable<String> scopes, final t listener) {
        final v session = new v(TOKEN);
        new Handler(Looper.getMainLooper()).post(() -> listener.a(ac.CONNECTED, session, null));
    }
}
