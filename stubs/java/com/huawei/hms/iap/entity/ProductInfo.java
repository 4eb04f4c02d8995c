// Stand-in for the HMS IAP SDK, which no registry serves: one product's details.
package com.huawei.hms.iap.entity;

public class ProductInfo {
    private final String price;

    public ProductInfo(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
