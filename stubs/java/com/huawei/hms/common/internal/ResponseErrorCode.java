// Stand-in for the HMS common SDK, which no registry serves: a response carrying error and status codes.
package com.huawei.hms.common.internal;

public interface ResponseErrorCode {
    int getErrorCode();

    int getStatusCode();
}
