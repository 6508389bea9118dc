/*
 * Application subclass that builds each kind of analytics tracker on first request and hands the
 * same instance back afterwards, keeping one per TrackerType in the map.
 */
package com.valvorio.filemanager;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: it keeps one analytics tracker per kind, made on first request.
 */
public class AppFileManager extends Application {

    public enum TrackerType {
        APP_TRACKER
    }

    private final HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

    /**
     * Synchronized so two threads asking at once can't each create a tracker for the same kind.
     */
    public synchronized Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker("UA-00000000-1"));
        }
        return trackers.get(trackerId);
    }
}
