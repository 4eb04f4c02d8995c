// Stand-in for the HMS account SDK, which no registry serves: builder of sign-in options.
package com.huawei.hms.support.hwid.request;

public class HuaweiIdAuthParamsHelper {
    private final HuaweiIdAuthParams params;

    public HuaweiIdAuthParamsHelper(HuaweiIdAuthParams params) {
        this.params = params;
    }

    /** Changes nothing: the stand-in issues no ID tokens. */
    public HuaweiIdAuthParamsHelper setIdToken() {
        return this;
    }

    public HuaweiIdAuthParams createParams() {
        // Returns the given instance itself; HMS builds new params.
        return params;
    }
}
