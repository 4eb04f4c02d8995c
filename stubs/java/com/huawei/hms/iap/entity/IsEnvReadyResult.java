// Stand-in for the HMS IAP SDK, which no registry serves: answer to the billing environment check.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class IsEnvReadyResult {
    private final Status status;

    public IsEnvReadyResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
