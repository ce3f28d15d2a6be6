/*
 * Each show method sets the title, the lines and the soft keys; paint then lists the lines under
 * the title, with dead icons at the right of a side's line. A show method must run before paint,
 * since paint reads lines without a null check.
 */
package com.galsavel;

import com.galsavel.utils.Util;
import com.ixvano.ui.Graphics;

/**
 * The panels between rounds: the next round (state 7), the round's scores (9) and the game's
 * totals with the winner (10).
 */
public final class Panel extends Screen {
    String[] lines;
    /**
     * Per line: true when the side of that line has lost a unit, marked with the dead icon.
     */
    int[] deadMarks;

    public Panel(App app, GameCanvas canvas, int id, int type) {
        super(app, canvas, id, type);
        setPosition(16, 24);
        // Leaves 16 pixels at each side and 24 at the top, and keeps one line of font 2 plus 8
        // pixels free at the bottom.
        setSize(canvas.width - 32, canvas.height - 24 - Resources.fonts[2].getLineSpacing() - 8);
    }

    /**
     * Left soft key starts the round (0), right asks to quit (4).
     */
    public final void showNextRound() {
        SyncListener game = app.game;
        // nextRound raises roundIndex as a round starts, so after the first round it is 1 and the
        // title reads 2/roundCount.
        title = TextTable.getString(47) + " " + (game.roundIndex + 1) + "/" + game.roundCount;
        lines = new String[game.sides()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = game.sideName(i) + ": " + game.totals[i];
        }
        setSoftKeys(0, 4);
    }

    public final void showRoundStats() {
        SyncListener game = app.game;
        title = TextTable.getString(48);
        lines = new String[game.sides()];
        deadMarks = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = game.sideName(i) + ": " + Game.state.stage.scores[i];
            deadMarks[i] = game.deadUnits(i);
        }
        setSoftKeys(3, -1);
    }

    public final void showGameStats() {
        SyncListener game = app.game;
        title = TextTable.getString(49);
        lines = new String[game.sides() + 1];
        int winner = 0;
        for (int i = 0; i < game.sides(); i++) {
            lines[i] = game.sideName(i) + ": " + game.totals[i];
            // A strict greater-than keeps the first of equal totals as winner, and the next loop
            // flags the draw. Example: totals {5, 5} leave winner 0 and draw true, so the last
            // line is string 54.
            if (game.totals[i] > game.totals[winner]) winner = i;
        }
        boolean draw = false;
        for (int i = 0; i < game.sides(); i++) {
            if (i != winner && game.totals[i] == game.totals[winner]) draw = true;
        }
        lines[lines.length - 1] = draw ? TextTable.getString(54) : game.sideName(winner) + " " + TextTable.getString(53);
        setSoftKeys(3, -1);
    }

    public final void onKey(int key) {
        if (child != null) {
            child.onKey(key);
            return;
        }
        int action = Util.keyAction(key);
        // Actions 4 and 6 both act as the left soft key and 5 as the right; a key set to -1 does
        // nothing.
        if ((action == 4 || action == 6) && leftKey != -1) app.handleEvent(3, this, new Integer(leftKey));
        else if (action == 5 && rightKey != -1) app.handleEvent(3, this, new Integer(rightKey));
    }

    public final void paint(Graphics g) {
        if (child != null) {
            child.paint(g);
            return;
        }
        paintTitle(g);
        TextFont font = Resources.fonts[1];
        GameCanvas.applyFont(g, font);
        int y = posY + 16 + Resources.fonts[0].getLineSpacing() + 16;
        for (int i = 0; i < lines.length; i++) {
            GameCanvas.drawLabel(g, lines[i], posX + 10, y, 1, Resources.colors[5], Resources.colors[7]);
            // deadMarks stays null until round stats are shown, and game stats has one line more
            // than there are sides, so both guards are needed.
            for (int j = 0; deadMarks != null && i < deadMarks.length && j < deadMarks[i]; j++) {
                // Icons stack leftward from 10 pixels inside the right edge, one icon width each.
                GameCanvas.drawImage(g, app.icons[4], posX + width - 10 - (j + 1) * app.icons[4].getWidth(), y, 0);
            }
            y += font.getLineSpacing();
        }
        canvas.drawSoftLabels(g, this);
    }
}
