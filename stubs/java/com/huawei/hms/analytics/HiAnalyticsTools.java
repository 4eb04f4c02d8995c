// Stand-in for the HMS analytics SDK, which no registry serves: analytics logging switch.
package com.huawei.hms.analytics;

public class HiAnalyticsTools {
    /** Does nothing: the stand-in collects no analytics to log. */
    public static void enableLog() {
    }
}
