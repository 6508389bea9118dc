package com.a.a;

import java.io.File;
import java.util.UUID;

/**
 * Stand-in for the Box SDK's connection: sign-in is not rebuilt, so it holds a token pair and
 * refreshing issues a fresh pair; the Box content is the folder {@code <cloud.root>/box}.
 */
public class b {

    private String accessToken;
    private String refreshToken;

    public b(String clientId, String clientSecret, String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    /** Refreshes the tokens; a connection without a refresh token has no account to refresh. */
    public void j() {
        if (refreshToken == null || refreshToken.isEmpty()) {
            throw new IllegalStateException("not signed in to Box");
        }
        accessToken = UUID.randomUUID().toString();
        refreshToken = UUID.randomUUID().toString();
    }

    public String c() {
        return accessToken;
    }

    public String d() {
        return refreshToken;
    }

    File root() {
        File base = System.getProperty("cloud.root") != null
                ? new File(System.getProperty("cloud.root"))
                : new File(System.getProperty("java.io.tmpdir"), "clouds");
        File root = new File(base, "box");
        root.mkdirs();
        return root;
    }
}
