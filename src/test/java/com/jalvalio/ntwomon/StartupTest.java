package com.jalvalio.ntwomon;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import app.engine.Session;

import com.jalvalio.ntwomon.huawei.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void launchSetsUpSessionAndRunsFirstSteps() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        TextView version = activity.findViewById(R.id.versionTextView);
        System.out.println("version: " + version.getText());
        System.out.println("S0049: " + Session.translate("S0049"));
        System.out.println("states: " + activity.confirmStates.signInState + " " + activity.confirmStates.updateState + " " + activity.confirmStates.textureState);
    }
}
