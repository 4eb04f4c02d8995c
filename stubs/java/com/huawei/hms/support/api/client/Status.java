// Stand-in for the HMS base SDK, which no registry serves: a status code with no resolution.
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.IntentSender;

/**
 * A plain status code. Stand-in statuses never carry a screen to resolve them.
 */
public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** Always false: there is no screen to start. */
    public boolean hasResolution() {
        // HMS's own Status answers true when it carries a resolution PendingIntent; this one never
        // does.
        return false;
    }

    /** Does nothing, as there is no resolution to start. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
    }
}
