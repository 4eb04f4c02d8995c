// Stand-in for the HMS IAP SDK, which no registry serves: entry point for the billing client.
package com.huawei.hms.iap;

import android.app.Activity;

public class Iap {
    public static IapClient getIapClient(Activity activity) {
        // The activity is ignored here.
        return new IapClient();
    }
}
