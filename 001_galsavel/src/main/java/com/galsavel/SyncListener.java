package com.galsavel;

import com.galsavel.net.ObjectSyncSession;
import com.galsavel.utils.Util;

/**
 * The game controller: rounds, turns, the sides' input and the phone's play. It is also the
 * listener of a shared session.
 */
public class SyncListener {
    /**
     * The range of charged power; the phone's search tries the same range.
     */
    static final int MIN_POWER = 8;
    static final int MAX_POWER = 30;

    App app;
    /**
     * 8 while a round is played, 9 once it is over, 10 once the game is over.
     */
    public int state;
    public boolean multiplayer;
    public boolean finished;
    public boolean connected;
    public int roundIndex;
    public int roundCount;
    int level;
    /**
     * Per side: the scores of the game so far (the round's are in Game.state.stage).
     */
    int[] totals = new int[2];

    boolean paused;
    /**
     * The side to play and, per side, the unit that played last.
     */
    int side;
    int[] lastUnit = new int[2];
    /**
     * The chosen Shot kind, the aim (degrees above level, toward where the unit faces), and the
     * power while select is charging it.
     */
    int kind;
    int elevation = 45;
    boolean charging;
    int power;
    int powerStep = 1;
    boolean shotFired;
    int waitUntil;

    public SyncListener(App app) {
        this.app = app;
    }

    /**
     * A local game of two sides. teams[0] 1: the phone plays the second side; 0: two players on
     * this phone. False when the game cannot start (its images are not loaded).
     */
    public boolean newGame(int[] teams, int rounds, int level) {
        if (app.icons == null || app.icons[4] == null) return false;
        // Side 0 is always a person; side 1 follows teams[0].
        Game.GameState.players = new int[] {0, teams[0]};
        Game.GameState.Stage.sceneSprites = app.matrices;
        Game.GameState.Stage.unitSprites = app.moles;
        roundCount = rounds;
        this.level = level;
        roundIndex = 0;
        totals = new int[2];
        finished = false;
        return true;
    }

    /**
     * Starts a game with the options as they stand, straight into its first round.
     */
    public void start() {
        if (newGame(app.options.teams, app.options.rounds, app.options.level)) nextRound();
    }

    /**
     * A fresh world for the next round; the first side starts.
     */
    public void nextRound() {
        if (Game.state != null && Game.state.world != null) Game.state.world.dispose();
        roundIndex++;
        Game.state = new Game.GameState();
        // Edits are recorded only when a session is shared.
        Game.GameState.recording = Game.GameState.session != null;
        Game.state.world = new SkyScene();
        Game.state.world.attach(Game.GameState.session);
        Game.state.world.build();
        side = 0;
        // With -1, nextUnit's first pick is the side's first unit.
        lastUnit = new int[] {-1, -1};
        shotFired = false;
        charging = false;
        paused = false;
        state = 8;
        nextUnit();
    }

    public void pause() {
        paused = true;
        if (Game.GameState.session != null) Game.GameState.session.pause();
    }

    public void resume() {
        paused = false;
        if (Game.GameState.session != null) Game.GameState.session.resume();
    }

    public boolean isRemotePaused() {
        return Game.GameState.session != null && Game.GameState.session.isRemotePaused();
    }

    /**
     * The game is quit: the round so far counts, and the game is over.
     */
    public void abort() {
        // Mid-round the round's scores count; once a round is over (9) they are already in totals.
        if (state == 8) addRound();
        finished = true;
        state = 10;
    }

    public void endGame() {
        if (Game.state != null && Game.state.world != null) Game.state.world.dispose();
        Game.state = null;
        state = 0;
    }

    final int sides() {
        return Game.GameState.players.length;
    }

    /**
     * "Player n", or the phone's name for its side.
     */
    final String sideName(int i) {
        return Game.GameState.players[i] == 1 ? TextTable.getString(51) : TextTable.getString(50) + " " + (i + 1);
    }

    final int deadUnits(int side) {
        int n = 0;
        Monster[] units = Game.state.world.units;
        // Units 2 * side and 2 * side + 1 belong to the side.
        for (int i = 2 * side; i < 2 * side + 2; i++) {
            if (units[i].dead) n++;
        }
        return n;
    }

    final Monster activeUnit() {
        if (state != 8 || Game.state == null) return null;
        return Game.state.world.units[lastUnit[side]];
    }

    /**
     * The aim as a Shot angle; y grows downward, so 270 is straight up.
     */
    final int angle() {
        // Facing right, elevation 45 gives 315 (up and right); facing left it gives 225 (up and
        // left). sin(315) is -91, which is upward.
        return activeUnit().dir > 0 ? 360 - elevation : 180 + elevation;
    }

    /**
     * A human side's key action (the rows of Resources.keyMap).
     */
    final void onKey(int action) {
        Monster unit = activeUnit();
        // Keys are ignored while paused, during a shot, or on the phone's turn.
        if (paused || unit == null || shotFired || Game.GameState.players[side] == 1) return;
        switch (action) {
            case 0:
                elevation = Math.max(elevation - 5, 0);
                break;
            case 1:
                elevation = Math.min(elevation + 5, 90);
                break;
            case 2:
                unit.walk(-1);
                break;
            case 3:
                unit.walk(1);
                break;
            case 6:
                // The first select starts charging; the second fires at the power reached.
                if (charging) fire(power);
                else {
                    charging = true;
                    power = MIN_POWER;
                    powerStep = 1;
                }
                break;
            default:
                // Actions 7 to 12 pick kinds 0 to 5.
                if (action >= 7 && action <= 12) kind = action - 7;
                break;
        }
    }

    /**
     * One frame of the round.
     */
    final void step() {
        if (paused || state != 8) return;
        Game.GameState s = Game.state;
        s.frame++;
        s.world.advance();
        if (charging) {
            power += powerStep;
            // Power bounces between the limits: 8, 9 ... 30, 29 ... 8, 9.
            if (power >= MAX_POWER || power <= MIN_POWER) powerStep = -powerStep;
        }
        int alive = 0;
        for (int i = 0; i < sides(); i++) {
            if (deadUnits(i) < 2) alive++;
        }
        // The round ends when a side has lost both units, but not before the shot in flight is
        // gone.
        if (alive < sides()) {
            // The round ends once the last shot is over.
            if (s.world.shot == null) {
                addRound();
                state = 9;
                app.handleEvent(1005, this, null);
            }
            return;
        }
        if (shotFired && s.world.shot == null) {
            shotFired = false;
            side = (side + 1) % sides();
            nextUnit();
        } else if (!shotFired && Game.GameState.players[side] == 1 && s.frame >= waitUntil) {
            phonePlays();
        }
    }

    private void addRound() {
        for (int i = 0; i < sides(); i++) totals[i] += Game.state.stage.scores[i];
    }

    /**
     * The side's other unit plays, if alive.
     */
    private void nextUnit() {
        Monster[] units = Game.state.world.units;
        int first = 2 * side;
        // Alternates between the side's two units. If the pick is dead, the other is taken; step
        // calls this only while every side has a live unit.
        int next = lastUnit[side] == first ? first + 1 : first;
        lastUnit[side] = units[next].dead ? 2 * side + 1 - (next - first) : next;
        kind = 0;
        charging = false;
        waitUntil = Game.state.frame + 20;
    }

    private void fire(int power) {
        Monster unit = activeUnit();
        int x = unit.x;
        int y = unit.y;
        // Kinds 0 to 3 leave from the top of the unit; the others leave from its bottom centre.
        if (kind < 4) {
            x -= unit.originX;
            y -= unit.originY;
        }
        Shot shot = new Shot(x, y, angle(), power, kind, side, lastUnit[side], true);
        // The shot's points go to the side that fired it.
        Game.state.stage.side = side;
        Game.state.world.shot = shot;
        shot.attach(Game.GameState.session);
        charging = false;
        shotFired = true;
    }

    /**
     * The phone aims a shell at the nearest live enemy. Its error in power and aim shrinks as the
     * level rises.
     */
    private void phonePlays() {
        Monster unit = activeUnit();
        Monster target = null;
        for (int i = 0; i < Game.state.world.units.length; i++) {
            Monster u = Game.state.world.units[i];
            // The nearest live unit of another side. step only gets here while every side has one,
            // so target is set.
            if (u.player != side && !u.dead && (target == null || unit.distanceTo(u) < unit.distanceTo(target))) target = u;
        }
        unit.dir = target.x < unit.x ? -1 : 1;
        elevation = 45;
        kind = 0;
        int best = MIN_POWER;
        int bestMiss = Integer.MAX_VALUE;
        // Tries every power and keeps the first with the least miss.
        for (int p = MIN_POWER; p <= MAX_POWER; p++) {
            int miss = Math.abs(landingX(unit, p, target.y) - target.x);
            if (miss < bestMiss) {
                best = p;
                bestMiss = miss;
            }
        }
        // Level 9 aims exactly. Level 5 gives error 4: aim off by up to 4 degrees, power by up to
        // 2.
        int error = 9 - level;
        elevation += Util.nextInt(2 * error + 1) - error;
        fire(best + (Util.nextInt(2 * error + 1) - error) / 2);
    }

    /**
     * Where a shell fired from the unit at this power comes down to height y, by Shot's formula.
     */
    private int landingX(Monster unit, int power, int y) {
        // Power 8 gives 62, power 30 gives 370.
        int t = 14 * power - 50;
        int angle = angle();
        int x0 = unit.x - unit.originX;
        int y0 = unit.y - unit.originY;
        int wind = Game.state.world.windSpeed;
        for (int time = 1; time < 400; time++) {
            // Gravity adds time² / 10, wind adds wind * time² / 300.
            int yt = y0 + t * MathUtil.sin(angle) * time / 5000 + time * time / 10;
            // The second test holds only while the shell is coming down (its y speed, t * sin /
            // 5000 + time / 5, is positive).
            if (yt >= y && t * MathUtil.sin(angle) + 1000 * time > 0) {
                return x0 + t * MathUtil.cos(angle) * time / 5000 + wind * time * time / 300;
            }
        }
        // No landing within 400 steps: a value far off, so this power misses badly.
        return Integer.MAX_VALUE / 2;
    }

    /**
     * Whether a joining or returning client may take part.
     */
    public boolean acceptClient(int clientId) {
        // Every client is accepted.
        return true;
    }

    public void onConnected(int id) {
        connected = true;
    }

    public void onReconnected(int id) {
        connected = true;
    }

    public void onDisconnected(int id) {
        connected = false;
    }

    public void onDataReceived(int clientId, byte[] data) {
    }

    /**
     * The other side paused or resumed: App's events 1006 and 1007.
     */
    public void onPaused() {
        app.handleEvent(1006, this, null);
    }

    public void onResumed() {
        app.handleEvent(1007, this, null);
    }
}
