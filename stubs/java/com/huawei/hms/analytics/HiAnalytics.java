// Stand-in for the HMS analytics SDK, which no registry serves: collects nothing.
package com.huawei.hms.analytics;

import android.content.Context;

public class HiAnalytics {
    private static final HiAnalytics INSTANCE = new HiAnalytics();

    private HiAnalytics() {
    }

    /** Returns the shared instance; nothing is set up or sent. */
    public static HiAnalytics getInstance(Context context) {
        // The context is ignored here.
        return INSTANCE;
    }
}
