// Stand-in for the HMS IAP SDK, which no registry serves: a billing client that answers unpaid.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing client with no store behind it: the environment is ready, nothing is owned, and a
 * purchase is cancelled unless the result intent says otherwise.
 */
public class IapClient {
    /** Return code of a cancelled purchase. */
    private static final int CANCELLED = 60000;
    /** Price given for every product. */
    private static final String PRICE = "1.00";

    IapClient() {
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        // Always ready here, whereas the HMS check can fail, for instance when no account is
        // signed in.
        return Task.forResult(new IsEnvReadyResult(new Status(0)));
    }

    /** One product per requested id, each with the plain price. */
    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> products = new ArrayList<>();
        // Product ids are only counted; unlike HMS, no product carries its id, name or currency.
        for (int i = 0; i < req.getProductIds().size(); i++) {
            products.add(new ProductInfo(PRICE));
        }
        return Task.forResult(new ProductInfoResult(products));
    }

    /** A purchase intent with no screen to show. */
    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        // HMS puts a resolution for the purchase screen in this status; here the status has none.
        return Task.forResult(new PurchaseIntentResult(new Status(0)));
    }

    /** Nothing is owned: both lists are empty. */
    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        return Task.forResult(new OwnedPurchasesResult(new ArrayList<String>(), new ArrayList<String>()));
    }

    /**
     * Reads the extras "returnCode", "inAppPurchaseData" and "inAppDataSignature". Without a
     * "returnCode" extra the purchase counts as cancelled.
     */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent intent) {
        return new PurchaseResultInfo(intent.getIntExtra("returnCode", CANCELLED),
                intent.getStringExtra("inAppPurchaseData"),
                intent.getStringExtra("inAppDataSignature"));
    }
}
