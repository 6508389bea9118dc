package com.e.a;

/** Stand-in for the OneDrive sign-in error. */
public class s extends Exception {
}
