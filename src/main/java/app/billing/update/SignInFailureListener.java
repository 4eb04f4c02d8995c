/*
 * Handles a failed account sign-in. An ApiException has its status code logged and starts sign-in
 * again through the owner with the same handler. Any other exception ends the attempt by asking
 * the license callback to post its result.
 */
package app.billing.update;

import com.jalvalio.ntwomon.MainActivity;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hms.common.ApiException;
import timber.log.Timber;
import app.billing.LicenseCheckListener;


public class SignInFailureListener implements OnFailureListener {

    public final IapManager owner;
    public final LicenseCheckListener handler;


    public SignInFailureListener(IapManager owner, LicenseCheckListener handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void onFailure(Exception e) {
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException)e;
            String msg = new StringBuilder("sign failed status : ").append(apiException.getStatusCode()).toString();
            Object[] objs = new Object[0];
            Timber.i(msg, objs);
            this.owner.startSignIn(this.handler);
        } else {
            ((MainActivity.LicenseCallback)this.handler).postLicenseResult();
        }

    }
}
