/*
 * Dialog click handler that, for any button, closes the dialog, lowers the activity's busy count,
 * hides its loading dialog and then hides the system UI.
 */
package app.monitor;

import android.content.DialogInterface;

import com.jalvalio.ntwomon.MainActivity;

public class ExitDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ExitDialogListener(final MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {

    	dialogInterface.dismiss();
      this.activity.confirmStates.updateUiBusyCount(false);
      
      this.activity.hideLoadingDialog();
    
      this.activity.hideSystemUi();
    }
}
