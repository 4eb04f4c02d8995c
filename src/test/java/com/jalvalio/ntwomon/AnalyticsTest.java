/*
 * Feeds SERVER_ENV_INFO and ANALYTICS notifications straight into
 * Session.transport.handleNotification and checks the report stamps kept in the display's
 * preferences. Each report stores a stamp of the current hour or day under its key, and a
 * notification whose key already holds a stamp from earlier the same day sends nothing and leaves
 * the key as it is. The first test shows the stamps being written and then kept; the second shows
 * stale or unparsable stamps being rewritten, and the usage stamp being renewed only once it is
 * old enough.
 */
package com.jalvalio.ntwomon;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import app.engine.Session;

import com.google.android.gms.analytics.GoogleAnalytics;

import device.protocol.model.AnalyticsAction;
import device.protocol.model.MessageId;
import device.protocol.model.NotificationMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * The keys the app writes its report stamps under; the prefix is the server id that serverEnv
     * sends.
     */
    private static final String ENV = "SRV-7GA_SERVER_ENV_REPORTED_TIME";
    private static final String USAGE = "SRV-7GA_USAGE_REPORTED_TIME";
    private static final String RATE = "SRV-7GA_FRAMERATE_REPORTED_TIME";
    private static final String SCALING = "SRV-7GA_DISPLAY_SCALING_REPORTED_TIME";
    private ActivityController<MainActivity> controller;
    private SharedPreferences prefs;

    @Before
    public void launch() throws Exception {
        TestSupport.writeOverride(TestSupport.offline());
        TestSupport.signOut();
        controller = TestSupport.launch();
        // Dry run keeps the analytics library from sending any hits while the tests run.
        GoogleAnalytics.getInstance(controller.get()).setDryRun(true);
        // The same SharedPreferences the app writes its stamps to; the tests read and edit it
        // directly.
        prefs = Session.display.prefs;
    }

    @After
    public void close() {
        TestSupport.close(controller);
    }

    /** A SERVER_ENV_INFO notification whose six DeviceStrings fields hold the given texts. */
    private static void serverEnv() throws Exception {
        // The field lengths are in UTF-16 units, and each field is followed by a 4-byte length:
        // (128 + 85 + 64 + 128 + 32 + 37) * 2 + 6 * 4 = 948 + 24 = 972 bytes.
        int[] sizes = {128, 85, 64, 128, 32, 37};
        String[] texts = {"Windows 11", "ko-KR", "2.1.0", "CPU", "16 GB", "SRV-7"};
        ByteBuffer payload = ByteBuffer.allocate(972).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 6; i++) {
            byte[] field = new byte[sizes[i] * 2];
            byte[] text = texts[i].getBytes(StandardCharsets.UTF_16LE);
            // The text fills the start of the field and the rest stays zero; the int written after
            // it is the length in characters, for example 5 for SRV-7.
            System.arraycopy(text, 0, field, 0, text.length);
            payload.put(field).putInt(texts[i].length());
        }
        Session.transport.handleNotification(new NotificationMessage(MessageId.BYPD_MESSAGE_ID_SERVER_ENV_INFO, 972), payload);
    }

    private static void action(AnalyticsAction action) throws Exception {
        // The payload is the action's 2-byte code followed by a zero int, 6 bytes, as the header's
        // length says.
        ByteBuffer payload = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort(action.code).putInt(0);
        Session.transport.handleNotification(new NotificationMessage(MessageId.BYPD_MESSAGE_ID_ANALYTICS, 6), payload);
    }

    private static String stamp(String pattern, long agoMs) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(System.currentTimeMillis() - agoMs));
    }

    private static final String HOURLY = "[yyyy-MM-dd-hh]", DAILY = "[yyyy-MM-dd]";
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    /** The key holds a stamp of now (or of the hour before, should the clock have just turned). */
    private void assertFresh(String key, String pattern) {
        String value = prefs.getString(key, null);
        assertTrue(key + "=" + value, stamp(pattern, 0).equals(value) || stamp(pattern, HOUR).equals(value));
    }

    @Test
    public void notificationsStampReportsAndSkipWithinTheDay() throws Exception {
        serverEnv();
        // The text of the last field becomes Session.serverId.
        assertEquals("SRV-7", Session.serverId);
        action(AnalyticsAction.BYPD_ANALYTICS_ACTION_FRAME_RATE);
        action(AnalyticsAction.BYPD_ANALYTICS_ACTION_DISPLAY_SCALING);
        // After the first reports every key holds a current stamp: hourly for env, rate and
        // scaling, daily for usage.
        assertFresh(ENV, HOURLY);
        assertFresh(USAGE, DAILY);
        assertFresh(RATE, HOURLY);
        assertFresh(SCALING, HOURLY);

        // ENV and RATE are set back one hour and USAGE to a long-past day, and none of them
        // changes below; an env stamp from earlier the same day suppresses the env report, and
        // with it the usage check.
        String earlier = stamp(HOURLY, HOUR);
        prefs.edit().putString(ENV, earlier).putString(USAGE, "[2000-01-01]").putString(RATE, earlier).apply();
        serverEnv();
        action(AnalyticsAction.BYPD_ANALYTICS_ACTION_FRAME_RATE);
        assertEquals(earlier, prefs.getString(ENV, null));
        assertEquals("[2000-01-01]", prefs.getString(USAGE, null));
        assertEquals(earlier, prefs.getString(RATE, null));
    }

    @Test
    public void staleOrBrokenStampsReportAgainUsageMonthly() throws Exception {
        serverEnv();
        // ENV and SCALING two days old, and RATE unparsable, are all re-stamped, but USAGE ten
        // days old is kept, so usage is reported less often than env.
        String recentUsage = stamp(DAILY, 10 * DAY);
        prefs.edit().putString(ENV, stamp(HOURLY, 2 * DAY)).putString(USAGE, recentUsage)
                .putString(RATE, "garbage").putString(SCALING, stamp(HOURLY, 2 * DAY)).apply();
        serverEnv();
        action(AnalyticsAction.BYPD_ANALYTICS_ACTION_FRAME_RATE);
        action(AnalyticsAction.BYPD_ANALYTICS_ACTION_DISPLAY_SCALING);
        assertFresh(ENV, HOURLY);
        assertEquals(recentUsage, prefs.getString(USAGE, null));
        assertFresh(RATE, HOURLY);
        assertFresh(SCALING, HOURLY);

        // A broken ENV stamp makes env report again, and this time a 40-day-old usage stamp is
        // replaced; together with the 10-day case, this places the usage period between 10 and 40
        // days.
        prefs.edit().putString(ENV, "garbage").putString(USAGE, stamp(DAILY, 40 * DAY)).apply();
        serverEnv();
        assertFresh(USAGE, DAILY);
    }
}
