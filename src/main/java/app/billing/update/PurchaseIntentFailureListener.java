/*
 * Failure end of the purchase-intent step. For an IapApiException it reads the status and code; no
 * other action is taken, and other exception types are ignored.
 */
package app.billing.update;

import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hmf.tasks.OnFailureListener;

public class PurchaseIntentFailureListener implements OnFailureListener {
    public PurchaseIntentFailureListener(IapManager iapManager) {
    }

    @Override
    public void onFailure(Exception e) {
        if (e instanceof IapApiException) {
            IapApiException apiException = (IapApiException)e;
            Status status = apiException.getStatus();
            int returnCode = apiException.getStatusCode();
        }
    }
}
