/*
 * Runs the game application. start() loads the saved options and images, builds the screen stack
 * and shows the language screen. After that, handleEvent routes every UI event by the id of the
 * screen on top of stateManager. changeState builds a screen with createState, takes its
 * background and tag, and pushes it; refreshState pops the top screen and restores the background
 * and tag of the one below. Options persist in the "Options" record through Storable write and
 * read. onTick, with the app passed to Notifier.start in startGame, advances the vibration timer
 * and polls attribute 2 to suspend or restore play.
 */
package com.galsavel;

import com.galsavel.net.ConnectionListener;
import com.galsavel.net.PacketConnection;
import com.galsavel.utils.ImageMatrix;
import com.galsavel.utils.Notifier;
import com.galsavel.utils.Storable;
import com.galsavel.utils.Tickable;
import com.galsavel.utils.Util;
import com.ixvano.ui.IApplication;
import com.ixvano.ui.Image;
import com.ixvano.ui.PhoneSystem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class App extends IApplication implements ConnectionListener, Tickable {
    public static final int[] SOFT_KEY_LABELS = {5, 9, 6, 7, 8, 10, 11, -1, -1, 108};

    /**
     * Static so that currentState() can be static. It is assigned in start(), so currentState()
     * and every transition fail with a NullPointerException if called before start().
     */
    public static GameCanvas stateManager;

    public Options options;

    /**
     * The tag of the screen now on top. changeState sets it when pushing and refreshState sets it
     * when popping, so it always matches the latest screen made current by either.
     */
    public int stateParam;

    /**
     * The cached image for backgroundId. It is null when backgroundId is 0.
     */
    public Image background;

    public int backgroundId;

    public SyncListener game;

    /**
     * One matrix per entry of Resources.palette, filled by loadMoles in palette order.
     */
    ImageMatrix[] moles;

    /**
     * Five images filled by loadMatrices: 0 "zzz", 1 "to", 2 "eye", 3 "cur", 4 "dead".
     * releaseImages nulls this between games.
     */
    public Image[] icons;

    /**
     * Five sheets filled by loadMatrices in the order mine, weapons, disconn, objs, wind.
     * releaseImages nulls this when a game ends.
     */
    public ImageMatrix[] matrices;

    /**
     * Set by checkFolding when attribute 2 is not 1, and cleared on the first later call where it
     * reads 1, which also triggers the repaint and sound restart.
     */
    private static boolean suspended;

    /**
     * Remaining vibration time in milliseconds. tickCountdown lowers it while counting is true.
     */
    private int countdown;

    private boolean counting;

    /**
     * Starts at 0, so the first onTick computes a huge elapsed time, which the 233 ms clamp
     * reduces to one normal tick.
     */
    private long lastTime = 0L;

    static {
        // These local arrays name, by position, the message numbers and state ids that handleEvent
        // and createState switch on. For example, message 4 is E_SELECT and state 8 is S_PLAYING,
        // the Camera screen. The arrays exist only inside this initializer.
        String[] eventNames = {"E_DUMMY", "E_APP_PAUSED", "E_APP_RESUMED", "E_CMD", "E_SELECT", "E_UPDATE_PLUS",
                "E_UPDATE_MINUS", "E_ITEM"};
        String[] stateNames = {"S_SPLASH2", "S_MAIN_MENU", "S_ABOUT", "S_HELP", "S_EXIT_APP_Q", "S_C_LOOKINGFGS",
                "S_C_GAMESLIST", "S_NEXT_ROUND", "S_PLAYING", "S_ROUND_STATS", "S_GAME_STATS", "S_PAUSE_MENU",
                "S_QUIT_GAME_Q", "S_OPTIONS", "S_LOCAL_GAME", "S_MULTIPLR_GAME", "S_HELP_GAME", "S_HELP_ROUND",
                "S_HELP_CONTROLS", "S_HELP_SCORING", "S_HELP_MULTIPLR", "S_C_CONNECTED", "S_SBDISCONNECTED",
                "S_S_WAITINGFCC", "S_S_CLIENTOK_Q", "S_NO_BT", "S_WAITFOROTHERS", "S_C_KICKED", "S_C_CONNERR",
                "S_REMOTEPAUSE", "S_SPLASH1", "S_LOADING", "S_LANG_SEL", "S_JAVA_POWERED", "S_DOWNLOADMORE",
                "S_RES_DOWNLOAD", "S_RES_DOWNLOADFAIL"};
        suspended = false;
    }

    /**
     * Persistent option values, stored in the "Options" record.
     */
    public static class Options extends Storable {
        /**
         * Cycles through 0, 1 and 2. Sound is enabled only for 1, and vibrate() acts only for 2.
         */
        int mode;
        int playerCount;
        /**
         * The record layout writes one int per element, so changing this length changes the stored
         * format. Records written with another length would no longer read back in the right
         * fields.
         */
        public int[] teams = new int[1];
        public int rounds;
        public int level;

        {
            // Runs before any constructor body, so a fresh Options holds the defaults even if no
            // record is ever read into it.
            reset();
        }

        public final void reset() {
            mode = 1;
            playerCount = 1;
            for (int i = 0; i < teams.length; i++) {
                teams[i] = 1;
            }
            rounds = 3;
            level = 5;
        }

        /**
         * The field order here must match read() exactly. The record is a flat sequence of ints:
         * mode, playerCount, each teams element, rounds, level. With one team that is 5 ints, 20
         * bytes.
         */
        public final void write(DataOutputStream stream) throws IOException {
            stream.writeInt(mode);
            stream.writeInt(playerCount);
            for (int i = 0; i < teams.length; i++) {
                stream.writeInt(teams[i]);
            }
            stream.writeInt(rounds);
            stream.writeInt(level);
        }

        /**
         * Reads the ints in the same order write() emits them. A shorter stream throws an
         * IOException part-way, leaving the earlier fields already overwritten.
         */
        public final void read(DataInputStream stream) throws IOException {
            mode = stream.readInt();
            playerCount = stream.readInt();
            for (int i = 0; i < teams.length; i++) {
                teams[i] = stream.readInt();
            }
            rounds = stream.readInt();
            level = stream.readInt();
        }
    }

    public App() {
        // Loads the text tables before start(), so the language names and strings used by the
        // first screens are available.
        TextTable.loadTables();
    }

    public final void start() {
        printBuildInfo();
        options = new Options();
        // If the record cannot be loaded, the defaults are restored. This covers values a failed
        // read may have partly replaced.
        if (!Util.loadRecord("Options", options, 1)) {
            options.reset();
        }
        // Sound follows the saved mode from launch: only mode 1 enables it, matching the options
        // screen and cycleSoundMode.
        SoundManager.setEnabled(options.mode == 1);

        Util.setKeyTable(Resources.keyMap);
        // The moles are loaded before any screen exists, because they do not depend on the
        // resources that startGame loads later.
        loadMoles();
        game = new SyncListener(this);
        // stateManager must exist before the first changeState, since changeState and createState
        // both call into it.
        stateManager = new GameCanvas(this);
        stateManager.show();

        // The language screen, id 32, comes first. Choosing an entry there calls startGame, which
        // loads the remaining resources.
        changeState(32, true);
        SoundManager.setListener(stateManager);
    }

    /**
     * Writes three fixed marker lines to standard output at start-up. It has no other effect.
     */
    private static void printBuildInfo() {
        System.out.println("#ifndef JVP");
        System.out.println("#ifndef __CARRIER_Vodafone__");
        System.out.println("#ifndef BT_ENABLED");
    }

    public final void resume() {
        // A zero suspend value skips both branches. Otherwise the playing screen is paused through
        // its pause key, and any other screen gets sound event 3 instead.
        if (getSuspendInfo() != 0) {
            // a running game is suspended and its pause key is sent
            if (currentState() == 8) {
                try {
                    ((Camera) stateManager.popScreen(true)).suspend();
                } catch (Exception e) {}
                stateManager.handleKey(21);
                return;
            }
            SoundManager.onSoundEnded(3);
        }
    }

    /**
     * Polled from onTick. While attribute 2 is not 1, the else branch repeats on every tick: in
     * state 8 it suspends the Camera and sends key 21 each time, and it stops the sound. When the
     * attribute returns to 1, only the first such tick repaints and restarts sound, because
     * suspended is cleared then.
     */
    public final void checkFolding() {
        if (PhoneSystem.getAttribute(2) == 1) {
            if (suspended) {
                suspended = false;
                stateManager.repaint();
                SoundManager.onSoundEnded(3);
                return;
            }
        } else {
            suspended = true;
            if (currentState() == 8) {
                try {
                    ((Camera) stateManager.popScreen(true)).suspend();
                } catch (Exception e) {}
                stateManager.handleKey(21);
            }
            SoundManager.stop();
        }
    }

    public final void startGame() {
        // The download screen (35) is pushed and repainted before the blocking loadAll call, so it
        // is visible while resources load.
        changeState(35, true);
        stateManager.repaint();
        if (ResourceLoader.loadAll()) {
            changeState(0, true);
            // Only a successful load reaches the splash (state 0), its sound and the notifier. A
            // failure leaves the failure screen (36), whose soft keys 9 and 1 lead back here or to
            // exitApp through handleEvent.
            SoundManager.play(0, -1);
            // The 233 passed here is the same figure onTick uses as its upper clamp for elapsed
            // time.
            Notifier.start(this, 0, 233L, true);
            return;
        }
        changeState(36, true);
    }

    public final String getArg(int index) {
        String[] args;
        // An index at or past the end yields null instead of an exception. A negative index still
        // throws.
        if ((args = getArgs()).length > index) {
            return args[index];
        }
        return null;
    }

    public final void exitApp() {
        // Cancelling is wrapped so that an exception from Notifier cannot keep terminate() from
        // running.
        try {
            Notifier.cancel(this, 0);
        } catch (Exception e) {}
        terminate();
    }

    /**
     * Pops one screen, then reads the screen now on top to restore its background and tag. If the
     * stack is left empty, background and stateParam keep their old values.
     */
    public final void refreshState() {
        stateManager.popScreen(false);
        Screen top;
        if ((top = stateManager.popScreen(true)) != null) {
            setBackground(top.getType());
            stateParam = top.getTag();
        }
    }

    /**
     * An empty stack reports 0, the same value as the splash screen's id. Callers cannot tell the
     * two apart.
     */
    public static int currentState() {
        Screen ms;
        if ((ms = stateManager.popScreen(true)) == null) {
            return 0;
        }
        return ms.id;
    }

    /**
     * Handle all state transitions.
     * @param id the resource ID of the new state.
     * @param el override exit layer.
     */
    protected final boolean changeState(int id, boolean el) {
        Screen ms;
        if ((ms = createState(id)) == null) {
            return false;
        }

        setBackground(ms.getType());
        stateParam = ms.getTag();
        // The id is stored on the screen because handleEvent and currentState route by the
        // screen's id, not by its class.
        ms.id = id;

        stateManager.pushScreen(ms, el);
        return true;
    }

    /**
     * Builds, sizes and fills a screen for the given state id without pushing it. Any id without a
     * case, and any exception while building, makes it return null. Synchronized on the app, the
     * same lock as handleEvent.
     */
    public final synchronized Screen createState(int id) {
        stateManager.popScreen(true);
        try {
            Screen ms;
            switch (id) {
                case 0:
                    ((MenuScreen) (ms = new MenuScreen(this, stateManager, id, 9))).startCountdown(0, true, 2000, 4000, -1, -1);
                    break;

                case 1:
                    (ms = new MenuScreen(this, stateManager, id, 2)).setPosition(8, stateManager.height - Resources.fonts[2].getLineSpacing() - 4 - MenuScreen.rowY(7, false));
                    ms.setSize(stateManager.width - 16, MenuScreen.rowY(7, false));
                    ms.setSoftKeys(3, -1);
                    ((MenuScreen) ms).setItemIds(null, new int[] {25, 46, 45, 2, 3, 4}, null);
                    break;

                case 2: {
                    ms = new MenuScreen(this, stateManager, id, 3);
                    // Counts the rows that fit between an 8-pixel top margin and the soft-key
                    // line. The screen is then sized and placed from that count, so its bottom
                    // edge stays above the soft keys for any screen height.
                    int rows = MenuScreen.rowCount(stateManager.height - Resources.fonts[2].getLineSpacing() - 4 - 8, true);
                    ms.setPosition(8, stateManager.height - Resources.fonts[2].getLineSpacing() - 4 - MenuScreen.rowY(rows, true));
                    ms.setSize(stateManager.width - 16, MenuScreen.rowY(rows, true));
                    ms.setSoftKeys(-1, 2);
                    ((MenuScreen) ms).setText(TextTable.getString(3),
                        TextTable.getString(23) + " "
                            + getArg(0) + TextTable.getString(24)
                            + (Resources.fullCanvas ? "|-nokia-" : ""));
                    break;
                }

                case 3:
                    (ms = new MenuScreen(this, stateManager, id, 3)).setPosition(8, 24);
                    ms.setSize(stateManager.width - 16, MenuScreen.rowY(5, true));
                    ms.setSoftKeys(3, 2);
                    ((MenuScreen) ms).setItemIds(TextTable.getString(2), new int[] {12, 13, 14, 15}, null);
                    break;

                case 4:
                    (ms = new MenuScreen(this, stateManager, id, 6)).setPosition(16, stateManager.height / 2 - MenuScreen.rowY(2, true) / 2);
                    ms.setSize(stateManager.width - 32, MenuScreen.rowY(2, true));
                    ms.setSoftKeys(3, 2);
                    ((MenuScreen) ms).setItemIds(TextTable.getString(33), new int[] {35, 34}, null);
                    break;

                case 7:
                    ((Panel) (ms = new Panel(this, stateManager, id, 3))).showNextRound();
                    break;

                case 8:
                    (ms = new Camera(this, stateManager, id, 0)).setPosition(0, 0);
                    ms.setSize(stateManager.width, stateManager.height);
                    ms.setSoftKeys(6, -1);
                    ((Camera) ms).init();
                    break;

                case 9:
                    ((Panel) (ms = new Panel(this, stateManager, id, 3))).showRoundStats();
                    break;

                case 10:
                    // changeState later calls setBackground with this screen's type, so the final
                    // background depends on that type as well.
                    setBackground(3);
                    ((Panel) (ms = new Panel(this, stateManager, id, 3))).showGameStats();
                    break;

                case 11:
                    (ms = new MenuScreen(this, stateManager, id, 3)).setPosition(24, 32);
                    ms.setSize(stateManager.width - 48, MenuScreen.rowY(4, true));
                    ms.setSoftKeys(3, 2);
                    ((MenuScreen) ms).setItemIds(TextTable.getString(40), new int[] {37, 45, 2, 38}, null);
                    break;

                case 12:
                    (ms = new MenuScreen(this, stateManager, id, 3)).setPosition(16, 32);
                    ms.setSize(stateManager.width - 32, MenuScreen.rowY(2, true));
                    ms.setSoftKeys(3, 2);
                    ((MenuScreen) ms).setItemIds(TextTable.getString(39), new int[] {35, 34}, null);
                    break;

                case 13: {
                    (ms = new MenuScreen(this, stateManager, id, 3)).setPosition(16, stateManager.height / 2 - MenuScreen.rowY(1, true) / 2);
                    ms.setSize(stateManager.width - 32, MenuScreen.rowY(1, true));
                    ms.setSoftKeys(5, 2);
                    // The label shows the current mode: 1 uses string 94, 2 uses 95, and any other
                    // value uses 96. Item 0 is rewritten with the same mapping when the mode
                    // changes.
                    int resId = 96;
                    if (options.mode == 1) resId = 94;
                    else if (options.mode == 2) resId = 95;
                    ((MenuScreen) ms).setItems(TextTable.getString(93),
                            new String[] {TextTable.getString(resId)},
                            null);
                    break;
                }

                case 14:
                    (ms = new MenuScreen(this, stateManager, id, 3)).setPosition(16, 16);
                    ms.setSize(stateManager.width - 32, MenuScreen.rowY(4, true));
                    ms.setSoftKeys(3, 2);
                    ((MenuScreen) ms).setItems(TextTable.getString(27),
                            new String[] {TextTable.getString(28),
                            TextTable.getString(29),
                            TextTable.getString(44) + ": " + options.rounds,
                            TextTable.getString(78) + ": " + options.level
                            },
                            new int[] {3, 3, 5, 5});
                    break;

                case 16: {
                    ms = new MenuScreen(this, stateManager, id, 3);
                    int rows = MenuScreen.rowCount(stateManager.height - Resources.fonts[2].getLineSpacing() - 4 - 8, true);
                    ms.setPosition(8, stateManager.height - Resources.fonts[2].getLineSpacing() - 4 - MenuScreen.rowY(rows, true));
                    ms.setSize(stateManager.width - 16, MenuScreen.rowY(rows, true));
                    ms.setSoftKeys(-1, 2);
                    ((MenuScreen) ms).setText(TextTable.getString(12), TextTable.getString(18));
                    break;
                }

                case 17: {
                    ms = new MenuScreen(this, stateManager, id, 3);
                    int rows = MenuScreen.rowCount(stateManager.height - Resources.fonts[2].getLineSpacing() - 4 - 8, true);
                    ms.setPosition(8, stateManager.height - Resources.fonts[2].getLineSpacing() - 4 - MenuScreen.rowY(rows, true));
                    ms.setSize(stateManager.width - 16, MenuScreen.rowY(rows, true));
                    ms.setSoftKeys(-1, 2);
                    ((MenuScreen) ms).setText(TextTable.getString(13), TextTable.getString(19));
                    break;
                }

                case 18: {
                    ms = new MenuScreen(this, stateManager, id, 3);
                    int rows = MenuScreen.rowCount(stateManager.height - Resources.fonts[2].getLineSpacing() - 4 - 8, true);
                    ms.setPosition(8, stateManager.height - Resources.fonts[2].getLineSpacing() - 4 - MenuScreen.rowY(rows, true));
                    ms.setSize(stateManager.width - 16, MenuScreen.rowY(rows, true));
                    ms.setSoftKeys(-1, 2);
                    ((MenuScreen) ms).setText(TextTable.getString(14), TextTable.getString(20));
                    break;
                }

                case 19: {
                    ms = new MenuScreen(this, stateManager, id, 3);
                    int rows = MenuScreen.rowCount(stateManager.height - Resources.fonts[2].getLineSpacing() - 4 - 8, true);
                    ms.setPosition(8, stateManager.height - Resources.fonts[2].getLineSpacing() - 4 - MenuScreen.rowY(rows, true));
                    ms.setSize(stateManager.width - 16, MenuScreen.rowY(rows, true));
                    ms.setSoftKeys(-1, 2);
                    ((MenuScreen) ms).setText(TextTable.getString(15), TextTable.getString(21));
                    break;
                }

                case 30:
                    ((MenuScreen) (ms = new MenuScreen(this, stateManager, id, 1))).startCountdown(16777215, true, 2000, 3000, -1, -1);
                    break;

                case 31:
                    (ms = new MenuScreen(this, stateManager, id, 3)).setPosition(16, 32);
                    ms.setSize(stateManager.width - 32, MenuScreen.rowY(1, true));
                    ms.setSoftKeys(-1, -1);
                    ((MenuScreen) ms).setText(TextTable.getString(103), TextTable.getString(104));
                    break;

                case 32:
                    (ms = new MenuScreen(this, stateManager, id, 0)).setPosition(8, 8);
                    // The height grows with the number of languages, one row per entry.
                    ms.setSize(stateManager.width - 16, MenuScreen.rowY(TextTable.languageNames.length, false));
                    ms.setSoftKeys(3, -1);
                    ((MenuScreen) ms).setItems(null, TextTable.languageNames, null);
                    break;

                case 35:
                    (ms = new MenuScreen(this, stateManager, id, 0)).setPosition(16, 32);
                    ms.setSize(stateManager.width - 32, MenuScreen.rowY(2, true));
                    ms.setSoftKeys(-1, -1);
                    ((MenuScreen) ms).setText(TextTable.getString(103), TextTable.getString(106));
                    break;

                case 36:
                    (ms = new MenuScreen(this, stateManager, id, 0)).setPosition(16, 32);
                    ms.setSize(stateManager.width - 32, MenuScreen.rowY(4, true));
                    ms.setSoftKeys(9, 1);
                    ((MenuScreen) ms).setText(TextTable.getString(103), TextTable.getString(107));
                    break;

                default:
                    // Turned into a null return by the catch below, so changeState reports false
                    // for unknown ids.
                    throw new Exception("Unknown state");
            }
            return ms;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Message 1 pauses, 2 resumes, and 1006 and 1007 are handled first regardless of screen. All
     * other messages are routed by the id of the top screen. Any exception, such as a param that
     * is not an Integer or an empty stack, is swallowed, so the event is simply dropped.
     */
    public final synchronized void handleEvent(int message, Object target, Object param) {
        try {
            int p1i;
            switch (message) {
                case 1:
                    Notifier.pause();
                    game.pause();
                    return;
                case 2:
                    stateManager.refresh();
                    // When play was on top at resume, the event is re-dispatched as command 3. In
                    // state 8 that pauses the game and opens pause menu 11, or ends a finished
                    // game. The param 6 is not read by that branch.
                    if (stateManager.popScreen(true).id == 8)
                        handleEvent(3, this, new Integer(6));
                    Notifier.resume();
                    return;
                case 1006:
                    // Options are saved first. Only during next-round, play, round-stats or
                    // waiting screens (7, 8, 9, 26) is screen 29 pushed above them.
                    Util.saveRecord("Options", options, 1);
                    switch (currentState()) {
                        case 7:
                        case 8:
                        case 9:
                        case 26:
                            changeState(29, false);
                            return;
                        default:
                            return;
                    }
                case 1007:
                    switch (currentState()) {
                        case 12: {
                            Screen check;
                            // Pops twice only when screen 29 sits directly under the quit
                            // question, removing both together. Otherwise the question stays.
                            if ((check = stateManager.popScreen(true)).next != null
                                    && check.next.id == 29) {
                                refreshState();
                                refreshState();
                            }
                            return;
                        }
                        case 29:
                            refreshState();
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }

            switch (currentState()) {
                case 0:
                    switch (message) {
                        case 0:
                            changeState(1, true);
                            break;
                    }
                    break;

                case 1:
                    switch (message) {
                        case 4:
                            // entries after the first skip selection 1
                            switch ((p1i = ((Integer) param).intValue()) > 0 ? p1i + 1 : p1i) {
                                case 0: {
                                    changeState(14, false);
                                    break;
                                }
                                case 1: {
                                    changeState(15, false);
                                    break;
                                }
                                case 2: {
                                    SoundManager.stop();
                                    // The loading screen is pushed and repainted before the slow
                                    // loadMatrices and game.start. Play (8) is then pushed with
                                    // true on top of it.
                                    changeState(31, false);
                                    stateManager.repaint();
                                    loadMatrices();
                                    game.start();
                                    changeState(8, true);
                                    break;
                                }
                                case 3: {
                                    changeState(13, false);
                                    break;
                                }
                                case 4: {
                                    changeState(3, false);
                                    break;
                                }
                                case 5: {
                                    changeState(2, false);
                                    break;
                                }
                                case 6: {
                                    changeState(4, false);
                                    break;
                                }
                            }
                            break;
                    }
                    break;

                case 2:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    // These read-only text screens pop back on any event, whatever the message or
                    // param.
                    refreshState();
                    break;

                case 3:
                    switch (message) {
                        case 3:
                            refreshState();
                            break;
                        case 4:
                            // Help entries 0 to 4 open the text screens 16 to 20 in the same
                            // order.
                            switch (((Integer) param).intValue()) {
                                case 0:
                                    changeState(16, false);
                                    break;
                                case 1:
                                    changeState(17, false);
                                    break;
                                case 2:
                                    changeState(18, false);
                                    break;
                                case 3:
                                    changeState(19, false);
                                    break;
                                case 4:
                                    changeState(20, false);
                                    break;
                            }
                            break;
                    }
                    break;

                case 4:
                    switch (message) {
                        case 3:
                            refreshState();
                            break;
                        case 4:
                            switch (((Integer) param).intValue()) {
                                case 0:
                                    refreshState();
                                    break;
                                case 1:
                                    exitApp();
                                    break;
                            }
                            break;
                    }
                    break;

                case 7:
                    switch (message) {
                        case 3:
                            switch (((Integer) param).intValue()) {
                                case 0: {
                                    SoundManager.stop();
                                    // In multiplayer, the loading screen is shown and popped again
                                    // around the wait for nextRound. The waiting screen is pushed
                                    // when game.state is 3 in multiplayer, or 8 in a local game.
                                    if (game.multiplayer) {
                                        refreshState();
                                        changeState(31, false);
                                        stateManager.repaint();
                                        refreshState();

                                        game.nextRound();

                                        if (game.state == 3)
                                            changeState(26, false);
                                    } else {
                                        refreshState();
                                        game.nextRound();
                                        if (game.state == 8)
                                            changeState(26, false);
                                    }
                                    break;
                                }
                                case 4: {
                                    changeState(12, false);
                                    break;
                                }
                            }
                            break;
                        case 1004:
                            refreshState();
                            break;
                    }
                    break;

                case 8:
                    switch (message) {
                        case 3:
                            // A finished game goes back to the main menu with the per-game images
                            // released. Otherwise the game pauses, options are saved and pause
                            // menu 11 opens. Menu music starts in both cases.
                            if (game.finished) {
                                game.endGame();
                                releaseImages();
                                changeState(1, true);
                            } else {
                                game.pause();
                                Util.saveRecord("Options", options, 1);
                                changeState(11, false);
                            }
                            SoundManager.play(0, -1);
                            break;
                        case 1005: {
                            Screen current;
                            // Acts only while the playing screen is still on top. A finished game
                            // returns to the main menu; otherwise the round-stats screen opens
                            // with sound 1.
                            if ((current = stateManager.popScreen(true)) != null && current.id == 8) {
                                if (game.finished) {
                                    game.endGame();
                                    releaseImages();
                                    changeState(1, true);
                                    SoundManager.play(0, -1);
                                } else {
                                    Util.saveRecord("Options", options, 1);
                                    changeState(9, false);
                                    SoundManager.play(1, 1);
                                }
                            }
                            break;
                        }
                    }
                    break;

                case 9:
                    switch (message) {
                        case 3:
                            refreshState();
                            // After the last round's stats, the game stats (10) come next.
                            // Otherwise the next-round panel (7) opens, and the round cycle 7, 8,
                            // 9 repeats.
                            if (game.roundIndex >= game.roundCount)
                                changeState(10, false);
                            else
                                changeState(7, false);
                            break;
                    }
                    break;

                case 10:
                    switch (message) {
                        case 3:
                            // Ends the game and drops its images before the main menu, so the next
                            // game must call loadMatrices again.
                            game.endGame();
                            releaseImages();
                            changeState(1, true);
                            SoundManager.play(0, -1);
                            break;
                    }
                    break;

                case 11:
                    switch (message) {
                        case 3:
                            // Resuming pops the pause menu and then checks the connection. A
                            // dropped multiplayer link, or a local game in state 5, pushes screen
                            // 22; otherwise a remote pause pushes screen 29.
                            SoundManager.stop();
                            game.resume();
                            refreshState();
                            if ((game.multiplayer && (!game.connected))
                                || ((!game.multiplayer) && (game.state == 5))) {
                                changeState(22, false);
                            } else if (game.isRemotePaused())
                                changeState(29, false);
                            break;

                        case 4:
                            switch (((Integer) param).intValue()) {
                                case 0:
                                    SoundManager.stop();
                                    game.resume();
                                    refreshState();
                                    if ((game.multiplayer && (!game.connected))
                                        || ((!game.multiplayer) && (game.state == 5))) {
                                        changeState(22, false);
                                    } else if (game.isRemotePaused())
                                        changeState(29, false);
                                    break;
                                case 1: {
                                    changeState(13, false);
                                    break;
                                }
                                case 2: {
                                    changeState(3, false);
                                    break;
                                }
                                case 3: {
                                    changeState(12, false);
                                    break;
                                }
                            }
                            break;
                    }
                    break;

                case 12:
                    switch (message) {
                        case 3:
                            refreshState();
                            break;
                        case 4:
                            switch (((Integer) param).intValue()) {
                                case 0:
                                    refreshState();
                                    break;
                                case 1: {
                                    // After abort, two pops remove both the quit question and the
                                    // pause menu under it, and the game stats screen is pushed.
                                    game.abort();
                                    refreshState();
                                    refreshState();
                                    changeState(10, false);
                                    break;
                                }
                            }
                            break;
                    }
                    break;

                case 13:
                    switch (message) {
                        case 3:
                            refreshState();
                            // The screen is popped before the save, so the save runs even though
                            // this options screen is gone.
                            Util.saveRecord("Options", options, 1);
                            break;
                        case 4:
                        case 5:
                        case 6:
                            switch (((Integer) param).intValue()) {
                                case 0: {
                                    // Message 6 steps the mode down and every other message steps
                                    // it up, wrapping within 0 to 2. For example, 2 stepped up
                                    // gives 3, which wraps to 0, and 0 stepped down gives -1,
                                    // which wraps to 2.
                                    if (message == 6) {
                                        options.mode--;
                                        if (options.mode < 0) options.mode = 2;
                                    }
                                    else {
                                        options.mode++;
                                        if (options.mode >= 3) options.mode = 0;
                                    }

                                    // sound is only enabled in mode 1
                                    SoundManager.setEnabled(options.mode == 1);
                                    // The sound and vibration give feedback for the new mode.
                                    // Sound is heard only after switching to mode 1, and vibrate
                                    // only acts in mode 2.
                                    SoundManager.play(0, -1);
                                    vibrate(300);

                                    int resId = 96;
                                    if (options.mode == 1) resId = 94;
                                    else if (options.mode == 2) resId = 95;

                                    ((MenuScreen) target).setItem(0, TextTable.getString(resId));

                                    break;
                                }
                            }
                            break;
                    }
                    break;

                case 14:
                    switch (message) {
                        case 3: {
                            Util.saveRecord("Options", options, 1);
                            refreshState();
                            break;
                        }
                        case 4:
                            switch (((Integer) param).intValue()) {
                                case 0: {
                                    Util.saveRecord("Options", options, 1);
                                    // Options are saved before playerCount and teams[0] are set,
                                    // so the stored record keeps the values from before this
                                    // choice.
                                    options.playerCount = 1;
                                    options.teams[0] = 1;
                                    changeState(31, false);
                                    stateManager.repaint();

                                    loadMatrices();

                                    if (!game.newGame(options.teams, options.rounds, options.level))
                                        break;

                                    // Play (8) is pushed first and the next-round panel (7) on top
                                    // of it, so the round intro shows before play. Both are pushed
                                    // only when newGame returns true.
                                    changeState(8, true);
                                    changeState(7, false);
                                    break;
                                }
                                case 1: {
                                    Util.saveRecord("Options", options, 1);
                                    options.playerCount = 1;
                                    options.teams[0] = 0;
                                    changeState(31, false);
                                    stateManager.repaint();

                                    loadMatrices();

                                    if (!game.newGame(options.teams, options.rounds, options.level))
                                        break;

                                    changeState(8, true);
                                    changeState(7, false);
                                    break;
                                }

                                case 2: {
                                    // Selecting the rounds or level item acts the same as message
                                    // 5, stepping the value up.
                                    handleEvent(5, target, param);
                                    break;
                                }

                                case 3: {
                                    handleEvent(5, target, param);
                                    break;
                                }
                            }
                            break;

                        case 5: {
                            if (((Integer) param).intValue() == 2) {
                                options.rounds++;
                                // Rounds cycle within 1 to 10. For example, 10 plus 1 gives 11,
                                // which wraps to 1.
                                if (options.rounds > 10) options.rounds = 1;
                                ((MenuScreen) target).setItem(2, TextTable.getString(44) + ": " + options.rounds);
                            } else if (((Integer) param).intValue() == 3) {
                                options.level++;
                                // Level cycles within 0 to 9, so 9 plus 1 wraps to 0.
                                if (options.level > 9) options.level = 0;
                                ((MenuScreen) target).setItem(3, TextTable.getString(78) + ": " + options.level);
                            }
                            break;
                        }

                        case 6: {
                            if (((Integer) param).intValue() == 2) {
                                options.rounds--;
                                // Stepping rounds down from 1 gives 0, which wraps to 10.
                                if (options.rounds < 1) options.rounds = 10;
                                ((MenuScreen) target).setItem(2, TextTable.getString(44) + ": " + options.rounds);
                            } else if (((Integer) param).intValue() == 3) {
                                options.level--;
                                // Stepping level down from 0 gives -1, which wraps to 9.
                                if (options.level < 0) options.level = 9;
                                ((MenuScreen) target).setItem(3, TextTable.getString(78) + ": " + options.level);
                            }
                            break;
                        }
                    }
                    break;

                case 30:
                    switch (message) {
                        case 0:
                            refreshState();
                            changeState(0, true);
                            SoundManager.play(0, -1);
                            break;
                    }
                    break;

                case 32:
                    switch (message) {
                        case 4:
                            startGame();
                            break;
                        case 7: {
                            // The language changes as the highlighted item changes. Selecting an
                            // entry then runs startGame with that language already set.
                            TextTable.language = ((Integer) param).intValue();
                            break;
                        }
                    }
                    break;

                case 36:
                    switch (message) {
                        case 3:
                            switch (((Integer) param).intValue()) {
                                // These params are the soft-key values given to the failure screen
                                // in createState: 1 exits the app and 9 retries the load.
                                case 1:
                                    exitApp();
                                    break;
                                case 9:
                                    startGame();
                                    break;
                            }
                            break;
                    }
                    break;
            }
        } catch (Exception e) {}
    }

    /**
     * Switches the vibrator (attribute 1) on for the given time when the option mode is 2.
     *
     * @param duration the time to keep it on, in milliseconds.
     */
    public final void vibrate(int duration) {
        if (options.mode == 2) {
            PhoneSystem.setAttribute(1, 1);
            countdown = duration;
            counting = true;
        }
    }

    /**
     * Lowers the remaining time by the elapsed milliseconds and switches attribute 1 off once it
     * drops below zero. For example, 300 ms with 233 ms ticks gives 67 and then -166, so it
     * switches off on the second tick, about 466 ms after start.
     */
    public final void tickCountdown(int etime) {
        if (counting) {
            countdown -= etime;
            if (countdown < 0) {
                PhoneSystem.setAttribute(1, 0);
                counting = false;
            }
        }
    }

    /**
     * Cycles the option mode; sound is only enabled in mode 1.
     */
    public final void cycleSoundMode() {
        // Steps the mode up and wraps from 2 to 0, like the options screen. It neither vibrates
        // nor updates any label.
        options.mode++;
        if (options.mode >= 3) options.mode = 0;

        SoundManager.setEnabled(options.mode == 1);
    }

    /**
     * Loads one 2 by 2 matrix named "mole0", "mole1" and so on per palette entry. On an exception
     * it returns false, with the array only filled up to the failing index.
     */
    public final boolean loadMoles() {
        try {
            moles = new ImageMatrix[Resources.palette.length];
            for (int i = 0; i < moles.length; i++) {
                moles[i] = ImageMatrix.load("mole" + i, 2, 2);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Creates fresh arrays on every call. Each null result is turned into an exception, so any
     * missing image makes the method return false, with the arrays filled only up to that point.
     */
    public final boolean loadMatrices() {
        try {
            matrices = new ImageMatrix[5];
            icons = new Image[5];

            matrices[0] = ImageMatrix.load("mine", 2, 1);
            if (matrices[0] == null) { throw new Exception("Can't load mines image matrix"); }
            matrices[1] = ImageMatrix.load("weapons", 6, 2);
            if (matrices[1] == null) { throw new Exception("Can't load weapons image matrix"); }
            matrices[2] = ImageMatrix.load("disconn", 2, 1);
            if (matrices[2] == null) { throw new Exception("Can't load disconnection image matrix"); }
            matrices[3] = ImageMatrix.load("objs", 5, 1);
            if (matrices[3] == null) { throw new Exception("Can't load objs image matrix"); }

            matrices[4] = ImageMatrix.load("wind", 3, 1);
            if (matrices[4] == null) { throw new Exception("Can't load wind image matrix"); }

            icons[0] = Util.loadImage("zzz");
            if (icons[0] == null) { throw new Exception("Can't load zzz image"); }
            icons[2] = Util.loadImage("eye");
            if (icons[2] == null) { throw new Exception("Can't load eye image"); }
            icons[1] = Util.loadImage("to");
            if (icons[1] == null) { throw new Exception("Can't load timeout image"); }
            icons[3] = Util.loadImage("cur");
            if (icons[3] == null) { throw new Exception("Can't load current worm mark image"); }
            icons[4] = Util.loadImage("dead");
            if (icons[4] == null) { throw new Exception("Can't load dead image"); }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Types 4 to 6 are first mapped to 3. The image is reloaded only when the resulting id differs
     * from backgroundId. For example, moving from type 3 to type 5 keeps the loaded image.
     */
    public final void setBackground(int id) {
        // types 4 to 6 share the background of type 3
        switch (id) {
            case 4:
            case 5:
            case 6:
                id = 3;
                break;
        }

        if (id != backgroundId) {
            background = null;
            switch (id) {
                case 1:
                    background = Util.loadImage("Logo_KC");
                    break;

                case 2:
                    background = Util.loadImage("menuBg");
                    break;

                case 3:
                    background = Util.loadImage("splash2");
                    break;

                case 9:
                    background = Util.loadImage("splash");
                    break;
            }

            backgroundId = id;
            // An unknown id or a failed load records 0, so a later call with the same id tries the
            // load again instead of being skipped as a match.
            if (background == null)
                backgroundId = 0;
        }
    }

    /**
     * Drops the per-game images. Both paths that start a game call loadMatrices again before play.
     */
    public final void releaseImages() {
        matrices = null;
        icons = null;
    }

    public final void onConnection(PacketConnection p) {}

    public final void onTick() {
        long elapsed;
        // The gap is capped at 233 ms, so a long stall or the first tick after lastTime 0 counts
        // as a single tick.
        if ((elapsed = System.currentTimeMillis() - lastTime) > 233L) {
            elapsed = 233L;
        }
        lastTime = System.currentTimeMillis();
        // The cast is safe because elapsed is at most 233 after the clamp.
        tickCountdown((int) elapsed);
        checkFolding();
    }
}
