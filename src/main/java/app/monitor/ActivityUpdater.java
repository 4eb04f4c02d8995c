/*
 * Runnable wrapper around MainActivity.runRequirementCheck for the held activity, used as both
 * arguments, so the check can be posted or scheduled.
 */
package app.monitor;

import com.jalvalio.ntwomon.MainActivity;

/**
 * Activity updater
 */
public class ActivityUpdater implements Runnable
  {
    public final MainActivity activity;

    public ActivityUpdater(final MainActivity activity)
      {
        this.activity = activity;
      }

    @Override
    public void run()
      {
        MainActivity.runRequirementCheck(this.activity, this.activity);
      }
  }
