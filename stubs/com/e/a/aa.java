package com.e.a;

/** Stand-in for a failed OneDrive request. */
public class aa extends Exception {

    aa(String message) {
        super(message);
    }
}
