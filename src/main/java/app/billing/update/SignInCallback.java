/*
 * Offline callback for NetworkCheckTask. run is called on the task's worker thread, so it posts
 * SignInRunnable to the activity's main looper to get back to the UI thread.
 */
package app.billing.update;

import android.os.Handler;

import app.net.socket2.NetworkCheckTask;
import app.billing.LicenseCheckListener;

public class SignInCallback implements NetworkCheckTask.NetworkCallback {
    public final IapManager manager;
    public final LicenseCheckListener listener;

    public SignInCallback(IapManager manager, LicenseCheckListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void run() {
        new Handler(manager.activity.getMainLooper()).post(new SignInRunnable(this));
    }
}
