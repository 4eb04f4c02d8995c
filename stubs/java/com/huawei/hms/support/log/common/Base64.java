// Stand-in for the HMS base SDK, which no registry serves: Base64 decoding through android.util.Base64.
package com.huawei.hms.support.log.common;

public class Base64 {
    /** Decodes standard Base64 text; throws IllegalArgumentException on bad input. */
    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }
}
