/*
 * A Timber tree that writes messages to rotating text files in the app's external files directory.
 * The constructor builds a static java.util.logging Logger with a timestamping FileHandler and
 * maps the configured Android log level to a logging Level. isLoggable filters messages by Android
 * priority, and log formats each one with its level, process and thread ids. When setup fails,
 * logger stays null and log drops messages.
 */
package app.log;

import android.annotation.SuppressLint;
import android.app.Application;

import app.engine.Session;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import timber.log.Timber;
import core.common.debug.check.assertion.Assert;

/**
 * Writes log messages to a log file
 */
public class FileLogger extends Timber.Tree {

    /**
     * Shared by the formatter, which resets this to the current time before formatting each
     * record.
     */
    public final static Date lastDate = new Date();
    public final static SimpleDateFormat dateFormat
            = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]", Locale.getDefault());

    public static FileHandler fileHandler;
    public static Logger logger;

    public final int level;

    @SuppressLint("LogNotTimber")
    public FileLogger(Application application) {
        // Requires external storage to be available: getExternalFilesDir can return null, and this
        // line then throws.
        final String filesDirPath = application.getExternalFilesDir(null).getAbsolutePath();
        // Session.display must already be set, because the level and other settings come from it.
        Assert.isTrue(null, Session.display != null);
        this.level = Session.display.logLevel;
        try {
            // %g becomes generation 0 or 1. Each file holds up to 10 MiB, two files rotate, and
            // the handler appends across restarts, so about 20 MiB at most is kept.
            fileHandler = new FileHandler(filesDirPath + File.separator + "TwomonSE-%g.log.txt",
                    1024 * 1024 * 10, 2, true);
            fileHandler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    lastDate.setTime(System.currentTimeMillis());
                    // No newline is added here, because log() puts one at the end of each message.
                    return dateFormat.format(lastDate) + record.getMessage();
                }
            });

            logger = Logger.getLogger(FileLogger.class.getName());
            logger.addHandler(fileHandler);

            // Maps Android priorities to logging levels; for example WARN maps to INFO.
            switch (level) {
                case android.util.Log.VERBOSE:
                    logger.setLevel(Level.FINER);
                    break;
                case android.util.Log.DEBUG:
                    logger.setLevel(Level.FINE);
                    break;
                case android.util.Log.INFO:
                    logger.setLevel(Level.CONFIG);
                    break;
                case android.util.Log.WARN:
                    logger.setLevel(Level.INFO);
                    break;
                case android.util.Log.ERROR:
                    logger.setLevel(Level.WARNING);
                    break;
                case android.util.Log.ASSERT:
                    logger.setLevel(Level.SEVERE);
                    break;
                // Any level outside VERBOSE..ASSERT lets everything through.
                default:
                    logger.setLevel(Level.FINEST);
                    break;
            }
            // Records go only to the file handler, not to handlers of parent loggers.
            logger.setUseParentHandlers(false);
        } catch (IOException exception) {
            // If the handler cannot be created, logger is not assigned here, so log() keeps
            // returning early unless an earlier instance set it.
            exception.printStackTrace();
        }
    }

    /**
     * Compares Android priorities directly. With level 4 (INFO), DEBUG (3) is dropped and WARN (5)
     * passes.
     */
    @Override
    public boolean isLoggable(String tag, int priority) {
        return priority >= level;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void log(int priority, String tag, String message, Throwable t) {
        if (logger == null) {
            return;
        }
        String textLevel;
        switch (priority) {
            case android.util.Log.VERBOSE:
                textLevel = "VERBOSE";
                break;
            case android.util.Log.DEBUG:
                textLevel = "DEBUG";
                break;
            case android.util.Log.INFO:
                textLevel = "INFO";
                break;
            case android.util.Log.WARN:
                textLevel = "WARN";
                break;
            case android.util.Log.ERROR:
                textLevel = "ERROR";
                break;
            case android.util.Log.ASSERT:
                textLevel = "ASSERT";
                break;
            default:
                textLevel = "UNKNOWN";
                break;
        }
        final int processId = android.os.Process.myPid();
        final int threadId = android.os.Process.myTid();
        // Logging at the logger's own level means every record passes the logger's check, so all
        // filtering happens in isLoggable. For example, WARN from pid 100, tid 101 gives
        // "[GENERAL:WARN][100:101] msg" followed by a newline.
        Level defaultLevel = logger.getLevel();
        logger.log(defaultLevel, String.format("[GENERAL:%s][%d:%d] %s\n",
                textLevel, processId, threadId, message));
    }
}
