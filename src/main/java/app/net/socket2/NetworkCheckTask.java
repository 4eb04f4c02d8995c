/*
 * Background check of network reachability that calls exactly one of two callbacks.
 */
package app.net.socket2;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import app.engine.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import core.common.debug.check.assertion.Assert;

public class NetworkCheckTask extends AsyncTask<Activity, Void, Object> {
    public interface NetworkCallback {
        void run();
    }

    public NetworkCallback onOnline;
    public NetworkCallback onOffline;

    @Override
    public Object doInBackground(Activity... apps) {
        // Runs on the task's worker thread, so both callbacks run there too; UI work must be
        // posted to the main thread.
        Assert.isTrue(null, onOnline != null);
        Assert.isTrue(null, onOffline != null);
        // Only the first Activity passed to execute is used.
        final Activity app = apps[0];
        final ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = manager != null ? manager.getActiveNetworkInfo() : null;
        // Online needs an active network and a TCP connect to the configured address within 1500 ms. Any
        // IOException, or no ConnectivityManager, counts as offline.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            boolean isLive = false;
            try {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(Session.display.networkCheckHost, Session.display.networkCheckPort), 1500);
                socket.close();
                isLive = true;
            } catch (IOException ignored) {
                isLive = false;
            }
            if (isLive) {
                onOnline.run();
                return null;
            }
        }

        // Reached when there is no active network or the connect attempt fails.
        onOffline.run();
        return null;
    }
}
