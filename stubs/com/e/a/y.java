package com.e.a;

/** Stand-in for the listener of an asynchronous OneDrive download. */
public interface y {

    void a(x result);

    void a(aa error, x result);

    void a(int totalBytes, int bytesRemaining, x result);
}
