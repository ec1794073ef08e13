/*
 * Gives the app one analytics Tracker per TrackerName, made on first request and reused
 * afterwards.
 */
package com.dalvavan.tv;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsSampleApp extends Application {
    private static final String PROPERTY_ID = "UA-00000000-1";

    public enum TrackerName {
        GLOBAL_TRACKER
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so that concurrent first calls for one name create only one tracker, built with
     * PROPERTY_ID.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId))
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        return mTrackers.get(trackerId);
    }
}
