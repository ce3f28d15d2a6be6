/*
 * Launches AreaCheckerApp through Launcher with check.txt as its argument, served from the web
 * directory of a TestHost made once for the class, and drives it with key codes. Each test checks
 * the current display, the text that TestHost.shown reports, the last dialog, and whether the
 * launcher ended.
 */
package jp.co.ixvano.areachecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvano.ui.Dialog;
import com.ixvano.ui.Display;
import com.ixvano.ui.IApplication;
import com.ixvano.ui.Launcher;
import com.ixvano.ui.TestHost;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class AreaCheckerAppTest {
    static final int SELECT = 20, DOWN = 19, SOFT1 = 21, SOFT2 = 22;
    static TestHost host;

    @BeforeClass
    public static void serve() throws Exception {
        host = new TestHost("web");
    }

    static void start(String... args) throws Exception {
        // Cleared before each launch, so a dialog from an earlier test cannot satisfy an
        // assertion.
        Dialog.lastShown = null;
        Launcher.start("jp.co.ixvano.areachecker.AreaCheckerApp", args);
    }

    @Test
    public void checkShowsTheServedLinesAndRecheckFetchesThemAgain() throws Exception {
        start("check.txt");
        assertSame(AreaCheckerApp.startUpCanvas, Display.getCurrent());
        Launcher.key(SELECT);
        assertSame(AreaCheckerApp.resultPanel, Display.getCurrent());
        // The shown text is the panel's title, one line per served line, then the recheck button.
        assertEquals("確認結果\nこの地域は\nサービスエリア内です\n再確認\n", TestHost.shown());

        // The served file changes before DOWN and SELECT press recheck, which must build a new
        // ResultPanel holding the new line.
        Files.writeString(host.web.resolve("check.txt"), "エリア外です\n");
        ResultPanel first = AreaCheckerApp.resultPanel;
        Launcher.key(DOWN);
        Launcher.key(SELECT);
        assertTrue(first != AreaCheckerApp.resultPanel);
        assertEquals("確認結果\nエリア外です\n再確認\n", TestHost.shown());
        // Puts the first two lines back, since later tests read the same served file.
        Files.writeString(host.web.resolve("check.txt"), "この地域は\nサービスエリア内です\n");
    }

    @Test
    public void notesShowTheNotesFileAndCloseReturns() throws Exception {
        start("check.txt");
        Launcher.key(SOFT2);
        assertTrue(Display.getCurrent() instanceof NotesPanel);
        // Line breaks are removed before matching, so where the panel wraps a notes line does not
        // matter.
        String shown = TestHost.shown().replace("\n", "");
        for (String line : Files.readAllLines(java.nio.file.Paths.get("src/main/resources/notes.txt"))) {
            assertTrue(line, shown.contains(line));
        }
        Launcher.key(SOFT2);
        assertSame(AreaCheckerApp.startUpCanvas, Display.getCurrent());
    }

    @Test
    public void termsLinkOpensTheBrowserOnTheSourceUrl() throws Exception {
        start("check.txt");
        Launcher.key(SOFT2);
        IApplication.launchedURL = null;
        // Moves focus down and selects, up to 20 times, until one item opens the browser. The URL
        // must be the app's source URL plus the terms page name.
        for (int i = 0; i < 20 && IApplication.launchedURL == null; i++) {
            Launcher.key(DOWN);
            Launcher.key(SELECT);
        }
        assertEquals(IApplication.getCurrentApp().getSourceURL() + "areachecker_kiyaku.htm", IApplication.launchedURL);
    }

    @Test
    public void quitPromptNoReturnsAndYesEndsTheApp() throws Exception {
        start("check.txt");
        ResultPanel before = AreaCheckerApp.resultPanel;
        Launcher.key(SOFT1);
        assertSame(AreaCheckerApp.askQuitPanel, Display.getCurrent());
        // DOWN then SELECT declines. From the start canvas this leaves resultPanel untouched, and
        // after a check it returns to the result panel.
        Launcher.key(DOWN);
        Launcher.key(SELECT);
        assertSame(AreaCheckerApp.startUpCanvas, Display.getCurrent());
        assertSame(before, AreaCheckerApp.resultPanel);

        Launcher.key(SELECT);
        ResultPanel result = AreaCheckerApp.resultPanel;
        Launcher.key(SOFT1);
        assertSame(AreaCheckerApp.askQuitPanel, Display.getCurrent());
        Launcher.key(DOWN);
        Launcher.key(SELECT);
        assertSame(result, Display.getCurrent());

        // Without moving focus, SELECT takes the quit panel's default choice, which ends the app.
        Launcher.key(SOFT1);
        Launcher.key(SELECT);
        assertTrue(Launcher.isTerminated());
    }

    @Test
    public void missingAppParamEndsTheAppAfterItsDialog() throws Exception {
        // With no argument, the app shows the AppParam dialog and ends.
        start();
        assertTrue(Dialog.lastShown.contains("AppParamが不正です。"));
        assertTrue(Launcher.isTerminated());
    }

    @Test
    public void unreachableServerEndsTheAppAfterTheFileDialog() throws Exception {
        start("check.txt");
        host.stopServer();
        try {
            // With the server stopped, the check's read fails. The finally restarts the server for
            // the other tests.
            Launcher.key(SELECT);
        } finally {
            host.startServer();
        }
        assertEquals("注意事項: ファイル取得に失敗しました。", Dialog.lastShown);
        assertTrue(Launcher.isTerminated());
        assertFalse(Display.getCurrent() instanceof ResultPanel);
    }
}
