/*
 * Runnable that, when run, repeats the activity's requirement check, passing the same MainActivity
 * as both arguments.
 */
package app.monitor;

import com.jalvalio.ntwomon.MainActivity;

/**
 * Activity reloader
 */
public class ActivityReloader implements Runnable
  {
    public final MainActivity activity;

    public ActivityReloader(MainActivity activity)
      {
        this.activity = activity;
      }

    @Override
    public void run()
      {
        MainActivity.runRequirementCheck(this.activity, this.activity);
      }
  }
