/*
 * Second step of the purchase chain. When the product query succeeds, it logs the first product's
 * price, then asks the IAP client for a purchase intent for the same product id and price type.
 * The resulting task is handed to the purchase-intent listeners, which reach the Activity through
 * the manager's activity field.
 */
package app.billing.update;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;

import java.util.List;
import timber.log.Timber;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.OnFailureListener;

public class ProductInfoSuccessListener implements OnSuccessListener<ProductInfoResult> {
    public final IapManager manager;
    public final String productId;

    public ProductInfoSuccessListener(IapManager manager, String productId) {
        this.manager = manager;
        this.productId = productId;
    }

    @Override
    public void onSuccess(ProductInfoResult result) {
        Timber.i("obtainProductInfo success");
        List<ProductInfo> productList = result.getProductInfoList();
        // Needs at least one product in the result. An empty list throws IndexOutOfBoundsException
        // here, before any purchase intent is requested.
        Timber.i("obtainProductInfo price : " + productList.get(0).getPrice());
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productId);
        req.setPriceType(IapManager.IAP_PRICE_TYPE);
        Task<PurchaseIntentResult> task = Iap.getIapClient(manager.activity).createPurchaseIntent(req);
        task.addOnSuccessListener(new PurchaseIntentSuccessListener(manager));
        task.addOnFailureListener(new PurchaseIntentFailureListener(manager));
    }
}
