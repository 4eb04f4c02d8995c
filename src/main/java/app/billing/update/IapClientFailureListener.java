/*
 * Logs why fetching owned purchases from the IAP client failed, then asks the license callback to
 * retry the license check. An IapApiException has its status code and its message logged as two
 * separate entries, while any other exception has only its message logged. The handler is cast to
 * MainActivity.LicenseCallback without a check, so it must be one, and the owner argument is not
 * kept.
 */
package app.billing.update;

import com.jalvalio.ntwomon.MainActivity;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hms.iap.IapApiException;
import timber.log.Timber;
import app.billing.LicenseCheckListener;


public class IapClientFailureListener implements OnFailureListener {

    public final LicenseCheckListener handler;

    public IapClientFailureListener(IapManager owner, LicenseCheckListener handler) {

        this.handler = handler;
    }

    @Override
    public void onFailure(Exception e) {
        String msg;
        Object[] objs;
        if (e instanceof IapApiException) {
            IapApiException apiException = (IapApiException) e;
            int returnCode = apiException.getStatusCode();
            String errMsg = apiException.getMessage();
            msg = "getIapClient Failed Code : " + returnCode;
            objs = new Object[0];
            Timber.e(msg, objs);
            msg = "getIapClient Failed Message : " + errMsg;
            objs = new Object[0];
            Timber.e(msg, objs);
        } else {
            msg = new StringBuilder("Other Failed : ").append(e.getMessage()).toString();
            objs = new Object[0];
            Timber.e(msg, objs);
        }
        ((MainActivity.LicenseCallback)this.handler).retryLicenseCheck();
    }
}
