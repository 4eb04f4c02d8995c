/*
 * Runs the launch screen: it resets and rebuilds the static Session objects, then works through a
 * start-up checklist before any connection is made. The checklist covers the app client, the
 * update check, the GL texture size, the USB debugging setting, the notice and the license, and it
 * may show dialogs, a loading dialog or a purchase overlay along the way. Its state is kept in
 * ConfirmationStates, which holds one ConfirmState per step and a busy counter for the dialogs on
 * screen. Each step that finishes later posts runRequirementCheck back to the main looper. Once
 * every requirement is met, the connection manager is started, and EventBus state events then
 * drive the connecting progress and the move to ScreenActivity. It also archives logs under a
 * storage permission that is handled through EasyPermissions.
 */
package com.jalvalio.ntwomon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.monitor.ActivityLaunchListener;
import app.monitor.ActivityRestarter;
import app.monitor.ActivityTaskRunnable;
import app.monitor.ConnectTimeoutTimer;
import app.monitor.ConnectionFailureRunnable;
import app.monitor.ConnectionStateReceiver;
import app.monitor.ExitDialogListener;
import app.billing.update.IapManager;
import app.billing.LicenseCheckListener;
import app.billing.update.ReturnToMainTask;
import app.billing.update.QueryPurchasesTask;
import app.billing.update.SignInFailureListener;
import app.billing.update.SignInSuccessListener;
import app.billing.update.UpdateCheckCallback;
import app.diag.DebugLogger;
import app.diag.FileCollector;
import app.diag.ReleaseLogger;
import app.engine.LanguageTable;
import app.engine.Session;
import app.engine.config.ServerConfig;
import app.net.socket.ConnectionManager;
import app.protocol.ProtocolManager;
import device.protocol.model.EncodeMode;
import app.net.socket2.FrameTracker;
import app.net.socket2.NetworkCheckTask;
import app.net.socket2.SocketState;
import app.net.socket2.StateEvent;
import app.log.FileLogger;
import app.notice.NoticeTask;

import com.jalvalio.ntwomon.MainActivity.ConfirmationStates.ConfirmState;
import com.jalvalio.ntwomon.huawei.R;
import com.jalvalio.ntwomon.jni.FFmpeg;
import com.google.android.gms.analytics.HitBuilders;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsTools;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.jos.JosApps;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.helper.PermissionHelper;

import timber.log.Timber;
import core.common.debug.check.assertion.Assert;

/**
 * 필요한 기능이 켜져있는지, 활성화 할 수 있는지 확인 후 활성화 시킵니다.
 * 각 항목들을 검사해가면서 설정을 할 수 있도록 각종팝업을 띄우고 설정값을 갱신합니다.
 */
public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Created in onCreate, and again in startLicenseCheck if it is null. Its activity field is the
     * host for the sign-in, update and license calls. onDestroy sets it to null.
     */
    public IapManager purchaseManager = null;
    /**
     * Receives the results of the sign-in, update, restore and license steps, and owns the error
     * dialogs that those results can lead to.
     */
    public LicenseCallback licenseCallback = null;

    /**
     * Static entry point that the posted Runnables call to move the checklist on. owner is the
     * instance whose checkRequirements runs. activity is passed through to it for the content
     * resolver and for dialogs.
     */
    public static void runRequirementCheck(MainActivity owner, MainActivity activity) {
        owner.checkRequirements(activity);
    }

    /**
     * Hides the connecting progress, which also cancels its timeout timer, and then finishes. This
     * is the same cleanup onBackPressed does before finishing.
     */
    public static void closeActivity(MainActivity activity) {
        activity.hideConnectingProgress();
        activity.finish();
    }

    /**
     * The annotation ties this method to request code 128. When EasyPermissions gets a result for
     * that code with every permission granted, it calls this method again, so a first call that
     * has to ask for storage access carries on by itself after the user allows it.
     */
    @AfterPermissionGranted(128)
    private void archiveLogs() {
        if (EasyPermissions.hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            // The pattern gives a 14-digit local-time stamp, so each archive gets its own name
            // down to the second.
            String timestamp = FILE_TIMESTAMP_FORMAT.format(Calendar.getInstance().getTime());
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String archiveName = "TwomonSE.log.archived." + timestamp + ".zip";
            String archivePath = downloadDir.getAbsolutePath() + File.separator + archiveName;
            // getExternalFilesDir returns null when shared storage is not available, and then
            // there is nothing to archive.
            File logDir = getExternalFilesDir(null);
            if (logDir == null) {
                Timber.w("failed to get external dir to archive logs");
                return;
            }
            String logPath = logDir.getAbsolutePath();
            FileCollector collector = new FileCollector();
            File source = new File(logPath);
            boolean archived;
            // For a directory, collect fills collector.paths, and each path becomes one zip entry.
            // A single file falls through to the else branch.
            if (source.isDirectory()) {
                try {
                    collector.collect(source);
                    FileOutputStream fileStream = new FileOutputStream(archivePath);
                    ZipOutputStream zipStream = new ZipOutputStream(fileStream);
                    for (String path : collector.paths) {
                        // The entry name is the path with the source directory and one separator
                        // removed. For example, source /a/files and path /a/files/log/x.txt give
                        // the entry log/x.txt.
                        zipStream.putNextEntry(new ZipEntry(path.substring(source.getAbsolutePath().length() + 1, path.length())));
                        FileInputStream input = new FileInputStream(path);
                        byte[] buffer = new byte[1024];
                        // Copies in 1024-byte chunks until read returns -1 at end of file.
                        while (true) {
                            int read = input.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            zipStream.write(buffer, 0, read);
                        }
                        zipStream.closeEntry();
                        input.close();
                    }
                    zipStream.close();
                    fileStream.close();
                    // Set only when every entry has been written without an IOException. Any
                    // failure sends the flow to the failure toast.
                    archived = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    archived = false;
                }
            } else {
                try {
                    FileOutputStream fileStream = new FileOutputStream(archivePath);
                    ZipOutputStream zipStream = new ZipOutputStream(fileStream);
                    zipStream.putNextEntry(new ZipEntry(source.getName()));
                    FileInputStream input = new FileInputStream(source);
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int read = input.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        zipStream.write(buffer, 0, read);
                    }
                    zipStream.closeEntry();
                    zipStream.close();
                    input.close();
                    fileStream.close();
                    archived = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    archived = false;
                }
            }
            if (archived) {
                // The S9901 text has the "([ARCHIVED_PATH])" placeholder replaced by the Downloads
                // folder name and the archive name.
                Toast.makeText(this,
                        Session.translate("S9901", "([ARCHIVED_PATH])",
                                downloadDir.getName() + File.separator + archiveName), Toast.LENGTH_LONG).show();
                // Asks the media scanner to index the new archive, so that it shows up to other
                // apps and over USB without a rescan.
                MediaScannerConnection.scanFile(this, new String[]{archivePath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Timber.d("ExternalStorage Scanned " + path + ": -> uri = " + uri);
                            }
                        });
            } else {
                Toast.makeText(this, Session.translate("S9902"), Toast.LENGTH_SHORT).show();
            }
        } else {
            // No storage permission yet. The lines below request it step by step, the way
            // EasyPermissions.requestPermissions does. The rationale text is S9903, or the
            // library's default text when translate returns null.
            String rationale = Session.translate("S9903");
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionHelper helper = PermissionHelper.newInstance(this);
            String message = rationale == null
                    ? helper.getContext().getString(pub.devrel.easypermissions.R.string.rationale_ask) : rationale;
            String positive = helper.getContext().getString(android.R.string.ok);
            String negative = helper.getContext().getString(android.R.string.cancel);
            String[] requested = perms.clone();
            if (!EasyPermissions.hasPermissions(helper.getContext(), requested.clone())) {
                String[] toRequest = requested.clone();
                boolean showRationale = false;
                for (String perm : toRequest) {
                    // If any permission needs a rationale, the library's rationale dialog goes
                    // first, and it makes the request with code 128 itself.
                    if (helper.shouldShowRequestPermissionRationale(perm)) {
                        showRationale = true;
                        break;
                    }
                }
                if (showRationale) {
                    helper.showRequestPermissionRationale(message, positive, negative, -1, 128, toRequest);
                    return;
                }
                // Otherwise the system prompt is shown directly. Its answer reaches
                // onRequestPermissionsResult, which passes it to EasyPermissions.
                helper.directRequestPermissions(128, toRequest);
                return;
            }
            // 이미 권한이 있으면 모두 허용된 결과로 전달함
            Object host = helper.getHost();
            String[] granted = requested.clone();
            int[] results = new int[granted.length];
            for (int i = 0; i < granted.length; i++) {
                results[i] = PackageManager.PERMISSION_GRANTED;
            }
            // Reporting every permission as granted for code 128 makes EasyPermissions call
            // onPermissionsGranted and run this annotated method again.
            EasyPermissions.onRequestPermissionsResult(128, granted, results, host);
        }
    }

    @Override
    public void onPermissionsGranted(int reqCode, List<String> permissions) {
        Timber.d("onPermissionsGranted:" + reqCode + ":" + permissions.size());
    }

    @Override
    public void onPermissionsDenied(int reqCode, List<String> permissions) {
        Timber.i("onPermissionsDenied:" + reqCode + ":" + permissions.size());
        PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(this);
        boolean allowPermission = false;
        for (String perm : permissions) {
            if (!helper.shouldShowRequestPermissionRationale(perm)) {
                allowPermission = true;
                break;
            }
        }
        if (allowPermission) {
            // Each string starts out null, so isEmpty is true and the library's default resource
            // text is used for all four.
            String message = null;
            if (TextUtils.isEmpty(message)) {
                message = getString(pub.devrel.easypermissions.R.string.rationale_ask_again);
            }
            String title = null;
            if (TextUtils.isEmpty(title)) {
                title = getString(pub.devrel.easypermissions.R.string.title_settings_dialog);
            }
            String positive = null;
            if (TextUtils.isEmpty(positive)) {
                positive = getString(android.R.string.ok);
            }
            String negative = null;
            if (TextUtils.isEmpty(negative)) {
                negative = getString(android.R.string.cancel);
            }

            new AppSettingsDialog.Builder(this).setRationale(message).setTitle(title)
                    .setPositiveButton(positive).setNegativeButton(negative).setRequestCode(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE).build().show();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        Timber.d("onActivityResult reqCode : %d, resultCode %d", reqCode, resultCode);
        // This is the request code given to the app-settings dialog in the permission-denied
        // handler. Only the storage permission is checked again after the user returns.
        if (AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE == reqCode) {//앱 설정에서 권한부여 했을때
            boolean hasPermission = EasyPermissions.hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            if (hasPermission) {
                Toast.makeText(this, Session.translate("S9904"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, Session.translate("S9905"), Toast.LENGTH_SHORT).show();
            }
        } else if (33274 == reqCode) {
            // Reads the USB debugging setting again after the user comes back from settings. If it
            // is off, the step goes back to NEED_CONFIRM, and the checkRequirements call from
            // onResume shows the dialog again.
            confirmStates.adbState = 0 != Settings.Global.getInt(
                    getContentResolver(), Settings.Global.ADB_ENABLED, 0) ?
                    ConfirmState.CONFIRMED : ConfirmState.NEED_CONFIRM;
        } else if (reqCode == 33275) {
            Task<AuthHuaweiId> task =
                    HuaweiIdAuthManager.parseAuthResultFromIntent(data);
            // On success, the open id is stored and the restore query starts. On failure,
            // postLicenseResult shows the fatal dialog, which finishes the activity.
            if (task.isSuccessful()) {
                AuthHuaweiId huaweiAccount = task.getResult();
                Timber.i("signIn success: " + huaweiAccount.getDisplayName());
                Timber.i("openId: " + huaweiAccount.getOpenId());
                ServerConfig config = Session.display;
                String openId = huaweiAccount.getOpenId();
                // apply writes to disk in the background but updates the in-memory map at once, so
                // the getString on the next line already sees the new id.
                config.prefs.edit().putString("HW_OPEN_ID", openId).apply();
                config.hwOpenId = config.prefs.getString("HW_OPEN_ID", null);
                licenseCallback.fetchRestoreState();
            } else {
                Timber.i("signIn failed: " + ((ApiException) task.getException()).getStatusCode());
                licenseCallback.postLicenseResult();
            }
        }
        else if (33276 == reqCode) {
            // With no intent data, nothing can be parsed, so the purchase result is dropped.
            if (null == data) {
                Timber.e("data is null");
                return;
            }
            String inAppPurchaseData;
            PurchaseResultInfo result = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
            switch (result.getReturnCode()) {
                // These three return codes share one path: the busy count is raised and a
                // one-button dialog is shown with ExitDialogListener. Any code other than these
                // and 0 is ignored.
                case -1:
                case 60000:
                case 60051:
                    Timber.i("Purchase Failed OrderStatusCode : " + result.getReturnCode());
                    Assert.isTrue(null, Looper.myLooper() == Looper.getMainLooper());
                    Timber.d("enter");
                    // The raised count keeps isRequirementsMet false while this dialog is on
                    // screen.
                    confirmStates.updateUiBusyCount(true);
                    buildDialog(this, new ExitDialogListener(this), null, Session.translate(""),
                            Session.translate("S0110"), Session.translate("S0004"), null).show();
                    break;
                case 0:
                    inAppPurchaseData = result.getInAppPurchaseData();
                    String inAppPurchaseDataSignature = result.getInAppDataSignature();
                    // The purchase data is parsed only after purchaseManager accepts its
                    // signature. Either way the result here is only logged, and no state changes.
                    if (purchaseManager.verifySignature(inAppPurchaseData, inAppPurchaseDataSignature)) {
                        Timber.i("success inAppPurchase");
                        try {
                            InAppPurchaseData purchaseData = new InAppPurchaseData(inAppPurchaseData);
                            Timber.i("purchase product ID : " + purchaseData.getProductId());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Timber.i("failed inAppPurchase");
                    }
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onBackPressed() {
        Timber.i("enter");
        if (Session.socketState == SocketState.SOCKET_CONNECT_COMPLETE) {
            Timber.wtf("already connected. try quit on screen activity.");
            return;
        }
        if (backPressedOnce) {
            hideConnectingProgress();
            finish();
        } else {
            Toast.makeText(this, Session.translate("S0055"), Toast.LENGTH_SHORT).show();
            backPressedOnce = true;
            // A Handler made with no argument uses the current thread's looper, which is the main
            // looper here, so the reset runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000L);
        }
    }

    /**
     * Hidden trigger for log archiving, bound from the layout.
     */
    public void onClickArchiveLogs(View v) {
        // 여러 번 눌러야 로그를 압축해 저장함
        if (archiveClickCount++ >= 7) {
            archiveClickCount = 0;
            archiveLogs();
        }
    }

    /**
     * Sends an analytics event with category CLIENT and label FAQ through Session.tracker, which
     * onCreate sets, and then opens the translated S0070 string as a URL in a viewer activity.
     */
    public void onClickFAQ(View v) {
        Timber.v("enter");
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.set("&ec", "CLIENT");
        builder.set("&ea", "각 버튼 클릭");
        builder.set("&el", "FAQ");
        Session.tracker.send(builder.build());
        Uri urlFaq = Uri.parse(Session.translate("S0070"));
        Intent browserActivity = new Intent(Intent.ACTION_VIEW, urlFaq);
        startActivity(browserActivity);
        Timber.v("exit");
    }

    /**
     * Same as onClickFAQ, with the label HOMEPAGE and the URL from S0052.
     */
    public void onClickHomepage(View v) {
        Timber.v("enter");
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.set("&ec", "CLIENT");
        builder.set("&ea", "각 버튼 클릭");
        builder.set("&el", "HOMEPAGE");
        Session.tracker.send(builder.build());
        Uri urlAboutthe = Uri.parse(Session.translate("S0052"));
        Intent browserActivity = new Intent(Intent.ACTION_VIEW, urlAboutthe);
        startActivity(browserActivity);
        Timber.v("exit");
    }

    /**
     * Same as onClickFAQ, with the label LICENSE and the URL from S0053.
     */
    public void onClickLicense(View v) {
        Timber.v("enter");
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.set("&ec", "CLIENT");
        builder.set("&ea", "각 버튼 클릭");
        builder.set("&el", "LICENSE");
        Session.tracker.send(builder.build());
        Uri urlAboutthe = Uri.parse(Session.translate("S0053"));
        Intent browserActivity = new Intent(Intent.ACTION_VIEW, urlAboutthe);
        startActivity(browserActivity);
        Timber.v("exit");
    }

    /**
     * lastClickTime is shared by the purchase buttons, so any two taps on them within 1500 ms
     * start only one request. A network check runs first. When online, purchaseManager checks the
     * environment and the product. When offline, the loading dialog is hidden and the license
     * failure dialog is shown.
     */
    public void onClickPurchaseBuyBtn(View v) {
        showLoadingDialog(this);
        if (SystemClock.elapsedRealtime() - lastClickTime < 1500) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        NetworkCheckTask checkTask = new NetworkCheckTask();
        checkTask.onOnline = new NetworkCheckTask.NetworkCallback() {
            @Override
            public void run() {
                Timber.i("network is on");
                purchaseManager.checkEnvAndProducts("com.jalvalio.twomonse.purchase");
            }
        };
        checkTask.onOffline = new NetworkCheckTask.NetworkCallback() {
            @Override
            public void run() {
                hideLoadingDialog();
                // The network callbacks can run off the main thread, and showLicenseFailureDialog
                // asserts that it runs on the main looper, so the call is posted there.
                new Handler(MainActivity.this.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        licenseCallback.showLicenseFailureDialog(MainActivity.this);
                    }
                });
            }
        };
        checkTask.execute(MainActivity.this);
    }

    /**
     * Same flow as the buy button, but it asks purchaseManager to check the free product id.
     */
    public void onClickPurchaseFreeBtn(View v) {
        showLoadingDialog(this);
        if (SystemClock.elapsedRealtime() - lastClickTime < 1500) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        NetworkCheckTask checkTask = new NetworkCheckTask();
        checkTask.onOnline = new NetworkCheckTask.NetworkCallback() {
            @Override
            public void run() {
                Timber.i("network is on");
                purchaseManager.checkEnvAndProducts("com.jalvalio.twomonse.free");
            }
        };
        checkTask.onOffline = new NetworkCheckTask.NetworkCallback() {
            @Override
            public void run() {
                hideLoadingDialog();
                new Handler(MainActivity.this.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        licenseCallback.showLicenseFailureDialog(MainActivity.this);
                    }
                });
            }
        };
        checkTask.execute(MainActivity.this);
    }

    /**
     * Goes through the same 1500 ms debounce, but it only opens the S0111 URL, with no network
     * check and no loading dialog.
     */
    public void onClickPurchasePolicyBtn(View v) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1500) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        Uri url = Uri.parse(Session.translate("S0111"));
        Intent browserActivity = new Intent(Intent.ACTION_VIEW, url);
        startActivity(browserActivity);
    }

    /**
     * When online, licenseState is set to NEED_RESTORE and the checklist is posted to the main
     * looper. There checkRequirements turns it into RESTORING and starts the license check. When
     * offline, it shows the same failure dialog as the other buttons.
     */
    public void onClickPurchaseRestoreBtn(View v) {
        showLoadingDialog(this);
        if (SystemClock.elapsedRealtime() - lastClickTime < 1500) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        NetworkCheckTask checkTask = new NetworkCheckTask();
        checkTask.onOnline = new NetworkCheckTask.NetworkCallback() {
            @Override
            public void run() {
                Timber.i("network is on");
                confirmStates.licenseState = ConfirmState.NEED_RESTORE;
                new Handler(MainActivity.this.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        runRequirementCheck(MainActivity.this, MainActivity.this);
                    }
                });
            }
        };
        checkTask.onOffline = new NetworkCheckTask.NetworkCallback() {
            @Override
            public void run() {
                hideLoadingDialog();
                new Handler(MainActivity.this.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        licenseCallback.showLicenseFailureDialog(MainActivity.this);
                    }
                });
            }
        };
        checkTask.execute(MainActivity.this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Timber.i("enter");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A copy that is not the task root finishes before it sets anything up, so the Session
        // objects of the running instance stay as they are.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        // Turns on the analytics and crash-reporting SDKs before any of the checklist's work
        // starts.
        HiAnalyticsTools.enableLog();
        HiAnalytics.getInstance(this);
        AppCenter.start(
                getApplication(), "<APP_CENTER_APP_SECRET>",
                Analytics.class, Crashes.class
        );

        // These must exist before checkRequirements, because its first step uses
        // purchaseManager.activity and posts work that uses licenseCallback.
        purchaseManager = new IapManager(this);
        licenseCallback = new LicenseCallback(this);
        // Session fields are static, so they can outlive an earlier instance of this activity in
        // the same process. The block below tears down what that instance left behind.
        if (Session.isInitialized()) {
            Timber.wtf("seems like system killed our app. sta.+.rt from begin");
        }

        // Each leftover object is released before its reference is cleared: transport, pipeline,
        // ffmpeg, keep-alive monitor, frame tracker, then logger. initCount goes back to 0, so the
        // assertion in onDestroy can expect exactly one initialization.
        Session.bus = null;

        Session.socketState = SocketState.NONE;

        if (null != Session.transport) {
            Session.transport.release();
            Session.transport = null;
        }
        if (null != Session.pipeline) {
            Session.pipeline.stop();
            Session.pipeline = null;
        }
        if (null != Session.ffmpeg) {
            Session.ffmpeg.finale();
            Session.ffmpeg = null;
        }
        if (null != Session.keepAliveMonitor) {
            Session.keepAliveMonitor.reset();
            Session.keepAliveMonitor = null;
        }
        Session.encodeLevel = 0;
        Session.display = null;
        if (null != Session.frameTracker) {
            Session.frameTracker.stopTimer();
            Session.frameTracker = null;
        }
        Session.displays = null;
        Session.activeDisplay = null;
        Session.contactRange = null;

        if (null != Session.logger) {
            Session.logger.close();
            Session.logger = null;
        }
        Session.maxTextureSize = 0;
        Session.languages = null;
        Session.tracker = null;
        Session.clientVersion = null;
        Session.initCount = 0;

        // The config is rebuilt first, because later lines read showFpsView, buildMode and its log
        // overrides from it.
        Session.display = new ServerConfig(getApplication());
        // Only one file log tree is planted per instance. onDestroy uproots it and closes its file
        // handler.
        if (null == logTree) {
            logTree = new FileLogger(getApplication());
            Timber.plant(logTree);
        }
        Session.ffmpeg = new FFmpeg();
        // Selects the stream MPEG-4 mode by storing its bit mask as the encode level.
        Session.encodeLevel = EncodeMode.BYPD_ENCODE_MODE_STREAM_MPEG4.mask;

        Session.pipeline = new ConnectionManager();
        Session.transport = new ProtocolManager();
        // The local broadcast manager becomes Session.bus, so other code can post events within
        // the app.
        Session.bus = LocalBroadcastManager.getInstance(this);

        Session.frameTracker = new FrameTracker();
        Session.tracker = ((NTwomonApplication) getApplication()).getTracker();
        Session.languages = new LanguageTable(getAssets());
        // The frames-per-second debug flag picks the logger: DebugLogger when it is set,
        // ReleaseLogger when it is not.
        if (Session.display.showFpsView)
            Session.logger = new DebugLogger();
        else
            Session.logger = new ReleaseLogger();

        Timber.i("enter");
        Timber.i("KEY INFORMATION========================================================>");
        try {
            // If the lookup fails, versionName stays null, and the version label below shows
            // "null" followed by the build letter.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            Session.clientVersion = versionName;
            Timber.i("App Version : %s (HUAWEI)", versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "App Version : [GET VERSION FAILURE]");
        }
        Timber.i("ProtocolVersion : %d", ServerConfig.protocolVersion);
        Timber.i("H/W INFORMATION========================================================>");
        Timber.i("MODEL: %s", Build.MODEL);
        Timber.i("Manufacture: %s", Build.MANUFACTURER);
        Timber.i("brand: %s", Build.BRAND);
        Timber.i("SDK:  %s", Build.VERSION.SDK);
        Timber.i("FINGERPRINT: %s", Build.FINGERPRINT);
        Timber.i("Version Code: %s", Build.VERSION.RELEASE);
        Timber.i("OVERRIDE VALUES=========================================================\n" + Session.display.log.toString());
        Timber.i("KEY INFORMATION<========================================================");

        // Listens for the core-state broadcast for the life of this instance. onDestroy
        // unregisters it and clears the field.
        LocalBroadcastManager.getInstance(this).registerReceiver(coreStateReceiver, new IntentFilter("com.jalvalio.ntwomon.CORE_STATE"));

        setTextFromResource((TextView) findViewById(R.id.buttonTextHomepage), "S0050");
        setTextFromResource((TextView) findViewById(R.id.buttonTextFAQ), "S0032");
        setTextFromResource((TextView) findViewById(R.id.buttonTextLicense), "S0051");
        setTextFromResource((TextView) findViewById(R.id.connectionRequestText), "S0049");

        TextView version = findViewById(R.id.versionTextView);
        // The build mode's ordinal picks the suffix: 0 gives " D", 1 gives " R", and any other
        // value gives " ?".
        int buildMode = Session.display.buildMode.ordinal();
        if (buildMode == 0) {
            version.setText(versionName + " D");
        } else if (buildMode == 1) {
            version.setText(versionName + " R");
        } else {
            version.setText(versionName + " ?");
        }
        // Created last, right before the first checkRequirements call. onDestroy reads a null
        // confirmStates as the sign of a copy that finished early.
        confirmStates = new ConfirmationStates();
        checkRequirements(MainActivity.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.i("enter");
        // A copy that finished in onCreate set nothing up, and has nothing to release.
        if (confirmStates == null) {
            return;
        }
        // Dismissing the USB debugging dialog also puts its step back to NEED_CONFIRM, so that a
        // later checklist run asks again.
        if (adbDialog != null) {
            adbDialog.dismiss();
            adbDialog = null;
            confirmStates.adbState = ConfirmState.NEED_CONFIRM;
        }
        if (connectionDialog != null) {
            connectionDialog.dismiss();
            connectionDialog = null;
        }
        hideConnectingProgress();
        if (null != coreStateReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(coreStateReceiver);
            coreStateReceiver = null;
        }
        // Releases the core only if Session was initialized, and expects exactly one
        // initialization, which is then counted down to 0.
        if (Session.isInitialized()) {
            if (null != Session.keepAliveMonitor) {
                Session.keepAliveMonitor.reset();
                Session.keepAliveMonitor = null;
            }
            if (null != Session.frameTracker) {
                Session.frameTracker.stopTimer();
                Session.frameTracker = null;
            }
            Assert.isTrue(null, Session.pipeline != null);
            Assert.isTrue(null, Session.transport != null);
            Session.pipeline.stop();
            Session.transport.release();
            Assert.isTrue(null, Session.ffmpeg != null);
            Session.ffmpeg.finale();
            Assert.isTrue(null, 1 == Session.initCount);
            --Session.initCount;
        } else {
            Timber.w("core is not started yet");
        }
        // The tree is uprooted first, so nothing new is logged to the file. The shared handler is
        // then taken off its logger before it is closed and cleared.
        Timber.uproot(logTree);
        Assert.isTrue(null, logTree != null);
        FileHandler handler = FileLogger.fileHandler;
        if (handler != null) {
            Logger logger = FileLogger.logger;
            if (logger != null) {
                logger.removeHandler(handler);
            }
            FileLogger.fileHandler.close();
            FileLogger.fileHandler = null;
        }
        logTree = null;
        if (purchaseManager != null) {
            purchaseManager = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StateEvent event) {
        switch (event.event.ordinal()) {
            case 0:
                Timber.i("enter id : %s", event.event);
                Assert.isTrue(null, Looper.myLooper() == Looper.getMainLooper());
                // Cancels any timer that is already running before the new one starts, so at most
                // one timeout is pending.
                hideConnectingProgress();
                findViewById(R.id.connectingProgressView).setVisibility(View.VISIBLE);
                connectTimer = new ConnectTimeoutTimer(this, Session.display.connectionTimeout, 1000L).start();
                break;
            case 1:
                Timber.i("enter id : %s", event.event);
                hideConnectingProgress();
                startActivity(new Intent(MainActivity.this, ScreenActivity.class));
                break;
            case 2:
                Timber.i("enter id : %s", event.event);
                Timber.d("core state : %s", Session.socketState);
                runOnUiThread(new ConnectionFailureRunnable(this, event.exception));
                break;
            default:
                Timber.i("id : %s", event.event);
                break;
        }
    }

    /**
     * Gives the 14-digit stamp used in archive file names, in the default locale.
     */
    public static final DateFormat FILE_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    @Override
    public void onPause() {
        // The state is recorded before super.onPause, while onResume records its own state only
        // after all its work is done.
        lifecycleState = LifecycleState.ON_PAUSED;
        super.onPause();
        Timber.i("enter");
        if (isFinishing()) {
            Timber.i("in Finishing state");
        }
        // Unless the connection is complete, the pipeline is stopped and the progress is hidden,
        // so no connection attempt goes on in the background. onResume starts it again.
        if (Session.socketState != SocketState.SOCKET_CONNECT_COMPLETE) {
            hideConnectingProgress();
            Session.pipeline.stop();
        }
        Timber.i("exit");
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(reqCode, permissions, grantResults);
        // EasyPermissions turns the result into onPermissionsGranted or onPermissionsDenied calls,
        // and reruns archiveLogs for code 128.
        EasyPermissions.onRequestPermissionsResult(reqCode, permissions, grantResults, this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Timber.i("enter");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Timber.i("enter");
    }

    /**
     * If the user asked to terminate, the activity finishes. If every requirement is met, the
     * connection manager is restarted, with stop before start. Otherwise the checklist moves on.
     */
    @Override
    public void onResume() {
        super.onResume();
        Timber.i("enter");

        // Immersive mode is applied again on every resume.
        hideSystemUi();

        // The disconnected state counts as a request to leave only when its sub-state is
        // TERMINATE_ASKED.
        if (Session.socketState == SocketState.SOCKET_DISCONNECTED &&
                Session.socketState.subState == SocketState.SocketSubState.TERMINATE_ASKED) {
            finish();
        } else if (confirmStates.isRequirementsMet() && Session.isInitialized()) {
            try {
                ConnectionManager manager = Session.pipeline;
                // Calling stop before start means a manager left running from before is stopped
                // first. An IOException is only logged, and the user stays on this screen.
                manager.stop();
                manager.start();
            } catch (IOException e) {
                Timber.d(e, "failed to re-start connection manager");
            }
        } else {
            checkRequirements(MainActivity.this);
        }

        Timber.i("exit");
        // Recorded only after the resume work is done, unlike onPause, which records its state
        // first.
        lifecycleState = LifecycleState.ON_RESUMED;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        Timber.i("enter");
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.i("enter");
        // Paired with the unregister in onStop, so the event subscription follows the visible
        // lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Timber.i("enter");
        EventBus.getDefault().unregister(this);
    }

    /**
     * Advances the start-up checklist by at most one step per call, in a fixed order: sign-in,
     * update check, texture size, ADB, notice, then license. A step is marked CONFIRMING before
     * its work starts, so a repeat call from onResume or a callback only logs "now" and does not
     * start the step again. Every step that finishes later posts runRequirementCheck to the main
     * looper, which moves the list on to the next step.
     */
    public final void checkRequirements(MainActivity activity) {
        // 인증 절차가 끝나지 않았으면 대기함.
        if (confirmStates.signInState != ConfirmState.CONFIRMED) {
            // 아직 인증을 시작하지 않은 경우 시작함.
            if (confirmStates.signInState == ConfirmState.NEED_CONFIRM) {
                // The app client init is synchronous, so this step goes straight from CONFIRMING
                // to CONFIRMED. The Runnable posted afterwards gets licenseCallback.
                confirmStates.signInState = ConfirmState.CONFIRMING;
                JosApps.getJosAppsClient(purchaseManager.activity, null).init();
                Timber.i("Huawei App Client init success");
                confirmStates.signInState = ConfirmState.CONFIRMED;
                new Handler(getMainLooper()).post(new ActivityTaskRunnable(licenseCallback));
            } else {
                Timber.i("huawei App Initializing now");
            }
        } else if (confirmStates.updateState != ConfirmState.CONFIRMED) {
            if (confirmStates.updateState == ConfirmState.NEED_CONFIRM) {
                // The update callback gets the shared states. licenseCallback.markUpdateConfirmed
                // is the method that marks this step CONFIRMED and posts the next check.
                ConfirmationStates states = confirmStates;
                states.updateState = ConfirmState.CONFIRMING;
                JosApps.getAppUpdateClient(purchaseManager.activity).checkAppUpdate(purchaseManager.activity,
                        new UpdateCheckCallback(purchaseManager, licenseCallback, states));
            } else {
                Timber.i("huawei App Update Checking now");
            }
        } else if (confirmStates.textureState != ConfirmState.CONFIRMED) {
            if (confirmStates.textureState == ConfirmState.NEED_CONFIRM) {
                confirmStates.textureState = ConfirmState.CONFIRMING;
                ((LinearLayout) findViewById(R.id.hiddenElementWrapper)).addView(new TextureSizeRenderer(this), 0);
            } else {
                Timber.i("texture size measuring now");
            }
        } else if (confirmStates.adbState != ConfirmState.CONFIRMED) {
            if (confirmStates.adbState == ConfirmState.NEED_CONFIRM) {
                confirmStates.adbState = ConfirmState.CONFIRMING;
                // The setting is read fresh on each run. 0 means USB debugging is off, so the step
                // goes back to NEED_CONFIRM and a dialog is shown.
                int adbEnabled = Settings.Global.getInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
                if (0 != adbEnabled) {
                    confirmStates.adbState = ConfirmState.CONFIRMED;
                } else {
                    confirmStates.adbState = ConfirmState.NEED_CONFIRM;
                }
                Assert.isTrue(null, Looper.myLooper() == Looper.getMainLooper());
                Timber.d("enter");
                if (confirmStates.adbState == ConfirmState.CONFIRMED) {
                    // The setting is on, so the ActivityRestarter is posted to the main looper and
                    // no dialog is needed.
                    new Handler(getMainLooper()).post(new ActivityRestarter(this));
                } else {
                    // An older dialog is dismissed and its busy count returned before a new one is
                    // made, so the counter holds one unit per dialog on screen.
                    if (null != adbDialog) {
                        adbDialog.dismiss();
                        adbDialog = null;
                        confirmStates.updateUiBusyCount(false);
                    }
                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                    // From Android O on, the generic settings dialog is always used. On older
                    // versions, the developer-settings intent is offered directly if some activity
                    // can handle it, and otherwise the generic dialog is used.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        adbDialog = buildAdbDialog(activity);
                    } else {
                        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (list.size() > 0) {
                            adbDialog = buildDialog(activity,
                                    new ActivityLaunchListener(this, activity, intent),
                                    null, Session.translate("S0041"), Session.translate("S0048"), Session.translate("S0004"), null);
                        } else {
                            adbDialog = buildAdbDialog(activity);
                        }
                    }
                    // The matching decrement is made by the dialog's button handlers, or above when
                    // a newer dialog replaces it.
                    confirmStates.updateUiBusyCount(true);
                    adbDialog.show();
                }
            } else {
                Timber.i("adb enabling now");
            }
        } else if (confirmStates.noticeState != ConfirmState.CONFIRMED) {
            if (confirmStates.noticeState == ConfirmState.NEED_CONFIRM) {
                confirmStates.noticeState = ConfirmState.CONFIRMING;
                // NoticeTask runs the notice step. The step stays CONFIRMING until something
                // outside this method confirms it.
                new NoticeTask().execute(activity);
            } else {
                Timber.i("notice checking now");
            }
        } else if (!confirmStates.isLicensed()) {
            // NEED_CONFIRM becomes CONFIRMING, and NEED_RESTORE becomes RESTORING. Both show the
            // loading dialog and start the license check. RESTORING makes a later failure show the
            // network error dialog instead of the purchase overlay.
            if (confirmStates.licenseState == ConfirmState.NEED_CONFIRM) {
                confirmStates.licenseState = ConfirmState.CONFIRMING;
                showLoadingDialog(activity);
                startLicenseCheck();
            } else if (confirmStates.licenseState == ConfirmState.NEED_RESTORE) {
                confirmStates.licenseState = ConfirmState.RESTORING;
                showLoadingDialog(activity);
                startLicenseCheck();
            } else {
                Timber.i("license verifying now");
            }
        } else {
            Timber.i("all requirement satisfied.");
        }
    }

    /**
     * Positive button: opens system settings with request code 33274, and onActivityResult then
     * settles the step. Negative button: puts the step back to NEED_CONFIRM and opens the S0079
     * URL. Both buttons clear adbDialog and return one busy count.
     */
    public AlertDialog buildAdbDialog(final MainActivity activity) {
        return buildDialog(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                adbDialog = null;
                confirmStates.updateUiBusyCount(false);
                Timber.d("enter. goto settings activity");
                activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 33274);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                adbDialog = null;
                confirmStates.updateUiBusyCount(false);
                Timber.d("enter. goto faq web-page");
                confirmStates.adbState = ConfirmState.NEED_CONFIRM;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Session.translate("S0079"))));
            }
        }, Session.translate("S0041"), Session.translate("S0078"), Session.translate("S0004"), Session.translate("S0006"));
    }

    /**
     * Returns the first notice, in list order, whose language matches target ignoring case, whose
     * date window includes now with both ends inclusive, and whose version range includes version.
     * It also must not be in ignoredIds. A null bound leaves that side open. If nothing matches,
     * it returns null.
     */
    public final NoticeTask.NoticeParser.Notice findNotice(List<NoticeTask.NoticeParser.Notice> notices, String[] ignoredIds,
            String target, Date now, String version) {
        for (NoticeTask.NoticeParser.Notice notice : notices) {
            boolean matched = true;
            boolean ignored = false;
            // A null ignoredIds means no notice is ignored. An id matches regardless of case.
            if (ignoredIds != null) {
                for (String ignoredId : ignoredIds) {
                    if (notice.id.compareToIgnoreCase(ignoredId) == 0) {
                        ignored = true;
                        break;
                    }
                }
            }
            if (target.equalsIgnoreCase(notice.language) && (notice.startDate == null || now.compareTo(notice.startDate) >= 0)
                    && (notice.endDate == null || now.compareTo(notice.endDate) <= 0)) {
                String minVersion = notice.appVerFrom;
                if (minVersion == null || notice.compareVersions(version, minVersion) >= 0) {
                    String maxVersion = notice.appVerTo;
                    // Only a result above 0 against appVerTo rejects the notice. A result of 0,
                    // meaning the version is equal to the upper bound, still matches.
                    if (maxVersion != null && notice.compareVersions(version, maxVersion) > 0) {
                        matched = false;
                    }
                } else {
                    matched = false;
                }
            } else {
                matched = false;
            }
            if (matched && !ignored) {
                return notice;
            }
        }
        return null;
    }

    /**
     * An inner class, so it reads and changes the enclosing activity's confirmStates, dialogs and
     * purchase overlay. It is handed to the sign-in, update and restore helpers as their single
     * result sink.
     */
    public class LicenseCallback implements LicenseCheckListener {
        public MainActivity activity;

        public LicenseCallback(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Reasons 0 and 1 confirm the license. Any other reason resets the step to NEED_CONFIRM. A
         * failed restore then shows the network error, and any other failure opens the purchase
         * overlay on the main looper.
         */
        public void onLicenseResult(int reason) {
            Timber.d("enter");
            String text;
            switch (reason) {
                case 0:
                    text = "LICENSED";
                    break;
                case 1:
                    text = "TRIAL_LICENSED";
                    break;
                case 2:
                    text = "NOT_LICENSED";
                    break;
                default:
                    text = "Unknown : " + reason;
                    break;
            }
            Timber.i("LVL confirmed reason : %s", text);
            switch (reason) {
                case 0:
                case 1:
                    confirmStates.licenseState = ConfirmState.CONFIRMED;
                    // Hiding the overlay also hides the loading dialog and returns its busy count.
                    // For example, a count of 1 from the license step's loading dialog drops to 0,
                    // which is why this call comes before isRequirementsMet.
                    hidePurchaseOverlay();
                    if (confirmStates.isRequirementsMet())
                        Session.initialize();
                    break;
                default:
                    if (confirmStates.licenseState == ConfirmState.RESTORING) {
                        confirmStates.licenseState = ConfirmState.NEED_CONFIRM;
                        // The network error dialog asserts the main looper, so this restore branch
                        // expects to be called on the UI thread.
                        licenseCallback.showNetworkErrorDialog(activity);
                    } else {
                        confirmStates.licenseState = ConfirmState.NEED_CONFIRM;
                        Timber.d("enter");
                        new Handler(activity.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The free button stays enabled unless the trial flag is 1 and
                                // purchaseManager reports that the trial is no longer active.
                                if (Session.display.trialLicensed == 1
                                        && !purchaseManager.isTrialActive()) {
                                    hideLoadingDialog();
                                    updatePurchaseOverlay(false);
                                } else {
                                    hideLoadingDialog();
                                    updatePurchaseOverlay(true);
                                }
                            }
                        });
                    }
                    break;
            }
        }

        /**
         * Shows the fatal dialog on the UI thread, whatever thread the caller is on. It is used
         * when sign-in fails.
         */
        public void postLicenseResult() {
            if (Looper.myLooper() != Looper.getMainLooper())
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFatalErrorDialog(activity);
                    }
                });
            else
                showFatalErrorDialog(activity);
        }

        /**
         * Marks the update step CONFIRMED, and when isForPurchase is true also lowers the busy
         * count by one. It then posts the checklist, so the next step starts on the main looper.
         */
        public void markUpdateConfirmed(boolean isForPurchase) {
            ConfirmationStates states = MainActivity.this.confirmStates;
            states.updateState = ConfirmState.CONFIRMED;
            if (isForPurchase) {
                states.updateUiBusyCount(false);
            }
            new Handler(MainActivity.this.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    runRequirementCheck(MainActivity.this, MainActivity.this);
                }
            });
        }

        public void retryLicenseCheck() {
            // This has the same outcome as the failure branch of onLicenseResult. A restore that
            // fails shows the network error; otherwise the overlay opens, with the free button
            // enabled unless the trial has run out. This is also called from the network check's
            // background thread, so the dialog is shown on the UI thread.
            if (confirmStates.licenseState == ConfirmState.RESTORING) {
                confirmStates.licenseState = ConfirmState.NEED_CONFIRM;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        licenseCallback.showNetworkErrorDialog(activity);
                    }
                });
            } else {
                confirmStates.licenseState = ConfirmState.NEED_CONFIRM;
                Timber.d("enter");
                new Handler(activity.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                if (Session.display.trialLicensed == 1
                                        && !purchaseManager.isTrialActive()) {
                                    hideLoadingDialog();
                                    updatePurchaseOverlay(false);
                                } else {
                                    hideLoadingDialog();
                                    updatePurchaseOverlay(true);
                                }
                            }
                        });
            }
        }


        /**
         * Must run on the main looper, which is asserted. The dialog counts as busy UI, and its
         * only button returns that count and finishes the activity.
         */
        public final void showFatalErrorDialog(final Context ctx) {
            Assert.isTrue(null, Looper.myLooper() == Looper.getMainLooper());
            Timber.d("enter");
            confirmStates.updateUiBusyCount(true);
            buildDialog(ctx, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    confirmStates.updateUiBusyCount(false);
                    hideConnectingProgress();
                    finish();
                }
            }, null, Session.translate(""), Session.translate("S0106"), Session.translate("S0004"), null).show();
        }

        /**
         * Must run on the main looper. The button returns the busy count, hides the loading dialog
         * and restores immersive mode. The activity stays open, so the user can try again.
         */
        public void showNetworkErrorDialog(final Context ctx) {
            Assert.isTrue(null, Looper.myLooper() == Looper.getMainLooper());
            Timber.d("enter");
            confirmStates.updateUiBusyCount(true);
            buildDialog(ctx, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    confirmStates.updateUiBusyCount(false);
                    hideLoadingDialog();
                    hideSystemUi();
                }
            }, null, Session.translate(""), Session.translate("S0105"), Session.translate("S0004"), null).show();
        }

        public void showLicenseFailureDialog(final Context ctx) {
            Assert.isTrue(null, Looper.myLooper() == Looper.getMainLooper());
            Timber.d("enter");
            // Both buttons return the busy count and finish. The second one first resets the USB
            // debugging step and opens system settings.
            confirmStates.updateUiBusyCount(true);
            // 그만두기, 설정 열기를 제공한다.
            buildDialog(ctx, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    confirmStates.updateUiBusyCount(false);
                    hideConnectingProgress();
                    finish();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    confirmStates.updateUiBusyCount(false);
                    MainActivity.this.confirmStates.adbState = ConfirmState.NEED_CONFIRM;
                    activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    hideConnectingProgress();
                    finish();
                }
            }, Session.translate("S0107"), Session.translate("S0108"), Session.translate("S0005"), Session.translate("S0100")).show();
        }

        /**
         * 라이센스를 다시 확인합니다.
         */
        public void checkLicenseRetry() {
            ServerConfig config = Session.display;
            int licensed = config.licensed;
            if (licensed == 0) {
                if (licensed == 0) {
                    onLicenseResult(Session.display.licensed);
                } else {
                    retryLicenseCheck();
                }
            } else if (config.trialLicensed == 1) {
                if (purchaseManager.isTrialActive()) {
                    onLicenseResult(Session.display.trialLicensed);
                } else {
                    retryLicenseCheck();
                }
            } else {
                retryLicenseCheck();
            }
        }

        /**
         * Checks the network before the purchase query. When online it runs QueryPurchasesTask,
         * and when offline ReturnToMainTask, both with the same manager and callback.
         */
        public void fetchRestoreState() {
            NetworkCheckTask checkTask = new NetworkCheckTask();
            checkTask.onOnline = new QueryPurchasesTask(purchaseManager, licenseCallback);
            checkTask.onOffline = new ReturnToMainTask(purchaseManager, licenseCallback);
            checkTask.execute(purchaseManager.activity);
        }
    }

    /**
     * Looks the key up with Session.translate, not in Android string resources.
     */
    public final void setTextFromResource(TextView view, String rid) {
        view.setText(Session.translate(rid));
    }

    /**
     * Rebuilds the manager or callback if onDestroy or a caller has cleared them. A confirmed
     * license is only logged, and the check still goes on. The silent sign-in reports to the
     * success and failure listeners, which carry the flow on from there.
     */
    public final void startLicenseCheck() {
        Assert.isTrue(null, Session.display != null);
        Timber.d("enter");
        if (confirmStates.isLicensed()) {
            Timber.i("license already confirmed");
        }
        if (purchaseManager == null) {
            purchaseManager = new IapManager(this);
        }
        if (licenseCallback == null) {
            licenseCallback = new LicenseCallback(this);
        }
        HuaweiIdAuthParams params = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .createParams();
        Task<AuthHuaweiId> task = HuaweiIdAuthManager.getService(purchaseManager.activity, params).silentSignIn();
        task.addOnSuccessListener(new SignInSuccessListener(purchaseManager, licenseCallback));
        task.addOnFailureListener(new SignInFailureListener(purchaseManager, licenseCallback));
    }

    /**
     * Any previous connection dialog is dismissed first. Its button returns the busy count and
     * starts the pipeline only if every requirement is met by then.
     */
    public void showConnectionDialog(String title, String content, String confirm) {
        if(null != connectionDialog) {
            connectionDialog.dismiss();
            connectionDialog=null;
        }
        Timber.d("enter");
        connectionDialog = buildDialog(this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        confirmStates.updateUiBusyCount(false);
                        if (confirmStates.isRequirementsMet())
                            try {
                                Session.pipeline.start();
                                Timber.v("connection manager started");
                            } catch (IOException e) {
                                Timber.d(e, "failed to start connection manager");
                            }
                    }
                }, null, title, content, confirm, null);
        // The count is raised in the same place the dialog is shown, so it goes up only when the
        // dialog really appears on the UI thread.
        if ( Looper.myLooper() != Looper.getMainLooper() ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {//작업쓰레드에서 UI 작업 요청시 핸들러에 맡겨 처리한다.
                    confirmStates.updateUiBusyCount(true);
                    connectionDialog.show();
                }
            });
        }else{
            confirmStates.updateUiBusyCount(true);
            connectionDialog.show();
        }

    }

    /**
     * The dialog cannot be cancelled, so only its buttons close it. That keeps each busy count
     * increment matched by the decrement in a button handler. A negative button is added only when
     * both its text and its listener are given.
     */
    public final AlertDialog buildDialog(Context ctx,
                                    DialogInterface.OnClickListener confirmRetryClickListener,
                                    DialogInterface.OnClickListener confirmCancelListener,
                                    String title, String content, String confirm, String cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(confirm, confirmRetryClickListener);
        if (cancel != null && confirmCancelListener != null) {
            builder.setNegativeButton(cancel, confirmCancelListener);
        }
        return builder.create();
    }

    /**
     * If the license is already confirmed, the overlay is closed and the core may start. Otherwise
     * the purchase view is inflated, the popup is created and counted once while purchasePopup is
     * null, and the free button is enabled or greyed out as asked.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void updatePurchaseOverlay(boolean freeEnabled) {
        hideLoadingDialog();
        hideSystemUi();
        if (confirmStates.isLicensed()) {
            hidePurchaseOverlay();
            if (confirmStates.isRequirementsMet()) {
                Session.initialize();
            }
            return;
        }
        View view = getLayoutInflater()
                .inflate(R.layout.view_purchase, (ViewGroup) findViewById(R.id.purchasePopupView));
        // The popup counts as busy UI only when it is created. hidePurchaseOverlay returns that
        // count and clears the field.
        if (purchasePopup == null) {
            confirmStates.updateUiBusyCount(true);
            purchasePopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        ImageButton button = (ImageButton) view.findViewById(R.id.button_free);
        button.setClickable(freeEnabled);
        if (!freeEnabled) {
            button.setBackground(ContextCompat.getDrawable(this, R.drawable.purchase_btn_free_deactive));
        }
        purchasePopup.showAtLocation(view, Gravity.CENTER, 0, 0);
        purchasePopup.setFocusable(true);
    }

    /**
     * Nothing is shown for a null or finishing activity. A new dialog is built and counted only
     * when none is showing, so repeated calls add at most one busy count.
     */
    public void showLoadingDialog(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                // A theme id of 0 makes the dialog use the context's default dialog theme. The
                // transparent window background leaves only the loading layout visible.
                loadingDialog = new AppCompatDialog(activity, 0);
                loadingDialog.setCancelable(false);
                loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                loadingDialog.setContentView(R.layout.layout_loading);
                confirmStates.updateUiBusyCount(true);
                loadingDialog.show();
            }
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public void hideSystemUi() {
        final int flags = getWindow().getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideSystemUi();
                    getWindow().getDecorView().setSystemUiVisibility(flags);
                }
            });
        } else {
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Cancels the connect timeout so it cannot fire later, and hides the progress view. It can be
     * called any number of times.
     */
    public void hideConnectingProgress() {
        if (connectTimer != null){
            connectTimer.cancel();
            connectTimer = null;
        }
        View progress = findViewById(R.id.connectingProgressView);
        progress.setVisibility(View.GONE);
    }

    /**
     * The count is lowered only while the dialog is showing, which matches the single increment in
     * showLoadingDialog.
     */
    public void hideLoadingDialog() {
        if(loadingDialog!=null&&loadingDialog.isShowing()){
            confirmStates.updateUiBusyCount(false);
            loadingDialog.dismiss();
        }
    }

    /**
     * The popup is dismissed and its count returned only when it is showing. The field is then
     * nulled, so the next overlay is created and counted again.
     */
    public void hidePurchaseOverlay() {
        hideSystemUi();
        hideLoadingDialog();
        if(purchasePopup!=null&&purchasePopup.isShowing()){
            purchasePopup.dismiss();
            purchasePopup = null;
            confirmStates.updateUiBusyCount(false);
        }
    }

    /**
     * Set to ON_PAUSED at the start of onPause and to ON_RESUMED at the end of onResume.
     */
    public LifecycleState lifecycleState;
    public AppCompatDialog loadingDialog;
    /**
     * Holds the running connect-timeout timer. hideConnectingProgress cancels it and sets it to
     * null.
     */
    public CountDownTimer connectTimer;
    public String versionName;
    public Timber.Tree logTree;
    /**
     * Null only in a copy that finished in onCreate, and onDestroy checks for exactly that.
     */
    public ConfirmationStates confirmStates;
    public AlertDialog adbDialog;
    public AlertDialog connectionDialog;
    /**
     * Registered in onCreate, then unregistered and set to null in onDestroy.
     */
    public ConnectionStateReceiver coreStateReceiver = new ConnectionStateReceiver();
    public PopupWindow purchasePopup = null;
    /**
     * Shared by all four purchase buttons, so a tap within 1500 ms of any of them is ignored.
     */
    public long lastClickTime = 0L;
    public int archiveClickCount = 0;
    /**
     * True for 2000 ms after the first back press.
     */
    public Boolean backPressedOnce = false;

    /**
     * Holds one state for each step of the checklist, plus the busy counter. Both the UI thread
     * and callbacks change them.
     */
    public static class ConfirmationStates {
        /**
         * The number of counted dialogs and overlays on screen. It must be back at 0 before
         * isRequirementsMet can return true.
         */
        public int uiBusyCount;
        public ConfirmState signInState;
        public ConfirmState updateState;
        public ConfirmState licenseState;
        public ConfirmState adbState;
        public ConfirmState textureState;
        public ConfirmState noticeState;

        public ConfirmationStates() {
            ConfirmState initial = ConfirmState.NEED_CONFIRM;
            signInState = initial;
            updateState = initial;
            licenseState = initial;
            adbState = initial;
            textureState = initial;
            noticeState = initial;
        }

        /**
         * Synchronized, because the count is changed both from the UI thread and from callbacks.
         */
        public synchronized void updateUiBusyCount(boolean busy) {
            if (busy) {
                uiBusyCount++;
            } else {
                uiBusyCount--;
            }
        }

        public boolean isLicensed() {
            return licenseState == ConfirmState.CONFIRMED;
        }

        /**
         * Checks the busy count first, then texture, license, USB debugging and notice, and logs
         * only the first one that fails. The sign-in and update steps are not checked here. For
         * example, with the loading dialog up the count is 1, so it returns false before any state
         * is looked at.
         */
        public boolean isRequirementsMet() {
            int count = uiBusyCount;
            if (count != 0) {
                Timber.wtf("UI Interacting now. counting : %d", count);
                return false;
            }
            if (textureState != ConfirmState.CONFIRMED) {
                Timber.wtf("max texture size is not confirmed");
                return false;
            }
            if (licenseState != ConfirmState.CONFIRMED) {
                Timber.wtf("LVL is not verified");
                return false;
            }
            if (adbState != ConfirmState.CONFIRMED) {
                Timber.wtf("adb is not enabled");
                return false;
            }
            if (noticeState != ConfirmState.CONFIRMED) {
                Timber.wtf("notice is not checked");
                return false;
            }
            return true;
        }

        /**
         * Each step goes NEED_CONFIRM, then CONFIRMING, then CONFIRMED. The license step can also
         * go through NEED_RESTORE and RESTORING, starting from the restore button.
         */
        public enum ConfirmState {
            NEED_CONFIRM,
            CONFIRMING,
            CONFIRMED,
            NEED_RESTORE,
            RESTORING
        }
    }

    // GL 최대 텍스처 크기와 실제 화면 크기를 측정함
    public class TextureSizeRenderer extends GLSurfaceView implements GLSurfaceView.Renderer {
        /**
         * Used to reach the activity's main looper from the GL thread.
         */
        public final MainActivity activity;

        /**
         * setRenderer must come before setRenderMode. RENDERMODE_WHEN_DIRTY draws no frames over
         * and over.
         */
        public TextureSizeRenderer(MainActivity activity) {
            super(activity);
            setRenderer(this);
            setRenderMode(RENDERMODE_WHEN_DIRTY);
            this.activity = activity;
        }

        /**
         * The display argument is ignored, and the default display is queried again. getRealSize
         * gives the full screen size, including the area under the system bars.
         */
        private void setDefaultDisplaySize(Display display) {
            Point point = new Point();
            MainActivity.this.getWindowManager().getDefaultDisplay().getRealSize(point);
            Session.size = point;
        }

        /**
         * This runs on the GL thread. It stores GL_MAX_TEXTURE_SIZE in Session.maxTextureSize and the
         * real display size in Session.size, then sends the next check to the main looper.
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            Timber.i("enter");
            int[] size = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
            // glGetIntegerv writes its single result into size[0].
            Session.maxTextureSize = size[0];
            setDefaultDisplaySize(MainActivity.this.getWindowManager().getDefaultDisplay());
            // The step is marked CONFIRMED on the GL thread before the check is posted, so the
            // posted checkRequirements moves on to the USB debugging step.
            MainActivity.this.confirmStates.textureState = ConfirmState.CONFIRMED;
            new Handler(activity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    runRequirementCheck(MainActivity.this, activity);
                }
            });
        }

        @Override
        public void onDrawFrame(GL10 gl) {}

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {}
    }

    /**
     * Records whether the activity was last paused or resumed.
     */
    public enum LifecycleState {
        ON_PAUSED,
        ON_RESUMED
    }
}
