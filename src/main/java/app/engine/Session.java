package app.engine;

import android.graphics.Point;

import app.monitor.ServiceState;
import app.engine.config.ServerConfig;
import app.net.socket.ConnectionManager;
import app.protocol.ProtocolManager;
import device.protocol.model.ContactRange;
import device.protocol.model.DisplayInfo;
import device.protocol.model.DisplayReport;
import app.net.socket2.FrameTracker;
import app.net.socket2.KeepAliveMonitor;
import app.net.socket2.SocketState;
import app.logging.FpsLogger;

import com.jalvalio.ntwomon.jni.FFmpeg;

import java.io.IOException;
import timber.log.Timber;
import core.common.debug.check.assertion.Assert;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.analytics.Tracker;

/**
 * Contains all the references to global session data.
 */
public class Session {

    public static Tracker tracker;
    public static FpsLogger logger;
    public static LanguageTable languages;
    public static ServerConfig display;
    public static ConnectionManager pipeline;
    public static ProtocolManager transport;
    public static LocalBroadcastManager bus;
    public static KeepAliveMonitor keepAliveMonitor;
    public static FrameTracker frameTracker;
    public static DisplayReport displays;
    public static DisplayInfo activeDisplay;
    public static Integer encodeLevel;
    public static ContactRange contactRange;
    public static FFmpeg ffmpeg;
    public static Point size;
    public static String clientVersion;
    public static String serverId;
    public static ServiceState state;
    /**
     * Starts at NONE, unlike the other fields, which stay null until assigned.
     */
    public static SocketState socketState = SocketState.NONE;

    /**
     * Counts successful initialize() calls; only the first call is expected to succeed.
     */
    public static int initCount = 0;
    public static int maxTextureSize = 0;

    /**
     * Queries current active display for displaying.
     *
     * @return the display to be shown.
     */
    public static DisplayInfo getActiveDisplay() {
        // Callers must handle null, which is returned until selectDisplay() finds a flagged
        // display.
        if (activeDisplay == null) {
            Timber.w("server display information is null", new Object[0]);
        }

        return activeDisplay;
    }

    public static boolean isInitialized() {
        Assert.isTrue(null, initCount == 0 || initCount == 1);
        // Any count above zero counts as initialized.
        return initCount > 0;
    }

    /**
     * Initializes initial state of connection.
     *
     * @return returns true on success, false on error
     */
    public static boolean initialize() {
        pipeline = new ConnectionManager();
        transport = new ProtocolManager();

        // Wired before start(), so the connection begins with its parser already set.
        pipeline.parser = transport;

        try {
            pipeline.start();

        } catch (IOException ioe) {
            Timber.d(ioe, "failed to initialize", new Object[0]);
            // On failure pipeline and transport stay assigned, but initCount is not raised, so
            // isInitialized() stays false.
            return false;
        }

        Assert.isTrue(null, 0 == initCount);
        // Reached only after start() returned without an IOException.
        initCount++;

        return true;
    }

    /**
     * Selects the active display and registers it in session.
     *
     * @return returns true on success, false on error.
     */
    public static boolean selectDisplay() {

        // no display selected yet
        DisplayInfo info = null;

        // loops through display list and finds selected screen to show
        for (int i = 0; i < displays.displayCount; i++) {
            // The first display with selected == 1 wins; later flagged entries are ignored.
            boolean isFlagMatch = displays.displays[i].selected == 1;
            if (isFlagMatch) {
                info = i < displays.displayCount ? displays.displays[i] : null;
                break;
            }
        }
        // Assigned even when nothing matched, so a previous selection is cleared to null.
        activeDisplay = info;

        if (activeDisplay == null) {
            Timber.w("failed to find display to render", new Object[0]);
            return false;
        }

        return true;
    }

    /**
     * Returns a locally translated string.
     *
     * @param code matching translation code for lang.xml
     * @return translated string
     */
    public static String translate(String code) {
        return Session.translate(code, null, null);
    }

    /**
     * Returns a locally translated string, optionally with a replaced matched sub string.
     *
     * @param code    matching translation code for lang.xml
     * @param match   substring to be replaced
     * @param replace the replacement substring
     * @return translated string
     */
    public static String translate(String code, String match, String replace) {

        // no translation table provided
        if (languages == null) {
            // Without a table or a config, the code itself serves as the text.
            return code;
        }

        if (display == null) {
            return code;
        }

        // translated string
        String str = null;

        // matches language to be set accordingly
        if (display.getLanguage().compareToIgnoreCase("ko") == 0) {

            // sets to korean
            LanguageTable.Language lang = languages.languageMap.get("korean");
            if (lang != null) {
                Assert.isTrue(null, "korean".equals(lang.name));
                str = lang.strings.get(code);
            }

        } else if (display.getLanguage().compareToIgnoreCase("zh") == 0) {
            // sets to chinese

            LanguageTable.Language lang = languages.languageMap.get("chinese");
            if (lang != null) {
                Assert.isTrue(null, "chinese".equals(lang.name));
                str = lang.strings.get(code);
            }

        } else {

            // sets to english
            LanguageTable.Language lang = languages.languageMap.get("english");
            if (lang != null) {
                Assert.isTrue(null, "english".equals(lang.name));
                str = lang.strings.get(code);
            }
        }

        // if language is not found, returns the argument itself
        if (str == null) {
            // Falls back to the code when the language table or the code entry is absent.
            return code;
        }

        // returns language found
        if (match == null) {
            return str;
        }

        // Replaces every literal occurrence, e.g. "%d files" with match "%d" and replace "3" gives
        // "3 files". replace must not be null when match is given.
        return str.replace(match, replace);
    }
}
