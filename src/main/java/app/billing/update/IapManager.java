/*
 * Handles the HUAWEI ID sign-in and in-app purchase flows for the app, plus a trial-window check
 * and a signature check. startSignIn runs a NetworkCheckTask and then either launches the sign-in
 * screen or falls back to SignInCallback. A purchase is a chain of asynchronous tasks:
 * checkEnvAndProducts, then beginObtainProductInfo, then ProductInfoSuccessListener, then
 * PurchaseIntentSuccessListener, which opens the payment screen. Each listener reaches the
 * Activity through the shared activity field. verifySignature checks an RSA SHA-256 signature
 * against a public key embedded in the code.
 */
package app.billing.update;

import android.app.Activity;
import android.text.format.DateUtils;

import app.engine.Session;
import app.engine.config.ServerConfig;
import app.net.socket2.NetworkCheckTask;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.log.common.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import timber.log.Timber;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.OnFailureListener;
import app.billing.LicenseCheckListener;

public class IapManager {
    /**
     * Request code for the sign-in result. It differs from the purchase request code 33276 in
     * PurchaseIntentSuccessListener, so the two activity results can be told apart.
     */
    private static final int APP_IAP_SIGN_IN = 33275;
    /**
     * The product query and the purchase intent both use this price type, so the purchase refers
     * to the same kind of product that was queried.
     */
    static final int IAP_PRICE_TYPE = 1;

    /**
     * Public because every purchase-chain listener reads it to get the IAP client and to launch
     * screens.
     */
    public Activity activity;

    public IapManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Both callbacks must be set before execute, because doInBackground asserts that neither is
     * null. The listener is used only on the offline path.
     */
    public void startSignIn(LicenseCheckListener listener) {
        NetworkCheckTask connection = new NetworkCheckTask();
        connection.onOnline = new NetworkCheckTask.NetworkCallback() {
            @Override
            public void run() {
                Timber.i("network is on");
                // Requests an ID token along with the default sign-in parameters. The result comes
                // back to the activity under APP_IAP_SIGN_IN.
                final HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                        .setIdToken().createParams();
                activity.startActivityForResult(HuaweiIdAuthManager.getService(activity, authParams).getSignInIntent(), APP_IAP_SIGN_IN);
            }
        };
        connection.onOffline = new SignInCallback(this, listener);
        connection.execute(activity);
    }

    /**
     * Active only when trialLicensed is 1 and now lies strictly between one day before
     * trialPurchaseTime and four days after it. For example, a time 3 days after purchase gives
     * true, while exactly 4 days after gives false.
     */
    public boolean isTrialActive() {
        final ServerConfig config = Session.display;
        final int trialLicensed = config.trialLicensed;
        final long trialPurchaseTime = config.trialPurchaseTime;
        final long currentTime = System.currentTimeMillis();
        return currentTime > (trialPurchaseTime - DateUtils.DAY_IN_MILLIS)
                && currentTime < (trialPurchaseTime + (4 * DateUtils.DAY_IN_MILLIS))
                && trialLicensed == 1;
    }

    /**
     * Only status code 0 continues to the product query. Any other code, or a failed task, is only
     * logged here.
     */
    public void checkEnvAndProducts(String productId) {
        Task<IsEnvReadyResult> task = Iap.getIapClient(activity).isEnvReady();
        task.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                // Obtain the execution result.
                int returnCode = result.getStatus().getStatusCode();
                Timber.i("isEnvReady Status Code : " + returnCode);
                if (returnCode == 0) {
                    beginObtainProductInfo(productId);
                }
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException)e;
                    int returnCode = apiException.getStatusCode();
                    String errMsg = apiException.getMessage();
                    Timber.e("isEnvReady Failed Code : " + returnCode);
                    Timber.e("isEnvReady Failed Message : " + errMsg);
                    Status status = apiException.getStatus();
                    // For code 60050 the status's resolution is queried; other codes fall through
                    // to the status code read.
                    if (status.getStatusCode() == 60050) {
                        status.hasResolution();
                    } else {
                        status.getStatusCode();
                    }
                }

            }
        });
    }

    /**
     * Wraps the single id in a list, because the request takes a list of ids. Its callbacks carry
     * the chain on to the purchase intent.
     */
    private void beginObtainProductInfo(String productId) {
        ArrayList<String> productIdList = new ArrayList<>();
        productIdList.add(productId);
        ProductInfoReq req = new ProductInfoReq();
        req.setPriceType(IAP_PRICE_TYPE);
        req.setProductIds(productIdList);
        Task<ProductInfoResult> task = Iap.getIapClient(activity).obtainProductInfo(req);
        task.addOnSuccessListener(new ProductInfoSuccessListener(this, productId));
        task.addOnFailureListener(new ProductInfoFailureListener(this));
    }

    /**
     * Returns false for a null signature and for checked exceptions such as an invalid key or a
     * bad signature. Runtime exceptions, including a NullPointerException from a null data,
     * propagate. The data is hashed as UTF-8 bytes.
     */
    public boolean verifySignature(String data, String signature) {
        if (signature == null) {
            return false;
        }
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // Base64 text of an X.509-encoded RSA public key, as required by the
            // X509EncodedKeySpec it is decoded into.
            String key = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAn2htDeMyQhThjxGBzLwyGPzzltH3drtjlnWSbr6eFM6F8jqbc/evGTLMImZM05BTRt77O/R7uLwzbLEvVwuyY6M2MBk1K1P5MDCif9wyud4wgvFLQklOnCNq4ycfc3Nb8KP+rf0WlQ0LEXZbnz9jTVcM8JJBf5F0QbQrJYu9kRlyKXdyUNSER5jKyNe2oiOVlhKxtJFYNcrkk9crRXd8TE2V0+f0OEUnQWvhENlq5A2D7+AUV31U/dltEpo52dCVyzWvcdLs2dLLY31wlzUaPNU+sReK1nlQDRgBHfuoUhajfbvAZfgmS6aw7hxrKSv3UGr96qxGY/+/LkvKnv52bCbrinJ+wKi8cKPu/dr8WPgeX5drd9Ax/QdX0gCK9QOyyFcd6TVavUWvbX4oxP7+O2aQBHW5JMt6HUbkouGZPvcLK6oN6vtq7stkQTUnd//2YEjOdfBM0CyfoxFK4SLeQ3tT3/dbq3e50ZsLGbi2RJLDZB0mO2DOqnia2JoVsgLVAgMBAAE=";
            byte[] keyBytes = Base64.decode(key);
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature signatureStore = Signature.getInstance("SHA256WithRSA");
            signatureStore.initVerify(publicKey);
            signatureStore.update(data.getBytes(StandardCharsets.UTF_8));
            boolean isVerified = signatureStore.verify(Base64.decode(signature));
            return isVerified;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
