/*
 * Robolectric tests of the notice step in MainActivity's start-up checklist. NoticeTask fetches an
 * XML feed, its NoticeParser reads it, and findNotice chooses which notice to show. A local
 * HttpServer serves whatever the body field holds, and launchToNotice points the notice URL
 * override at that server and drives the activity past the texture step so the fetch runs. A
 * chosen notice opens a popup window with a WebView, and closing it records the dismissed ids in
 * preferences and moves the checklist on to the licence step. The last two tests call the parser
 * and findNotice directly, without launching the activity.
 */
package com.jalvalio.ntwomon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.LinearLayout;

import app.engine.Session;
import app.notice.NoticeTask;
import app.notice.NoticeTask.NoticeParser.Notice;

import com.jalvalio.ntwomon.MainActivity.ConfirmationStates.ConfirmState;
import com.jalvalio.ntwomon.huawei.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    /**
     * The server is stopped after each test in stop, so its port and handler thread are released
     * even when an assertion fails.
     */
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread swaps feeds
     * between fetches.
     */
    private volatile String body;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Serves the field body (404 while null) as the feed and launches up to the notice step. */
    private ActivityController<MainActivity> launchToNotice() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the notice
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A null body answers 404 with length -1, which tells HttpServer that no body follows;
            // an empty array is written either way.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        TestSupport.writeOverride(TestSupport.offline() + ", \"bypd_longan_notice_url\": \"http://127.0.0.1:"
                + server.getAddress().getPort() + "/notice.xml\"");
        TestSupport.signOut();
        TestSupport.setAdb(true);
        ActivityController<MainActivity> controller = TestSupport.launch();
        // Robolectric creates no GL surface, so onSurfaceCreated is called on the renderer
        // directly to finish the texture step. Idling the looper then lets the checklist reach the
        // notice step, and the assertion checks that step has started.
        LinearLayout wrapper = controller.get().findViewById(R.id.hiddenElementWrapper);
        ((MainActivity.TextureSizeRenderer) wrapper.getChildAt(0)).onSurfaceCreated(null, null);
        ShadowLooper.idleMainLooper();
        assertNotEquals(ConfirmState.NEED_CONFIRM, controller.get().confirmStates.noticeState);
        return controller;
    }

    /**
     * Wraps the notices in the root element and one block with version 1.0.4 and target Android,
     * which is the kind of block the parser accepts.
     */
    private static String feed(String notices) {
        return "<?xml version=\"1.0\"?><Longan><LonganNotice NoticeVersion=\"1.0.4\" TargetOS=\"Android\">"
                + notices + "</LonganNotice></Longan>";
    }

    private static String notice(String lang, String id, String url, String extra) {
        return "<Notice Language=\"" + lang + "\"><NoticeID>" + id + "</NoticeID><NoticeURL>" + url
                + "</NoticeURL>" + extra + "</Notice>";
    }

    /**
     * Searches every window root for a shown view holding the notice WebView, so it finds the
     * popup window apart from the activity's and returns null once the popup closes.
     */
    private static View popup() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root.isShown() && root.findViewById(R.id.noticeWebView) != null) return root;
        }
        return null;
    }

    @Test
    public void noticeForDeviceLanguageShowsAndIsDismissed() throws Exception {
        // The ALL notice comes first, the old notice's end day has long passed, and e1 started
        // long ago with an app-version range the running build falls in.
        body = feed(notice("ALL", "g1", "https://www.vendor.example/all", "")
                + notice("en", "old", "https://www.vendor.example/old", "<NoticeFinDay>2001-01-01</NoticeFinDay>")
                + notice("en", "e1", "https://www.vendor.example/en", "<NoticeStartDay>2001-01-01</NoticeStartDay>"
                + "<NoticeAppVerFrom>1.0</NoticeAppVerFrom><NoticeAppVerTo>1.0.0</NoticeAppVerTo>"));
        ActivityController<MainActivity> controller = launchToNotice();
        MainActivity activity = controller.get();
        TestSupport.waitFor(() -> popup() != null);
        View popup = popup();
        // Though g1 comes first in the feed, the device-language notice e1 is the one loaded.
        assertEquals("https://www.vendor.example/en",
                shadowOf((WebView) popup.findViewById(R.id.noticeWebView)).getLastLoadedUrl());
        assertEquals(ConfirmState.CONFIRMING, activity.confirmStates.noticeState);
        // the popup window takes focus, for the back key and the web page's input
        assertEquals(0, ((WindowManager.LayoutParams) popup.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // With the do-not-show box ticked, closing stores the ids e1 then g1, comma-joined, in
        // preferences.
        popup.findViewById(R.id.noticeDoNotShowCheckBoxWrap).performClick();
        popup.findViewById(R.id.noticeCloseButton).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(popup());
        assertEquals("e1,g1", Session.display.prefs.getString("DISMISSED_NOTICES", null));
        // Closing confirms the notice step and starts the licence step.
        assertEquals(ConfirmState.CONFIRMED, activity.confirmStates.noticeState);
        assertEquals(ConfirmState.CONFIRMING, activity.confirmStates.licenseState);
        TestSupport.close(controller);
    }

    @Test
    public void failedFetchUnmatchedFeedAndNonWebAddressMoveOnWithoutPopup() throws Exception {
        // The body is still null here, so the first fetch gets a 404; the loop's first pass checks
        // that the step still confirms without a popup.
        ActivityController<MainActivity> controller = launchToNotice();
        MainActivity activity = controller.get();
        // The feeds are a Korean-only notice for an English device, an ALL notice whose address is
        // a file URL, and an English notice whose minimum app version is 99.
        String[] feeds = {feed(notice("ko", "k1", "https://www.vendor.example/ko", "")),
                feed(notice("ALL", "g1", "file:///sdcard/notice.html", "")),
                // a start day that doesn't parse leaves that side open; the version still doesn't match
                feed(notice("en", "d1", "https://www.vendor.example/d",
                        "<NoticeStartDay>2024/01/01</NoticeStartDay><NoticeAppVerFrom>99</NoticeAppVerFrom>"))};
        // Each pass waits for the step to confirm and checks that no popup is shown, then loads
        // the next feed, resets the state and runs a fresh NoticeTask. The break comes after the
        // check, so the failed fetch and every feed are all verified.
        for (int i = 0; ; i++) {
            TestSupport.waitFor(() -> activity.confirmStates.noticeState == ConfirmState.CONFIRMED);
            assertNull(popup());
            if (i == feeds.length) break;
            body = feeds[i];
            activity.confirmStates.noticeState = ConfirmState.CONFIRMING;
            new NoticeTask().execute(activity);
        }
        TestSupport.close(controller);
    }

    @Test
    public void parserReadsFirstAndroidBlock() throws Exception {
        // The parser is used on its own, with no activity or network.
        NoticeTask.NoticeParser parser = new NoticeTask().parser;
        // The input covers each way a block is passed over: an unrelated element, blocks missing a
        // version or a target, version 1.0.3, and target iOS. The lowercase android block is taken
        // and its unknown elements are skipped, and the later Android block is never read.
        List<Notice> notices = parser.parse(new ByteArrayInputStream(("<Longan><Other><x/></Other>"
                + "<LonganNotice TargetOS=\"Android\"/><LonganNotice NoticeVersion=\"1.0.4\"/>"
                + "<LonganNotice NoticeVersion=\"1.0.3\" TargetOS=\"Android\">" + notice("en", "v3", "", "") + "</LonganNotice>"
                + "<LonganNotice NoticeVersion=\"1.0.4\" TargetOS=\"iOS\">" + notice("en", "ios", "", "") + "</LonganNotice>"
                + "<LonganNotice NoticeVersion=\"1.0.4\" TargetOS=\"android\"><Skip/>"
                + "<Notice Language=\"en\"><Extra><a>t</a></Extra><NoticeID>a</NoticeID><NoticeURL/>"
                + "<NoticeStartDay>2020-01-02</NoticeStartDay><NoticeFinDay>2020-01-31</NoticeFinDay>"
                + "<NoticeAppVerFrom>1.2</NoticeAppVerFrom><NoticeAppVerTo>1.10</NoticeAppVerTo></Notice>"
                + "<Notice><NoticeID>b</NoticeID></Notice></LonganNotice>"
                + "<LonganNotice NoticeVersion=\"1.0.4\" TargetOS=\"Android\">" + notice("en", "late", "", "")
                + "</LonganNotice></Longan>").getBytes(StandardCharsets.UTF_8)));
        // Only the two notices of the first accepted block are returned, so late is absent.
        assertEquals(2, notices.size());
        Notice a = notices.get(0);
        // An empty NoticeURL element gives a null url, and the versions are kept as strings.
        assertEquals(Arrays.asList("en", "a", null, "1.2", "1.10"), Arrays.asList(a.language, a.id, a.url, a.appVerFrom, a.appVerTo));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(day.parse("2020-01-02"), a.startDate);
        assertEquals(day.parse("2020-01-31"), a.endDate);
        // A notice without a Language attribute or dates gets null fields.
        assertNull(notices.get(1).language);
        assertNull(notices.get(1).startDate);
        // A root with no accepted block yields null, not an empty list.
        assertNull(parser.parse(new ByteArrayInputStream("<Longan/>".getBytes(StandardCharsets.UTF_8))));
        try {
            // A root element other than the expected one is rejected with XmlPullParserException.
            parser.parse(new ByteArrayInputStream("<Feed/>".getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (XmlPullParserException expected) {
        }
    }

    @Test
    public void findNoticeChecksLanguageDismissalDatesAndVersions() throws Exception {
        NoticeTask.NoticeParser parser = new NoticeTask().parser;
        // Notice a covers en, versions 1.2 to 1.10 and January 2020. Notice b is EN with no
        // version or date limits, so b is chosen whenever a is ruled out.
        Notice a = parser.new Notice("en", "1.2", "1.10", null, "a", "u", "2020-01-02", "2020-01-31");
        Notice b = parser.new Notice("EN", null, null, null, "b", "u", null, null);
        List<Notice> list = Arrays.asList(a, b);
        MainActivity activity = new MainActivity();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Language matches ignoring case, and both the start day and the upper version bound are
        // inclusive.
        assertSame(a, activity.findNotice(list, null, "En", day.parse("2020-01-02"), "1.10"));
        // Versions compare by number, so 1.9 lies between 1.2 and 1.10; a dismissed id that
        // matches neither notice changes nothing.
        assertSame(a, activity.findNotice(list, new String[]{"x"}, "en", day.parse("2020-01-15"), "1.9"));
        // Dismissed ids also match ignoring case, so A rules out a.
        assertSame(b, activity.findNotice(list, new String[]{"A"}, "en", day.parse("2020-01-15"), "1.9"));
        // These four cases move the date after the end day or before the start day, or the version
        // below or above the range, and each time b is chosen.
        assertSame(b, activity.findNotice(list, null, "en", day.parse("2020-02-01"), "1.9"));
        assertSame(b, activity.findNotice(list, null, "en", day.parse("2020-01-01"), "1.9"));
        assertSame(b, activity.findNotice(list, null, "en", day.parse("2020-01-15"), "1.1"));
        assertSame(b, activity.findNotice(list, null, "en", day.parse("2020-01-15"), "1.11"));
        // With both ids dismissed, or with a language neither notice has, nothing is returned.
        assertNull(activity.findNotice(list, new String[]{"a", "B"}, "en", day.parse("2020-01-15"), "1.9"));
        assertNull(activity.findNotice(list, null, "ko", day.parse("2020-01-15"), "1.9"));

        // Segments compare as numbers from left to right, and a version that is a prefix of
        // another is lower. Also, 1.2.x equals 1.2, and 1.02 equals 1.2 because leading zeros
        // don't count.
        assertEquals(1, a.compareVersions("1.10", "1.9"));
        assertEquals(-1, a.compareVersions("2", "10"));
        assertEquals(-1, a.compareVersions("1.2", "1.2.3"));
        assertEquals(1, a.compareVersions("1.2.3", "1.2"));
        assertEquals(0, a.compareVersions("1.2.x", "1.2"));
        assertEquals(0, a.compareVersions("1.02", "1.2"));
    }
}
