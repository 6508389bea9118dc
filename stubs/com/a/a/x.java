package com.a.a;

/** Stand-in for the Box SDK's progress listener: told the bytes done and the total of a transfer. */
public interface x {

    void a(long done, long total);
}
