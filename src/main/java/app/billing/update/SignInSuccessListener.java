/*
 * Checks that the signed-in account is the one whose open id is stored in
 * Session.display.hwOpenId. A match lets the license callback fetch the restore state. A null
 * stored id or a different account starts sign-in again through the owner with the same handler.
 * The display name, the current open id and the stored open id are logged first.
 */
package app.billing.update;

import com.jalvalio.ntwomon.MainActivity;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

import app.engine.Session;
import timber.log.Timber;
import app.billing.LicenseCheckListener;

public class SignInSuccessListener implements OnSuccessListener {

    public final IapManager owner;
    public final LicenseCheckListener handler;

    public SignInSuccessListener(IapManager owner, LicenseCheckListener handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void onSuccess(Object result) {
        AuthHuaweiId signInHuaweiId = (AuthHuaweiId)result;
        String msg = new StringBuilder("DisplayName : ").append(signInHuaweiId.getDisplayName()).toString();
        Object[] objs = new Object[0];
        Timber.i(msg, objs);
        msg = "openId: " + signInHuaweiId.getOpenId();
        objs = new Object[0];
        Timber.i(msg, objs);
        msg = "store openId: " + Session.display.hwOpenId;
        objs = new Object[0];
        Timber.i(msg, objs);
        String storedOpenId = Session.display.hwOpenId;
        // The stored id is null-checked before equals is called on it. A null open id from the
        // account simply fails to match and leads to another sign-in.
        if (storedOpenId != null && storedOpenId.equals(signInHuaweiId.getOpenId())) {
            ((MainActivity.LicenseCallback)this.handler).fetchRestoreState();
        } else {
            this.owner.startSignIn(this.handler);
        }
    }
}
