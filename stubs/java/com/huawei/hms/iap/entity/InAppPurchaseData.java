// Stand-in for the HMS IAP SDK, which no registry serves: one purchase, read from its JSON text.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the keys "productId", "purchaseState", "purchaseTime" and "developerPayload". A missing
 * purchaseState reads as -1, which is not the owned state 0.
 */
public class InAppPurchaseData {
    private final String productId;
    private final int purchaseState;
    private final long purchaseTime;
    private final String developerPayload;

    public InAppPurchaseData(String json) throws JSONException {
        // Only four keys are read, whereas the HMS class also gives the order id and purchase
        // token.
        JSONObject object = new JSONObject(json);
        productId = object.optString("productId", null);
        purchaseState = object.optInt("purchaseState", -1);
        purchaseTime = object.optLong("purchaseTime", 0L);
        developerPayload = object.optString("developerPayload", null);
    }

    public String getProductId() {
        return productId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
