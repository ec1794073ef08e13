// Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry here serves.
// Only the members that the app calls; it sends nothing over the network.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        // Hits stay in their Tracker; nothing is dispatched.
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
