/*
 * Shows the license failure dialog on the main thread. The listener passed to startSignIn must be
 * a MainActivity.LicenseCallback, or the cast throws.
 */
package app.billing.update;

import com.jalvalio.ntwomon.MainActivity;

public class SignInRunnable implements Runnable {
    public final SignInCallback callback;

    public SignInRunnable(SignInCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        ((MainActivity.LicenseCallback) callback.listener).showLicenseFailureDialog(callback.manager.activity);
    }
}
