package app.billing.update;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;

import java.util.List;

public class ProductInfoSuccessListener implements c.d.f.a.e_2<ProductInfoResult> {
    public final IapManager manager;
    public final String productId;

    public ProductInfoSuccessListener(IapManager manager, String productId) {
        this.manager = manager;
        this.productId = productId;
    }

    /**
     * The price is logged from the first product, so the list must not be empty. The purchase
     * intent uses the requested productId, not the returned product, and the same price type as
     * the query.
     */
    @Override
    public void onSuccess(ProductInfoResult result) {
        j.a.a_2.d.c("obtainProductInfo success");
        List<ProductInfo> productList = result.getProductInfoList();
        j.a.a_2.d.c("obtainProductInfo price : " + productList.get(0).getPrice());
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productId);
        req.setPriceType(IapManager.IAP_PRICE_TYPE);
        c.d.f.a.f_2<PurchaseIntentResult> task = Iap.getIapClient(manager.activity).createPurchaseIntent(req);
        task.a(new PurchaseIntentSuccessListener(manager));
        task.a(new PurchaseIntentFailureListener(manager));
    }
}
