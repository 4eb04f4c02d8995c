/*
 * Runnable that reads the activity from a LicenseCallback when it runs, not when built, then runs
 * the requirement check on it.
 */
package app.monitor;

import com.jalvalio.ntwomon.MainActivity;

/**
 * Task runnable
 */
public class ActivityTaskRunnable implements Runnable
  {
    public final MainActivity.LicenseCallback holder;

    public ActivityTaskRunnable(MainActivity.LicenseCallback holder)
      {
        this.holder = holder;
      }

    @Override
    public void run()
      {
        MainActivity activity = this.holder.activity;
        MainActivity.runRequirementCheck(activity, activity);
      }
  }
