/*
 * Builds and runs one stage's scenery as a single off-screen canvas with a random theme and style:
 * a black fill, a sky-and-ground gradient, scenery shapes, bushes, bomb obstacles, hill and cloud
 * images, and two spawned units per player. Every scenery shape goes through recordCircle,
 * drawBush or strokeLineColor. Each of these paints onto the canvas and, when the scene was made
 * while recording, queues a six-int DrawEvent. writeDelta sends only the events since the last
 * write, and writeFull sends a header plus every event. readFull and readDelta rebuild a canvas by
 * replaying those events. Hit tests compare canvas pixels with the read-back background value.
 * advance moves units, obstacles, the shot, wind and clouds, and paintScene draws the layers
 * relative to a Camera; build must run first because it creates the unit and obstacle arrays those
 * methods walk.
 */
package com.galsavel;

import com.galsavel.net.SyncObject;
import com.galsavel.utils.DrawEvent;
import com.galsavel.utils.ImageMatrix;
import com.galsavel.utils.Util;
import com.ixvano.ui.Graphics;
import com.ixvano.ui.Image;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class SkyScene extends SyncObject {
	/**
	 * horizon equals the tile height of sceneSprites[3]; rows above it hold backgroundRgb and rows
	 * from it down hold the ground gradient and scenery.
	 */
	public int width, height, horizon;

	protected Bomb[] obstacles;
	protected Monster[] units;
	protected Shot shot;
	public int windSpeed;
	/**
	 * replayQueue keeps every event ever recorded, for writeFull, while drawQueue is replaced
	 * after each write; both stay null unless a session existed and recording was on at
	 * construction, and then nothing is queued.
	 */
	protected Vector replayQueue;
	protected Vector drawQueue;
	protected int themeIndex;
	/**
	 * Indexed by themeIndex: two RGB triples that are the top and bottom colours of the ground
	 * gradient and also bound the random blob colours.
	 */
	public static final int themeColors[][][] = {
			{ { 144, 112, 0 }, { 0, 0, 0 } }, 
			{ { 132, 123, 70 }, { 228, 193, 0 } },
			{ { 255, 156, 0 }, { 176, 75, 45 } }, 
			{ { 239, 239, 239 }, { 255, 255, 255 } } };
	/**
	 * One packed colour per theme, used for the canvas tint pixel, the screen fill behind the
	 * canvas, hill image backgrounds and fillCircle/strokeLine.
	 */
	public static final int[][] themeTints = {{-2819080},{-329249},{-855567},{-8325889}};
	private int styleIndex;
	
	/**
	 * Set in drawBackground: with width 300, worldWidth is 13*300/7 = 557 and offsetX is
	 * (557-300)/2 = 128; clouds wander over this wider area.
	 */
	public int worldWidth, worldHeight;
	private int offsetX;
	private int offsetY;
	/**
	 * Static, so it is shared by all scenes: applyPalette writes the three hill shades and the
	 * static drawHill reads them.
	 */
	private static final int[] skyPalette = new int[3];
	
	/**
	 * A scene is responsible for the visual presentation of a stage...
	 */
	public SkyScene() {
		// records draw events for replay...
		if ((Game.GameState.session != null) && Game.GameState.recording) {
			// Both vectors are created together, so a non-null drawQueue means replayQueue is
			// non-null too.
			replayQueue = new Vector();
			drawQueue = new Vector();
		}
	}

	
	/**
	 * Order matters: drawBackground creates the canvas and the world offsets that every later
	 * drawing step and initHillsAndClouds use.
	 */
	public final void build() {
		// select width for Stage
		width = 300;
		// Height is always 128 rows below a horizon of one bush tile height.
		height = 128 +Game.GameState.Stage.sceneSprites[3].tileHeight;
		horizon = Game.GameState.Stage.sceneSprites[3].tileHeight;

		// changes the look of the Stage...
		themeIndex = Util.nextInt(4);
		// themeIndex picks tints, gradient and terrain sprites; styleIndex only picks the hill
		// palette.
		styleIndex = Util.nextInt(4);

		// draw the background
		drawBackground();
		
		// draw nice stuff to screen...
		drawScenery();

		// creates the obstacles...
		createSprites();

		// prepares the hills and clouds...
		initHillsAndClouds();

		// creates all of the enemies...sets up their positions...
		units = new Monster[(Game.GameState.players.length * 2)];
		// Units are spread evenly: for 3 players there are 6 units, subDivision is 50 and spawnX
		// runs 25, 75, 125 in the first pass and 175, 225, 275 in the second, because spawnX is
		// not reset between passes.
		int subDivision = (width / (units.length));
		int spawnX = subDivision / 2;
		// The unit footprint tested against obstacles is [startX-d, startY-h, startX+d, startY],
		// so startY is the feet position.
		int d = (Game.GameState.Stage.unitSprites[0].tileWidth >> 1);
		int h = (Game.GameState.Stage.unitSprites[0].tileHeight);
		for (int j = 0; j < 2; j++) {
			for (int i = 0; i < Game.GameState.players.length; i++) {
				int startX = spawnX;
				// sets its spawn location...
				int startY = 0;
				// Picks one of three vertical bands below the horizon; with 128 ground rows the
				// offsets are nextInt(32), 64 plus nextInt(32), or nextInt(96).
				switch (Util.nextInt(3)) {
				case 0:
					startY = horizon + Util.nextInt((height - horizon) / 4);
					break;
				case 1:
					startY = horizon + ((height - horizon) / 2)+ Util.nextInt((height - horizon) / 4);
					break;
				case 2:
					startY = horizon + Util
							.nextInt((3 * (height - horizon) / 4));
					break;
				}
				// moves the spawn point while it overlaps an obstacle, giving up after 15 tries
				boolean spaceIsOccupied = true;
				int nTries = 0;
				// During the first five tries the x jitters within a third of subDivision around
				// spawnX; after that it jumps anywhere from width/3 onward. After 15 tries the
				// last candidate is kept even if it still overlaps.
				while (spaceIsOccupied) {
					spaceIsOccupied = false;
					for (int k = 0; k < obstacles.length; k++) {
						if (obstacles[k].overlapsRect(startX - d, startY - h,
								startX + d, startY)) {
							spaceIsOccupied = true;
							if (nTries < 5) {
								startX = spawnX - (subDivision / 3)
										+ Util.nextInt(subDivision
												* 2 / 3);
							} else {
								startX = width / 3
										+ Util.nextInt(2 * width / 3);
							}
						}
					}
					nTries++;
					if (nTries >= 15) {
						break;
					}
				}
				// Slot i*2+j interleaves the two units of player i.
				units[(i * 2) + j] = new Monster(i, (i * 2) + j, startX,
						startY);
				units[(i * 2) + j].attach(Game.GameState.session);
				// The next spawn column.
				spawnX += subDivision;
			}
		}
	}

	/**
	 * Needs themeIndex and styleIndex already set, since it uses the tint, the hill palette and
	 * the theme sprite names.
	 */
	private void drawBackground() {
		this.applyPalette();
		System.out.println("make w:"+width+" x h:"+height);
		canvasImage = Image.createImage(width, height);
		canvasGraphics = canvasImage.getGraphics();
		// Opaque black first, so every pixel's alpha is 0xFF before fadeSky keeps the alpha bytes.
		GameCanvas.setColor(canvasGraphics, -16777216 /*0xff000000*/);
		canvasGraphics.fillRect(0,0,width,height);
		worldWidth = 13 * width / 7;
		worldHeight = 2*height;
		offsetX = (worldWidth-width)/2;
		offsetY = (worldHeight-height)/2;
		GameCanvas.setColor(canvasGraphics,themeTints[themeIndex][0]);
		// draws one pixel in the tint and reads back the value the device stores;
		// pixels of this value count as empty when testing for hits
		canvasGraphics.drawLine(0, 0, 0, 0);
		// Later equality tests use this read-back value rather than themeTints, since that is the
		// value the canvas actually holds.
		backgroundRgb = canvasGraphics.getRGBPixel(0, 0);
		System.out.println("bc = "+backgroundRgb);
		// the heavy stuff...
		this.fadeSky();
		System.out.println("y");
		// stash the sprite sheets...
		this.loadSprites();
	}

	private void drawScenery() {
		// draws details in the Stage...
		this.drawSmudges();
		
		// Both branches draw 25 random blob pairs in theme colours.
		switch (Util.nextInt(2)) {
		case 0:
			scatterBlobs();
			break;
		case 1:
			scatterBlobsAlt();
		break;
		}
		
		// Three of the seven cases draw dots, so dots are chosen most often.
		switch (Util.nextInt(7)) {
		case 0:
			scatterDots();
			break;
			case 1:
				scatterDots();
				break;
				case 2:
					scatterDots();
					break;
					case 3:
						drawGridRows();
				break;
				case 4:
					// circles dotted everywhere
					scatterFlakes();
				break;
				case 5:
					drawStripes();
				break;
			case 6:
				// waves
				drawWaves();
				break;
		}
		
		// draws bushes...
		this.drawBushes();
	}	

	
	private void loadSprites(){
		// gets the terrain sprites
		this.backSprite = ImageMatrix.load("ug"+themeIndex,4,1);
		this.frontSprite = ImageMatrix.load("sw"+themeIndex,2,1);
	}
	
	/**
	 * Detaches the shot, each obstacle and each unit before this object, and nulls the fields, so
	 * a repeated call only detaches this object again.
	 */
	public final void dispose() {
		if (shot != null) {
			shot.detach();
			shot = null;
		}
		if (obstacles != null) {
			for (int i = 0; i < obstacles.length; i++) {
				obstacles[i].detach();
			}
			obstacles = null;
		}

		if (units != null) {
			for (int i = 0; i < units.length; i++) {
				units[i].detach();
			}
			units = null;
		}

		this.detach();
	}

	public final void fillCircle(int x, int y, int r) {
		// draws a blob in the theme tint at the given coordinates to the canvas...
		recordCircle(x, y, r, 0xFF000000 | themeTints[themeIndex][0]);
	}

	public final void strokeLine(int x1, int y1, int x2, int y2) {
		strokeLineColor(x1, y1, x2, y2, 0xFF000000 | themeTints[themeIndex][0]);
	}


	/**
	 * Called once per frame: units, then obstacles, then the shot update before the wind and
	 * clouds.
	 */
	public final void advance() {
		// move dudes...
		for (int i = 0; i < units.length; i++) {
			// moves dude...
			units[i].update();
		}
		for (int i = 0; i < obstacles.length; i++) {
			obstacles[i].update();
		}
		if (shot != null) {
			shot.update();
		}
		// The wind changes only on every 150th frame and only while no shot is in flight, to -10
		// plus nextInt(21).
		if ((Game.state.frame % 150) == 0 && shot == null) {
			// selects a new wind speed...
			windSpeed = -10 + Util.nextInt(21);
		}
		// moves clouds...
		if (windSpeed != 0) {
			// cloudData holds four ints per cloud: x, y, the value 1, and a hillImages index.
			// Clouds move one pixel per call in the wind's direction whatever its strength.
			for (int i = 0; i < cloudData.length; i = i + 4) {
				if (windSpeed > 0) {
					cloudData[i]++;
				} else {
					cloudData[i]--;
				}

				// Wraps clouds around the world edges: with width 300 and worldWidth 557, a cloud
				// past x 428 restarts at -128 minus its image width, and one left of -128 minus
				// its width restarts at 428, each with a new height above the canvas.
				if (cloudData[i] > (width+worldWidth)/2 ) {
					cloudData[i] = 	-(offsetX)-hillImages[cloudData[i+3]].getWidth();
					cloudData[i+1] = -offsetY+Util.nextInt(offsetY)/2;
				} else {
					if (cloudData[i] < ((width-worldWidth)/2) -hillImages[cloudData[i+3]].getWidth()) {
						cloudData[i] = (width+worldWidth)/2;
						cloudData[i+1] = -offsetY+Util.nextInt(offsetY)/2;
					
					}
				}
			}
		}
	}

	/**
	 * Screen position of any canvas point is its canvas coordinate plus camera.originX -
	 * camera.scrollX (and the same for y).
	 */
	public  final void paintScene(Graphics g, Camera camera) {
		// draw background part of scene
		GameCanvas.setColor(g,themeTints[themeIndex][0]);
		// Fills the clip area with the theme tint so areas outside the canvas match the sky.
		g.fillRect(camera.clipX, camera.clipY, camera.clipWidth, camera.clipHeight);
		// clouds first...
		for (int i = 0; i < cloudData.length; i += 4) {
			GameCanvas.drawImage(g,hillImages[cloudData[i+3]], cloudData[i + 0]+ camera.originX - camera.scrollX,
					cloudData[i + 1]+ camera.originY - camera.scrollY, 257);
		}
		// fill striped ground...
		if (((camera.originY-camera.scrollY)+ height) < camera.clipHeight) {
			int i = backSprite.tileWidth;
			for (int x=(camera.originX - camera.scrollX );x < camera.clipWidth;x+=i) {
				backSprite.draw(g, x, (camera.originY - camera.scrollY)+ height, (Game.state.frame / 10)%4, 0);
			}
		}
		GameCanvas.drawImage(g,canvasImage, camera.originX- camera.scrollX, camera.originY - camera.scrollY,
				 257);
		// draws the units in back...
		for (int i = 0; i < units.length; i++) {
			if (!units[i].inFront) {
				// draws dude...
				units[i].draw(g, camera);
			}
		}
		// draw some obstacles...
		for (int i = 0; i < obstacles.length; i++) {
			obstacles[i].draw(g, camera);
		}

		// draws the units in the front...
		for (int i = 0; i < units.length; i++) {
			if (units[i].inFront) {
			// draws dude...
				units[i].draw(g, camera);
			}
		}
		
		if (shot != null) {
			// we draw the sprite...
			shot.draw(g, camera);
		}
	}

	/**
	 * Needs the palette, offsets and worldWidth from drawBackground. Each hill image is width/2 by
	 * a third of the ground height, for example 150 by 42 for a 300-wide scene.
	 */
	private void initHillsAndClouds() {
		
		int halfW = width/2;
		int halfH = (height-horizon)/3;
		// creates the little hill/cloud images and stores these
		// then draws them at the points as specified by cloudData...
		for (int i = 0; i < hillImages.length; i++) {
			hillImages[i] = Image.createImage(halfW,halfH);
			Graphics g = hillImages[i].getGraphics();
			GameCanvas.setColor(g,themeTints[themeIndex][0]);
			g.fillRect(0, 0, halfW,halfH);
			drawHill(g,hillImages[i].getWidth(),hillImages[i].getHeight());
		}
	
		// creates the initial cloud positions to fill the screen
		// distributed without considering intersection
		int nCountCloud = (cloudData.length / 4);
		// Spaces the five clouds evenly: with width 300 and worldWidth 557 the first starts near
		// -278 and each next one is 141 further right, less up to nextInt(27).
		int x = (width/2 - worldWidth/2 -halfW);
		int m = (worldWidth+halfW)/nCountCloud;
		for (int i = 0; i < cloudData.length; i += 4) {
			cloudData[i + 0] = x -Util.nextInt(worldWidth/(nCountCloud*4));
			cloudData[i + 1] = -offsetY + Util.nextInt(offsetY)/2;
			cloudData[i + 2] = 1; //movement vector
			cloudData[i + 3] = Util.nextInt(hillImages.length); //cloudtype...
			x += m;
				
		}
	}
	
	/**
	 * generates a collection of points in the world
	 * around some sine waves...
	 * w should be your hill image's width
	 * h should be your hill image's height...
	 */
	private static final void drawHill(Graphics hillBuffer,int w, int h) {
		// each point is a triple of x, y and radius
		int[] a = new int[20*3];
		// q is the running x position along the hill and d is the current circle radius.
		int q = 0;
		int d = 0;
		// Each pass fills one x, y, radius triple; the i=i+2 below plus i++ steps i by three.
		for (int i = 0; i < a.length; i++) {
			q = q + d; // measures the hill size...
			// The radius follows MathUtil.sin over the image width, scaled by the image height, so
			// circles swell and shrink along the hill.
			d = MathUtil.sin((q*180)/w);
			d = ((d*h)/381)+1;
			// Adds d/16 and subtracts nextInt(d/8+1); for d = 20 that is 21 minus nextInt(3).
			d = d - ((-d/16) + (Util.nextInt((d/8)+1)));
			// distance
			q = q + (d/4);
			// stops once the next circle would leave the image
			if (q + d > w) {
				// The stopping triple gets x 1000, beyond these image widths, and it and every
				// later triple keep zero y and radius.
				a[i] = 1000;
				break;
			}
			a[i] = q;
			a[i+1] = (h/2)-(h/8) + Util.nextInt((h/4));
			a[i+2] = d;
			i=i+2;
		}
		
		
		final int[] shadows = skyPalette;
		// draws the points once per shade, jittered a bit each time
		for (int j = 0; j < shadows.length; j++) {
			GameCanvas.setColor(hillBuffer,shadows[j]);
			for (int i = 0; i < a.length; i += 3) {
				int u = 0;
				int v = 0;
				int r = 0;
				switch (j) {
				case 1:
					u = -1 - Util.nextInt(2);
					v = -1 - Util.nextInt(2);
					r = 0;
				break;
				case 2:
					u = -2 + Util.nextInt(3);
					v = -2 + Util.nextInt(3);
					r = -2 - Util.nextInt(4);
					break;
				}
				// if radius is negative, then set it to zero...
				if (r < 0) {
					r = 0;
				}
				MathUtil.fillCircle(hillBuffer,a[i + 0] + u, a[i + 1] + v, a[i + 2] + r);
			}
		}
	}

	/**
	 * Places 4 + nextInt(4) bombs at random points below the horizon and attaches each to the
	 * session.
	 */
	private void createSprites() {
		// creates random bomb sprites for the scene
		obstacles = new Bomb[4 + Util.nextInt(4)];
		for (int i = 0; i < obstacles.length; i++) {
			obstacles[i] = new Bomb(Util.nextInt(width), horizon + Util
					.nextInt(height - horizon));
			obstacles[i].attach(Game.GameState.session);
		}
	}
	
	/**
	 * Points off the canvas count as empty, so rays that leave the canvas find nothing there.
	 */
	final boolean isSolidAt(int x, int y) {
		if (x < 0 || y < 0 || x >= width
				|| y >= height) {
			return false;
		}
		sampleBuffer[0] = canvasGraphics.getRGBPixel(x, y);
		if (sampleBuffer[0] == backgroundRgb) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Box edges are exclusive: a point exactly on a box side is not a hit.
	 */
	private boolean hitTest(int x, int y, int[] box) {
		// box contains the bounds to check against: left, top, right, bottom;
		// without it the pixel of the canvas decides
		if (box != null) {
			if ((x > box[0]) && (x < box[2])
					&& (y > box[1]) && (y < box[3])) {
				return true;
			} else {
				return false;
			}
		} else {
			return this.isSolidAt(x, y);
		}
	}

	/**
	 * Returns true and writes the first hit point into hit[0] and hit[1], which must hold two
	 * ints; the start point is tested first, and hit is left untouched on false.
	 */
	final boolean castRay(int x0, int y0, int x1, int y1, int[] box, int[] hit) {
		// Bresenham walk from (x0, y0) towards (x1, y1); hit receives the first hit
		if (box != null) {
			if (this.hitTest(x0, y0,box)) {
				hit[0] = x0;
				hit[1] = y0;
				return true;
			}
		} else {
			if (this.isSolidAt(x0, y0)) {
				hit[0] = x0;
				hit[1] = y0;
				return true;
			}
		}

		int steep = 0;
		int count = 0;
		int dx = x1 - x0;
		int dy = y1 - y0;
		int dy_x, d;
		int xs = 1;
		// xs is the step direction along y, negative when the ray goes up.
		if (y1 - y0 < 0) {
			dy *= -1;
			xs = -1;
		}

		// For steep rays dx and dy are swapped with XORs, so dx is always the number of steps
		// along the major axis.
		if (Math.abs(dx) < Math.abs(dy)) {
			steep = 1;
			dx = dx ^ dy;
			dy = dx ^ dy;
			dx = dx ^ dy;
		}
		dy_x = 2 * (dy - dx);
		// Bresenham error term: for (0,0) to (10,4), d starts at -2, and the ray visits (1,0),
		// (2,1), (3,1), (4,2) and so on until it reaches (10,4) after ten steps.
		d = 2 * dy - dx;

		if (steep == 0) {
			if (x1 > x0) {
				while (true) {
					// Stops after dx steps; a ray whose ends are the same point returns false once
					// its start is clear.
					if (count >= dx)
						return false;
					if (d > 0) {
						y0 += xs;
						d = d + dy_x;
					} else
						d = d + 2 * dy;
					x0++;
					count++;
					if (hitTest(x0, y0,box)) {
						hit[0] = x0;
						hit[1] = y0;
						return true;
					}
				}
			} else {
				// Going left, dx is negative, so both deltas and the error terms are recomputed
				// from absolute values.
				dx = Math.abs(dx);
				dy = Math.abs(dy);
				dy_x = 2 * (dy - dx);
				d = 2 * dy - dx;

				while (true) {
					if (count >= dx)
						return false;
					if (d > 0) {
						y0 += xs;
						d = d + dy_x;
					} else
						d = d + 2 * dy;
					count++;
					x0--;
					if (hitTest(x0, y0,box)) {
						hit[0] = x0;
						hit[1] = y0;
						return true;
					}
				}
			}
		} else {

			// In the steep case the roles swap: y always advances by xs and x moves when the error
			// goes positive.
			if (x1 > x0) {
				while (true) {
					if (count >= dx)
						return false;
					if (d > 0) {
						x0++;
						d = d + dy_x;
					} else
						d = d + 2 * dy;
					y0 += xs;
					count++;
					if (hitTest(x0, y0,box)) {
						hit[0] = x0;
						hit[1] = y0;
						return true;
					}
				}
			} else {
				dx = Math.abs(dx);
				dy = Math.abs(dy);
				dy_x = 2 * (dy - dx);
				d = 2 * dy - dx;

				while (true) {
					if (count >= dx)
						return false;
					if (d > 0) {
						x0--;
						d = d + dy_x;
					} else
						d = d + 2 * dy;

					y0 += xs;
					count++;
					if (hitTest(x0, y0,box)) {
						hit[0] = x0;
						hit[1] = y0;
						return true;
					}
				}
			}
		}
	}

	// stores three values in the given array
	private static void setPalette(int[] palette, int first,int second,int third) {
		palette[0] = first;
		palette[1] = second;
		palette[2] = third;
	}

	private void applyPalette() {
		// picks the three shades used to draw the hills
		switch (styleIndex) {
		case 0:
			setPalette(skyPalette,-1,-16728077,-9447437);
			break;
		case 1:
			setPalette(skyPalette,-197460,-3815285,-2565212);
			break;
		case 2:
			setPalette(skyPalette,-1,-5985875,-6572335);
			break;
		case 3:
			setPalette(skyPalette,-197460,-1149116,-2250104);
			break;
		}
	}

	/**
	 * Per-channel minimum and absolute difference of the two theme colours; for theme 3 blue the
	 * minimum is 239 and the range 16.
	 */
	private int minR(){
		return Math.min(themeColors[themeIndex][0][0], themeColors[themeIndex][1][0]);}
	private int minG() {return
		 Math.min(themeColors[themeIndex][0][1], themeColors[themeIndex][1][1]);}
	private int minB() {return
		 Math.min(themeColors[themeIndex][0][2], themeColors[themeIndex][1][2]);}
	private int rangeR() {return Math.abs(themeColors[themeIndex][0][0]-themeColors[themeIndex][1][0]);}
	private int rangeG() {return
		 Math.abs(themeColors[themeIndex][0][1]-themeColors[themeIndex][1][1]);}
	private int rangeB() {return Math.abs(themeColors[themeIndex][0][2]-themeColors[themeIndex][1][2]);}
	
	private void scatterBlobs(){
		int nCount = 25;
		for (int i = 0; i < nCount; i++) {
			int d = Util.nextInt(width);
			int t = horizon + Util.nextInt(height - horizon);
			int r = 5 + Util.nextInt(10);
			// Each channel is min plus nextInt(range), shifted into place; + binds tighter than
			// <<, so the sum is shifted as a whole.
			int c = (minR()+ Util.nextInt(rangeR()) << 16)
					+ (minG()+ Util.nextInt(rangeG()) << 8)
					+ (minB()+ Util.nextInt(rangeB()));
			this.recordCircle(d, t, r, c);
			// random subpoint...
			d += Util.nextInt(4);
			t += Util.nextInt(4);
			r -= Util.nextInt(5);
			if (r>0) recordCircle(d, t, r, c);
		}
	}
	
	private void scatterBlobsAlt(){
		int nCount = 25;
		for (int i = 0; i < nCount; i++) {
			int d = Util.nextInt(width);
			int t = horizon + Util.nextInt(height - horizon);
			int r = 5 + Util.nextInt(10);
			int c = (minR()+ Util.nextInt(rangeR()) << 16)
					+ (minG()+ Util.nextInt(rangeG()) << 8)
					+ (minB()+ Util.nextInt(rangeB()));
			this.recordCircle(d, t, r, c);
			// random subpoint...
			d += Util.nextInt(4);
			t += Util.nextInt(4);
			r -= Util.nextInt(5);
			if (r>0) recordCircle(d, t, r, c);
		}		
	}

	private void scatterDots() {
		// random circles...
		for (int i = 0; i < 30; i++) {
			// draw some random dots to screen...
			int d = Util.nextInt(width);
			int t = horizon + Util
					.nextInt(((height - horizon) / 6));
			int s = 10 + Util.nextInt(10);
			fillCircle(d, t, s);
		}
		
		// along the left edge
		for (int i = 0; i < 20; i++) {
			// Small dots from x -5 upward hug the left edge.
			int d = Util.nextInt(width/8) - 5;
			int t = horizon
					+ Util.nextInt(2*(height-horizon)/3);
			int s = 5 + Util.nextInt(5);
			fillCircle(d, t, s);
		}
		
		// the reverse side
		for (int i = 0; i < 20; i++) {
			int d = Util.nextInt(width/8);
			int t = horizon
					+ Util.nextInt(2*(height-horizon)/3);
			int s = 5 + Util.nextInt(5);
			// Mirrored at width-d+5, so these dots can reach past the right edge.
			fillCircle((width-d) + 5, t, s);
		}		
	}

	private void drawGridRows() {
		// The bound does not add horizon: with horizon 32 and 128 ground rows, rows are 32, 48, 64
		// and 80, and a horizon of 96 or more draws no rows. With width 300 each row has nine
		// circles, at 0, 37 and so on up to 296.
		for (int j = horizon; j < 3*(height - horizon)/4; j = j
				+ ((height - horizon) / 8)) {

			for (int i = 0; i <= width; i = i+ (width / 8)) {
				fillCircle(i, j, Util.nextInt(width / 35) + 3);
			}
		}		
	}
	
	private void scatterFlakes() {
		for (int i = 0; i < 50; i++) {
			// draw some random dots to screen...
			int d = Util.nextInt(width);
			int t = horizon
					+ Util.nextInt(3*(height - horizon)/4);
			int s = Util.nextInt(width/25) + 3;
			fillCircle(d, t, s);
		}		
	}

	private void drawStripes() {
		// With 128 ground rows and width 300, rows step by 21 and columns fall at 0, 100, 200 and
		// 300.
		for (int j = horizon; j < 3*(height - horizon) / 4; j += (height - horizon) / 6) {

			for (int i = 0; i <= width; i += (width / 3)) {
				fillCircle(i, j, Util.nextInt(width / 35) + 3);
			}
		}		
	}
	
	private void drawWaves() {
		// waves
		int wHeight = height;
		for (int j = horizon; j < 3*(wHeight - horizon)/4; j += (wHeight - horizon)/5) {
			for (int i = 0; i <= width; i += (width / 30)) {
				// Columns every width/30 pixels, each lifted or lowered by MathUtil.sin(i*3)/30 to
				// form a wave.
				fillCircle(i, j + (MathUtil.sin((i*3))/30 ), Util.nextInt(width / 50) + 2);
			}
		}		
	}

	
	private void drawSmudges(){
		// it needs to stay off the horizon line
		final int nCount = Util.nextInt(20);
		for (int i = 0; i < nCount; i++) {
			int d = Util.nextInt(width);
			int t = horizon+ Util.nextInt(height - horizon);
			int n = 3 + Util.nextInt(10);
			for (int j = 0; j < n; j++) {
				// for each smudge...
				int r = Util.nextInt(width / 5);
				int c = ((20 + Util.nextInt(40)) << 16)
						+ ((20 + Util.nextInt(40)) << 8)
						+ (20 + Util.nextInt(40));
				// Each circle of a cluster shifts one pixel down-right and shrinks; dark channels
				// of 20 plus nextInt(40) keep smudges subtle, and recordCircle raises radii below
				// 1 to 1.
				this.recordCircle(d + j, t + j, (r - j) / 2, c);
			}
		}
	}
	
	private int backgroundRgb;
	private Image canvasImage;
	private Graphics canvasGraphics;

	/**
	 * fills the rows above the horizon with the background value and
	 * the rows below with a vertical gradient between the theme colors
	 */
	private void fadeSky() {
		int[] row = new int[width];
		int a = 0;
		int b = 0;
		int c = 0;
		int d = 0;
		int a0 = 0;
		int b0 = 0;
		for (int j = 0; j < horizon; j++) {
			// Every read value is overwritten, so these rows become backgroundRgb.
			canvasGraphics.getRGBPixels(0, j, width, 1, row, 0);
			for (int i = 0; i < width; i++) {
				row[i] = backgroundRgb;
			}
			canvasGraphics.setRGBPixels(0, j, width, 1, row, 0);
		}
		for (int j = 0; j < height - horizon; j++) {
			// get pixels from this row...
			canvasGraphics.getRGBPixels(0, horizon + j, width, 1, row, 0);
			// weights of the two theme colors, in 1/256
			a0 = ((height - horizon - j) << 8)/ (height - horizon);
			b0 = ((j) << 8)/ (height - horizon);
			
			for (int i = 0; i < width; i++) {
				// keeps the alpha, blends the RGB values...
				row[i] = ((row[i] >> 24) & 0xFF) << 24
						| ((((this.themeColors[themeIndex][0][0])* a0) >> 8) + (((
								this.themeColors[themeIndex][1][0])* b0) >> 8)) << 16
						| ((((this.themeColors[themeIndex][0][1])* a0) >> 8) + (((
								this.themeColors[themeIndex][1][1])* b0) >> 8)) << 8
						| ((((this.themeColors[themeIndex][0][2])* a0) >> 8) + (((
								this.themeColors[themeIndex][1][2])* b0) >> 8)) << 0;
			}
			canvasGraphics.setRGBPixels(0, horizon + j, width, 1, row, 0);
			// Yields every 50 rows to let other threads run during the long fill.
			if ((j % 50) == 49) {
				Thread.yield();
			}
		}
	}

	/**
	 * Places 5 + nextInt(5) bushes with a random frame column of sceneSprites[3].
	 */
	private void drawBushes() {
		int count = 5 + Util.nextInt(5);
		for (int i = 0; i < count; i++) {
			int d = Util.nextInt(width);
			int t = horizon
					+ Util.nextInt(height - horizon);
			int s = Util
					.nextInt(Game.GameState.Stage.sceneSprites[3].columns);
			this.drawBush(d, t, s);
		}
	}

	/**
	 * Reads the layout writeFull produces: width, height, theme, style, then wind, an event count
	 * and the events. Only width, height and theme are range-checked.
	 */
	public final void readFull(DataInputStream stream) throws IOException {
		int w = stream.readInt();
		int h = stream.readInt();
		int theme = stream.readInt();
		int style = stream.readInt();
		if (w <= 0 || w > 300 || h <= 0
				|| h > 128 + Game.GameState.Stage.sceneSprites[3].tileHeight
				|| theme < 0 || theme >= themeTints.length
				|| theme >= themeColors.length) {
			throw new IOException("invalid scene header");
		}
		width = w;
		height = h;
		themeIndex = theme;
		styleIndex = style;
		// The horizon is recomputed from the sprite tile height rather than read from the stream.
		horizon = Game.GameState.Stage.sceneSprites[3].tileHeight;
		drawBackground();
		// Replaying the events rebuilds the scenery; hills and clouds are then drawn with fresh
		// random numbers, and no units or obstacles are created here.
		readDelta(stream);
		initHillsAndClouds();
	}

	/**
	 * the background layer...
	 */
	ImageMatrix backSprite;
	/**
	 * the foreground layer...
	 */
	ImageMatrix frontSprite;
	/**
	 * Five clouds of four ints each, filled by initHillsAndClouds.
	 */
	private int[] cloudData = new int[20];
	/**
	 * Stores the images of the hills and isolated clouds.
	 */
	private Image[] hillImages = new Image[3];
	
	/**
	 * Only slot 0 is used, by isSolidAt.
	 */
	private int[] sampleBuffer = new int[1 * 3 * 100];

	/**
	 * Synchronized with writeEvents so an event cannot be queued while the queues are written. The
	 * radius is raised to 1 before both drawing and recording, and the queued colour already
	 * carries full alpha.
	 */
	public final synchronized void recordCircle(int l, int t, int r, int c) {
		// changes the colour and draws the circle to the canvas...
		// and records it for replay
		c |= 0xFF000000;
		GameCanvas.setColor(canvasGraphics,c);
		if (r < 1) {
			r = 1;
		}
		canvasGraphics.fillArc(l - r, t - r, r << 1, r << 1, 0, 360);
		if (drawQueue != null) {
			// Each event is six ints, kind, x, y, size, extra and color, written and read in that
			// order; kind 0 is a circle, 1 a bush and 2 a line. play sends it back through the
			// matching drawing method.
			DrawEvent e = new DrawEvent() {
				int kind;
				int x, y;
				int size, extra, color;

				public final void setCircle(int l, int t, int r, int c) {
					kind = 0;
					x = l;
					y = t;
					size = r;
					color = c;
				}

				public final void setBush(int l, int t, int r) {
					kind = 1;
					x = l;
					y = t;
					size = r;
				}

				public final void setLine(int gx, int gy, int tx, int ty, int c) {
					kind = 2;
					x = gx;
					y = gy;
					size = tx;
					extra = ty;
					color = c;
				}

				public final void play() {
					switch (kind) {
					case 0:
						recordCircle(x, y, size, color);
						break;
					case 1:
						drawBush(x, y, size);
						break;
					case 2:
						strokeLineColor(x, y, size, extra, color);
						break;
					}
				}

				public final void readState(DataInputStream stream)
						throws IOException {
					kind = stream.readInt();
					x = stream.readInt();
					y = stream.readInt();
					size = stream.readInt();
					extra = stream.readInt();
					color = stream.readInt();
				}

				public final void writeState(DataOutputStream stream)
						throws IOException {
					stream.writeInt(kind);
					stream.writeInt(x);
					stream.writeInt(y);
					stream.writeInt(size);
					stream.writeInt(extra);
					stream.writeInt(color);
				}
			};
			e.setCircle(l, t, r, c);
			drawQueue.addElement(e);
			replayQueue.addElement(e);
		}
	}

	/**
	 * Anchors the bush tile at bottom-centre (x, y); r selects the tile column.
	 */
	public final synchronized void drawBush(int x, int y, int r) {
		// draw bush
		Game.GameState.Stage.sceneSprites[3].draw(canvasGraphics, x
				- (Game.GameState.Stage.sceneSprites[3].tileWidth >> 1), y
				- Game.GameState.Stage.sceneSprites[3].tileHeight, r, 0);
		if (drawQueue != null) {
			DrawEvent e = new DrawEvent() {
				int kind;
				int x, y;
				int size, extra, color;

				public final void setCircle(int l, int t, int r, int c) {
					kind = 0;
					x = l;
					y = t;
					size = r;
					color = c;
				}

				public final void setBush(int l, int t, int r) {
					kind = 1;
					x = l;
					y = t;
					size = r;
				}

				public final void setLine(int gx, int gy, int tx, int ty, int c) {
					kind = 2;
					x = gx;
					y = gy;
					size = tx;
					extra = ty;
					color = c;
				}

				public final void play() {
					switch (kind) {
					case 0:
						recordCircle(x, y, size, color);
						break;
					case 1:
						drawBush(x, y, size);
						break;
					case 2:
						strokeLineColor(x, y, size, extra, color);
						break;
					}
				}

				public final void readState(DataInputStream stream)
						throws IOException {
					kind = stream.readInt();
					x = stream.readInt();
					y = stream.readInt();
					size = stream.readInt();
					extra = stream.readInt();
					color = stream.readInt();
				}

				public final void writeState(DataOutputStream stream)
						throws IOException {
					stream.writeInt(kind);
					stream.writeInt(x);
					stream.writeInt(y);
					stream.writeInt(size);
					stream.writeInt(extra);
					stream.writeInt(color);
				}
			};
			// Bush events store the tile column in size and leave extra and color zero.
			e.setBush(x, y, r);
			drawQueue.addElement(e);
			replayQueue.addElement(e);
		}
	}

	/**
	 * Lines are one pixel wide in the given colour with forced full alpha.
	 */
	public final synchronized void strokeLineColor(int gx, int gy, int tx,
			int ty, int c) {
		c |= 0xFF000000;
		GameCanvas.setColor(canvasGraphics,c);
		canvasGraphics.drawLine(gx, gy, tx, ty);
		if (drawQueue != null) {
			DrawEvent e = new DrawEvent() {
				int kind;
				int x, y;
				int size, extra, color;

				public final void setCircle(int l, int t, int r, int c) {
					kind = 0;
					x = l;
					y = t;
					size = r;
					color = c;
				}

				public final void setBush(int l, int t, int r) {
					kind = 1;
					x = l;
					y = t;
					size = r;
				}

				public final void setLine(int gx, int gy, int tx, int ty, int c) {
					kind = 2;
					x = gx;
					y = gy;
					size = tx;
					extra = ty;
					color = c;
				}

				public final void play() {
					switch (kind) {
					case 0:
						recordCircle(x, y, size, color);
						break;
					case 1:
						drawBush(x, y, size);
						break;
					case 2:
						strokeLineColor(x, y, size, extra, color);
						break;
					}
				}

				public final void readState(DataInputStream stream)
						throws IOException {
					kind = stream.readInt();
					x = stream.readInt();
					y = stream.readInt();
					size = stream.readInt();
					extra = stream.readInt();
					color = stream.readInt();
				}

				public final void writeState(DataOutputStream stream)
						throws IOException {
					stream.writeInt(kind);
					stream.writeInt(x);
					stream.writeInt(y);
					stream.writeInt(size);
					stream.writeInt(extra);
					stream.writeInt(color);
				}
			};
			// For lines, size and extra carry the end point tx, ty.
			e.setLine(gx, gy, tx, ty, c);
			drawQueue.addElement(e);
			replayQueue.addElement(e);
		}
	}

	public final synchronized void writeDelta(DataOutputStream stream)
			throws IOException {
		// saves wind and the new draw events...
		writeEvents(stream, false);
	}

	/**
	 * Writes the wind, the event count and each event. Afterwards drawQueue is always replaced
	 * with an empty one and replayQueue is never cleared, so a full write also resets pending
	 * deltas. It relies on the queues created while recording.
	 */
	private synchronized void writeEvents(DataOutputStream stream, boolean full)
			throws IOException {
		// save wind...
		stream.writeInt(windSpeed);
		Vector v = full ? replayQueue : drawQueue;
		stream.writeInt(v.size());
		Enumeration e = v.elements();
		while (e.hasMoreElements()) {
			DrawEvent ed = (DrawEvent) e.nextElement();
			ed.writeState(stream);
		}
		drawQueue = new Vector();
	}

	public final void readDelta(DataInputStream stream) throws IOException {
		// load wind...
		windSpeed = stream.readInt();
		int n = stream.readInt();
		// One event object is reused: each entry is read into it and played at once, in stream
		// order.
		DrawEvent e = new DrawEvent() {
			int kind;
			int x, y;
			int size, extra, color;

			public final void setCircle(int l, int t, int r, int c) {
				kind = 0;
				x = l;
				y = t;
				size = r;
				color = c;
			}

			public final void setBush(int l, int t, int r) {
				kind = 1;
				x = l;
				y = t;
				size = r;
			}

			public final void setLine(int gx, int gy, int tx, int ty, int c) {
				kind = 2;
				x = gx;
				y = gy;
				size = tx;
				extra = ty;
				color = c;
			}

			public final void play() {
				switch (kind) {
				case 0:
					recordCircle(x, y, size, color);
					break;
				case 1:
					drawBush(x, y, size);
					break;
				case 2:
					strokeLineColor(x, y, size, extra, color);
					break;
				}
			}

			public final void readState(DataInputStream stream)
					throws IOException {
				kind = stream.readInt();
				x = stream.readInt();
				y = stream.readInt();
				size = stream.readInt();
				extra = stream.readInt();
				color = stream.readInt();
			}

			public final void writeState(DataOutputStream stream)
					throws IOException {
				stream.writeInt(kind);
				stream.writeInt(x);
				stream.writeInt(y);
				stream.writeInt(size);
				stream.writeInt(extra);
				stream.writeInt(color);
			}
		};
		for (int i = 0; i < n; i++) {
			e.readState(stream);
			// play goes through the public drawing methods, so replayed shapes are queued again
			// when this scene is itself recording.
			e.play();
		}

	}

	public final synchronized void writeFull(DataOutputStream stream)
			throws IOException {
		// saves the size and look, then every recorded draw event
		stream.writeInt(width);
		stream.writeInt(height);
		stream.writeInt(themeIndex);
		stream.writeInt(styleIndex);
		writeEvents(stream, true);
	}

	/**
	 * Expects a shot in flight; clearing the field lets advance pick new winds again and stops
	 * paintScene drawing the shot.
	 */
	public final void releaseShot() {
		shot.detach();
		shot = null;
	}
}
