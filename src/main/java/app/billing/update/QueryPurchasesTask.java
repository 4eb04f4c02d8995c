/*
 * Runs once the network check reports a connection and starts an asynchronous query for the owned
 * purchases through the IAP client bound to the owner's activity. Success goes to
 * OwnedPurchasesSuccessListener and failure to IapClientFailureListener. Both get the same owner
 * and handler, so either outcome ends in a call on the license callback.
 */
package app.billing.update;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;

import app.net.socket2.NetworkCheckTask;
import timber.log.Timber;
import app.billing.LicenseCheckListener;

public class QueryPurchasesTask implements NetworkCheckTask.NetworkCallback {

    public final IapManager owner;
    public final LicenseCheckListener handler;

    public QueryPurchasesTask(IapManager owner, LicenseCheckListener handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void run() {
        Object[] objs = new Object[0];
        Timber.i("network is on", objs);

        IapManager manager = this.owner;
        LicenseCheckListener handler = this.handler;
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        ownedPurchasesReq.setPriceType(1);
        Task<OwnedPurchasesResult> task = Iap.getIapClient(manager.activity).obtainOwnedPurchases(ownedPurchasesReq);
        task.addOnSuccessListener(new OwnedPurchasesSuccessListener(manager, handler));
        task.addOnFailureListener(new IapClientFailureListener(manager, handler));

    }
}
