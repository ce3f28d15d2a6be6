package com.galsavel;

import com.galsavel.utils.Notifier;
import com.galsavel.utils.Tickable;
import com.galsavel.utils.Util;
import com.ixvano.ui.Graphics;

/**
 * The play screen. It runs a frame of the game every tick, follows the unit to play or the shot in
 * flight, and paints the scene and the HUD. A world point (x, y) is drawn at
 * (x + originX - scrollX, y + originY - scrollY).
 */
public final class Camera extends Screen implements Tickable {
    /**
     * Period of the frame timer: 20 frames a second.
     */
    static final int FRAME_MS = 50;

    int originX, originY, scrollX, scrollY;
    int clipX, clipY, clipWidth, clipHeight;

    public Camera(App app, GameCanvas canvas, int id, int type) {
        super(app, canvas, id, type);
    }

    /**
     * Takes the clip from the geometry set by App.
     */
    public final void init() {
        clipX = posX;
        clipY = posY;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Holds the game while the phone is folded or the application suspended.
     */
    public final void suspend() {
        app.game.pause();
    }

    public final void onShow() {
        // A repeating timer with id 0; onHide cancels the same id, so showing again never stacks
        // two timers.
        Notifier.start(this, 0, FRAME_MS, true);
    }

    public final void onHide() {
        Notifier.cancel(this, 0);
    }

    /**
     * A frame, unless another screen is shown over play.
     */
    public final void onTick() {
        // No frame while another screen is shown over play or no round exists.
        if (child != null || Game.state == null || Game.state.world == null) return;
        app.game.step();
        canvas.refresh();
    }

    public final void onKey(int key) {
        if (child != null) {
            child.onKey(key);
            return;
        }
        int action = Util.keyAction(key);
        // Action 4 runs the left soft key's command through App's event 3; every other action goes
        // to the game.
        if (action == 4) {
            if (leftKey != -1) app.handleEvent(3, this, new Integer(leftKey));
        } else {
            app.game.onKey(action);
        }
    }

    public final void paint(Graphics g) {
        if (child != null) {
            child.paint(g);
            return;
        }
        SkyScene world = Game.state == null ? null : Game.state.world;
        if (world != null) {
            Sprite focus = world.shot != null ? world.shot : app.game.activeUnit();
            // Puts the world's bottom, plus one back tile, at the clip's bottom. Clip 0..200,
            // world height 150, tile 20: originY is 30, so world y 150 is drawn at 180.
            originY = clipY + clipHeight - world.height - world.backSprite.tileHeight;
            if (focus != null) {
                // Centres the focus, clamped to the world's right edge and then to 0. Clip 176,
                // world 500, focus x 40: 40 - 88 = -48, so scroll 0. A world narrower than the
                // clip also gives 0.
                scrollX = Math.max(Math.min(focus.x - clipWidth / 2, world.width - clipWidth), 0);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            world.paintScene(g, this);
            paintHud(g, world);
        }
        canvas.drawSoftLabels(g, this);
    }

    private void paintHud(Graphics g, SkyScene world) {
        SyncListener game = app.game;
        Monster unit = game.activeUnit();
        // The marker and aim line show only while no shot is in flight.
        if (unit != null && world.shot == null) {
            GameCanvas.drawImage(g, app.icons[3], unit.x + originX - scrollX, unit.y - unit.height - 4 + originY - scrollY, 1024 | 4);
            // aim: a short line from the top of the unit
            GameCanvas.setColor(g, Resources.colors[3]);
            int angle = game.angle();
            int ax = unit.x + originX - scrollX;
            int ay = unit.y - unit.height + originY - scrollY;
            // sin and cos are scaled by 128, so * 12 / 128 gives a 12-pixel line. Angle 270 draws
            // it straight up.
            g.drawLine(ax, ay, ax + MathUtil.cos(angle) * 12 / 128, ay + MathUtil.sin(angle) * 12 / 128);
        }
        app.matrices[1].draw(g, clipX + 2, clipY + 2, game.kind, 0);
        GameCanvas.applyFont(g, Resources.fonts[1]);
        GameCanvas.drawLabel(g, TextTable.getString(Shot.nameIds[game.kind]), clipX + 4 + app.matrices[1].tileWidth, clipY + 2, 1,
                Resources.colors[5], Resources.colors[7]);
        int w = world.windSpeed;
        // Tile column 0 for negative wind, 1 for none, 2 for positive.
        app.matrices[4].draw(g, clipX + clipWidth - 2 - app.matrices[4].tileWidth, clipY + 2, w < 0 ? 0 : w == 0 ? 1 : 2, 0);
        GameCanvas.drawLabel(g, "" + w, clipX + clipWidth - 4 - app.matrices[4].tileWidth, clipY + 2, 512 | 1,
                Resources.colors[5], Resources.colors[7]);
        if (game.charging) {
            GameCanvas.setColor(g, Resources.colors[11]);
            // Power runs 8 to 30, so the bar is 24 to 90 pixels wide.
            g.fillRect(clipX + 2, clipY + 4 + app.matrices[1].tileHeight, game.power * 3, 4);
        }
    }
}
