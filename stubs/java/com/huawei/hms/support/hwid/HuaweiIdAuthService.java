// Stand-in for the HMS account SDK, which no registry serves: sign-in service.
package com.huawei.hms.support.hwid;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

public class HuaweiIdAuthService {
    HuaweiIdAuthService() {
    }

    /** Succeeds with the last signed-in account, or fails with an ApiException if there is none. */
    public Task<AuthHuaweiId> silentSignIn() {
        // Unlike HMS, there is no check with HMS Core: only the account that
        // parseAuthResultFromIntent kept counts.
        AuthHuaweiId account = HuaweiIdAuthManager.signedIn;
        if (account == null) {
            return Task.forException(new ApiException(new Status(HuaweiIdAuthManager.NOT_SIGNED_IN)));
        }
        return Task.forResult(account);
    }

    /** The Intent that opens the sign-in screen. */
    public Intent getSignInIntent() {
        return new Intent("com.huawei.hms.account.SIGN_IN");
    }
}
