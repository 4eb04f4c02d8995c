package app.billing.update;

import com.jalvalio.ntwomon.MainActivity;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

import app.engine.Session;
import j.a.a_2;

/**
 * License checking continues only when the signed-in account matches the stored openId.
 */
public class SignInSuccessListener implements OnSuccessListener {

    public final IapManager owner;
    public final LicenseHandler handler;

    public SignInSuccessListener(IapManager owner, LicenseHandler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void onSuccess(Object result) {
        // The task result must be an AuthHuaweiId, or this cast throws ClassCastException.
        AuthHuaweiId signInHuaweiId = (AuthHuaweiId)result;
        String msg = new StringBuilder("DisplayName : ").append(signInHuaweiId.getDisplayName()).toString();
        Object[] objs = new Object[0];
        a_2.d.c(msg, objs);
        msg = "openId: " + signInHuaweiId.getOpenId();
        objs = new Object[0];
        a_2.d.c(msg, objs);
        msg = "store openId: " + Session.store.openId;
        objs = new Object[0];
        a_2.d.c(msg, objs);
        String storedOpenId = Session.store.openId;
        // A null stored openId, or one from another account, restarts sign-in instead of fetching
        // the restore state.
        if (storedOpenId != null && storedOpenId.equals(signInHuaweiId.getOpenId())) {
            ((MainActivity.LicenseCallback)this.handler).fetchRestoreState();
        } else {
            this.owner.startSignIn(this.handler);
        }
    }
}
