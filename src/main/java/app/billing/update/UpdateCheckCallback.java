/*
 * Receives the outcome of the app-update check and tells the license callback whether the update
 * step is confirmed. onUpdateInfo reads the result extras from the Intent and checks them in a
 * fixed order: button status first, then update status, then fail cause, acting only on the first
 * one present. A status reporting a new version raises the busy count in confirmStates, shows the
 * update dialog on the owner's activity and leaves confirmation to the later button result. The
 * three store-error callbacks only log.
 */
package app.billing.update;

import android.content.Intent;

import com.jalvalio.ntwomon.MainActivity;
import com.huawei.hms.jos.JosApps;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import java.io.Serializable;
import timber.log.Timber;
import app.billing.LicenseCheckListener;


/**
 * Turns the result of the app-update check into the checklist's update state. The handler is
 * always cast to MainActivity.LicenseCallback, so it must be one.
 */
public class UpdateCheckCallback implements CheckUpdateCallBack {

    public final IapManager owner;
    public final LicenseCheckListener handler;
    public final MainActivity.ConfirmationStates confirmStates;
    /**
     * Set in the constructor by casting owner.activity to MainActivity, so the owner's activity
     * must be a MainActivity or construction throws ClassCastException.
     */
    public MainActivity activity;


    public UpdateCheckCallback(IapManager owner, LicenseCheckListener handler, MainActivity.ConfirmationStates confirmStates) {
        this.owner = owner;
        this.handler = handler;
        this.confirmStates = confirmStates;
        this.activity = (MainActivity) owner.activity;
    }

    @Override
    public void onUpdateInfo(Intent intent) {
        int result;
        int rtnCode;
        int dialog;
        String rtnMessage;
        Serializable info;
        if (intent != null) {
            // Each int extra defaults to -1 when it is missing, and the branches below treat -1 as
            // "not sent".
            result = intent.getIntExtra("status", -1);
            rtnCode = intent.getIntExtra("failcause", -1);
            dialog = intent.getIntExtra("buttonstatus", -1);
            rtnMessage = intent.getStringExtra("failreason");
            info = intent.getSerializableExtra("updatesdk_update_info");
            int compulsoryStatus = intent.getIntExtra("compulsoryUpdateCancel", -1);
            int dialogStatus = intent.getIntExtra("dialogstatus", -1);
        } else {
            Object[] objs = new Object[0];
            Timber.e("check update failed", objs);
            return;
        }

        String msg = "onUpdateInfo status: " + result + ", rtnCode: " + rtnCode + ", rtnMessage: " + rtnMessage;
        Object[] objs = new Object[0];
        Timber.i(msg, objs);
        // The button status takes priority, so an Intent that carries both a button value and
        // status 7 reaches only this branch. Button values other than 100 and 101 make no call at
        // all. If neither a button value nor a status is present, a fail cause other than -1 marks
        // the update unconfirmed, and with none of the three the method does nothing.
        if(dialog != -1) {
            // Value 100, logged as updating later, marks the update confirmed with true.
            if(dialog == 100) {
                objs = new Object[0];
                Timber.i("Update the app later", objs);
                ((MainActivity.LicenseCallback)this.handler).markUpdateConfirmed(true);
            }else if (dialog == 101) {
                objs = new Object[0];
                Timber.i("Updating Start", objs);
                // Value 101 closes the activity held by the license callback and does not call
                // markUpdateConfirmed.
                MainActivity.closeActivity(((MainActivity.LicenseCallback)this.handler).activity);
            }
        }else if (result != -1) {
            // Every status except 7 marks the update confirmed with false, including values
            // outside 1 to 9, which reach the default branch. For example, status 3, logged as
            // NO_UPGRADE_INFO, leads to markUpdateConfirmed(false).
            switch(result) {
                case 1:
                    objs = new Object[0];
                    Timber.i("Update Status : PARAMER_ERROR", objs);
                    ((MainActivity.LicenseCallback)this.handler).markUpdateConfirmed(false);
                    break;
                case 2:
                    objs = new Object[0];
                    Timber.i("Update Status : CONNECT_ERROR", objs);
                    ((MainActivity.LicenseCallback)this.handler).markUpdateConfirmed(false);
                    break;
                case 3:
                    objs = new Object[0];
                    Timber.i("Update Status : NO_UPGRADE_INFO", objs);
                    ((MainActivity.LicenseCallback)this.handler).markUpdateConfirmed(false);
                    break;
                case 4:
                    objs = new Object[0];
                    Timber.i("Update Status : CANCEL", objs);
                    ((MainActivity.LicenseCallback)this.handler).markUpdateConfirmed(false);
                    break;
                case 5:
                    objs = new Object[0];
                    Timber.i("Update Status : INSTALL_FAILED", objs);
                    ((MainActivity.LicenseCallback)this.handler).markUpdateConfirmed(false);
                    break;
                case 6:
                    objs = new Object[0];
                    Timber.i("Update Status : CHECK_FAILED", objs);
                    ((MainActivity.LicenseCallback)this.handler).markUpdateConfirmed(false);
                    break;
                case 7:
                    // With status 7, the dialog is shown only when the serialized info is an
                    // ApkUpgradeInfo. Otherwise nothing is called, and this result leaves the
                    // update unconfirmed.
                    if (info instanceof ApkUpgradeInfo) {
                        objs = new Object[0];
                        Timber.i("There is a new update", objs);
                        ApkUpgradeInfo infoDetail = (ApkUpgradeInfo) info;
                        // The busy count is raised before the dialog is shown, and nothing in this
                        // class lowers it again.
                        this.confirmStates.updateUiBusyCount(true);
                        JosApps.getAppUpdateClient(this.activity).showUpdateDialog(this.activity, infoDetail, false);
                        objs = new Object[0];
                        Timber.i("checkUpdatePop Success", objs);
                    }
                    break;
                case 8:
                    objs = new Object[0];
                    Timber.i("Update Status : MARKET_FORBID", objs);
                    ((MainActivity.LicenseCallback)this.handler).markUpdateConfirmed(false);
                    break;
                case 9:
                    objs = new Object[0];
                    Timber.i("Update Status : IN_MARKET_UPDATING", objs);
                    ((MainActivity.LicenseCallback)this.handler).markUpdateConfirmed(false);
                    break;
                default:
                    ((MainActivity.LicenseCallback)this.handler).markUpdateConfirmed(false);
            }
        }else if (rtnCode != -1) {
            ((MainActivity.LicenseCallback)this.handler).markUpdateConfirmed(false);
        }

    }

    /**
     * This callback and the two after it only log and never call markUpdateConfirmed, so the
     * update step gets no answer through these paths.
     */
    @Override
    public void onMarketInstallInfo(Intent intent) {
        Object[] objs = new Object[0];
        Timber.e("check update failed", objs);
    }

    @Override
    public void onMarketStoreError(int responseCode) {
        Object[] objs = new Object[0];
        Timber.e("check update failed", objs);
    }

    @Override
    public void onUpdateStoreError(int responseCode) {
        Object[] objs = new Object[0];
        Timber.e("check update failed", objs);
    }
}
