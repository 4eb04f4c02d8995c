package app.billing.update;

import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.support.api.client.Status;

/**
 * Failure end of the purchase-intent request, after which no further request follows.
 */
public class PurchaseIntentFailureListener implements c.d.f.a.d_2 {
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
