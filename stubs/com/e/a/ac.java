package com.e.a;

/** Stand-in for the OneDrive sign-in status. */
public enum ac {
    CONNECTED
}
