// Stand-in for the HMS IAP SDK, which no registry serves: query for owned purchases.
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {
    private int priceType;

    public void setPriceType(int priceType) {
        // Nothing reads it here.
        this.priceType = priceType;
    }
}
