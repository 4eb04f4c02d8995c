/*
 * Checks that one launch of MainActivity builds the shared Session: release build mode,
 * translations, the file logger planted in Timber, Session.ffmpeg, the pipeline, the transport,
 * the release logger and the first checklist steps. It then starts a second MainActivity that is
 * not the task root. That copy must finish in onCreate without replacing the session's objects or
 * uprooting the first activity's logger.
 */
package com.jalvalio.ntwomon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import app.diag.ReleaseLogger;
import app.engine.Session;
import app.engine.config.ServerConfig;
import app.log.FileLogger;
import app.net.socket.ConnectionManager;
import app.protocol.ProtocolManager;

import com.jalvalio.ntwomon.MainActivity.ConfirmationStates.ConfirmState;
import com.jalvalio.ntwomon.huawei.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void launchSetsUpSessionAndRunsFirstSteps() throws Exception {
        TestSupport.writeOverride("\"show fps view\": false");
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity activity = controller.get();

        assertEquals(ServerConfig.BuildMode.RELEASE, Session.display.buildMode);
        assertEquals("Connect this tablet to the PC with a USB cable and start the PC program.", Session.translate("S0049"));
        assertTrue(Timber.forest().contains(activity.logTree));
        assertTrue(activity.logTree instanceof FileLogger);
        assertNotNull(Session.ffmpeg);
        assertNotNull(Session.pipeline);
        assertNotNull(Session.transport);
        assertTrue(Session.logger instanceof ReleaseLogger);
        // The version label is versionName followed by a space and R.
        assertEquals(activity.versionName + " R", ((TextView) activity.findViewById(R.id.versionTextView)).getText().toString());
        assertEquals(ConfirmState.CONFIRMED, activity.confirmStates.signInState);
        assertEquals(ConfirmState.CONFIRMED, activity.confirmStates.updateState);
        // Sign-in and update are already confirmed, while the texture step waits because no GL
        // surface is created here.
        assertEquals(ConfirmState.CONFIRMING, activity.confirmStates.textureState);

        // launched again from the home screen: the copy over the running one finishes and leaves
        // the session as it is
        ConnectionManager pipeline = Session.pipeline;
        ProtocolManager transport = Session.transport;
        // Built without create so that setIsTaskRoot(false) takes effect before onCreate runs.
        ActivityController<MainActivity> copy = Robolectric.buildActivity(MainActivity.class);
        shadowOf(copy.get()).setIsTaskRoot(false);
        copy.create();
        assertTrue(copy.get().isFinishing());
        // Destroying the copy must leave the running activity's pipeline, transport and log tree
        // in place.
        copy.destroy();
        assertSame(pipeline, Session.pipeline);
        assertSame(transport, Session.transport);
        assertTrue(Timber.forest().contains(activity.logTree));
        TestSupport.close(controller);
    }
}
