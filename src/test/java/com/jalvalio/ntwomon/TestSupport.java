/*
 * Shared setup and teardown for the Robolectric tests that drive MainActivity. A test writes
 * override.json first, often with the online() or offline() members, and calls signOut or setAdb
 * where needed, so these are in place when the activity starts. Then launch builds the activity,
 * waitFor drives the main looper until background work shows its result, and close tears
 * everything down. Some static state outlives a test: the probe socket, EventBus's default
 * instance, the stub's signed-in account and Session.socketState. These methods reset or reuse
 * that state so one test never sees another's leftovers.
 */
package com.jalvalio.ntwomon;

import android.app.Application;
import android.provider.Settings;

import app.engine.Session;

import com.huawei.hms.support.hwid.HuaweiIdAuthManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared steps of the tests: settings in override.json, a network-check peer on this machine,
 * launching MainActivity and waiting for background work.
 */
public final class TestSupport {
    /** Accepts the network check's connections; nothing else is done with them. */
    private static ServerSocket probe;

    static {
        // Crashes ends the process on an uncaught exception unless a handler was set before it
        // started; this one prints it, so one failing thread fails its test, not the whole run.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
    }

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes override.json with the given JSON members, read by the next ServerConfig. */
    public static void writeOverride(String members) throws IOException {
        // getExternalFilesDir(null) is the application's own external files folder. FileWriter
        // replaces any earlier override.json, so only the members of the last call count.
        File file = new File(app().getExternalFilesDir(null), "override.json");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{" + members + "}");
        }
    }

    /** Members that point the network check at a listening port on this machine. */
    public static String online() throws IOException {
        // The socket is made once per test process and never accepted from or closed, so every
        // online() call gives the same port. The system still completes incoming connections into
        // the backlog of 50, which is enough for a connect to succeed.
        if (probe == null) {
            probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        }
        return "\"network check host\": \"127.0.0.1\", \"network check port\": " + probe.getLocalPort();
    }

    /** Members that point the network check at a port of this machine where nothing listens. */
    public static String offline() throws IOException {
        int port;
        // Port 0 lets the system pick a free port. Closing the socket at the end of the try block
        // leaves that port with no listener, so a connect to it is refused, provided nothing else
        // binds the port in the meantime.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        return "\"network check host\": \"127.0.0.1\", \"network check port\": " + port;
    }

    /** Forgets the account of the sign-in stand-in, so silent sign-in fails again. */
    public static void signOut() throws Exception {
        // The field is static on the stub class, so set(null, null) clears it for every later
        // caller.
        Field field = HuaweiIdAuthManager.class.getDeclaredField("signedIn");
        field.setAccessible(true);
        field.set(null, null);
    }

    public static void setAdb(boolean enabled) {
        // Stores 1 or 0 under ADB_ENABLED in the global settings of the test application.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.ADB_ENABLED, enabled ? 1 : 0);
    }

    /**
     * Creates, starts and resumes MainActivity, then runs what its start posted. EventBus's default
     * instance outlives a test, and a main-thread delivery still queued when a test ended (the
     * main looper is then cleared) would stop all later ones, so each launch starts a fresh one.
     */
    public static ActivityController<MainActivity> launch() throws Exception {
        // With the static field cleared, the next EventBus.getDefault() builds a new bus, so
        // subscribers and deliveries from earlier tests stay with the old one.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // setup() runs create, start, postCreate, resume and visible, in that order.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs only what is already queued on the main looper. Work that background threads post
        // later waits until waitFor idles the looper again.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, 10000 ms from now. A condition that already holds skips
        // the loop entirely.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Robolectric's main looper runs posted work only when idled, so this is where results
            // posted by background threads reach the main thread. The sleep gives those threads
            // time to work between checks.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Runs anything posted along with the result that made the condition true, so the caller
        // sees a settled state.
        ShadowLooper.idleMainLooper();
    }

    /** Pauses, stops and destroys the activity, which stops the connection and the file log. */
    public static void close(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        // Session.socketState is static and outlives the activity. Setting it to NONE gives the
        // next test the state from before any connection.
        Session.socketState = app.net.socket2.SocketState.NONE;
    }
}
