// Stand-in for the HMS IAP SDK, which no registry serves: owned purchases, each with its signature.
package com.huawei.hms.iap.entity;

import java.util.List;

/**
 * Purchase JSON texts and their signatures, index-aligned.
 */
public class OwnedPurchasesResult {
    private final List<String> inAppPurchaseDataList;
    private final List<String> inAppSignature;

    public OwnedPurchasesResult(List<String> inAppPurchaseDataList, List<String> inAppSignature) {
        this.inAppPurchaseDataList = inAppPurchaseDataList;
        this.inAppSignature = inAppSignature;
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public List<String> getInAppSignature() {
        return inAppSignature;
    }
}
