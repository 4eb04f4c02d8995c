package app.billing.update;

import android.os.Handler;

import app.net.socket2.NetworkCheckTask;

public class SignInCallback implements NetworkCheckTask.NetworkCallback {
    public final IapManager manager;
    public final SignInListener listener;

    public SignInCallback(IapManager manager, SignInListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    /**
     * This is called from the background thread, so the dialog work is posted to the activity's
     * main looper.
     */
    @Override
    public void run() {
        new Handler(manager.activity.getMainLooper()).post(new SignInRunnable(this));
    }
}
