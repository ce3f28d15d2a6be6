package com.galsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsavel.utils.Notifier;
import com.ixvano.ui.Launcher;
import com.ixvano.ui.TestHost;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/** Test helper: starts App as the launcher does, on a fresh phone storage, and feeds it keys. */
public abstract class GameDriver {
    /**
     * These are the runtime key codes that Launcher.key delivers, and the same ones
     * keyTableMapsRuntimeKeysToActions maps to actions.
     */
    static final int LEFT = 16, UP = 17, RIGHT = 18, DOWN = 19, SELECT = 20, SOFT1 = 21, SOFT2 = 22;
    static TestHost host;
    static App app;

    @BeforeClass
    public static void serve() throws Exception {
        // host is static and only built when null, so one web server serves every test class in
        // the JVM.
        if (host == null) host = new TestHost("web");
    }

    @Before
    public void freshPhone() throws Exception {
        // Each test gets a new, empty scratchpad, so options stored by an earlier test never carry
        // over.
        System.setProperty("ixvano.scratchpad", Files.createTempDirectory("scratchpad").toString());
        start();
    }

    static void start() throws Exception {
        app = (App) Launcher.start("com.galsavel.App", new String[] {"1.0"});
    }

    /** Stops the timers of the app and its screens, so they do not run on into the next test. */
    @After
    public void stopTimers() {
        // This holds the app's lock, the same one waitFor takes around each check.
        synchronized (app) {
            Notifier.cancel(app, 0);
            for (Screen s = App.stateManager.top; s != null; s = s.next) {
                s.onHide();
                if (s instanceof MenuScreen) {
                    Notifier.cancel((MenuScreen) s, 0);
                }
            }
        }
    }

    static void key(int... keys) {
        for (int k : keys) {
            Launcher.key(k);
        }
    }

    static void waitFor(String what, BooleanSupplier done) throws Exception {
        // 400 tries 25 ms apart give up after about 10 seconds.
        for (int i = 0; i < 400; i++) {
            synchronized (app) {
                if (done.getAsBoolean()) {
                    return;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void waitForState(int state) throws Exception {
        waitFor("state " + state, () -> App.currentState() == state);
    }

    static MenuScreen menu() {
        // The cast throws ClassCastException when the top screen is not a MenuScreen.
        return (MenuScreen) App.stateManager.popScreen(true);
    }

    /** Language list, first choice, download, splash, main menu. */
    static void toMainMenu() throws Exception {
        assertEquals(32, App.currentState());
        key(SELECT);
        assertEquals(0, App.currentState());
        waitForState(1);
    }

    /** From the main menu: local game with one round, rows 28 or 29, until the first turn. */
    static void playOneRound(boolean againstPhone) throws Exception {
        toMainMenu();
        key(SELECT);
        assertEquals(14, App.currentState());
        key(DOWN, DOWN);
        // LEFT steps the rounds option down until it is 1.
        while (app.options.rounds != 1) {
            key(LEFT);
        }
        // Against the phone the selection stays on the upper row. Otherwise one more DOWN picks
        // the row below it.
        key(UP, UP);
        if (!againstPhone) {
            key(DOWN);
        }
        key(SELECT);
        assertEquals(7, App.currentState());
        key(SOFT1);
        assertEquals(8, App.currentState());
        assertTrue(Game.state.world != null);
    }
}
