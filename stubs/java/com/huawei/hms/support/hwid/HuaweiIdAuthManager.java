// Stand-in for the HMS account SDK, which no registry serves: sign-in through the sign-in screen's result.
package com.huawei.hms.support.hwid;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

/**
 * The sign-in screen's result Intent carries the account in the string extras "openId" and
 * "displayName". The last account read from such an Intent stays signed in for silent sign-in.
 */
public class HuaweiIdAuthManager {
    /** Status code of a sign-in with no account. */
    static final int NOT_SIGNED_IN = 1;

    static AuthHuaweiId signedIn;

    public static HuaweiIdAuthService getService(Activity activity, HuaweiIdAuthParams params) {
        // The activity and params are ignored here, while HMS binds the service to them.
        return new HuaweiIdAuthService();
    }

    /**
     * Succeeds with the account in the extras and keeps it as signed in. A null Intent or one
     * without "openId" fails with an ApiException.
     */
    public static Task<AuthHuaweiId> parseAuthResultFromIntent(Intent intent) {
        if (intent == null || intent.getStringExtra("openId") == null) {
            return Task.forException(new ApiException(new Status(NOT_SIGNED_IN)));
        }
        signedIn = new AuthHuaweiId(intent.getStringExtra("openId"), intent.getStringExtra("displayName"));
        return Task.forResult(signedIn);
    }
}
