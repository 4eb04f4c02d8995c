/*
 * Last handler on the failure path of the product-info query. It logs the code and message of an
 * IapApiException; other exception types pass silently, and the IapManager argument is not kept.
 */
package app.billing.update;

import com.huawei.hms.iap.IapApiException;
import timber.log.Timber;
import com.huawei.hmf.tasks.OnFailureListener;

public class ProductInfoFailureListener implements OnFailureListener {
    public ProductInfoFailureListener(IapManager iapManager) {
    }

    @Override
    public void onFailure(Exception e) {
        if (e instanceof IapApiException) {
            IapApiException apiException = (IapApiException)e;
            int returnCode = apiException.getStatusCode();
            String errMsg = apiException.getMessage();
            Timber.e("obtainProductInfo Failed Code : " + returnCode);
            Timber.e("obtainProductInfo Failed Message : " + errMsg);
        }
    }
}
