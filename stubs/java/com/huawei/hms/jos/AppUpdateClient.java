// Stand-in for the HMS game/app services SDK, which no registry serves: an update check that finds no upgrade.
package com.huawei.hms.jos;

import android.content.Context;
import android.content.Intent;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class AppUpdateClient {
    /** Value of the "status" extra when there is no upgrade. */
    private static final int NO_UPGRADE_INFO = 3;

    AppUpdateClient() {
    }

    /**
     * There is no store to ask, so the callback is told at once, on the calling thread, that there
     * is no upgrade: an Intent whose int extra "status" is 3.
     */
    public void checkAppUpdate(Context context, CheckUpdateCallBack callback) {
        // The context is ignored and no request is sent, whereas HMS asks the store in the
        // background.
        Intent intent = new Intent();
        intent.putExtra("status", NO_UPGRADE_INFO);
        callback.onUpdateInfo(intent);
    }

    /** Does nothing: there is no upgrade to show. */
    public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean mustUpdate) {
    }
}
