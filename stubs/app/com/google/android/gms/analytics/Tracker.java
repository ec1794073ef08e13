// Stand-in for Google Analytics' Tracker: it keeps each hit sent, with the screen name set at
// that moment, in hits, and logs it. No network.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public static final String SCREEN_NAME = "&cd";
    private final String trackingId;
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put(SCREEN_NAME, screenName);
        hits.add(hit);
        Log.i("Analytics", trackingId + " " + hit);
    }
}
