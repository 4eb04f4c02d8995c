// Stand-in for the HMS common SDK, which no registry serves: a failed call with its status.
package com.huawei.hms.common;

import com.huawei.hms.support.api.client.Status;

public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    protected final Status status;

    public ApiException(Status status) {
        super("status " + status.getStatusCode());
        this.status = status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}
