/*
 * Run later or posted, it calls MainActivity.runRequirementCheck with the held activity in both
 * argument positions.
 */
package app.monitor;

import com.jalvalio.ntwomon.MainActivity;

public class ActivityRestarter implements Runnable
  {
    public final MainActivity activity;

    public ActivityRestarter(final MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        MainActivity.runRequirementCheck(this.activity, this.activity);
    }
}
