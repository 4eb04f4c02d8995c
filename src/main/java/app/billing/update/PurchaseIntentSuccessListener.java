/*
 * Final success step of the purchase chain. When the returned status carries a resolution, it
 * launches the payment screen on the manager's activity. Otherwise nothing happens.
 */
package app.billing.update;

import android.content.IntentSender;

import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.api.client.Status;
import timber.log.Timber;
import com.huawei.hmf.tasks.OnSuccessListener;

public class PurchaseIntentSuccessListener implements OnSuccessListener<PurchaseIntentResult> {
    private static final int REQ_CODE_BUY = 33276;

    public final IapManager manager;

    public PurchaseIntentSuccessListener(IapManager iapManager) {
        manager = iapManager;
    }

    @Override
    public void onSuccess(PurchaseIntentResult result) {
        Status status = result.getStatus();
        if (status.hasResolution()) {
            try {
                // The payment result returns to the activity's onActivityResult under
                // REQ_CODE_BUY. If the intent cannot be sent, the error is only logged.
                status.startResolutionForResult(manager.activity, REQ_CODE_BUY);
            } catch(IntentSender.SendIntentException exp) {
                Timber.i("Response HUAWEI_REQUEST_START_PURCAHSE ERROR : " + exp.getMessage());
            }
        }

    }
}
