package com.e.a;

/** Stand-in for the OneDrive session, holding the access token. */
public class v {

    private final String token;

    v(String token) {
        this.token = token;
    }

    public String a() {
        return token;
    }
}
