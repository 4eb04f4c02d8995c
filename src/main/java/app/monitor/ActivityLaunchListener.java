/*
 * Dialog button handler that, for any button, closes the dialog, clears the activity's stored adb
 * dialog, lowers its busy count and launches the held intent for a result.
 */
package app.monitor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.jalvalio.ntwomon.MainActivity;
import timber.log.Timber;

public class ActivityLaunchListener implements DialogInterface.OnClickListener {
    public final MainActivity mainActivity;
    public final Activity activity;
    public final Intent intent;

    public ActivityLaunchListener(final MainActivity mainActivity, final Activity activity, final Intent intent) {
        this.mainActivity = mainActivity;
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        dialogInterface.dismiss();
        this.mainActivity.adbDialog = null;
        this.mainActivity.confirmStates.updateUiBusyCount(false);
        Timber.d("enter", new Object[0]);
        // The result returns to the given activity's onActivityResult with request code 33274, so
        // code that handles that result must check for the same number.
        this.activity.startActivityForResult(this.intent, 33274);
    }
}
