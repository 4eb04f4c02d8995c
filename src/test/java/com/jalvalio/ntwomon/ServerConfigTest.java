/*
 * Tests how ServerConfig reads override.json from the app's external files folder. Each known key
 * replaces a default and adds a line of the form key: old -> new to the config's log. A wrongly
 * typed value ends the reading, and a missing file keeps all defaults. The readInt and readBoolean
 * helpers and dismissNotice are also tested directly.
 */
package com.jalvalio.ntwomon;

import static org.junit.Assert.*;

import android.graphics.Point;

import app.engine.Session;
import app.engine.config.ServerConfig;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {
    /**
     * protocolVersion is static and the first test sets it to 14, so it is put back to 13 for
     * later tests in the same process.
     */
    @After
    public void resetStatic() {
        ServerConfig.protocolVersion = 13;
    }

    @Test
    public void everyOverrideAppliesAndIsLogged() throws Exception {
        TestSupport.writeOverride("\"virtual display resolution\": {\"width\": 1920, \"height\": 1080},"
                + "\"force set encode mode\": 2, \"keep alive check timeout\": 700,"
                + "\"keep alive check max retry count\": 3, \"frame queue count period in ms\": 50,"
                + "\"max connection wait timer\": 9000, \"default log level\": 6,"
                + "\"bypd_override_message_protocol_version\": 14, \"force use mediacodec\": true,"
                + "\"show fps view\": true, \"bypd_longan_notice_url\": \"http://127.0.0.1:9/n.xml\", "
                + TestSupport.offline());
        TestSupport.signOut();
        ActivityController<MainActivity> controller = TestSupport.launch();
        ServerConfig c = Session.display;
        assertEquals(new Point(1920, 1080), c.virtualResolution);
        assertArrayEquals(new int[]{2, 700, 3, 50, 9000, 6, 14},
                new int[]{c.encodeMode, c.keepAliveTimeout, c.keepAliveRetries, c.frameQueuePeriod,
                        c.connectionTimeout, c.logLevel, ServerConfig.protocolVersion});
        assertTrue(c.useMediaCodec && c.showFpsView);
        assertEquals("http://127.0.0.1:9/n.xml", c.noticeUrl);
        assertEquals("127.0.0.1", c.networkCheckHost);
        String log = c.log.toString();
        for (String line : new String[]{"virtual display WxH -> 1920 x 1080", "force set encode mode: not override -> 2",
                "keep alive check timeout: 500 -> 700", "keep alive check max retry count: 10 -> 3",
                "frame queue count period in ms: 100 -> 50", "max connection wait timer: 20000 -> 9000",
                "default log level: 4 -> 6", "bypd_override_message_protocol_version: 13 -> 14",
                "force use mediacodec: force use mediacodec -> true", "show fps view: false -> true",
                "bypd_longan_notice_url: https://www.vendor.example/product/notice/notice.xml -> http://127.0.0.1:9/n.xml",
                "network check host: 8.8.8.8 -> 127.0.0.1", "network check port: 53 -> " + c.networkCheckPort}) {
            // The newline is required so each logged value is matched whole, not as the prefix of
            // a longer one.
            assertTrue(line, log.contains(line + "\n"));
        }
        TestSupport.close(controller);
    }

    @Test
    public void wrongTypeEndsLaterOverridesAndMissingFileKeepsDefaults() throws Exception {
        // The string for the retry count can't be read as an int, so reading stops there. The
        // timeout before it is applied, while the retry count and connection timer after it keep
        // their defaults of 10 and 20000.
        TestSupport.writeOverride("\"keep alive check timeout\": 700, \"keep alive check max retry count\": \"many\","
                + "\"max connection wait timer\": 9000");
        ServerConfig c = new ServerConfig(TestSupport.app());
        assertEquals(700, c.keepAliveTimeout);
        assertEquals(10, c.keepAliveRetries);
        assertEquals(20000, c.connectionTimeout);
        assertTrue(c.log.toString().contains("there is no overriding settings. exception : "));

        // Deleting the file makes the next construction fall back to every default.
        assertTrue(new File(TestSupport.app().getExternalFilesDir(null), "override.json").delete());
        c = new ServerConfig(TestSupport.app());
        assertEquals(500, c.keepAliveTimeout);
        assertEquals("https://www.vendor.example/product/notice/notice.xml", c.noticeUrl);
        assertEquals("8.8.8.8", c.networkCheckHost);
        // With no resolution override, virtualResolution stays null rather than getting a default
        // size.
        assertNull(c.virtualResolution);
        assertTrue(c.log.toString().startsWith("there is no overriding settings. exception : "));
    }

    @Test
    public void readIntReadBooleanAndDismissNotice() throws Exception {
        ServerConfig c = new ServerConfig(TestSupport.app());
        // Clears the lines written by the constructor so only this test's reads are compared.
        c.log.setLength(0);
        JSONObject obj = new JSONObject("{\"n\": \"250.9\", \"f\": 7.8, \"b\": \"true\", \"x\": \"yes\"}");
        // Numbers are truncated toward zero: the string 250.9 gives 250 and 7.8 gives 7. The
        // string true is accepted as a boolean.
        assertEquals(Integer.valueOf(250), c.readInt(obj, "n", "old"));
        assertEquals(Integer.valueOf(7), c.readInt(obj, "f", "old"));
        assertEquals(Boolean.TRUE, c.readBoolean(obj, "b", "old"));
        // A missing key returns null and writes nothing, as the log check below shows.
        assertNull(c.readInt(obj, "missing", "old"));
        assertNull(c.readBoolean(obj, "missing", "old"));
        assertEquals("n: old -> 250\nf: old -> 7\nb: old -> true\n", c.log.toString());
        // yes is not a boolean and true is not an int, so each read must throw JSONException.
        for (String key : new String[]{"x", "b"}) {
            try {
                if (key.equals("x")) c.readBoolean(obj, key, "old"); else c.readInt(obj, key, "old");
                fail(key);
            } catch (JSONException expected) {
            }
        }

        // Dismissed ids are kept as one comma-joined preference string, appended in call order.
        c.dismissNotice("a");
        assertEquals("a", c.prefs.getString("DISMISSED_NOTICES", null));
        c.dismissNotice("b");
        assertEquals("a,b", c.prefs.getString("DISMISSED_NOTICES", null));
    }
}
