/*
 * Positioned, sized game object that extends SyncObject and serialises its state for it.
 * writeDelta and readDelta carry x and y as two ints, and writeFull and readFull the flags, in the
 * same order both ways. Position changes through setPosition call markDirty; setExtent does not.
 */
package com.galsavel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.galsavel.net.SyncObject;

public abstract class Sprite extends SyncObject {
    int x;
    int y;
    int width;
    int height;

    public final void setExtent(int w,int h) {
        width=w;
        height=h;
    }

    public final void setPosition(int x,int y) {
        this.x=x;
        this.y=y;
        markDirty();
    }

    // x is the horizontal centre, y the bottom edge
    public final boolean collidesWith(final Sprite other) {
        // Strict comparisons mean boxes that only touch do not collide: centres 10 and 18 with
        // width 8 meet at 14 and give false.
        if (other!=null && other.x-other.width/2<x+width/2 && other.x+other.width/2>x-width/2 &&
            other.y-other.height<y && other.y>y-height) return true;
        return false;
    }

    public final boolean overlapsRect(int l,int t,int r,int b) {
        if (l<x+width/2 && r>x-width/2 && t<y && b>y-height) return true;
        return false;
    }

    public final boolean isOnGround() {
        // Tests the world at the bottom-centre point.
        return Game.state.world.isSolidAt(x,y);
    }

    public final int distanceTo(Sprite other) {
        // Uses the larger axis distance: dx 3 and dy 7 give 7.
        return Math.max(Math.abs(getX()-other.getX()),Math.abs(getY()-other.getY()));
    }

    public final int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void readDelta(DataInputStream in) throws IOException {
        x=in.readInt();
        y=in.readInt();
    }

    public void writeDelta(DataOutputStream out) throws IOException {
        out.writeInt(x);
        out.writeInt(y);
    }

    public void readFull(DataInputStream in) throws IOException {
        flags=in.readInt();
    }

    public void writeFull(DataOutputStream out) throws IOException {
        out.writeInt(flags);
    }
}
