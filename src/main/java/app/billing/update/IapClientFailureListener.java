package app.billing.update;

import com.jalvalio.ntwomon.MainActivity;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hms.iap.IapApiException;

import j.a.a_2;

/**
 * Logs why the owned-purchase query failed and always asks the handler to retry. The owner is
 * accepted but not kept.
 */
public class IapClientFailureListener implements OnFailureListener {

    public final LicenseHandler handler;

    public IapClientFailureListener(IapManager owner, LicenseHandler handler) {

        this.handler = handler;
    }

    @Override
    public void onFailure(Exception e) {
        String msg;
        Object[] objs;
        // IapApiException carries a status code worth logging. Other exceptions log only their
        // message, which may be null.
        if (e instanceof IapApiException) {
            IapApiException apiException = (IapApiException) e;
            int returnCode = apiException.getStatusCode();
            String errMsg = apiException.getMessage();
            msg = "getIapClient Failed Code : " + returnCode;
            objs = new Object[0];
            a_2.d.b(msg, objs);
            msg = "getIapClient Failed Message : " + errMsg;
            objs = new Object[0];
            a_2.d.b(msg, objs);
        } else {
            msg = new StringBuilder("Other Failed : ").append(e.getMessage()).toString();
            objs = new Object[0];
            a_2.d.b(msg, objs);
        }
        ((MainActivity.LicenseCallback)this.handler).retryLicenseCheck();
    }
}
