/*
 * Simulates one shot of six kinds from firing to removal. update hands move the frames since
 * stageStart. move places the shot on a closed-form arc, a fixed ray, or a rising or sinking line,
 * then tests live units, armed bombs and terrain. On a hit it calls explode, which deals damage,
 * chains into bombs and starts timer. Once timer counts back to zero, update calls releaseShot,
 * and writeDelta and readDelta carry the state in matching order.
 */
package com.galsavel;

import com.ixvano.ui.Graphics;

import com.galsavel.utils.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Shot extends Sprite {

  /**
   * Start of the path; move computes each position from it rather than from the last one, and
   * kinds 1 and 2 draw from it.
   */
  public int originX;
  public int originY;
  public int ownerId;
  public int angle;
  public int power;
  public int kind;
  /**
   * -1 while the shot is live; explode sets 20 or more, move counts it down, and update releases
   * the shot once it is 0.
   */
  public int timer = -1;
  /**
   * Phase of kind 3 only: 0 flying, 2 falling, 1 rolling along the ground.
   */
  public int stage;
  /**
   * Frame when the current phase began; kind 3 resets it on each phase change so its fall starts
   * from zero speed.
   */
  public int stageStart;
  /**
   * Position before the current move, used as the start of each ray cast.
   */
  public int prevX;
  public int prevY;

  public int blastRadius;

  /**
   * Index into the world's units; kinds 4 and 5 take their start offset from that unit, and kind 4
   * lifts it.
   */
  public int targetIndex;

  public boolean exploded;

  /**
   * Six impact points of a kind 1 blast, set in explode or readDelta and drawn as sparks.
   */
  private int[][] fragments = new int[6][2];

  /**
   * Text ids of the kinds' names.
   */
  public static final int[] nameIds = { 71, 72, 73, 74, 75, 76 };

  public Shot(int x, int y, int a, int p, int k, int owner, int target, boolean makeSound) {
    switch (k) {
    case 4:
    case 5:
      // Kinds 4 and 5 start where the target unit's shots leave it, in world coordinates: its
      // origin offset is taken off here, as the caller does for the other kinds.
      x -= Game.state.world.units[target].originX;
      y -= Game.state.world.units[target].originY;
      break;
    default:
      break;
    }
    setPosition(x, y);
    setExtent(2, 2);
    prevX = x;
    originX = x;
    prevY = y;
    originY = y;
    angle = a;
    power = p;
    ownerId = owner;
    targetIndex = target;
    stageStart = Game.state.frame;
    this.kind = k;

    // With Resources.initialized each kind has its own sound; otherwise every kind but 4 and 5
    // uses the one shared sound.
    if (makeSound) {
      if (Resources.initialized) {
        switch (kind) {
        case 0:
        case 3:
          SoundManager.play(5, 1);
          break;
        case 1:
          SoundManager.play(6, 2);
          break;
        case 2:
          SoundManager.play(4, 1);
          break;
        case 4:
          SoundManager.play(8, 1);
          break;
        case 5:
          SoundManager.play(7, 1);
          break;
        }
      } else {
        switch (kind) {
        case 4:
        case 5:
          break;
        default:
          SoundManager.play(2, 1);
          break;
        }
      }
    }
  }

  public Shot() {
  }

  public final void update() {
    move(Game.state.frame - stageStart, true);

    switch (kind) {
    case 4:
    case 5:
      // Kinds 4 and 5 end only when their timer reaches zero, never by leaving the map.
      if (timer == 0) {
        Game.state.world.releaseShot();
        return;
      }
      break;

    default:
      // Falling below height plus the back sprite tile height counts as gone.
      if (y > Game.state.world.height + Game.state.world.backSprite.tileHeight || x < -10 || x > Game.state.world.width + 10 || timer == 0) {
        Game.state.world.releaseShot();
        break;
      }
    }

  }

  public final void move(int time, boolean checkCollision) {
    // The countdown runs before the kind's step, so a timer set to 20 gives 19 more steps with
    // timer above zero.
    if (timer > 0)
      --timer;

    int t;
    int[] hitPoint = new int[2];
    int[] rect = new int[4];

    prevX = x;
    prevY = y;

    switch (kind) {
    case 0: {
      // After exploding, the shot stays put and burns a random crater each step while timer is
      // above 10.
      if (timer != -1) {
        if (timer > 10) {
          blastRadius = Util.nextInt(15);
          Game.state.world.fillCircle(x, y, blastRadius);
        }
        break;
      }

      // Ballistic path where launch speed grows with power, and wind drift and drop grow with time
      // squared: power 10 gives t = 90, and at time 10 the drop is 100/10 = 10 while windSpeed 3
      // adds 3*100/300 = 1.
      t = 14 * power - 50;
      int wind = Game.state.world.windSpeed * time * time / 300;

      x = originX + t * MathUtil.cos(angle) * time / 5000 + wind;
      y = originY + t * MathUtil.sin(angle) * time / 5000 + time * time / 10;
      if (checkCollision) {
        for (int i = 0; i < Game.state.world.units.length; i++) {
          Monster u = Game.state.world.units[i];
          if (!u.dead && collidesWith(u)) {
            explode();
            return;
          }
        }
        for (int i = 0; i < Game.state.world.obstacles.length; i++) {
          Bomb b = Game.state.world.obstacles[i];
          if (b.fuse == -1 && collidesWith(b)) {
            explode();
            return;
          }
        }
        // Units and armed bombs are tested only at the new point, but terrain is tested with
        // castRay along the segment from the previous point.
        if (Game.state.world.castRay(prevX, prevY, x, y, null, hitPoint)) {
          landAt(hitPoint[0], hitPoint[1]);
          return;
        }
      }
      break;
    }
    case 1:
      if (timer != -1)
        break;
      // Kind 1 reaches a fixed point along angle in one step and casts a ray against each live
      // unit's box, then each armed bomb's box, then terrain, landing at the first hit found.
      x = originX + 40 * MathUtil.cos(angle) / 127;
      y = originY + 40 * MathUtil.sin(angle) / 127;
       
      if (checkCollision) {
        for (int i = 0; i < Game.state.world.units.length; i++) {
          Monster u = Game.state.world.units[i];
          if (!u.dead) {
            rect[0] = u.x - u.width / 2;
            rect[1] = u.y - u.height;
            rect[2] = u.x + u.width / 2;
            rect[3] = u.y;
            if (Game.state.world.castRay(prevX, prevY, x, y, rect, hitPoint)) {
              landAt(hitPoint[0], hitPoint[1]);
              return;
            }
          }
        }
        for (int i = 0; i < Game.state.world.obstacles.length; i++) {
          Bomb b = Game.state.world.obstacles[i];
          if (b.fuse == -1) {
            rect[0] = b.x - b.width / 2;
            rect[1] = b.y - b.height;
            rect[2] = b.x + b.width / 2;
            rect[3] = b.y;
            if (Game.state.world.castRay(prevX, prevY, x, y, rect, hitPoint)) {
              landAt(hitPoint[0], hitPoint[1]);
              return;
            }
          }
        }

        if (Game.state.world.castRay(prevX, prevY, x, y, null, hitPoint)) {
          landAt(hitPoint[0], hitPoint[1]);
          return;
        }

        // Without a hit it still ends at its end point, so kind 1 always explodes on its first
        // step with collision checks on.
        landAt(x, y);
      }
      break;

    case 2:
      if (timer != -1)
        break;

      // Kind 2 tests units and armed bombs like kind 1 but not terrain, so it goes through ground
      // to its end point.
      x = originX + 40 * MathUtil.cos(angle) / 127;
      y = originY + 40 * MathUtil.sin(angle) / 127;

      if (checkCollision) {
        for (int i = 0; i < Game.state.world.units.length; i++) {
          Monster u = Game.state.world.units[i];
          if (!u.dead) {
            rect[0] = u.x - u.width / 2;
            rect[1] = u.y - u.height;
            rect[2] = u.x + u.width / 2;
            rect[3] = u.y;
            if (Game.state.world.castRay(prevX, prevY, x, y, rect, hitPoint)) {
              landAt(hitPoint[0], hitPoint[1]);
              return;
            }
          }
        }
        for (int i = 0; i < Game.state.world.obstacles.length; i++) {
          Bomb b = Game.state.world.obstacles[i];
          if (b.fuse == -1) {
            rect[0] = b.x - b.width / 2;
            rect[1] = b.y - b.height;
            rect[2] = b.x + b.width / 2;
            rect[3] = b.y;
            if (Game.state.world.castRay(prevX, prevY, x, y, rect, hitPoint)) {
              landAt(hitPoint[0], hitPoint[1]);
              return;
            }
          }
        }
        landAt(x, y);
      }
      break;

    case 4:
      // The first step only arms kinds 4 and 5: explode has no case for them and just sets timer
      // to 20.
      if (timer == -1) {
        explode();
        return;
      }

      if (timer > 0) {
        // Each step draws two random-coloured rows into the world and rises 2 pixels.
        Game.state.world.strokeLineColor(x - 3, y, x + 3, y, Util.nextInt(0x00FFFFFF));
        Game.state.world.strokeLineColor(x - 3, y - 1, x + 3, y - 1, Util.nextInt(0x00FFFFFF));
        y -= 2;
        // The target unit rises with it while y stays positive and castRay finds no terrain in the
        // 5 pixels above; otherwise timer 0 ends it.
        if (y > 0 && !Game.state.world.castRay(x, y - 1, x, y - 6, null, hitPoint)) {
          Game.state.world.units[targetIndex].y -= 2;

        } else {
          timer = 0;
        }
      }
      break;

    case 5:
      if (timer == -1) {
        explode();
        return;
      }
      if (timer > 0) {
        // Kind 5 draws two rows just below itself into the world and sinks 2 pixels a step until
        // timer runs out.
        Game.state.world.strokeLine(x - 5, y + 1, x + 5, y + 1);
        Game.state.world.strokeLine(x - 5, y + 2, x + 5, y + 2);
        y += 2;
      }

      break;

    case 3:
      if (timer != -1) {
        if (timer > 10) {
          blastRadius = Util.nextInt(15);
          Game.state.world.fillCircle(x, y, blastRadius);
        }
        break;
      }

      switch (stage) {
      case 0:
        t = 14 * power - 50;
        int wind = Game.state.world.windSpeed * time * time / 300;

        x = originX + t * MathUtil.cos(angle) * time / 5000 + wind;
        y = originY + t * MathUtil.sin(angle) * time / 5000 + time * time / 10;
        if (checkCollision) {
          for (int i = 0; i < Game.state.world.units.length; i++) {
            Monster u = Game.state.world.units[i];
            if (!u.dead && collidesWith(u)) {
              explode();
              return;
            }
          }
          for (int i = 0; i < Game.state.world.obstacles.length; i++) {
            Bomb b = Game.state.world.obstacles[i];
            if (b.fuse == -1 && collidesWith(b)) {
              explode();
              return;
            }
          }
          if (Game.state.world.castRay(prevX, prevY, x, y, null, hitPoint)) {
            // On striking terrain it is set one pixel above the hit point and starts falling from
            // zero speed instead of exploding.
            x = hitPoint[0];
            y = hitPoint[1]-1;
            stage = 2;
            stageStart = Game.state.frame;
          }
        }
        break;
      case 1:
        if (!checkCollision)
          break;
        // Rolling: with nothing solid below, it starts falling again; otherwise it steps
        // down-right, or else down-left, and explodes when both are blocked.
        boolean sd = Game.state.world.isSolidAt(x, y+1);
        if (!sd) {
          stageStart = Game.state.frame;
          stage = 2;
        } else {
          sd = Game.state.world.isSolidAt(prevX+1, prevY+1);
          if (sd) {
            sd = Game.state.world.isSolidAt(prevX-1, prevY+1);
            if (sd) {
              y = prevY+1;
              landAt(x, y);
            } else { x = prevX-1; y = prevY+1 ; } 
          } else { x = prevX+1; y = prevY+1 ; } 
          for (int i = 0; i < Game.state.world.units.length; i++) {
            Monster u = Game.state.world.units[i];
            if (!u.dead && collidesWith(u)) {
              explode();
              return;
            }
          }
          for (int i = 0; i < Game.state.world.obstacles.length; i++) {
            Bomb b = Game.state.world.obstacles[i];
            if (b.fuse == -1 && collidesWith(b)) {
              explode();
              break;
            }
          }
            
        }
        break;
      case 2:
        if (!checkCollision)
          break;
        // Falling: it may drop up to speed - 1 pixels, scanning down for ground. At time 10 speed
        // is 6, and ground at y+3 stops the scan at i = 3, moves it 2 pixels and switches to
        // rolling. Up to time 4 speed is 1, so it does not move yet.
        int speed = time*time/20 + 1;
        int i;
        for (i = 1; i != speed; ++i) if (Game.state.world.isSolidAt(x, y +i)) break;
        y+= i -1;
        if (i != speed && speed > 1) stage = 1;    
        else {
          for (i = 0; i < Game.state.world.units.length; i++) {
            Monster u = Game.state.world.units[i];
            if (!u.dead && collidesWith(u)) {
              explode();
              return;
            }
          }
          for (i = 0; i < Game.state.world.obstacles.length; i++) {
            Bomb b = Game.state.world.obstacles[i];
            if (b.fuse == -1 && collidesWith(b)) {
              explode();
              break;
            }
          }
        }
        break;
      }
      break;

    }

  }

  public final void draw(Graphics g, Camera camera) {
    switch (kind) {
    case 0:
    case 3:
      if (timer == -1) { // in flight
        GameCanvas.setColor(g,0xFF000000);
        g.fillRect(x - width / 2 + camera.originX - camera.scrollX, y - height / 2 + camera.originY - camera.scrollY, width, height);

      } else if (timer > 10) { // exploding

        GameCanvas.setColor(g,0xFF000000 | Util.nextInt(Integer.MAX_VALUE));
        MathUtil.drawCircle(g, x + camera.originX - camera.scrollX, y + camera.originY - camera.scrollY, blastRadius);
      }
      break;
    case 1:
      // Kind 1 draws only after exploding; each spark is skipped at random about half the frames,
      // and the rays from the origin show only while timer is above 10.
      if (timer < 1)
        break;

      for (int i = 0; i < fragments.length; i++) {
        if (Util.nextInt(Integer.MAX_VALUE) % 4 < 2)
          continue;

        if (timer > 10) {
          GameCanvas.setColor(g,0xFF000000 | Util.nextInt(Integer.MAX_VALUE));
          g.drawLine(originX + camera.originX - camera.scrollX, originY + camera.originY - camera.scrollY, fragments[i][0] + camera.originX - camera.scrollX, fragments[i][1]
              + camera.originY - camera.scrollY);
        }
        if (Util.nextInt(Integer.MAX_VALUE) % 2 == 1) {
          GameCanvas.setColor(g,0xFF000000);
          MathUtil.drawCircle(g, fragments[i][0] + camera.originX - camera.scrollX, fragments[i][1] + camera.originY - camera.scrollY, 2);
        }
      }
      break;

    case 2:

      if (timer < 1)
        break;

      // The kind 2 beam from origin to impact flickers, drawn on a random half of the frames.
      if (Util.nextInt(2) == 1) {
        GameCanvas.setColor(g,0xFF000000 | Util.nextInt(Integer.MAX_VALUE));
        g.drawLine(originX + camera.originX - camera.scrollX, originY + camera.originY - camera.scrollY, x + camera.originX - camera.scrollX, y + camera.originY
            - camera.scrollY);
      }
      break;

    case 4:
    case 5:
      // Kinds 4 and 5 draw a flashing star of three lines while running and above the world's
      // bottom edge.
      if (timer > 0 && y < Game.state.world.height) {
        GameCanvas.setColor(g,0xFF000000 | Util.nextInt(Integer.MAX_VALUE));
        g.drawLine(x - 5 + camera.originX - camera.scrollX, y + camera.originY - camera.scrollY, x + 5 + camera.originX - camera.scrollX, y + camera.originY - camera.scrollY);
        GameCanvas.setColor(g,0xFF000000 | Util.nextInt(Integer.MAX_VALUE));
        g.drawLine(x - 5 + camera.originX - camera.scrollX, y - 3 + camera.originY - camera.scrollY, x + 5 + camera.originX - camera.scrollX, y + 3 + camera.originY - camera.scrollY);
        GameCanvas.setColor(g,0xFF000000 | Util.nextInt(Integer.MAX_VALUE));
        g.drawLine(x - 5 + camera.originX - camera.scrollX, y + 3 + camera.originY - camera.scrollY, x + 5 + camera.originX - camera.scrollX, y - 3 + camera.originY - camera.scrollY);
      }
      break;
    }

  }

  private void landAt(int lx, int ly) {
    if (timer != -1)
      return;

    x = lx;
    y = ly;
    explode();
  }

  private void explode() {
    // The guard makes explode run once per shot, so a second hit found in the same step adds no
    // damage.
    if (timer != -1)
      return;

    exploded = true;

    // Base effect time; each unit hit extends it, so two units in range give 30.
    timer = 20;
    switch (kind) {
    case 0:
    case 3:
      for (int i = 0; i < Game.state.world.units.length; i++) {
        Monster u = Game.state.world.units[i];
        if (!u.dead) { 
          int d = distanceTo(u);
          if (d <= 15) {
            timer += 5;
            // Damage falls from 60 at d = 0 to 0 at d = 15, so d = 5 gives 40, credited to
            // ownerId.
            u.damage(60 - 60 * d / 15, ownerId);
          }
        }
      }

      for (int i = 0; i < Game.state.world.obstacles.length; i++) {
        Bomb b = Game.state.world.obstacles[i];
        if (b.fuse == -1) {
          int d = distanceTo(b);
          // Bombs chain only within 7, a tighter range than the damage radius.
          if (d <= 7) {
            b.detonate();
          }
        }
      }

      Game.state.stage.addScore(300);
      SoundManager.play(2, 1);

      break;

    case 1:
      // Spread is two thirds of the larger axis distance travelled: 30 across and 10 down gives r
      // = 20, so fragments land within 10 of the hit on each axis.
      int r = 2 * Math.max(Math.abs(x - originX), Math.abs(y - originY)) / 3;

      for (int i = 0; i < fragments.length; i++) {
        fragments[i][0] = x - r / 2 + Util.nextInt(r + 1);
        fragments[i][1] = y - r / 2 + Util.nextInt(r + 1);

        Game.state.world.strokeLine(originX, originY, fragments[i][0], fragments[i][1]);
        Game.state.world.fillCircle(fragments[i][0], fragments[i][1], 2);

        // An 8-pixel square around each fragment deals 10 damage to each live unit it overlaps and
        // adds one step to timer.
        int x1 = fragments[i][0] - 4;
        int x2 = fragments[i][0] + 4;
        int y1 = fragments[i][1] - 4;
        int y2 = fragments[i][1] + 4;

        for (int j = 0; j < Game.state.world.units.length; j++) {
          Monster u = Game.state.world.units[j];
          if (!u.dead && u.overlapsRect(x1, y1, x2, y2)) {
            u.damage(10, ownerId);
            timer++;
          }
        }

        for (int j = 0; j < Game.state.world.obstacles.length; j++) {
          Bomb b = Game.state.world.obstacles[j];
          if (b.fuse == -1 && b.overlapsRect(x1, y1, x2, y2)) {
            b.detonate();
          }
        }
      }

      Game.state.stage.addScore(600);

      break;

    case 2:
      for (int i = 0; i < Game.state.world.units.length; i++) {
        Monster u = Game.state.world.units[i];
        if (!u.dead) { 
          int d = distanceTo(u);
          if (d <= 15) {
            timer += 5;
            // Weaker falloff than kinds 0 and 3: 40 at the centre, 0 at d = 15.
            u.damage(40 - 40 * d / 15, ownerId);
          }
        }
      }

      for (int i = 0; i < Game.state.world.obstacles.length; i++) {
        Bomb b = Game.state.world.obstacles[i];
        if (b.fuse == -1) {
          int d = distanceTo(b);
          if (d <= 7) {
            b.detonate();
          }
        }
      }

      Game.state.stage.addScore(300);
      Game.state.world.strokeLine(originX, originY, x, y);
      break;
    }
  }

  public final void readDelta(DataInputStream dataInputStream) throws IOException {
    timer = dataInputStream.readInt();
    x = dataInputStream.readInt();
    y = dataInputStream.readInt();
    originX = dataInputStream.readInt();
    originY = dataInputStream.readInt();
    kind = dataInputStream.readInt();
    exploded = dataInputStream.readBoolean();

    // Only score, sound and fragment positions are replayed for a reported explosion; the
    // fragments come from this side's own random numbers.
    if (!exploded)
      return;

    switch (kind) {
    case 0:
    case 3:
      Game.state.stage.addScore(300);
      SoundManager.play(2, 1);

      break;

    case 1:
      int r = 2 * Math.max(Math.abs(x - originX), Math.abs(y - originY)) / 3;

      for (int i = 0; i < fragments.length; i++) {
        fragments[i][0] = x - r / 2 + Util.nextInt(r + 1);
        fragments[i][1] = y - r / 2 + Util.nextInt(r + 1);
      }

      Game.state.stage.addScore(600);
      break;
    }
  }

  public final void writeDelta(DataOutputStream dataOutputStream) throws IOException {
    dataOutputStream.writeInt(timer);
    dataOutputStream.writeInt(x);
    dataOutputStream.writeInt(y);
    dataOutputStream.writeInt(originX);
    dataOutputStream.writeInt(originY);
    dataOutputStream.writeInt(kind);
    dataOutputStream.writeBoolean(exploded);
    // Cleared after writing, so each explosion is reported in one delta only.
    exploded = false;
  }

  public final void readFull(DataInputStream dataInputStream) throws IOException {
  }

  public final void writeFull(DataOutputStream dataOutputStream) throws IOException {
  }

}
