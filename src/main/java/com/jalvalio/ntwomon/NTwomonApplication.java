/*
 * An Application that creates one analytics Tracker from this context's GoogleAnalytics instance
 * on first request; the method is synchronized, so concurrent first calls share a single tracker.
 */
package com.jalvalio.ntwomon;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application object; it owns the analytics tracker that Session.tracker uses.
 */
public class NTwomonApplication extends Application {
    private Tracker tracker;

    /**
     * The tracker is made on first use and kept for the life of the process.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("<GOOGLE_ANALYTICS_TRACKING_ID>");
        }
        return tracker;
    }
}
