/*
 * Stand-in for Google Play services analytics, which no registry here serves. It sends nothing
 * anywhere: each Tracker keeps the hits it is sent in memory.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * In a dry run hits are not dispatched; this stand-in dispatches none in any case, so the
     * trackers keep their hits either way.
     */
    public void setDryRun(boolean dryRun) {
    }
}
