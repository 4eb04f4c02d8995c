// Stand-in for the HMS game/app services SDK, which no registry serves: app services client.
package com.huawei.hms.jos;

public class JosAppsClient {
    JosAppsClient() {
    }

    /** Does nothing: the stand-in has no services to set up. */
    public void init() {
    }
}
