package com.google.android.gms.analytics;

/**
 * Stand-in for an analytics tracker; it records and sends nothing.
 */
public class Tracker {
}
