/*
 * A WebViewClient that keeps, in a public final field, the MainActivity it was built with; it
 * overrides no WebViewClient callback.
 */
package app;

import android.webkit.WebViewClient;

import com.jalvalio.ntwomon.MainActivity;

/**
 * Keeps the notice's pages inside the notice web view of the activity.
 */
public class NoticeWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public NoticeWebViewClient(MainActivity activity) {
        this.activity = activity;
    }
}
