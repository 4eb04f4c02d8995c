/*
 * A Timber DebugTree subclass holding a 12-hour timestamp format and a static log level that
 * starts at -1.
 */
package app.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import timber.log.Timber;

public class LogSetup extends Timber.DebugTree {
    private static final Date lastDate = new Date();
    private static final SimpleDateFormat simpleDateFormat
            = new SimpleDateFormat("[yyyy-MM-dd hh:mm:ss.SSS]", Locale.getDefault());

    public static int logLevel = -1;
}
