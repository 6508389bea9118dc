package com.e.a;

/** Stand-in for the listener of an asynchronous OneDrive request. */
public interface ab {

    void a(z result);

    void a(aa error, z result);
}
