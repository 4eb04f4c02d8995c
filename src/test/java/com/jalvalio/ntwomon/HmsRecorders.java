/*
 * Records what the app asks of the IAP and app-update clients into static fields that tests read,
 * then passes each call on to the real method, so behaviour is otherwise unchanged. Each shadow
 * pairs with a @ForType reflector whose @Direct method runs the original implementation; calling
 * through it keeps the shadow from calling itself. Nothing here resets the static state, so tests
 * clear it themselves, as LicenceTest does with purchases.
 */
package com.jalvalio.ntwomon;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.jos.AppUpdateClient;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Shadows, set for every test in robolectric.properties so all tests share one sandbox, that note
 * what the app asks of the HMS stand-ins and then let the stand-ins answer as they always do.
 */
public final class HmsRecorders {
    /** Product ids of the purchase requests, in order. */
    public static final List<String> purchases = new CopyOnWriteArrayList<>();
    /** Update dialogs asked for. */
    public static int updateDialogs;

    /**
     * No instances are made: only the nested shadows and the static fields are used.
     */
    private HmsRecorders() {
    }

    @Implements(IapClient.class)
    public static class Billing {
        /**
         * Robolectric injects the shadowed client instance here, so the call can be forwarded to
         * it.
         */
        @RealObject
        private IapClient real;

        @Implementation
        protected Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
            // productId is read from the request's field by reflection and recorded before the
            // real call. The list therefore follows call order even when the call itself fails.
            purchases.add(ReflectionHelpers.getField(req, "productId"));
            return reflector(BillingReflector.class, real).createPurchaseIntent(req);
        }
    }

    @ForType(IapClient.class)
    interface BillingReflector {
        @Direct
        Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req);
    }

    @Implements(AppUpdateClient.class)
    public static class Update {
        @RealObject
        private AppUpdateClient real;

        @Implementation
        protected void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean mustUpdate) {
            // The counter is bumped before the real dialog call is made.
            updateDialogs++;
            reflector(UpdateReflector.class, real).showUpdateDialog(context, info, mustUpdate);
        }
    }

    @ForType(AppUpdateClient.class)
    interface UpdateReflector {
        @Direct
        void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean mustUpdate);
    }
}
