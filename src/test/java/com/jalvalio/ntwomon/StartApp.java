/*
 * Launches MainActivity under Robolectric and prints what it shows: the activity's visible text,
 * then any showing dialog's text, then the state of each checklist step. It asserts nothing.
 */
package com.jalvalio.ntwomon;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: launches MainActivity in its host and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        System.out.println("=== MainActivity");
        print(activity.getWindow().getDecorView());
        // Only a dialog still showing is printed, since the latest one may already have been
        // dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog");
            print(dialog.getWindow().getDecorView());
        }
        System.out.println("=== checklist: sign-in " + activity.confirmStates.signInState
                + ", update " + activity.confirmStates.updateState
                + ", texture " + activity.confirmStates.textureState
                + ", adb " + activity.confirmStates.adbState
                + ", notice " + activity.confirmStates.noticeState
                + ", licence " + activity.confirmStates.licenseState);
    }

    /**
     * Walks the views depth-first in child order. An invisible view is skipped with its whole
     * subtree, and only text views with non-empty text are printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
