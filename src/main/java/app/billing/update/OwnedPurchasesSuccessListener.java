/*
 * Rebuilds the session's paid and trial license state from the owned purchases that the IAP client
 * returns. Both states are reset first. Each purchase whose signature passes owner.verifySignature
 * is then parsed, and an entry for the paid product or for the free-trial product overwrites the
 * matching state. After the whole list has been walked, the license callback's checkLicenseRetry
 * runs. A null result or a null data list skips both the loop and that call, which leaves only the
 * reset values.
 */
package app.billing.update;

import com.jalvalio.ntwomon.MainActivity;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

import app.engine.Session;
import timber.log.Timber;
import app.billing.LicenseCheckListener;

public class OwnedPurchasesSuccessListener implements OnSuccessListener {

    public final IapManager owner;
    public final LicenseCheckListener handler;


    public OwnedPurchasesSuccessListener(IapManager owner, LicenseCheckListener handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void onSuccess(Object result) {
        OwnedPurchasesResult ownedPurchasesResult = (OwnedPurchasesResult) result;
        int i;
        Object[] objs = new Object[0];
        Timber.i("purchases list", objs);
        // reset both states before reading the owned purchases
        Session.display.setLicensed(2);
        // Long.MIN_VALUE is the time written whenever no valid purchase is found. A product
        // missing from the list therefore ends with the same values as one whose purchase state is
        // not 0.
        Session.display.setPurchaseTime(Long.MIN_VALUE);
        Session.display.setTrialLicensed(2);
        Session.display.setTrialPurchaseTime(Long.MIN_VALUE);
        if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() != null) {
            // The data list and getInAppSignature() are read at the same index. The signature list
            // must be at least as long as the data list and in the same order, or get(i) throws.
            for (i = 0; i < ownedPurchasesResult.getInAppPurchaseDataList().size(); ++i) {
                String inAppPurchaseData = (String) ownedPurchasesResult.getInAppPurchaseDataList().get(i);
                String inAppSignature = (String) ownedPurchasesResult.getInAppSignature().get(i);
                // An entry that fails verification is only logged. The state stays as reset, or as
                // an earlier verified entry set it.
                if (this.owner.verifySignature(inAppPurchaseData, inAppSignature)) {
                    objs = new Object[0];
                    Timber.i("checkSignatureResult TRUE", objs);
                    try {
                        // The InAppPurchaseData constructor parses the JSON string. A
                        // JSONException skips only this entry, and the loop carries on with the
                        // next index.
                        InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);

                        String productId = inAppPurchaseDataBean.getProductId();
                        int purchaseState = inAppPurchaseDataBean.getPurchaseState();
                        long purchaseTime = inAppPurchaseDataBean.getPurchaseTime();
                        Date purchaseDate = new Date(purchaseTime);
                        // The formatted date is used only in log messages and follows the device's
                        // default locale and time zone. For example, purchase time 0 in a UTC zone
                        // gives "1970-01-01 00:00:00".
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        String purchaseDateString = sdf.format(purchaseDate);
                        String msg = "product_info productId : " + productId;
                        objs = new Object[0];
                        Timber.i(msg, objs);

                        // CHECK PURCHASE STATUS
                        if (productId.equals("com.jalvalio.twomonse.purchase")) {
                            // Purchase state 0 sets the paid flag to 0 and stores this purchase's
                            // time, and any other state writes the reset values again. Later
                            // entries overwrite earlier ones, so if the same product appears
                            // twice, the last verified entry decides.
                            if (purchaseState == 0) {
                                // User Purchased
                                String productPayload = inAppPurchaseDataBean.getDeveloperPayload();
                                msg = "product_info productPayload : " + productPayload;
                                objs = new Object[0];
                                Timber.i(msg, objs);
                                msg = "product_info purchaseDateString : " + purchaseDateString;
                                objs = new Object[0];
                                Timber.i(msg, objs);
                                Session.display.setLicensed(0);
                                Session.display.setPurchaseTime(purchaseTime);
                            } else {
                                msg = "product_info purchaseState is : " + purchaseState;
                                objs = new Object[0];
                                Timber.i(msg, objs);
                                Session.display.setLicensed(2);
                                Session.display.setPurchaseTime(Long.MIN_VALUE);
                            }
                        }

                        // CHECK FREE TRIAL STATUS
                        else if (productId.equals("com.jalvalio.twomonse.free")) {
                            // For the trial product, state 0 sets the trial flag to 1 rather than
                            // 0, so the paid and trial flags mark an active purchase with
                            // different values.
                            if (purchaseState == 0) {
                                // User Purchased
                                String productPayload = inAppPurchaseDataBean.getDeveloperPayload();
                                msg = "product_info trialProductPayload : " + productPayload;
                                objs = new Object[0];
                                Timber.i(msg, objs);
                                msg = "product_info trialPurchaseDateString : " + purchaseDateString;
                                objs = new Object[0];
                                Timber.i(msg, objs);
                                Session.display.setTrialLicensed(1);
                                Session.display.setTrialPurchaseTime(purchaseTime);
                            } else {
                                msg = "product_info purchaseState is : " + purchaseState;
                                objs = new Object[0];
                                Timber.i(msg, objs);
                                Session.display.setTrialLicensed(2);
                                Session.display.setTrialPurchaseTime(Long.MIN_VALUE);
                            }
                        }

                    } catch (JSONException error) {
                        String msg = new StringBuilder("JsonError : ").append(error.getMessage()).toString();
                        objs = new Object[0];
                        Timber.e(msg, objs);
                    }
                } else {
                    objs = new Object[0];
                    Timber.e("checkSignatureResult FALSE", objs);

                }
            }
            ((MainActivity.LicenseCallback)this.handler).checkLicenseRetry();
        }
    }
}
