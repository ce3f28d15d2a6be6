/*
 * Plays one-round local games set up by GameDriver.playOneRound and checks the rules on the shared
 * Game.state world: the end of a game into the stats screens, what each shot kind does, mines,
 * paint order, the full-state round trip, the phone's turn and the pause menu. Each read or change
 * of the world is made while holding the app's monitor, the same lock that waitFor takes for its
 * checks.
 */
package com.galsavel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsavel.net.ObjectSyncSession;
import com.ixvano.ui.Graphics;
import com.ixvano.ui.Image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class PlayTest extends GameDriver {
    /** The keys of Shot kinds 0 to 5: 1, 3, *, 9, 7, #. */
    static final int[] KIND_KEYS = {1, 3, 10, 9, 7, 11};

    static SyncListener game() {
        return app.game;
    }

    /**
     * Flattens the solid flags row by row at index y * width + x, so with width 100, index 250 is
     * (50, 2). Comparing two such arrays shows whether any pixel was dug.
     */
    static boolean[] terrain(SkyScene w) {
        boolean[] solid = new boolean[w.width * w.height];
        for (int i = 0; i < solid.length; i++) {
            solid[i] = w.isSolidAt(i % w.width, i / w.width);
        }
        return solid;
    }

    /**
     * Sums the health of every unit, so damage to any unit changes the total.
     */
    static int health() {
        int sum = 0;
        for (Monster u : Game.state.world.units) {
            sum += u.health;
        }
        return sum;
    }

    @Test
    public void gameAgainstThePhoneFromSetupToGameStatsAndBackToTheMainMenu() throws Exception {
        playOneRound(true);
        assertEquals(1, Game.GameState.players[1]);
        synchronized (app) {
            // Damaging every unit of player 1 by 100 ends the round. The first stats panel (state
            // 9) shows side 1's dead marks and score, and SOFT1 moves to the totals (state 10) and
            // then to the main menu.
            for (Monster u : Game.state.world.units) {
                if (u.player == 1) {
                    u.damage(100, 0);
                }
            }
        }
        waitForState(9);
        Panel stats = (Panel) App.stateManager.popScreen(true);
        assertEquals(2, stats.deadMarks[1]);
        assertEquals(TextTable.getString(51) + ": " + Game.state.stage.scores[1], stats.lines[1]);
        key(SOFT1);
        assertEquals(10, App.currentState());
        stats = (Panel) App.stateManager.popScreen(true);
        assertEquals(TextTable.getString(50) + " 1: " + game().totals[0], stats.lines[0]);
        key(SOFT1);
        assertEquals(1, App.currentState());
    }

    @Test
    public void eachShotKindDoesWhatItsRulesSay() throws Exception {
        playOneRound(false);
        for (int kind = 0; kind < 6; kind++) {
            Monster unit;
            int y0;
            int health0;
            boolean[] before;
            synchronized (app) {
                SkyScene w = Game.state.world;
                unit = game().activeUnit();
                unit.setPosition(w.width / 2, w.height - 30);
                // ground all round the pocket, so that every shot has ground to dig where it lands
                w.recordCircle(unit.x, unit.y - 6, 48, 0xFF806040);
                w.fillCircle(unit.x, unit.y - 6, 8);
                // Kind 4 gets a second radius-20 opening, 30 rows above the unit, where its lift
                // can take it.
                if (kind == 4) {
                    w.fillCircle(unit.x, unit.y - 30, 20);
                }
                y0 = unit.y;
                health0 = health();
                before = terrain(w);
            }
            // The kind key selects the kind and two SELECTs fire it. shotFired stays set until the
            // shot ends.
            key(KIND_KEYS[kind]);
            assertEquals(kind, game().kind);
            key(SELECT, SELECT);
            assertTrue(game().shotFired);
            waitFor("the shot of kind " + kind + " to end", () -> !game().shotFired);
            synchronized (app) {
                boolean dug = !java.util.Arrays.equals(before, terrain(Game.state.world));
                // Kinds 0 to 3 must dig or hurt. Kind 4 must lift the unit (a smaller y), and kind
                // 5 must both dig and lower it.
                if (kind < 4) {
                    assertTrue("kind " + kind, dug || health() != health0);
                } else if (kind == 4) {
                    assertTrue("lifted", unit.y < y0);
                } else {
                    assertTrue("dug down", dug && unit.y > y0);
                }
            }
        }
    }

    @Test
    public void aUnitThatTouchesAMineIsKilled() throws Exception {
        playOneRound(false);
        Monster unit = Game.state.world.units[0];
        synchronized (app) {
            Bomb mine = Game.state.world.obstacles[0];
            unit.health = 30;
            unit.setPosition(mine.x, mine.y);
        }
        waitFor("the mine to kill the unit", () -> unit.dead);
    }

    @Test
    public void minesArePaintedOverTheUnitsBehindThem() throws Exception {
        playOneRound(false);
        synchronized (app) {
            Camera camera = (Camera) App.stateManager.popScreen(true);
            Monster unit = game().activeUnit();
            for (Bomb mine : Game.state.world.obstacles) {
                // Every mine is moved off the scene first, so the reference pixel shows the unit
                // with nothing over it.
                mine.setPosition(-100, -100);
            }
            Graphics g = Image.createImage(camera.width, camera.height).getGraphics();
            camera.paint(g);
            // World to screen is the position plus the origin minus the scroll: for example,
            // unit.x 50, originX 4 and scrollX 20 give 34. The row just above the unit's y is
            // sampled.
            int x = unit.x + camera.originX - camera.scrollX;
            int y = unit.y - 1 + camera.originY - camera.scrollY;
            int alone = g.getRGBPixel(x, y);
            Game.state.world.obstacles[0].setPosition(unit.x, unit.y);
            camera.paint(g);
            assertTrue("the mine is painted over the unit", g.getRGBPixel(x, y) != alone);
        }
    }

    @Test
    public void aSceneReadFromItsRecordedFullStateIsTheSendersScene() throws Exception {
        // GameState.session is static, so it is set before the round and put back to null in
        // finally.
        Game.GameState.session = new ObjectSyncSession();
        try {
            playOneRound(false);
            synchronized (app) {
                SkyScene w = Game.state.world;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                w.writeFull(new DataOutputStream(bytes));
                SkyScene copy = new SkyScene();
                // A blank SkyScene reads the bytes back, and its horizon and every solid flag must
                // match the sender's.
                copy.readFull(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
                assertEquals(w.horizon, copy.horizon);
                assertArrayEquals(terrain(w), terrain(copy));
            }
        } finally {
            Game.GameState.session = null;
        }
    }

    @Test
    public void thePhonesSideFiresOnItsTurn() throws Exception {
        playOneRound(true);
        // Firing kind 4 ends this side's turn, and the test then waits for side 1 to have a shot
        // in flight.
        key(KIND_KEYS[4], SELECT, SELECT);
        waitFor("the phone's shot", () -> game().side == 1 && game().shotFired);
        assertEquals(1, Game.state.stage.side);
    }

    @Test
    public void pauseMenuContinuesAndItsQuitGoesToTheGameStats() throws Exception {
        playOneRound(true);
        key(SOFT1);
        assertEquals(11, App.currentState());
        assertTrue(game().paused);
        key(SELECT);
        assertEquals(8, App.currentState());
        assertFalse(game().paused);

        // SOFT1, UP, SELECT picks the pause menu's quit entry (state 12). DOWN, SELECT confirms
        // it, which finishes the game into the totals.
        key(SOFT1, UP, SELECT);
        assertEquals(12, App.currentState());
        key(DOWN, SELECT);
        assertEquals(10, App.currentState());
        assertTrue(game().finished);
        key(SOFT1);
        assertEquals(1, App.currentState());
    }
}
