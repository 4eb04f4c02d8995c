// Stand-in for the HMS tasks SDK, which no registry serves: failure callback of a Task.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
