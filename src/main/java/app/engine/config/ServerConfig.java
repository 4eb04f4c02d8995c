package app.engine.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;

import app.log.LogSetup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import app.util.MessageBuilder;

/**
 * Values come from built-in defaults, then preferences, then override.json in the app's external
 * files directory.
 */
public class ServerConfig {

    public enum BuildMode {
        DEBUG,
        RELEASE
    }

    // defines the level this build is set to
    public final BuildMode buildMode;

    // trial license state
    public int trialLicensed;
    // trial purchase time
    public long trialPurchaseTime;
    // license state
    public int licensed;
    // open id stored in preferences
    public String hwOpenId;
    // encoding level
    public int encodeMode = 0;
    // determines whether to use mediacodec or not, = false -> not using
    public boolean useMediaCodec = false;
    // language
    public final Locale locale;
    // user specific id
    public String uuid;

    // customizable parameters for server monitoring settings

    // connection timer
    public int connectionTimeout;

    // keep alive timer
    public int keepAliveTimeout;
    // maximum retry count
    public int keepAliveRetries;
    // frame queue period
    public int frameQueuePeriod;

    // default log level
    public int logLevel;

    // default level taken from the log setup
    public int defaultLevel;

    // notice url
    public String noticeUrl = "https://www.vendor.example/product/notice/notice.xml";

    // address probed to decide whether the network is online
    public String networkCheckHost = "8.8.8.8";
    public int networkCheckPort = 53;

    // boolean value for FPS UI
    public boolean showFpsView;

    // virtual display resolution (width, height)
    public Point virtualResolution;

    // log of applied overrides
    public StringBuffer log;

    // protocol version
    public static int protocolVersion = 13;

    // persistent storage
    public final SharedPreferences prefs;

    public ServerConfig(Application app) {
        // initializes persistent storage
        prefs = app.getSharedPreferences("com.jalvalio.ntwomon.preference", Context.MODE_PRIVATE);

        // sets unique user identifier
        uuid = prefs.getString("UUID", null);

        // reads licensing info from persistent storage
        this.hwOpenId = prefs.getString("HW_OPEN_ID", null);
        // 2 is the state reported when nothing was stored.
        this.licensed = prefs.getInt("HW_LICENSED", 2);
        prefs.getLong("HW_PURCHASE_TIMESTEMP", Long.MIN_VALUE);

        // initializes trial plan info
        this.trialLicensed = prefs.getInt("HW_TRIAL_LICENSED", 2);
        // Long.MIN_VALUE marks a time that was never stored.
        this.trialPurchaseTime = prefs.getLong("HW_TRIAL_PURCHASE_TIMESTEMP", Long.MIN_VALUE);

        // getLocales() exists from API 24 (N); older releases only have the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.locale = app.getResources().getConfiguration().getLocales().get(0);

        } else {
            this.locale = app.getResources().getConfiguration().locale;
        }

        // connection timer
        connectionTimeout = 20000;

        // keep alive parameters
        keepAliveTimeout = 500;
        keepAliveRetries = 10;
        frameQueuePeriod = 100;

        // default log level
        logLevel = 4;
        // Read once here, so later changes to LogSetup.logLevel are not seen.
        defaultLevel = LogSetup.logLevel;

        // FPS view
        showFpsView = false;

        // development mode of current ServerConfig object
        this.buildMode = BuildMode.RELEASE;

        // Created before the try, so the catch can append the exception message.
        log = new StringBuffer();
        // overrides from the settings file
        try {

            // fetches settings set by file
            JSONObject obj = new JSONObject(readOverrideFile(app));

            // overrides virtual display resolution
            if (obj.has("virtual display resolution")) {
                // Both width and height are required. A missing one throws and ends all later
                // overrides.
                JSONObject dimen = obj.getJSONObject("virtual display resolution");
                this.virtualResolution = new Point(dimen.getInt("width"), dimen.getInt("height"));

                log.append("virtual display resolution: ");
                log.append("virtual display WxH -> ");
                log.append(virtualResolution.x);
                log.append(" x ");
                log.append(virtualResolution.y);
                log.append("\n");
            }

            // force set encode mode
            final Integer encodeMode = readInt(obj,
                    "force set encode mode",
                    "not override");
            if (encodeMode != null) {
                // The third readInt argument is only the old-value text for the log; it never
                // becomes a value.
                this.encodeMode = encodeMode;
            }

            // keep alive timeout
            final Integer keepAliveTimer = readInt(obj,
                    "keep alive check timeout",
                    String.valueOf(keepAliveTimeout));
            if (keepAliveTimer != null) {
                keepAliveTimeout = keepAliveTimer;
            }

            // set keep alive retries
            final Integer retryCount = readInt(obj,
                    "keep alive check max retry count",
                    String.valueOf(keepAliveRetries));
            if (retryCount != null) {
                keepAliveRetries = retryCount;
            }

            // frame queue count period
            final Integer frameQueuePeriod = readInt(obj,
                    "frame queue count period in ms",
                    String.valueOf(this.frameQueuePeriod));
            if (frameQueuePeriod != null) {
                this.frameQueuePeriod = frameQueuePeriod;
            }

            // set connection timer
            final Integer timer = readInt(obj,
                    "max connection wait timer",
                    String.valueOf(connectionTimeout));
            if (timer != null) {
                connectionTimeout = timer;
            }

            // default log level
            final Integer level = readInt(obj,
                    "default log level",
                    String.valueOf(logLevel));
            if (level != null) {
                logLevel = level;
            }

            // override message protocol
            final Integer bypdProtocolVer = readInt(obj,
                    "bypd_override_message_protocol_version",
                    String.valueOf(13));
            if (bypdProtocolVer != null) {
                // protocolVersion is static, so this changes it for every instance. The logged old
                // value is always 13, not the current one.
                protocolVersion = bypdProtocolVer;
            }

            // mediacodec usage
            final Boolean codec = readBoolean(obj,
                    "force use mediacodec",
                    "force use mediacodec");
            if (codec != null) {
                useMediaCodec = codec;
            }

            // FPS view
            final Boolean fpsView = readBoolean(obj,
                    "show fps view",
                    String.valueOf(showFpsView));
            if (fpsView != null) {
                showFpsView = fpsView;
            }

            // override notice url
            String previousUrl = noticeUrl;
            // Shadows the field; the field changes only if the key exists.
            String noticeUrl = null;

            if (obj.has("bypd_longan_notice_url")) {

                noticeUrl = obj.getString("bypd_longan_notice_url");

                log.append("bypd_longan_notice_url");
                log.append(": ");
                log.append(previousUrl);
                log.append(" -> ");
                log.append(noticeUrl);
                log.append("\n");
            }

            // adds only available field
            if (noticeUrl != null) {
                this.noticeUrl = noticeUrl;
            }

            // network check address
            if (obj.has("network check host")) {
                log.append("network check host: ").append(networkCheckHost).append(" -> ");
                networkCheckHost = obj.getString("network check host");
                log.append(networkCheckHost).append("\n");
            }
            final Integer checkPort = readInt(obj,
                    "network check port",
                    String.valueOf(networkCheckPort));
            if (checkPort != null) {
                networkCheckPort = checkPort;
            }

        } catch (JSONException jsone) {
            // A missing or empty file gives "", which fails to parse and lands here. A wrongly
            // typed value also lands here, after the earlier overrides were already applied.
            log.append("there is no overriding settings. exception : ");
            log.append(jsone.getLocalizedMessage());
        }
    }

    /**
     * Reads a boolean value from JSONObject and logs the override.
     */
    public final Boolean readBoolean(JSONObject obj,
                                     String jsonKey,
                                     String defaultMessage)
            throws JSONException {
        if (obj.has(jsonKey)) {

            // Wrong types throw a JSONException that ends the constructor's override block.
            // Strings "true" and "false" are accepted.
            final Boolean value = obj.getBoolean(jsonKey);

            log.append(jsonKey);
            log.append(": ");
            log.append(defaultMessage);
            log.append(" -> ");
            log.append(value);
            log.append("\n");

            return value;
        }

        return null;
    }

    /**
     * Reads an integer value from JSONObject and logs the override.
     */
    public final Integer readInt(JSONObject obj,
                                 String jsonKey,
                                 String defaultMessage)
            throws JSONException {
        if (obj.has(jsonKey)) {

            // Numeric strings are accepted and fractions are truncated, e.g. 250.9 becomes 250.
            final Integer value = obj.getInt(jsonKey);

            log.append(jsonKey);
            log.append(": ");
            log.append(defaultMessage);
            log.append(" -> ");
            log.append(value);
            log.append("\n");

            return value;
        }

        return null;
    }

    /**
     * Reads the override file, if exists.
     *
     * @param app the app
     * @return result string, if file exists
     */
    public final String readOverrideFile(Application app) {

        String settingFilePath = app.getExternalFilesDir(null).getAbsolutePath() + "/override.json";
        File overridingFile = new File(settingFilePath);

        BufferedReader bufferedReader = null;
        StringBuffer resultBuffer = new StringBuffer();

        try {
            bufferedReader = new BufferedReader(new FileReader(overridingFile));

            // reads all the lines
            for (; ; ) {
                // Each line gets a trailing '\n'. A missing file yields an empty string.
                final String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }

                resultBuffer.append(line);
                resultBuffer.append('\n');
            }

        } catch (IOException ioe) {
            // a missing or unreadable file keeps what was read so far
        } finally {
            try {
                bufferedReader.close();
            } catch (Exception e) {
                // also covers a reader that was never opened
            }
        }

        return resultBuffer.toString();
    }

    /**
     * Updates the trial purchase time in persistent storage.
     *
     * @param purchaseTime time of when purchase was made
     */
    public void setTrialPurchaseTime(long purchaseTime) {

        // update the value
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("HW_TRIAL_PURCHASE_TIMESTEMP", purchaseTime).apply();
        // Read back after apply(); the in-memory preferences already hold the new value.
        this.trialPurchaseTime = prefs.getLong("HW_TRIAL_PURCHASE_TIMESTEMP", Long.MIN_VALUE);
    }

    /**
     * Updates the trial license state in persistent storage.
     *
     * @param isPurchased the trial license state
     */
    public void setTrialLicensed(int isPurchased) {

        // update the value
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("HW_TRIAL_LICENSED", isPurchased).apply();
        this.trialLicensed = prefs.getInt("HW_TRIAL_LICENSED", 2);
    }

    /**
     * Updates the purchase time in persistent storage.
     *
     * @param purchaseTime time of when purchase was made
     */
    public void setPurchaseTime(long purchaseTime) {

        // update the value
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("HW_PURCHASE_TIMESTEMP", purchaseTime).apply();
        prefs.getLong("HW_PURCHASE_TIMESTEMP", Long.MIN_VALUE);
    }

    /**
     * Updates the license state in persistent storage.
     *
     * @param isPurchased the license state
     */
    public void setLicensed(int isPurchased) {

        // update the value
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("HW_LICENSED", isPurchased).apply();
        this.licensed = prefs.getInt("HW_LICENSED", 2);
    }

    /**
     * Updates the dismissed notice content to the local storage.
     *
     * @param noticeText the text of notice that was dismissed
     */
    public void dismissNotice(String noticeText) {

        String value = null;

        // stores dismissed states to persistent storage
        value = prefs.getString("DISMISSED_NOTICES", null);

        if (value != null) {
            // joins the stored value and the new notice with a comma
            value = MessageBuilder.concatAll(value, ",", noticeText);

        } else {
            // The first dismissal is stored alone, with no leading comma; e.g. "a" then "b" gives
            // "a,b".
            value = noticeText;
        }

        // update the value
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("DISMISSED_NOTICES", value).apply();
    }

    /**
     * Returns the language code of the current locale.
     *
     * @return the language code
     */
    public String getLanguage() {
        // A lowercase language code such as "ko" or "zh", which Session.translate compares
        // against.
        return this.locale.getLanguage();
    }
}
