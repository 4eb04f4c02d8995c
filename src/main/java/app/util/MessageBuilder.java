/*
 * Stateless static helpers that mostly join or append strings, some also logging the result
 * through HMSLog; a StringBuilder passed in is changed in place.
 */
package app.util;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;


import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.support.log.HMSLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class MessageBuilder {
    /**
     * Appends the error code to sb, logs the whole builder under tag str at info level, and
     * returns the status code, not the error code.
     */
    public static int logErrorCode(ResponseErrorCode errorStatus, StringBuilder sb, String str) {
        sb.append(errorStatus.getErrorCode());
        HMSLog.i(str, sb.toString());
        return errorStatus.getStatusCode();
    }

    public static int addLength(String str, int i2) {
        // String.valueOf turns null into "null", so a null str adds 4, e.g. addLength(null, 2)
        // returns 6.
        return String.valueOf(str).length() + i2;
    }

    public static Integer readInt(ByteBuffer byteBuffer, ByteOrder byteOrder) {
        // Sets the buffer's byte order before reading, and that order stays on the buffer
        // afterwards; the read advances the position by 4.
        return Integer.valueOf(byteBuffer.order(byteOrder).getInt());
    }

    public static String joinStrings(int i2, String str, String str2, String str3) {
        // i2 is only the builder's starting capacity; the result is str, str2 and str3 joined
        // whatever its value.
        return new StringBuilder(i2).append(str).append(str2).append(str3).toString();
    }

    public static String appendExceptionLabel(RecyclerView recyclerView, StringBuilder sb) {
        sb.append(" ").append(recyclerView).append(", adapter:").append(recyclerView.getAdapter()).append(", layout:").append(recyclerView.getLayoutManager()).append(", context:").append(recyclerView.getContext());
        return sb.toString();
    }

    public static String formatFragment(String str, Fragment fragment, String str2) {
        return str + fragment + str2;
    }

    public static String concat(String str, String str2) {
        return str + str2;
    }

    public static String concatAll(String str, String str2, String str3) {
        return str + str2 + str3;
    }

    public static String appendBoth(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    public static String appendPosition(XmlPullParser xmlPullParser, StringBuilder sb, String str) {
        sb.append(xmlPullParser.getPositionDescription());
        sb.append(str);
        return sb.toString();
    }

    public static StringBuilder putAndStart(int i2, Map map, Object clientCallback, String str) {
        // Stores clientCallback under the boxed key i2, replacing any earlier entry for that key,
        // then starts a new builder with str.
        map.put(Integer.valueOf(i2), clientCallback);
        return new StringBuilder().append(str);
    }

    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }

    public static void logException(Exception exc, StringBuilder sb, String str) {
        sb.append(exc.getMessage());
        HMSLog.e(str, sb.toString());
    }

    public static void logInfo(String str, int i2, String str2) {
        // Note the order: str2 is the log tag and the message is str followed by i2.
        HMSLog.i(str2, str + i2);
    }

    public static String concatInt(String str, int i2) {
        return str + i2;
    }
}
