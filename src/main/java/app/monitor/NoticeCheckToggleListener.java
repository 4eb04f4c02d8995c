/*
 * Click handler that flips the do-not-show checkbox found in the held view, so a click on whatever
 * view it is set on toggles that box; the activity argument is not kept.
 */
package app.monitor;

import android.view.View;
import android.widget.CheckBox;

import com.jalvalio.ntwomon.MainActivity;
import com.jalvalio.ntwomon.huawei.R;

public class NoticeCheckToggleListener implements View.OnClickListener
  {
    public final View view;

    public NoticeCheckToggleListener(MainActivity activity, View view)
      {
        this.view = view;
      }

    @Override
    public void onClick(View view)
      {
        //toggle
        CheckBox chk = (CheckBox)this.view.findViewById(R.id.noticeDoNotShowCheckBox);
        chk.setChecked(!chk.isChecked());
      }
  }
