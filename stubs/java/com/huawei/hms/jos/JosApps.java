// Stand-in for the HMS game/app services SDK, which no registry serves: entry point for its clients.
package com.huawei.hms.jos;

import android.app.Activity;

import com.huawei.hms.support.hwid.result.AuthHuaweiId;

public class JosApps {
    /** The account may be null. */
    public static JosAppsClient getJosAppsClient(Activity activity, AuthHuaweiId account) {
        // The activity and account are ignored here.
        return new JosAppsClient();
    }

    public static AppUpdateClient getAppUpdateClient(Activity activity) {
        return new AppUpdateClient();
    }
}
