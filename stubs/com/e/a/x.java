package com.e.a;

import java.io.InputStream;

/** Stand-in for a OneDrive download, holding the content stream (null for a download to a file). */
public class x {

    private final InputStream stream;

    x(InputStream stream) {
        this.stream = stream;
    }

    public InputStream b() {
        return stream;
    }
}
