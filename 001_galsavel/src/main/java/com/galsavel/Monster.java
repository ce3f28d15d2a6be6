package com.galsavel;

import com.ixvano.ui.Graphics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A unit of a side. Like every Sprite, x is its centre and y its bottom edge.
 */
public final class Monster extends Sprite {
    int player;
    int health = 100;
    boolean dead;
    boolean inFront;
    /**
     * 1 facing right, -1 facing left.
     */
    int dir = 1;
    /**
     * Offset from the point its shots leave (the middle of its top edge) back to its bottom centre.
     */
    int originX, originY;

    public Monster() {
    }

    public Monster(int player, int index, int x, int y) {
        this.player = player;
        // The size comes from the side's sheet tile. unitSprites and Game.state.world must already
        // be set.
        setExtent(Game.GameState.Stage.unitSprites[player].tileWidth, Game.GameState.Stage.unitSprites[player].tileHeight);
        // Shots leave from the middle of the top edge; originX stays 0.
        originY = height;
        setPosition(x, y);
        // A mole lives in the ground: it digs itself a burrow where it starts.
        Game.state.world.fillCircle(x, y - height / 2, Math.max(width, height) / 2 + 1);
    }

    /**
     * Called once per frame: falls while there is nothing under it, and dies once out of the world.
     */
    public final void update() {
        if (dead) return;
        // Falls one pixel a frame while the pixel under its bottom edge is not solid.
        if (!Game.state.world.isSolidAt(x, y + 1)) {
            y++;
            markDirty();
        }
        // Dies once its top edge is below the world's bottom.
        if (y - height > Game.state.world.height) {
            dead = true;
        }
    }

    /**
     * Walks a step, digging its way through the ground.
     */
    public final void walk(int dx) {
        dir = dx;
        // dir changes even when the step is refused at the world's edge.
        if (x + dx < 0 || x + dx >= Game.state.world.width) return;
        setPosition(x + dx, y);
        // Digs one step further ahead, with a circle of half its height, so the next step is
        // already open.
        Game.state.world.fillCircle(x + dx, y - height / 2, height / 2);
    }

    public final void damage(int amount, int attackerId) {
        health -= amount;
        // Health never goes below 0.
        if (health <= 0) {
            health = 0;
            dead = true;
        }
        markDirty();
    }

    public final void draw(Graphics g, Camera camera) {
        int left = x - width / 2 + camera.originX - camera.scrollX;
        int top = y - height + camera.originY - camera.scrollY;
        Game.GameState.Stage.unitSprites[player].draw(g, left, top, dir > 0 ? 1 : 0, dead ? 1 : 0);
        if (!dead) {
            GameCanvas.setColor(g, Resources.colors[11]);
            // The bar scales with health: health 50 on a 20-pixel unit is 10 pixels.
            g.fillRect(left, top - 3, width * health / 100, 2);
        }
    }

    /**
     * Full state carries what is fixed for the unit; delta carries what changes each frame.
     * readFull and readDelta must read in this order.
     */
    public final void writeFull(DataOutputStream out) throws IOException {
        super.writeFull(out);
        out.writeInt(player);
        out.writeInt(width);
        out.writeInt(height);
    }

    public final void readFull(DataInputStream in) throws IOException {
        super.readFull(in);
        player = in.readInt();
        // Java evaluates arguments left to right, so width is read before height, as writeFull
        // writes them.
        setExtent(in.readInt(), in.readInt());
    }

    public final void writeDelta(DataOutputStream out) throws IOException {
        super.writeDelta(out);
        out.writeInt(health);
        out.writeInt(dir);
        out.writeBoolean(dead);
    }

    public final void readDelta(DataInputStream in) throws IOException {
        super.readDelta(in);
        health = in.readInt();
        dir = in.readInt();
        dead = in.readBoolean();
    }
}
