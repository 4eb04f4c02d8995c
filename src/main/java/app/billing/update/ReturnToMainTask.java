package app.billing.update;

import com.jalvalio.ntwomon.MainActivity;

import app.net.socket2.NetworkCheckTask;

/**
 * Network callback that only asks the handler to retry the license check. The owner is accepted
 * but not kept.
 */
public class ReturnToMainTask implements NetworkCheckTask.NetworkCallback {


    public final LicenseHandler handler;

    public ReturnToMainTask(IapManager owner, LicenseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        ((MainActivity.LicenseCallback)this.handler).checkLicenseRetry();
    }
}
