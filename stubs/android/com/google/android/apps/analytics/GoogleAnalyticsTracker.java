/*
 * Stand-in for the legacy Google Analytics SDK for Android (com.google.android.apps.analytics),
 * written for this project. It is not the real library: it holds only the members this app calls,
 * logs each page view with android.util.Log and sends nothing anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Process-wide tracker. Page views are written to the log under the tag "GoogleAnalyticsTracker".
 */
public class GoogleAnalyticsTracker {

    /**
     * Nothing here checks that start() came first or that stop() has not been called, so page
     * views are still logged after stop().
     */
    private static final String TAG = "GoogleAnalyticsTracker";

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private String accountId;

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * @param accountId  the analytics account, e.g. "UA-00000000-1"
     * @param dispatchPeriod  seconds between automatic dispatches; ignored here
     * @param context  the application context; not used here
     */
    public void start(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
        Log.i(TAG, "start: " + accountId);
    }

    public void stop() {
        Log.i(TAG, "stop: " + accountId);
        accountId = null;
    }

    public void trackPageView(String pageUrl) {
        // The Analytics SDK stores each page view for a later dispatch(), but this stub stores
        // nothing and only logs the URL as given.
        Log.i(TAG, "trackPageView: " + pageUrl);
    }

    /**
     * Nothing is queued, so there is nothing to send.
     *
     * @return true
     */
    public boolean dispatch() {
        return true;
    }
}
