/*
 * Drives a freshly launched App with GameDriver's key presses and checks the state number it
 * reaches after each step, along with menu text, saved options, phone attributes and audio. Every
 * launch starts at state 32, the language list. Choosing an entry goes to state 0 while the text
 * downloads, and state 1 is the main menu.
 */
package com.galsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsavel.utils.Util;
import com.ixvano.ui.AudioPresenter;
import com.ixvano.ui.Launcher;
import com.ixvano.ui.PhoneSystem;

import org.junit.Test;

public class AppTest extends GameDriver {

    @Test
    public void languageChoiceDownloadsThenSplashThenMainMenu() throws Exception {
        assertEquals(32, App.currentState());
        key(DOWN);
        key(SELECT);
        assertEquals(0, App.currentState());
        waitForState(1);
        assertEquals(1, TextTable.language);
        assertEquals("ローカル対戦", menu().items[0]);
        // TextTable.language is static and outlives this app, so it is set back to the first
        // language for later tests.
        TextTable.language = 0;
    }

    @Test
    public void failedDownloadOffersRetryThatWorksOnceTheServerIsUp() throws Exception {
        // With the server down, the download fails into state 36. The finally restarts the server
        // even if the assertion fails, so SOFT1 can retry into state 0.
        host.stopServer();
        try {
            key(SELECT);
            assertEquals(36, App.currentState());
        } finally {
            host.startServer();
        }
        key(SOFT1);
        assertEquals(0, App.currentState());
    }

    @Test
    public void optionsModeCyclesAndIsKeptAfterARestart() throws Exception {
        toMainMenu();
        key(DOWN, DOWN, SELECT);
        assertEquals(13, App.currentState());
        assertEquals(1, app.options.mode);

        // Each SELECT steps the mode 1, 2, 0, 1. Mode 2 sets phone attribute 1 until it drops back
        // to 0, mode 0 leaves audio stopped, and mode 1 plays it.
        key(SELECT);
        assertEquals(2, app.options.mode);
        assertEquals(TextTable.getString(95), menu().items[0]);
        assertEquals(1, PhoneSystem.getAttribute(1));
        waitFor("vibration to stop", () -> PhoneSystem.getAttribute(1) == 0);

        key(SELECT);
        assertEquals(0, app.options.mode);
        assertFalse(AudioPresenter.getAudioPresenter().isPlaying());
        key(SELECT);
        assertEquals(1, app.options.mode);
        assertTrue(AudioPresenter.getAudioPresenter().isPlaying());

        key(SELECT, SOFT2);
        assertEquals(1, App.currentState());
        // The old app's timers are stopped before a second launch on the same scratchpad, and that
        // launch must read mode 2 back from storage.
        stopTimers();
        start();
        assertEquals(2, app.options.mode);
    }

    @Test
    public void helpTopicTextScrollsAndBackReturns() throws Exception {
        toMainMenu();
        key(DOWN, DOWN, DOWN, SELECT);
        assertEquals(3, App.currentState());
        key(DOWN, DOWN, SELECT);
        assertEquals(18, App.currentState());
        assertEquals(TextTable.getString(14), menu().title);
        assertEquals(0, menu().scrollTop);
        key(DOWN);
        assertEquals(1, menu().scrollTop);
        key(SOFT2);
        assertEquals(3, App.currentState());
    }

    @Test
    public void exitQuestionNoReturnsAndYesEndsTheApp() throws Exception {
        toMainMenu();
        key(UP, SELECT);
        assertEquals(4, App.currentState());
        key(SELECT);
        assertEquals(1, App.currentState());
        key(SELECT, DOWN, SELECT);
        assertTrue(Launcher.isTerminated());
    }

    @Test
    public void keyTableMapsRuntimeKeysToActions() {
        // Each pair is a key code and its expected action. Codes 19 and 8 share action 0, and 20
        // and 5 share 6. The shot keys 1, 3, 10, 9, 7, 11 give 7 to 12 in kind order, and 0 gives
        // -1.
        int[][] keys = {{19, 0}, {8, 0}, {17, 1}, {16, 2}, {18, 3}, {21, 4}, {22, 5}, {20, 6}, {5, 6},
            {1, 7}, {3, 8}, {10, 9}, {9, 10}, {7, 11}, {11, 12}, {0, -1}};
        for (int[] k : keys) {
            assertEquals("key " + k[0], k[1], Util.keyAction(k[0]));
        }
    }
}
