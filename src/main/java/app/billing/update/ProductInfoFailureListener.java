package app.billing.update;

import com.huawei.hms.iap.IapApiException;

public class ProductInfoFailureListener implements c.d.f.a.d_2 {
    public ProductInfoFailureListener(IapManager iapManager) {
    }

    /**
     * Only IapApiException failures are logged, with code and message. Other exceptions are
     * ignored, and the purchase chain stops here.
     */
    @Override
    public void onFailure(Exception e) {
        if (e instanceof IapApiException) {
            IapApiException apiException = (IapApiException)e;
            int returnCode = apiException.getStatusCode();
            String errMsg = apiException.getMessage();
            j.a.a_2.d.b("obtainProductInfo Failed Code : " + returnCode);
            j.a.a_2.d.b("obtainProductInfo Failed Message : " + errMsg);
        }
    }
}
