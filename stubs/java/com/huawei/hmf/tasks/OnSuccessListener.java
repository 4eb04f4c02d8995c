// Stand-in for the HMS tasks SDK, which no registry serves: success callback of a Task.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
