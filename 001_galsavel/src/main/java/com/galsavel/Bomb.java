/*
 * Models a mine that blinks while armed, sinks onto ground, and goes off when a live unit touches
 * it or a nearby blast reaches it. fuse is -1 while armed. During the blast it counts down from
 * 10, while update burns random craters and draw shows flashing rays. At 0 the bomb is spent, and
 * neither method does anything. detonate damages nearby units and chains into other armed bombs,
 * and writeDelta adds fuse and blastRadius after the sprite data.
 */
package com.galsavel;

import com.ixvano.ui.Graphics;

import com.galsavel.utils.Util;

import java.io.DataOutputStream;
import java.io.IOException;

public final class Bomb extends Sprite {
  int fuse;
  int blastRadius;
  int blinkPeriod;

  public Bomb(int x, int y) {
    flags = 2;
    fuse = -1;
    setPosition(x, y);    
    // A random blink period for each bomb keeps bombs from blinking in step.
    blinkPeriod = 5 + Util.nextInt(10);
    setExtent(Game.state.stage.sceneSprites[0].tileWidth, Game.state.stage.sceneSprites[0].tileHeight);
  }

  public Bomb() {
    flags = 2;
    fuse = -1;
    blinkPeriod = 5 + Util.nextInt(10);
    setExtent(Game.state.stage.sceneSprites[0].tileWidth, Game.state.stage.sceneSprites[0].tileHeight);
  }

  /**
   * Called once per frame: while the fuse runs it burns a random crater each tick; while armed it
   * sinks if not on ground and fires on contact with a live unit.
   */
  public final void update() {
    if (fuse > 0) {
      --fuse;
      blastRadius = Util.nextInt(20);
      Game.state.world.fillCircle(x, y, blastRadius);
      markDirty();
    } else if (fuse == -1) {
      if (!isOnGround()) {
        // Sinks 3 pixels a tick while in the air, until it rests on ground.
        y += 3;
        markDirty();
      }
      for (int i = 0; i < Game.state.world.units.length; i++) {
        Monster u = Game.state.world.units[i];
        if (!u.dead && collidesWith(u)) {
          detonate();
          break;
        }
      }
    }
  }

  public final void draw(Graphics g, Camera camera) {
    if (fuse == -1) {
      // Draws the tile centred on x with its bottom at y; frame 1 shows in the first half of each
      // period, so a period of 9 shows it on remainders 0 to 3.
      Game.state.stage.sceneSprites[0].draw(g, x + camera.originX-camera.scrollX - width / 2,
          y + camera.originY-camera.scrollY - height, (Game.state.frame % blinkPeriod < blinkPeriod / 2) ? 1 : 0, 0);
    } else if (fuse > 0) {
      GameCanvas.setColor(g,Util.nextInt(Integer.MAX_VALUE));
      MathUtil.drawCircle(g, x + camera.originX-camera.scrollX, y + camera.originY-camera.scrollY, blastRadius);
      for (int i = 0; i < 20; i++) {
        GameCanvas.setColor(g,Util.nextInt(Integer.MAX_VALUE));

        int a = Util.nextInt(360);
        // blastRadius is never negative, and a zero radius gives nextInt(0), which is 0.
        int r = Util.nextInt(blastRadius);
        g.drawLine(x + camera.originX-camera.scrollX, y + camera.originY-camera.scrollY, x + MathUtil.cos(a) * r / 128 + camera.originX-camera.scrollX, y + MathUtil.sin(a) * r
            / 128 + camera.originY-camera.scrollY);
      }
    }
  }
  
  public final void detonate() {
    if (fuse != -1)
      return;

    // Setting fuse before the loops makes the guard above stop a chain from coming back into this
    // bomb.
    fuse = 10;

    SoundManager.play(2, 1);

    for (int i = 0; i < Game.state.world.units.length; i++) {
      Monster u = Game.state.world.units[i];
      if (!u.dead) { 
        int d = distanceTo(u);
        if (d <= 20) {
          // Damage falls linearly from 60 at the centre, so d = 10 gives 60 - 600/20 = 30; -1 sits
          // where Shot passes its ownerId.
          u.damage(60 - 60 * d / 20, -1);
        }
      }
    }

    for (int i = 0; i < Game.state.world.obstacles.length; i++) {
      Bomb b = Game.state.world.obstacles[i];
      if (b.fuse == -1 && b != this) {
        int d = distanceTo(b);
        if (d <= 15) {
          b.detonate();
        }
      }
    }

    markDirty();
  }

  public final void writeDelta(DataOutputStream out) throws IOException {
    super.writeDelta(out);
    out.writeInt(fuse);
    out.writeInt(blastRadius);
  }

}
