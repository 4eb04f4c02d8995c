/*
 * Confirm button handler for a notice popup. It reads the do-not-show checkbox from the popup's
 * view and, when it is checked, passes the notice ids to Session.display.dismissNotice. It then
 * closes the popup, marks the notice step confirmed and posts a fresh requirement check to the
 * main thread.
 */
package app.monitor;

import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import app.engine.Session;
import app.notice.NoticeTask;

import com.jalvalio.ntwomon.MainActivity;
import com.jalvalio.ntwomon.huawei.R;

public class NoticeConfirmListener implements View.OnClickListener {
    public final MainActivity mainActivity;
    public final NoticeTask.NoticeParser.Notice notice;
    public final NoticeTask.NoticeParser.Notice globalNotice;
    public final PopupWindow popup;
    public final View view;

    public NoticeConfirmListener(final MainActivity mainActivity, final View view, final NoticeTask.NoticeParser.Notice notice, final NoticeTask.NoticeParser.Notice globalNotice, final PopupWindow popup) {
        this.mainActivity = mainActivity;
        this.view = view;
        this.notice = notice;
        this.globalNotice = globalNotice;
        this.popup = popup;
    }

    @Override
    public void onClick(final View view) {
        final CheckBox checkBox = (CheckBox) this.view.findViewById(R.id.noticeDoNotShowCheckBox);
        // With "do not show" checked, both notices are hidden. The global one is hidden only
        // when its id differs, so one id is never hidden twice.
        if (checkBox.isChecked()) {
            Session.display.dismissNotice(this.notice.id);
            if (this.globalNotice != null && !this.notice.id.equals(this.globalNotice.id)) {
                Session.display.dismissNotice(this.globalNotice.id);
            }
        }
        this.popup.dismiss();
        // The state is set before the check is posted, so the posted check sees the notice as
        // confirmed.
        this.mainActivity.confirmStates.noticeState = MainActivity.ConfirmationStates.ConfirmState.CONFIRMED;
        // Posting rather than calling directly lets onClick return before the requirement check
        // runs on the main looper.
        new Handler(this.mainActivity.getMainLooper()).post(new Runnable() {
           @Override
            public void run() {
                MainActivity.runRequirementCheck(NoticeConfirmListener.this.mainActivity, NoticeConfirmListener.this.mainActivity);
            }
        });
    }
}
