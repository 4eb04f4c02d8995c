/*
 * Fetches a notice feed over HTTP on a background thread, parses its XML into notice records, and
 * then on the UI thread either shows one notice's web page in a full-screen popup or marks the
 * notice step confirmed and refreshes the activity. doInBackground fills the notices field and
 * onPostExecute then reads it. The field stays null when the request, the response code or the
 * parse fails, or when the feed holds no matching block. Choosing among the parsed notices by
 * language, dismissal list, date and app version is handed to the activity's findNotice.
 */
package app.notice;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.monitor.ActivityReloader;
import app.monitor.ActivityUpdater;
import app.monitor.NoticeCheckToggleListener;
import app.monitor.NoticeConfirmListener;
import app.NoticeWebViewClient;
import app.engine.Session;

import com.jalvalio.ntwomon.MainActivity;
import com.jalvalio.ntwomon.huawei.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import timber.log.Timber;

/**
 * The activity passed to execute goes through unchanged as the result so that onPostExecute can
 * update it; only the first element of the argument array is used.
 */
public class NoticeTask extends AsyncTask<MainActivity, Integer, MainActivity> {

    public NoticeParser parser;
    /**
     * Result of the fetch: it stays null until doInBackground parses a qualifying notice block,
     * and each handled failure leaves it null.
     */
    public List<NoticeParser.Notice> notices;

    public NoticeTask() {
        parser = new NoticeParser();
        notices = null;
    }

    @Override
    public MainActivity doInBackground(MainActivity[] activities) {
        HttpURLConnection httpUrlConnection = null;
        try {
            URL url = new URL(Session.display.noticeUrl);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            if (httpUrlConnection == null) {
                Timber.w("failed to connect NOTICE_URL");
                return activities[0];
            }
            httpUrlConnection.setRequestMethod("GET");
            // Connect and read each give up after 2000 ms, so an unreachable server turns into a
            // caught IOException rather than an indefinite wait.
            httpUrlConnection.setConnectTimeout(2000);
            httpUrlConnection.setReadTimeout(2000);
            int responseCode = httpUrlConnection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                Timber.w("http request response is failure : %d", responseCode);
                return activities[0];
            }
            // parse closes this stream itself, whether it succeeds or throws.
            InputStream is = httpUrlConnection.getInputStream();
            this.notices = parser.parse(is);
        } catch (MalformedURLException e) {
            Timber.d(e, "failed to open NOTICE_URL");
        } catch (IOException e) {
            Timber.d(e, "failed to open NOTICE_URL");
        } catch (XmlPullParserException e) {
            Timber.d(e, "failed to open NOTICE_URL");
        } finally {
            // The finally block also runs after the early returns, so the connection is released
            // on the non-200 path too.
            if (httpUrlConnection != null)
                httpUrlConnection.disconnect();
        }
        return activities[0];
    }

    @Override
    public void onPostExecute(MainActivity activity) {
        if (this.notices == null) {
            Timber.i("received notice is null");
            activity.confirmStates.noticeState = MainActivity.ConfirmationStates.ConfirmState.CONFIRMED;
            Handler mainHandler = new Handler(activity.getMainLooper());
            mainHandler.post(new ActivityUpdater(activity));
        } else {
            String[] dismissedNotices = null;

            // Dismissed notice IDs are kept in one comma-separated preference string; for example
            // "a,b" splits to {"a","b"}, while an absent key leaves the array null when it is
            // passed to findNotice.
            String dismissNoticeString = Session.display.prefs.getString("DISMISSED_NOTICES", null);
            if (dismissNoticeString != null)
                dismissedNotices = dismissNoticeString.split(",");

            String language = Session.display.getLanguage();
            Date currentDate = new Date();
            // A notice for the current language wins over one addressed to all languages
            NoticeParser.Notice notice = activity.findNotice(this.notices, dismissedNotices, language, currentDate, activity.versionName);
            // Both lookups use the same dismissal list, date and version, so the global fallback
            // is judged on equal terms.
            NoticeParser.Notice global_notice = activity.findNotice(this.notices, dismissedNotices, "ALL", currentDate, activity.versionName);
            if (notice == null && global_notice != null)
                notice = global_notice;
            // A notice whose URL is missing or not http/https counts as no notice, so loadUrl
            // below is reached only with a web URL.
            if (notice == null || !isWebUrl(notice.url)) {
                activity.confirmStates.noticeState = MainActivity.ConfirmationStates.ConfirmState.CONFIRMED;
                Handler mainHandler = new Handler(activity.getMainLooper());
                mainHandler.post(new ActivityReloader(activity));
            } else {
                LayoutInflater inflater = activity.getLayoutInflater();
                ViewGroup container = (ViewGroup) activity.findViewById(R.id.noticePopupView);
                // All popup controls are looked up from this view, so the layout must provide
                // noticeWebView, noticeDoNotShowCheckBoxWrap, noticeCloseButton and noticeTextView
                // with the types cast to below; a missing or differently typed one fails here.
                View noticePopupView = inflater.inflate(R.layout.view_notice, container);

                PopupWindow noticePopup = new PopupWindow(noticePopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                WebView noticeWebView = (WebView) noticePopupView.findViewById(R.id.noticeWebView);
                // JavaScript is enabled so the notice page can run its scripts, and the page's
                // WebView callbacks go to a NoticeWebViewClient that holds the activity.
                noticeWebView.getSettings().setJavaScriptEnabled(true);
                noticeWebView.loadUrl(notice.url);
                noticeWebView.setWebViewClient(new NoticeWebViewClient(activity));

                LinearLayout doNotShowCheckBoxWrap = (LinearLayout) noticePopupView.findViewById(R.id.noticeDoNotShowCheckBoxWrap);
                // The listener sits on the wrapping layout, so a tap anywhere in that row reaches
                // it, and it gets the popup view to find the row's parts.
                doNotShowCheckBoxWrap.setOnClickListener(new NoticeCheckToggleListener(activity, noticePopupView));
                TextView closeButton = (TextView) noticePopupView.findViewById(R.id.noticeCloseButton);
                // The close listener gets the chosen notice, the global fallback (null, or the
                // same object when no language notice was found) and the popup itself.
                closeButton.setOnClickListener(new NoticeConfirmListener(activity, noticePopupView, notice, global_notice, noticePopup));

                TextView doNotShowText = (TextView) noticePopupView.findViewById(R.id.noticeTextView);
                // Both labels take their text through the activity's resource lookup by key
                // instead of from the layout.
                activity.setTextFromResource(doNotShowText, "S0038");
                activity.setTextFromResource(closeButton, "S0039");

                // Focusable is set before showing, since a shown popup takes it only on update.
                noticePopup.setFocusable(true);
                noticePopup.showAtLocation(noticePopupView, Gravity.CENTER, 0, 0);
            }
        }
    }

    private static boolean isWebUrl(String url) {
        if (url == null)
            return false;
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }


    public class NoticeParser {
        /**
         * Null so every require call below checks only the tag name, in any namespace; namespace
         * processing is also switched off in parse.
         */
        public final String namespace = null;

        /**
         * The root element must be Longan; any other root makes require throw an
         * XmlPullParserException, which doInBackground catches.
         */
        public List<Notice> parse(InputStream in) throws IOException, XmlPullParserException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect it from the document itself.
                parser.setInput(in, null);
                // Moves past the prolog and whitespace to the root start tag, where readNotices
                // requires the parser to be.
                parser.nextTag();
                return readNotices(parser);
            } finally {
                in.close();
            }
        }


        /**
         * Returns the element's text and leaves the parser on its end tag. For an empty element
         * such as <NoticeID/>, the next event is already the end tag, so null is returned and the
         * parser rests where the caller's END_TAG check expects it.
         */
        public final String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = null;
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        // Skips the current start tag together with all of its nested elements
        public final void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                // Depth counting assumes it starts on an open tag; from any other event it would
                // be off by one.
                throw new IllegalStateException();
            }
            // Depth counts open tags from the current one. For <a><b/></a>, it goes to 2 at <b>, 1
            // at </b> and 0 at </a>, which leaves the parser on the skipped element's end tag, as
            // the calling loops need.
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }


        // Returns the notices of the first Android notice block of version 1.0.4, or null if there is none
        public final List<Notice> readNotices(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "Longan");
            // This loop and the nested ones advance with next() until the end tag of the element
            // being read, and they ignore text and whitespace events. Children they do not handle
            // go through skipElement, so each loop resumes at its own depth.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equalsIgnoreCase("LonganNotice")) {
                    String attr = parser.getAttributeValue(null, "NoticeVersion");
                    // A missing attribute is null and the block is skipped like any other.
                    if ("1.0.4".equalsIgnoreCase(attr)) {
                        attr = parser.getAttributeValue(null, "TargetOS");
                        // Both attribute checks ignore case; a block that fails either one falls
                        // through to the skipElement call below.
                        if ("Android".equalsIgnoreCase(attr)) {
                            List<Notice> entries = new ArrayList<Notice>();

                            parser.require(XmlPullParser.START_TAG, namespace, "LonganNotice");
                            while (parser.next() != XmlPullParser.END_TAG) {
                                if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    continue;
                                }
                                name = parser.getName();
                                if (name.equalsIgnoreCase("Notice")) {
                                    // The language comes from an attribute of the Notice element,
                                    // not from a child, and is null when the attribute is absent.
                                    attr = parser.getAttributeValue(null, "Language");
                                    String notice_language = attr;

                                    // Children that are absent leave their value null; a repeated
                                    // child overwrites the earlier one, so the last occurrence
                                    // wins.
                                    String notice_app_ver_from = null;
                                    String notice_app_ver_to = null;
                                    String notice_type = null;
                                    String notice_id = null;
                                    String notice_url = null;
                                    String notice_start_day = null;
                                    String notice_fin_day = null;

                                    parser.require(XmlPullParser.START_TAG, namespace, "Notice");
                                    while (parser.next() != XmlPullParser.END_TAG) {
                                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                                            continue;
                                        }
                                        name = parser.getName();
                                        if (name.equalsIgnoreCase("NoticeAppVerFrom")) {
                                            parser.require(XmlPullParser.START_TAG, namespace, "NoticeAppVerFrom");
                                            notice_app_ver_from = readText(parser);
                                            parser.require(XmlPullParser.END_TAG, namespace, "NoticeAppVerFrom");
                                        } else if (name.equalsIgnoreCase("NoticeAppVerTo")) {
                                            parser.require(XmlPullParser.START_TAG, namespace, "NoticeAppVerTo");
                                            notice_app_ver_to = readText(parser);
                                            parser.require(XmlPullParser.END_TAG, namespace, "NoticeAppVerTo");
                                        } else if (name.equalsIgnoreCase("NoticeType")) {
                                            parser.require(XmlPullParser.START_TAG, namespace, "NoticeType");
                                            notice_type = readText(parser);
                                            parser.require(XmlPullParser.END_TAG, namespace, "NoticeType");
                                        } else if (name.equalsIgnoreCase("NoticeID")) {
                                            parser.require(XmlPullParser.START_TAG, namespace, "NoticeID");
                                            notice_id = readText(parser);
                                            parser.require(XmlPullParser.END_TAG, namespace, "NoticeID");
                                        } else if (name.equalsIgnoreCase("NoticeURL")) {
                                            parser.require(XmlPullParser.START_TAG, namespace, "NoticeURL");
                                            notice_url = readText(parser);
                                            parser.require(XmlPullParser.END_TAG, namespace, "NoticeURL");
                                        } else if (name.equalsIgnoreCase("NoticeStartDay")) {
                                            parser.require(XmlPullParser.START_TAG, namespace, "NoticeStartDay");
                                            notice_start_day = readText(parser);
                                            parser.require(XmlPullParser.END_TAG, namespace, "NoticeStartDay");
                                        } else if (name.equalsIgnoreCase("NoticeFinDay")) {
                                            parser.require(XmlPullParser.START_TAG, namespace, "NoticeFinDay");
                                            notice_fin_day = readText(parser);
                                            parser.require(XmlPullParser.END_TAG, namespace, "NoticeFinDay");
                                        } else {
                                            skipElement(parser);
                                        }
                                    }
                                    // No child is required, so a Notice element with none of these
                                    // children is still added with null fields.
                                    entries.add(new Notice(notice_language, notice_app_ver_from, notice_app_ver_to, notice_type, notice_id, notice_url, notice_start_day, notice_fin_day));
                                } else {
                                    skipElement(parser);
                                }
                            }
                            // Returning here ends parsing at the first qualifying block; any later
                            // LonganNotice blocks and the rest of the document are not read.
                            return entries;
                        }
                    }
                }
                // Reached for elements other than LonganNotice and for blocks with the wrong
                // version or OS.
                skipElement(parser);
            }

            // Returns null rather than an empty list, which onPostExecute treats the same way as a
            // failed fetch.
            return null;
        }


        /**
         * One feed entry. The raw day strings are kept next to their parsed dates.
         */
        public class Notice {
            public String id;
            public String url;
            public String appVerFrom;
            public String appVerTo;
            public String startDayText;
            public String endDayText;
            public String language;
            /**
             * Each Notice has its own formatter; day text must follow the yyyy-MM-dd pattern to
             * parse.
             */
            public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            public Date startDate = null;
            public Date endDate = null;

            public Notice(String language, String app_ver_from, String app_ver_to, String type, String id, String url, final String startDayText, final String endDayText) {
                this.language = language;
                this.appVerFrom = app_ver_from;
                this.appVerTo = app_ver_to;
                this.id = id;
                this.url = url;
                this.startDayText = startDayText;
                this.endDayText = endDayText;

                // Both parses share one try, so an unparsable start day also leaves endDate
                // unparsed; each date stays null when its text is absent or fails to parse.
                try {
                    if (startDayText != null)
                        startDate = dateFormat.parse(startDayText);
                    if (endDayText != null)
                        endDate = dateFormat.parse(endDayText);
                } catch (ParseException e) {
                    e.printStackTrace();
                    Timber.d(e, "failed to convert notice start/end string to date");
                }
            }

            // Compares dotted version strings part by part: -1, 0 or 1
            public final int compareVersions(String version1, String version2) {
                Scanner s1 = new Scanner(version1);
                Scanner s2 = new Scanner(version2);
                s1.useDelimiter("\\.");
                s2.useDelimiter("\\.");

                // Parts are compared as numbers, so "1.10" is greater than "1.9" because 10 > 9.
                // Equal leading parts move on to the next pair.
                while (s1.hasNextInt() && s2.hasNextInt()) {
                    int v1 = s1.nextInt();
                    int v2 = s2.nextInt();
                    if (v1 < v2) {
                        return -1;
                    } else if (v1 > v2) {
                        return 1;
                    }
                }
                // Reached when either string runs out of integer parts. "1.2" against "1.2.1" ends
                // with only the second still holding a part, giving -1; "1.x" against "1.2" stops
                // after 1 equals 1 and also gives -1.
                if (s1.hasNextInt())
                    return 1;
                if (s2.hasNextInt())
                    return -1;
                return 0;
            }

        }
    }

}
