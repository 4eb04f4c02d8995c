/*
 * Network callback that skips the purchase query and goes straight to the license callback's
 * checkLicenseRetry. The owner argument is ignored, and the handler must be a
 * MainActivity.LicenseCallback because run casts it.
 */
package app.billing.update;

import com.jalvalio.ntwomon.MainActivity;

import app.net.socket2.NetworkCheckTask;
import app.billing.LicenseCheckListener;

public class ReturnToMainTask implements NetworkCheckTask.NetworkCallback {


    public final LicenseCheckListener handler;

    public ReturnToMainTask(IapManager owner, LicenseCheckListener handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        ((MainActivity.LicenseCallback)this.handler).checkLicenseRetry();
    }
}
