/*
 * Robolectric tests of MainActivity's hidden tap on the version label and of its three link rows.
 * Every test starts through launch, which writes the override config, signs out and clears
 * Timber's trees before TestSupport.launch runs. The config is read at launch, and the activity
 * plants its own file logger at that point. The tap gesture archives the logs on the eighth click,
 * or goes through the EasyPermissions storage-permission flow when storage access is missing. Each
 * link row starts a view intent and logs an analytics event.
 */
package com.jalvalio.ntwomon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import app.engine.Session;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.jalvalio.ntwomon.huawei.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class MainButtonsTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * The extra JSON is appended after TestSupport.offline() inside one object, so override must
     * be empty or start with a comma to keep the JSON valid.
     */
    private static ActivityController<MainActivity> launch(String override) throws Exception {
        TestSupport.writeOverride(TestSupport.offline() + override);
        TestSupport.signOut();
        // Timber's forest is process-wide, so trees planted by earlier tests would also receive
        // this test's log lines.
        Timber.uprootAll();
        return TestSupport.launch();
    }

    /**
     * Each click counts toward the archive gesture; the first test shows seven clicks give no
     * toast and the eighth acts.
     */
    private static void tap(MainActivity activity, int times) {
        for (int i = 0; i < times; i++) activity.findViewById(R.id.versionTextView).performClick();
    }

    @Test
    public void fileLogAtLevelAndEighthTapArchivesIt() throws Exception {
        // Level 5 is Android's WARN priority, so Timber.i at INFO (4) must be left out of the file
        // while Timber.w is written with its tag.
        ActivityController<MainActivity> controller = launch(", \"default log level\": 5");
        MainActivity activity = controller.get();
        Timber.i("info-line");
        Timber.w("warn-line");
        File dir = activity.getExternalFilesDir(null);
        String log = new String(Files.readAllBytes(new File(dir, "TwomonSE-0.log.txt").toPath()), "UTF-8");
        assertTrue(log, log.contains("[GENERAL:WARN]") && log.contains("warn-line"));
        assertFalse(log.contains("info-line"));

        // The permission is granted before tapping so the eighth tap archives at once instead of
        // asking for storage access.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        tap(activity, 7);
        assertNull(ShadowToast.getTextOfLatestToast());
        tap(activity, 1);
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast names the Downloads folder and a zip stamped with fourteen digits; the part
        // after the slash is the file name opened below.
        assertTrue(toast, toast.matches("Logs archived to " + downloads.getName() + "/TwomonSE\\.log\\.archived\\.\\d{14}\\.zip"));
        File zip = new File(downloads, toast.substring(toast.indexOf('/') + 1));
        List<String> entries = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            file.stream().forEach(entry -> entries.add(entry.getName()));
        }
        // The archive must hold both the current log file and the override config the run used.
        assertTrue(entries.toString(), entries.contains("TwomonSE-0.log.txt") && entries.contains("override.json"));
        TestSupport.close(controller);
    }

    @Test
    public void archiveWithoutPermissionAsksThenOffersAppSettings() throws Exception {
        ActivityController<MainActivity> controller = launch("");
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        // With a rationale to show, the eighth tap opens the explanation dialog first; idling the
        // main looper lets the dialog appear before its message is read.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        tap(activity, 8);
        ShadowLooper.idleMainLooper();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(Session.translate("S9903"), message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Without a rationale the permission is requested directly with request code 128, and a
        // denial then leads to EasyPermissions' app-settings screen under request code 16061.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        tap(activity, 8);
        assertEquals(128, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(128, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(16061, settings.requestCode);
        // Returning from settings still without the permission gives the S9905 toast; after the
        // grant, the same return gives S9904.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Session.translate("S9905"), ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Session.translate("S9904"), ShadowToast.getTextOfLatestToast());
        TestSupport.close(controller);
    }

    @Test
    public void linksOpenTheirAddressesAndSendEvents() throws Exception {
        ActivityController<MainActivity> controller = launch("");
        MainActivity activity = controller.get();
        // Dry run stops Google Analytics from sending hits but still logs each one, and the loop
        // finds those lines in ShadowLog.
        GoogleAnalytics.getInstance(activity).setDryRun(true);
        int[] buttons = {R.id.buttonTextHomepage, R.id.buttonTextFAQ, R.id.buttonTextLicense};
        String[] codes = {"S0052", "S0070", "S0053"};
        String[] labels = {"HOMEPAGE", "FAQ", "LICENSE"};
        // The click listener sits on each label's parent row, so the parent is clicked; codes and
        // labels line up with buttons by index.
        for (int i = 0; i < 3; i++) {
            ((View) activity.findViewById(buttons[i]).getParent()).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Session.translate(codes[i]), intent.getDataString());
            // The trailing comma keeps a label from matching the start of a longer one.
            String label = "el=" + labels[i] + ",";
            // The hit may be logged after the click returns, so the log is polled until a dry-run
            // line with category CLIENT and this label appears.
            TestSupport.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith("Dry run")
                    && item.msg.contains("ec=CLIENT") && item.msg.contains(label)));
        }
        TestSupport.close(controller);
    }
}
