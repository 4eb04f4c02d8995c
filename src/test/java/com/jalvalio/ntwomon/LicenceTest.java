/*
 * Tests the licence step of MainActivity's start-up and the IapManager and listener code behind
 * it. toLicenceStep launches with a notice URL on a port that was just closed, turns ADB on and
 * runs the texture measurement, so the licence check is the step reached. toOverlay builds on it
 * and answers the sign-in request so the purchase overlay appears. Other tests set Session.display
 * fields and call IapManager, ConfirmationStates or the licence callback directly, without a
 * launch. signOut runs after every test so a sign-in never carries over.
 */
package com.jalvalio.ntwomon;

import static com.jalvalio.ntwomon.MainActivity.ConfirmationStates.ConfirmState.CONFIRMED;
import static com.jalvalio.ntwomon.MainActivity.ConfirmationStates.ConfirmState.NEED_CONFIRM;
import static com.jalvalio.ntwomon.MainActivity.ConfirmationStates.ConfirmState.RESTORING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.billing.update.IapManager;
import app.billing.update.OwnedPurchasesSuccessListener;
import app.engine.Session;
import app.engine.config.ServerConfig;

import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.jalvalio.ntwomon.MainActivity.ConfirmationStates;
import com.jalvalio.ntwomon.huawei.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * One day in milliseconds: 24*60*60*1000.
     */
    static final long DAY = 86_400_000L;

    @After
    public void signOut() throws Exception {
        TestSupport.signOut();
    }

    /** Launches with the notice feed on a closed local port, measures the texture with ADB on and waits for the licence step. */
    static ActivityController<MainActivity> toLicenceStep(String network) throws Exception {
        int port;
        // Port 0 lets the system pick a free loopback port. The socket is closed at once, so
        // connections to that port are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        TestSupport.writeOverride(network + ", \"bypd_longan_notice_url\": \"http://127.0.0.1:" + port + "/\"");
        TestSupport.setAdb(true);
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity activity = controller.get();
        LinearLayout wrapper = activity.findViewById(R.id.hiddenElementWrapper);
        ((MainActivity.TextureSizeRenderer) wrapper.getChildAt(0)).onSurfaceCreated(null, null);
        // Returns once the licence state has left NEED_CONFIRM, whatever state it moved to.
        TestSupport.waitFor(() -> activity.confirmStates.licenseState != NEED_CONFIRM);
        return controller;
    }

    /** Signed out and online: the sign-in screen's result brings up the purchase overlay. */
    static ActivityController<MainActivity> toOverlay() throws Exception {
        // Signing out first makes the licence step ask for sign-in.
        TestSupport.signOut();
        ActivityController<MainActivity> controller = toLicenceStep(TestSupport.online());
        MainActivity activity = controller.get();
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // 33275 is the request code for sign-in; 33276 below carries purchase results.
        assertEquals(33275, signIn.requestCode);
        // The openId "acct" becomes the stored HW_OPEN_ID once the result is handled.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("openId", "acct"));
        TestSupport.waitFor(() -> activity.purchasePopup != null);
        return controller;
    }

    static void prefs(String key, int value) {
        // Writes straight to the app's preference file with commit, so the value is stored before
        // the launch reads it.
        TestSupport.app().getSharedPreferences("com.jalvalio.ntwomon.preference", 0).edit().putInt(key, value).commit();
    }

    @Test
    public void signInThenNothingOwnedOpensOverlay() throws Exception {
        // The stored values go in as 0 and 1; with nothing owned, both end as 2.
        prefs("HW_LICENSED", 0);
        prefs("HW_TRIAL_LICENSED", 1);
        ActivityController<MainActivity> controller = toOverlay();
        MainActivity activity = controller.get();
        assertEquals("acct", Session.display.prefs.getString("HW_OPEN_ID", null));
        assertEquals(2, Session.display.prefs.getInt("HW_LICENSED", -1));
        assertEquals(2, Session.display.prefs.getInt("HW_TRIAL_LICENSED", -1));
        assertTrue(activity.purchasePopup.isShowing());
        // Here the free button is clickable, unlike in licenceRetryDecidesFromStoredStates, where
        // the trial time has run out.
        assertTrue(activity.purchasePopup.getContentView().findViewById(R.id.button_free).isClickable());
        assertEquals(NEED_CONFIRM, activity.confirmStates.licenseState);
        TestSupport.close(controller);
    }

    @Test
    public void storedAccountOfflineUsesStoredLicenceAndStartsCore() throws Exception {
        // Parsing a sign-in intent with openId acct leaves an account signed in before the launch.
        HuaweiIdAuthManager.parseAuthResultFromIntent(new Intent().putExtra("openId", "acct"));
        TestSupport.app().getSharedPreferences("com.jalvalio.ntwomon.preference", 0).edit().putString("HW_OPEN_ID", "acct").commit();
        prefs("HW_LICENSED", 0);
        ActivityController<MainActivity> controller = toLicenceStep(TestSupport.offline());
        MainActivity activity = controller.get();
        try {
            TestSupport.waitFor(Session::isInitialized);
            // Closed only once it listens, or its thread would bind after the stop.
            TestSupport.waitFor(() -> Session.pipeline.controlThread.serverSocket != null
                    && Session.pipeline.controlThread.serverSocket.isBound());
            assertEquals(CONFIRMED, activity.confirmStates.licenseState);
            // No sign-in request was started and no overlay was built.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertNull(activity.purchasePopup);
        } finally {
            TestSupport.close(controller);
        }
    }

    @Test
    public void signedOutOfflineShowsLicenceFailure() throws Exception {
        TestSupport.signOut();
        ActivityController<MainActivity> controller = toLicenceStep(TestSupport.offline());
        MainActivity activity = controller.get();
        // Offline and signed out, the licence failure appears as an alert titled S0107 with
        // message S0108.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Session.translate("S0107"), shadowOf(dialog).getTitle());
        assertEquals(Session.translate("S0108"), shadowOf(dialog).getMessage());
        // The positive button finishes the activity without starting anything.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The negative button opens system Settings, and the ADB state stays NEED_CONFIRM.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(NEED_CONFIRM, activity.confirmStates.adbState);
        TestSupport.close(controller);
    }

    @Test
    public void overlayButtonsBuyRestoreAndOpenPolicy() throws Exception {
        // The recorder list is static, so entries from earlier tests are cleared first.
        HmsRecorders.purchases.clear();
        ActivityController<MainActivity> controller = toOverlay();
        MainActivity activity = controller.get();
        ViewGroup overlay = (ViewGroup) activity.purchasePopup.getContentView();
        // 1.6 s of looper time is run before each click.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        // Child 1 and the free button are clicked back to back, yet only one request is recorded:
        // the purchase product. The free product is recorded only after the next 1.6 s wait.
        overlay.getChildAt(1).performClick();
        overlay.findViewById(R.id.button_free).performClick();
        TestSupport.waitFor(() -> HmsRecorders.purchases.size() == 1);
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        overlay.findViewById(R.id.button_free).performClick();
        TestSupport.waitFor(() -> HmsRecorders.purchases.size() == 2);
        assertEquals(Arrays.asList("com.jalvalio.twomonse.purchase", "com.jalvalio.twomonse.free"), HmsRecorders.purchases);

        // Each failing return code shows S0110. After each dismissal uiBusyCount reads 1, so
        // repeated failures do not add up.
        for (int code : new int[]{-1, 60000, 60051}) {
            activity.onActivityResult(33276, Activity.RESULT_OK, new Intent().putExtra("returnCode", code));
            assertEquals(Session.translate("S0110"), shadowOf(latest()).getMessage());
            latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(1, activity.confirmStates.uiBusyCount);
        }
        AlertDialog failed = latest();
        // A success code whose signature does not verify shows no new dialog. licensed stays 2 and
        // the licence stays unconfirmed.
        activity.onActivityResult(33276, Activity.RESULT_OK, new Intent().putExtra("returnCode", 0)
                .putExtra("inAppPurchaseData", "{\"productId\":\"com.jalvalio.twomonse.purchase\",\"purchaseState\":0}")
                .putExtra("inAppDataSignature", "AAAA"));
        assertSame(failed, latest());
        assertEquals(1, activity.confirmStates.uiBusyCount);
        assertEquals(NEED_CONFIRM, activity.confirmStates.licenseState);
        assertEquals(2, Session.display.licensed);

        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        // Child 2 starts a restore, which shows S0105 and keeps the overlay up.
        overlay.getChildAt(2).performClick();
        TestSupport.waitFor(() -> latest() != failed);
        assertEquals(Session.translate("S0105"), shadowOf(latest()).getMessage());
        assertEquals(NEED_CONFIRM, activity.confirmStates.licenseState);
        assertTrue(activity.purchasePopup.isShowing());

        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        // Child 3 starts an activity whose data string is the translated S0111.
        overlay.getChildAt(3).performClick();
        assertEquals(Session.translate("S0111"), shadowOf(activity).getNextStartedActivity().getDataString());
        TestSupport.close(controller);
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void trialWindowIsOpenFromOneDayBeforeToFourDaysAfter() {
        Session.display = new ServerConfig(TestSupport.app());
        // isTrialActive is called on a manager built with null.
        IapManager manager = new IapManager(null);
        Session.display.trialLicensed = 1;
        long now = System.currentTimeMillis();
        // Each boundary is tested a minute either side: now plus one day minus a minute is active
        // and plus a minute is not; now minus four days plus a minute is active and minus a minute
        // is not.
        long[][] cases = {{now + DAY - 60_000, 1}, {now + DAY + 60_000, 0}, {now - 4 * DAY + 60_000, 1}, {now - 4 * DAY - 60_000, 0}};
        for (long[] c : cases) {
            Session.display.trialPurchaseTime = c[0];
            assertEquals(c[1] == 1, manager.isTrialActive());
        }
        Session.display.trialPurchaseTime = now;
        // A trial state of 2 turns the trial off even with a purchase time of now.
        Session.display.trialLicensed = 2;
        assertFalse(manager.isTrialActive());
    }

    @Test
    public void requirementsNeedFourStepsAndNoBusyUi() {
        ConfirmationStates states = new ConfirmationStates();
        states.textureState = states.licenseState = states.adbState = states.noticeState = CONFIRMED;
        assertTrue(states.isRequirementsMet());
        // Two increments and one decrement leave the count at 1, which blocks. The second
        // decrement brings it back to 0.
        states.updateUiBusyCount(true);
        states.updateUiBusyCount(true);
        states.updateUiBusyCount(false);
        assertFalse(states.isRequirementsMet());
        states.updateUiBusyCount(false);
        assertTrue(states.isRequirementsMet());
        // Each of the four states, set alone away from CONFIRMED, blocks. RESTORING counts as not
        // confirmed.
        states.textureState = NEED_CONFIRM;
        assertFalse(states.isRequirementsMet());
        states.textureState = CONFIRMED;
        states.licenseState = RESTORING;
        assertFalse(states.isRequirementsMet());
        states.licenseState = CONFIRMED;
        states.adbState = NEED_CONFIRM;
        assertFalse(states.isRequirementsMet());
        states.adbState = CONFIRMED;
        states.noticeState = NEED_CONFIRM;
        assertFalse(states.isRequirementsMet());
    }

    @Test
    public void signatureMustMatchTheEmbeddedKey() {
        IapManager manager = new IapManager(null);
        String data = "{\"productId\":\"com.jalvalio.twomonse.purchase\",\"purchaseState\":0}";
        // A 512-character signature of 'A's, like null and the 4-character one, must fail.
        char[] wrong = new char[512];
        Arrays.fill(wrong, 'A');
        assertFalse(manager.verifySignature(data, null));
        assertFalse(manager.verifySignature(data, "AAAA"));
        assertFalse(manager.verifySignature(data, new String(wrong)));
    }

    @Test
    public void unverifiedPurchasesLeaveNothingOwned() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity activity = controller.get();
        // The listener is built from the activity's manager and callback, so onSuccess can be fed
        // results by hand.
        OwnedPurchasesSuccessListener listener = new OwnedPurchasesSuccessListener(activity.purchaseManager, activity.licenseCallback);
        Session.display.setLicensed(0);
        Session.display.setTrialLicensed(1);
        // A null result counts as nothing owned: both states become 2 and no overlay is shown.
        listener.onSuccess(null);
        ShadowLooper.idleMainLooper();
        assertEquals(2, Session.display.licensed);
        assertEquals(2, Session.display.trialLicensed);
        assertNull(activity.purchasePopup);
        Session.display.setLicensed(0);
        Session.display.setTrialLicensed(1);
        Session.display.setTrialPurchaseTime(System.currentTimeMillis());
        String bought = "{\"productId\":\"com.jalvalio.twomonse.purchase\",\"purchaseState\":0,\"purchaseTime\":1}";
        String trial = "{\"productId\":\"com.jalvalio.twomonse.free\",\"purchaseState\":0,\"purchaseTime\":1}";
        // Signatures "AAAA" and null verify neither purchase, so both are treated as not owned.
        // The trial time is reset to Long.MIN_VALUE in memory and in prefs, and this time the
        // overlay opens.
        listener.onSuccess(new OwnedPurchasesResult(Arrays.asList(bought, trial), Arrays.asList("AAAA", null)));
        ShadowLooper.idleMainLooper();
        assertEquals(2, Session.display.licensed);
        assertEquals(2, Session.display.trialLicensed);
        assertEquals(Long.MIN_VALUE, Session.display.trialPurchaseTime);
        assertEquals(Long.MIN_VALUE, Session.display.prefs.getLong("HW_PURCHASE_TIMESTEMP", 0));
        assertTrue(activity.purchasePopup.isShowing());
        TestSupport.close(controller);
    }

    @Test
    public void licenceRetryDecidesFromStoredStates() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity activity = controller.get();
        MainActivity.LicenseCallback callback = activity.licenseCallback;
        ServerConfig config = Session.display;
        // Trial state 1 with a purchase time of now falls inside the trial window, so the licence
        // is confirmed.
        config.licensed = 2;
        config.trialLicensed = 1;
        config.trialPurchaseTime = System.currentTimeMillis();
        callback.checkLicenseRetry();
        assertEquals(CONFIRMED, activity.confirmStates.licenseState);
        activity.confirmStates.licenseState = RESTORING;
        // Five days back is past the four-day window, so S0105 shows and the licence needs
        // confirming again.
        config.trialPurchaseTime -= 5 * DAY;
        callback.checkLicenseRetry();
        assertEquals(Session.translate("S0105"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(NEED_CONFIRM, activity.confirmStates.licenseState);
        assertNull(activity.purchasePopup);
        // A second retry builds the overlay, with the free button disabled and showing its
        // inactive background.
        callback.checkLicenseRetry();
        ShadowLooper.idleMainLooper();
        android.view.View free = activity.purchasePopup.getContentView().findViewById(R.id.button_free);
        assertFalse(free.isClickable());
        assertEquals(R.drawable.purchase_btn_free_deactive, shadowOf(free.getBackground()).getCreatedFromResId());
        // licensed 0 confirms the licence regardless of the trial, and leaves no overlay showing.
        config.licensed = 0;
        callback.checkLicenseRetry();
        assertEquals(CONFIRMED, activity.confirmStates.licenseState);
        assertFalse(activity.purchasePopup != null && activity.purchasePopup.isShowing());
        TestSupport.close(controller);
    }
}
