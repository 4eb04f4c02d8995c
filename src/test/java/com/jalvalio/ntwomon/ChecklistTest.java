/*
 * Walks MainActivity's start-up checklist through ConfirmationStates: the update step, answered
 * through UpdateCheckCallback, then the texture-size probe and the ADB dialog. Each step moves
 * from NEED_CONFIRM to CONFIRMING to CONFIRMED, and uiBusyCount counts the dialogs that are
 * showing. The tests set states by hand, feed callback intents or dialog clicks, idle the main
 * looper so that posted work runs, and then check which step moved forward.
 */
package com.jalvalio.ntwomon;

import static com.jalvalio.ntwomon.MainActivity.ConfirmationStates.ConfirmState.CONFIRMED;
import static com.jalvalio.ntwomon.MainActivity.ConfirmationStates.ConfirmState.CONFIRMING;
import static com.jalvalio.ntwomon.MainActivity.ConfirmationStates.ConfirmState.NEED_CONFIRM;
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
import android.graphics.Point;
import android.provider.Settings;
import android.widget.LinearLayout;

import app.billing.update.UpdateCheckCallback;
import app.engine.Session;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.jalvalio.ntwomon.MainActivity.ConfirmationStates;
import com.jalvalio.ntwomon.huawei.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChecklistTest {
    @Test
    public void updateAnswersMoveOrHoldTheChecklist() throws Exception {
        // The counter of update dialogs is static, so it is reset before it is counted here.
        HmsRecorders.updateDialogs = 0;
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity activity = controller.get();
        ConfirmationStates states = activity.confirmStates;
        // Back at the update step, with the update service's answer still to come.
        states.updateState = CONFIRMING;
        // The texture step is left waiting, so the test can see whether a finished update step
        // starts it.
        states.textureState = NEED_CONFIRM;
        UpdateCheckCallback callback = new UpdateCheckCallback(activity.purchaseManager, activity.licenseCallback, states);
        // A null intent, and status 7 with no update info, are both ignored: the update step stays
        // CONFIRMING and the texture step does not start.
        callback.onUpdateInfo(null);
        callback.onUpdateInfo(new Intent().putExtra("status", 7));
        ShadowLooper.idleMainLooper();
        assertEquals(CONFIRMING, states.updateState);
        assertEquals(NEED_CONFIRM, states.textureState);

        // Status 3 ends the update step and moves the next step, texture, to CONFIRMING.
        callback.onUpdateInfo(new Intent().putExtra("status", 3));
        ShadowLooper.idleMainLooper();
        assertEquals(CONFIRMED, states.updateState);
        assertEquals(CONFIRMING, states.textureState);
        // Each of the other listed statuses, and a failcause extra, also confirms the update step;
        // of the statuses tried, only 7 holds the step open.
        for (int status : new int[]{1, 2, 4, 5, 6, 8, 9, 10}) {
            states.updateState = CONFIRMING;
            callback.onUpdateInfo(new Intent().putExtra("status", status));
            assertEquals(CONFIRMED, states.updateState);
        }
        states.updateState = CONFIRMING;
        callback.onUpdateInfo(new Intent().putExtra("failcause", 1));
        assertEquals(CONFIRMED, states.updateState);

        states.updateState = CONFIRMING;
        // Status 7 with an ApkUpgradeInfo shows one update dialog, counts it as busy UI and keeps
        // the step open.
        callback.onUpdateInfo(new Intent().putExtra("status", 7).putExtra("updatesdk_update_info", new ApkUpgradeInfo()));
        assertEquals(1, HmsRecorders.updateDialogs);
        assertEquals(1, states.uiBusyCount);
        assertEquals(CONFIRMING, states.updateState);
        // buttonstatus 100 closes out the dialog: the busy count returns to 0, the step is
        // confirmed and the activity keeps running; buttonstatus 101 finishes the activity.
        callback.onUpdateInfo(new Intent().putExtra("buttonstatus", 100));
        assertEquals(0, states.uiBusyCount);
        assertEquals(CONFIRMED, states.updateState);
        assertFalse(activity.isFinishing());
        callback.onUpdateInfo(new Intent().putExtra("buttonstatus", 101));
        assertTrue(activity.isFinishing());
        TestSupport.close(controller);
    }

    @Test
    public void textureSizeThenAdbDialog() throws Exception {
        // With ADB reported off, the checklist goes on to the ADB dialog once the texture step is
        // done.
        TestSupport.setAdb(false);
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity activity = controller.get();
        // The value is set to -1 so that the assert below shows the probe overwrote it; the probe
        // is the first child of hiddenElementWrapper, and its onSurfaceCreated is called by hand
        // with nulls.
        Session.maxTextureSize = -1;
        LinearLayout wrapper = activity.findViewById(R.id.hiddenElementWrapper);
        ((MainActivity.TextureSizeRenderer) wrapper.getChildAt(0)).onSurfaceCreated(null, null);
        // The probe also records the display's real size in Session.size and confirms the texture
        // step.
        Point real = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(real);
        assertEquals(0, Session.maxTextureSize);
        assertEquals(real, Session.size);
        assertEquals(CONFIRMED, activity.confirmStates.textureState);

        // Idling runs the posted next step, which shows the ADB dialog and counts it as busy.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(activity.adbDialog, dialog);
        assertEquals(Session.translate("S0041"), shadowOf(dialog).getTitle());
        assertEquals(Session.translate("S0078"), shadowOf(dialog).getMessage());
        assertEquals(1, activity.confirmStates.uiBusyCount);
        // shown again over a pause and resume, the dialog still holds one busy count
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.confirmStates.uiBusyCount);
        dialog = activity.adbDialog;
        // The positive button starts the system settings screen for a result with request code
        // 33274 and releases the busy count.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(33274, settings.requestCode);
        assertEquals(Settings.ACTION_SETTINGS, settings.intent.getAction());
        assertEquals(0, activity.confirmStates.uiBusyCount);
        // With ADB now on, the result from settings confirms the ADB step.
        TestSupport.setAdb(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(CONFIRMED, activity.confirmStates.adbState);

        // In the second round ADB is off again and the step is reopened, so checkRequirements
        // shows the dialog anew.
        TestSupport.setAdb(false);
        activity.confirmStates.adbState = NEED_CONFIRM;
        activity.checkRequirements(activity);
        // The negative button opens the link that Session.translate gives for S0079 as an
        // ACTION_VIEW intent, leaves the step at NEED_CONFIRM, releases the busy count and clears
        // adbDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(Session.translate("S0079"), faq.getDataString());
        assertEquals(NEED_CONFIRM, activity.confirmStates.adbState);
        assertEquals(0, activity.confirmStates.uiBusyCount);
        assertNull(activity.adbDialog);
        TestSupport.close(controller);
    }
}
