/*
 * Holds every piece of a grid-based level's state in static fields and runs that level. goToLevel
 * frees the old level and sets command and commandStep to 0. loadPart then runs one numbered step
 * per call: step 2 reads the map, step 3 builds the tile layer in Effects, step 4 reads actor
 * records, step 7 builds actors and counters, step 8 loads the HUD sheet, and step 9 places the
 * view. During play, update counts seconds, applies input and actor rules in updateWorld, then
 * scrolls the view; render draws background, tiles, actors and HUD. A sprite counts as at rest
 * when x equals drawX and y equals drawY.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelManager {
	public static long nextDelay = 0L;
	public static int currentLevelID = 0;
	/**
	 * goToLevel resets this to 0; the loadPart parameter of the same name shadows it and does not
	 * read this field.
	 */
	public static int command = -1;
	public static int commandStep = 0;
	public static int previousLevelID = 0;

	public static Image currentBackground;
	public static Image backgroundImage;
	public static Graphics graphics;
	public static int backgroundIndex = 0;

	/**
	 * resetViewRect sets this to 352, 416, 0, 0 after each render, and setViewRect merges further
	 * rectangles into it through TextRenderer.mergeRect.
	 */
	public static int[] viewRect = {0, 0, 0, 0};//view rectangle
	/**
	 * Indexed by currentLevelID, so level IDs run from 0 to 9; each entry names an archive whose
	 * entries 0 to 3 hold map layer, info, properties and actor records.
	 */
	public static String[] mapPaths = {"/2", "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11"};
	/**
	 * Entry numbers inside the "/12" tile archive, one per level, read by loadTiles.
	 */
	public static int[] tilesetIds = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Entry numbers inside the "/13" archive; backgroundIndex, set by a type 50 actor record,
	 * picks one of these three.
	 */
	public static int[] backgroundIds = {2, 3, 4};
	public static int[] viewGrid = new int[2];
	public static int moveStep = 0;//step to move towards the target cell
	public static int slowStep = 0;//step used while pushing a block
	/**
	 * Read from entries 0, 2 and 1 of the level archive and handed to Effects.loadLayer in step 3.
	 */
	public static byte[] mapLayer, mapProps, mapInfo;//map data
	public static int tileWidth = 0, tileHeight = 0;//tile width and height
	public static SpriteSheet tileSheet;
	public static int[] keysBaseVec = {0, 0, 0, 0};
	public static byte[] actorData;// object data
	/**
	 * Fixed at 300 slots; removed actors become null rather than being compacted, so every loop
	 * over it checks for null. The player is stored here as well as in player.
	 */
	public static Sprite actors[];
	public static Sprite player;
	/**
	 * Both hold Sprite objects: bombs are type 114 placed by the fire key, explosions are type 117
	 * cells created nine at a time by spawnExplosion.
	 */
	public static Vector bombs, explosions;
	public static int actorCount = 0;
	/**
	 * totalKeys counts type 110 records and drops by one whenever a key is destroyed; pickedKeys
	 * and carriedKeys rise on pickup; deliveredKeys rises when a type 115 actor finishes its
	 * animation, which also zeroes carriedKeys.
	 */
	public static int deliveredKeys = 0, carriedKeys = 0, totalKeys = 0, initialKeys = 0, pickedKeys = 0;
	/**
	 * baseScore is what score returns to at level start or restart; only level 0 resets it to 0
	 * and lives to 8, so later levels keep both.
	 */
	public static int score = 0, baseScore = 0, lives = 0, health = 0, ammo = 0;
	public static int unlockState = 0, resultMode = 0;

	/**
	 * Zero means the timer has not started; the first update call fills in the current time.
	 */
	public static long timerStart = 0L;
	public static int playTime = 0;
	/**
	 * Six flags set by type 131 pickups and read both by type 132 actors and by drawHud.
	 */
	public static boolean[] keyFlags = null;
	/**
	 * Maps each keyFlags slot to its HUD frame: flag 3 draws frame 2 and flag 2 draws frame 4.
	 */
	public static final int[] KEY_ORDER = {0, 1, 4, 2, 3, 5};
	/**
	 * True while an explosion sharing the player's cell is still animating; updateWorld ignores
	 * input while it is set.
	 */
	public static boolean standingInBlast = false;
	public static SpriteSheet[] sheets;
	public static int viewX = 0, viewY = 0;
	/**
	 * Frame sizes from HUD sheet 9, filled in by step 8 and used by drawHud for layout.
	 */
	public static int heartW = 0, heartH = 0, keysW = 0, keysH = 0, ammoW = 0, ammoH = 0, gemW = 0, gemH = 0, flagW = 0, flagH = 0;

	/**
	 * previousLevelID must be saved before currentLevelID is overwritten; freeAll runs first so no
	 * asset of the old level survives into the new one.
	 */
	public static final void goToLevel(int levelID) {
		previousLevelID = currentLevelID;
		freeAll();
		LevelManager.command = 0;
		LevelManager.commandStep = 0;
		currentLevelID = levelID;
		LevelManager.nextDelay = 0;
	}

	/**
	 * Any exception thrown by a step is caught and discarded, so loading continues with whatever
	 * state that step left behind.
	 */
	public static final void loadPart(int command) {
		try {
			switch (command) {
				case 0:
					if (currentBackground == null) ;
					break;

				// Step 2 must run before step 3, which hands the map arrays to Effects. tileWidth and
				// tileHeight are valid only after step 3, and loadActors and the later steps depend on them.
				case 2:
					loadMap();
					break;
				case 3:
					loadTiles();
					break;
				case 4:
					loadActorData();
					break;
				case 5:
					pauseGame();
					break;
				case 1:
					break;
				case 6:
					onResume();
					break;
				case 7:
					// loadActors only increments totalKeys, so it must start from 0 here.
					totalKeys = 0;
					loadActors();
					deliveredKeys = 0;
					carriedKeys = 0;
					pickedKeys = 0;
					// Level 0 starts a new game; on any other level lives and baseScore carry over
					// from the previous level.
					if (currentLevelID == 0) {
						baseScore = 0;
						lives = 8;
					}
					health = 3;
					ammo = 4;
					score = baseScore;
					timerStart = 0;
					playTime = 0;
					// Sets the movement per frame: tileHeight = 20 gives 4 px, or 2 px while pushing.
					moveStep = tileHeight / 5;
					slowStep = tileHeight / 10;
					// backgroundIndex comes from loadActors, so this line must come after it.
					backgroundImage = TextRenderer.loadImage("/13", backgroundIds[backgroundIndex]);
					keyFlags = new boolean[]{false, false, false, false, false, false};
					standingInBlast = false;
					break;
				case 8:
					loadHud();
					// drawHud returns early while sheet 9 is null, so the HUD stays hidden if this
					// load fails.
					loadSheet(9);
					SpriteSheet hud;
					if ((hud = sheets[9]) != null) {
						heartW = hud.getFrameWidth(9);
						heartH = hud.getFrameHeight(9);
						keysW = hud.getFrameWidth(10);
						keysH = hud.getFrameHeight(10);
						ammoW = hud.getFrameWidth(11);
						ammoH = hud.getFrameHeight(11);
						gemW = hud.getFrameWidth(12);
						gemH = hud.getFrameHeight(12);
						flagW = hud.getFrameWidth(0);
						flagH = hud.getFrameHeight(0);
					}
					break;

				case 9:
					resetView();
					// Centres the player's cell in the 352 x 416 view; with tileWidth = 16, the view
					// starts 168 px left of the player.
					setView(player.x - (352 - tileWidth) / 2, player.y - (416 - tileHeight) / 2);
					break;


			}
		} catch (Exception e) {
		}
	}


	/**
	 * The order sets the layering: each later call draws over the earlier ones, so the HUD is on
	 * top. The clip is only reset when fillBackground is true.
	 */
	public static void render(Graphics g, boolean fillBackground) {
		if (fillBackground) g.setClip(0, 0, 352, 416);
		g.drawImage(backgroundImage, 0, 0, 0);
		drawTiles(g);
		drawActors(g);
		drawHud(g);
		resetViewRect();
	}

	public static void update() {
		// Only whole seconds are added: after 2.7 s, elapsed is 2, playTime grows by 2, and
		// timerStart restarts at now, dropping the 0.7 s remainder.
		if (timerStart == 0) timerStart = System.currentTimeMillis();
		int elapsed = (int) ((System.currentTimeMillis() - timerStart) / 1000);
		if (elapsed >= 1) {
			playTime += elapsed;
			timerStart = System.currentTimeMillis();
		}
		updateWorld();
		// Scrolling runs after updateWorld so the view follows the position computed in this
		// frame.
		setView(player);
	}

	/**
	 * Releases images, actors, sprite sheets and the tile sheet; the map byte arrays and actorData
	 * keep their values until the next load replaces them.
	 */
	public static void freeAll() {
		currentBackground = null;
		graphics = null;
		backgroundImage = null;
		resetPlaceholder();
		freeActors();
		releaseSheets();
		player = null;
		if (tileSheet != null)
			tileSheet.free();
		tileSheet = null;
	}

	public static void loadMap() {
		BaseCanvas.openArchive(mapPaths[currentLevelID]);
		mapLayer = BaseCanvas.readArchiveEntry(0);
		mapProps = BaseCanvas.readArchiveEntry(2);
		mapInfo = BaseCanvas.readArchiveEntry(1);
		BaseCanvas.closeArchive();
	}

	public static void loadTiles() {
		tileSheet = new SpriteSheet();
		BaseCanvas.openArchive("/12");
		tileSheet.load(BaseCanvas.readArchiveEntry(tilesetIds[currentLevelID]), 0);
		tileSheet.prepare(0, 0, -1, 0);
		BaseCanvas.closeArchive();
		// The tile size is taken from cell 0 of the tile sheet, and every grid calculation in the
		// class divides by these two values.
		tileWidth = tileSheet.getCellWidth(0);
		tileHeight = tileSheet.getCellHeight(0);

		// The view is fixed at 352 x 416 pixels here and in every layout calculation below.
		Effects.init(352, 416, tileWidth, tileHeight);
		Effects.loadLayer(0, mapInfo, mapLayer, mapProps, tileSheet, -1, 16, 0, 0);
		Effects.setLayerPosition(0, 30, 100);
	}

	private static void drawTiles(Graphics g) {
		Effects.drawLayer(g, 0);
	}

	private static void resetPlaceholder() {
	}

	public static void loadActorData() {
		BaseCanvas.openArchive(mapPaths[currentLevelID]);
		// Entry 3 of the same level archive used by loadMap holds the actor records.
		actorData = BaseCanvas.readArchiveEntry(3);
		BaseCanvas.closeArchive();
	}


	/**
	 * Each record is one count byte n followed by n - 1 little-endian 16-bit values, with two
	 * extra bytes skipped before the second value. For n = 4 that is 1 + 2 + 2 + 2 + 2 = 9 bytes
	 * holding three values.
	 */
	public static void loadActors() {
		actors = new Sprite[300];
		// Reused for every record, so slots past the current record's count still hold values from
		// an earlier record.
		short[] tempData = new short[10];
		int idx, numParams, paramIndex, count;
		idx = 0;
		count = actorData.length;
		actorCount = 0;

		while (idx < count) {
			numParams = actorData[idx++];
			for (paramIndex = 0; paramIndex < numParams - 1; paramIndex++) {
				if (paramIndex == 1)// two extra bytes precede the second parameter
					idx += 2;
				// The low byte is masked and the high byte is not, so each value is a signed
				// 16-bit number.
				tempData[paramIndex] = (short) ((actorData[idx++] & 0XFF) + (actorData[idx++] << 8));
				TextRenderer.debug("PARAM[" + paramIndex + "]:" + tempData[paramIndex]);
			}

			Sprite temp = new Sprite(tempData);
			// round the position to the nearest tile
			temp.x = (temp.x / tileWidth + (temp.x % tileWidth >= tileWidth / 2 ? 1 : 0)) * tileWidth;
			temp.y = ((temp.y / tileHeight) + (temp.y % tileHeight >= tileHeight / 2 ? 1 : 0)) * tileHeight;
			// Setting drawX and drawY to the snapped position makes every actor start at rest.
			temp.drawX = temp.x;
			temp.drawY = temp.y;
			if (temp.type == 102) {
				// If several type 102 records exist, the last one read becomes the player.
				player = temp;
			}
			// A type 50 record only sets backgroundIndex and never enters actors. Step 7 uses that
			// value as an index into backgroundIds, so it must be 0 to 2.
			if (temp.type == 50) {
				backgroundIndex = temp.value;
			} else if (actorCount >= actors.length) {
				TextRenderer.debug("MAX actors reached!!");
			} else {
				actors[actorCount++] = temp;
			}
			// Keys are counted even when the actors array is full and the record is dropped.
			if (temp.type == 110) {
				totalKeys++;
			}

		}
		bombs = new Vector();
		explosions = new Vector();

		initialKeys = totalKeys;
	}

	/**
	 * Direction codes used throughout: 0 is up, 1 down, 2 left, 3 right. The test needs exact
	 * pixel equality of target cells, and any other direction returns false.
	 */
	public static boolean isAdjacent(Sprite object1, Sprite object2, int direction) {
		if (object1 == null || object2 == null) return false;
		switch (direction) {
			case 1:
				return object1.x == object2.x && object1.y + tileHeight == object2.y;
			case 0:
				return object1.x == object2.x && object1.y - tileHeight == object2.y;
			case 2:
				return object1.x - tileWidth == object2.x && object1.y == object2.y;
			case 3:
				return object1.x + tileWidth == object2.x && object1.y == object2.y;

		}
		return false;
	}

	/**
	 * A neighbouring tile whose value is not 255 counts as a wall and comes back as a new type 999
	 * sprite at that cell. Otherwise the first actor, then the first bomb, whose target cell is
	 * that neighbour is returned, and null means the cell is empty. Because x and y are target
	 * positions, a sprite still moving into a cell already blocks it.
	 */
	public static Sprite findBlocker(Sprite object, int direction) {
		int xx, yy;
		xx = object.x / tileWidth;
		yy = object.y / tileHeight;

		if (direction == 1) {
			if (Effects.getTile(0, xx, yy + 1) != 255) {
				short[] data = {999, (short) (object.x), (short) (object.y + tileHeight), 0, 0};
				return new Sprite(data);
			} else {
				for (int i = 0; i < actors.length; i++) {
					Sprite obj = actors[i];
					if (obj != null && object.x == obj.x && object.y + tileHeight == obj.y)
						return obj;
				}
				for (int i = 0; i < bombs.size(); i++) {
					Sprite obj = (Sprite) bombs.elementAt(i);
					if (obj != null && object.x == obj.x && object.y + tileHeight == obj.y)
						return obj;
				}
			}
		} else if (direction == 0) {
			if (Effects.getTile(0, xx, yy - 1) != 255) {
				short[] data = {999, (short) (object.x), (short) (object.y - tileHeight), 0, 0};
				return new Sprite(data);
			} else {
				for (int i = 0; i < actors.length; i++) {
					Sprite obj = actors[i];
					if (obj != null && object.x == obj.x && object.y - tileHeight == obj.y)
						return obj;
				}
				for (int i = 0; i < bombs.size(); i++) {
					Sprite obj = (Sprite) bombs.elementAt(i);
					if (obj != null && object.x == obj.x && object.y - tileHeight == obj.y)
						return obj;
				}
			}
		} else if (direction == 2) {
			if (Effects.getTile(0, xx - 1, yy) != 255) {
				short[] data = {999, (short) (object.x - tileWidth), (short) (object.y), 0, 0};
				return new Sprite(data);
			} else {
				for (int i = 0; i < actors.length; i++) {
					Sprite obj = actors[i];
					if (obj != null && object.x - tileWidth == obj.x && object.y == obj.y)
						return obj;
				}
				for (int i = 0; i < bombs.size(); i++) {
					Sprite obj = (Sprite) bombs.elementAt(i);
					if (obj != null && object.x - tileWidth == obj.x && object.y == obj.y)
						return obj;
				}
			}
		} else if (direction == 3) {
			if (Effects.getTile(0, xx + 1, yy) != 255) {
				short[] data = {999, (short) (object.x + tileWidth), (short) (object.y), 0, 0};
				return new Sprite(data);
			} else {
				for (int i = 0; i < actors.length; i++) {
					Sprite obj = actors[i];
					if (obj != null && object.x + tileWidth == obj.x && object.y == obj.y)
						return obj;
				}
				for (int i = 0; i < bombs.size(); i++) {
					Sprite obj = (Sprite) bombs.elementAt(i);
					if (obj != null && object.x + tileWidth == obj.x && object.y == obj.y)
						return obj;
				}
			}
		}
		return null;
	}

	/**
	 * A null blocker or one with solidity 1 lets the mover through; a solidity 2 blocker lets it
	 * through only if nothing lies beyond the blocker in the same direction, which is how pushing
	 * works. Any other solidity blocks.
	 */
	public static boolean isFreeFor(Sprite object, int direction) {
		if (object == null || object.solidity == 1)
			return true;
		else if (object != null && object.solidity == 2) {
			return findBlocker(object, direction) == null;
		}
		return false;
	}

	/**
	 * Adds nine type 117 cells covering the 3 x 3 square around (x, y) in this order: centre,
	 * left, right, the row above from left to right, then the row below from left to right.
	 */
	public static void spawnExplosion(int x, int y) {
		short[] bufferData = {117, (short) x, (short) y, 0, 0};
		Sprite buffer = new Sprite(bufferData);
		explosions.addElement(buffer);
		x -= tileWidth;
		bufferData = new short[]{117, (short) x, (short) y, 0, 0};
		buffer = new Sprite(bufferData);
		explosions.addElement(buffer);
		x += 2 * tileWidth;
		bufferData = new short[]{117, (short) x, (short) y, 0, 0};
		buffer = new Sprite(bufferData);
		explosions.addElement(buffer);
		x -= 2 * tileWidth;
		y -= tileHeight;
		bufferData = new short[]{117, (short) x, (short) y, 0, 0};
		buffer = new Sprite(bufferData);
		explosions.addElement(buffer);
		x += tileWidth;
		bufferData = new short[]{117, (short) x, (short) y, 0, 0};
		buffer = new Sprite(bufferData);
		explosions.addElement(buffer);
		x += tileWidth;
		bufferData = new short[]{117, (short) x, (short) y, 0, 0};
		buffer = new Sprite(bufferData);
		explosions.addElement(buffer);
		x -= 2 * tileWidth;
		y += 2 * tileHeight;
		bufferData = new short[]{117, (short) x, (short) y, 0, 0};
		buffer = new Sprite(bufferData);
		explosions.addElement(buffer);
		x += tileWidth;
		bufferData = new short[]{117, (short) x, (short) y, 0, 0};
		buffer = new Sprite(bufferData);
		explosions.addElement(buffer);
		x += tileWidth;
		bufferData = new short[]{117, (short) x, (short) y, 0, 0};
		buffer = new Sprite(bufferData);
		explosions.addElement(buffer);
	}

	public static void updateObjects() {
		for (int i = 0; i < bombs.size(); i++) {
			Sprite buff = (Sprite) bombs.elementAt(i);
			buff.update();
			if (buff.isExpired()) {
				spawnExplosion(buff.x, buff.y);
				bombs.removeElementAt(i);
				// Step back after removal so the next bomb is not skipped.
				i--;
			}
		}
		// explosions.size() is read on every pass, so explosions chained from type 112 actors
		// during this loop are processed later in the same loop.
		for (int i = 0; i < explosions.size(); i++) {
			Sprite buff = (Sprite) explosions.elementAt(i);
			buff.update();

			// While the blast on the player's cell animates, input is frozen; the damage comes
			// only when that animation ends, once per explosion cell.
			if (buff.x == player.x && buff.y == player.y) {
				if (buff.isAnimationDone()) {
					health--;
					player.setAnimation(player.facing == 3 ? 6 : 3, 1);
					standingInBlast = false;
				} else standingInBlast = true;
			}
			// A finished explosion clears its cell except for types 115, 132 and 131 and the
			// player's own slot. A key destroyed this way costs health and lowers totalKeys, and a
			// type 112 actor sets off a further blast.
			if (buff.isAnimationDone()) {
				for (int j = 0; j < actors.length; j++) {
					Sprite obj = actors[j];
					if (obj != null && buff.x == obj.x && buff.y == obj.y) {
						if (obj.type != 115 && obj.type != 132 && obj.type != 131) {
							if (obj.type == 110) {
								health--;
								player.setAnimation(player.facing == 3 ? 6 : 3, 1);
								totalKeys--;
							} else if (obj.type == 112)
								spawnExplosion(obj.x, obj.y);
							if (obj.type != 102)
								actors[j] = null;
						}
					}
				}
				explosions.removeElementAt(i);
				i--;
			}
		}
	}

	private static final void updateWorld() {
		Sprite blocker = null;
		// no input while a hurt animation is still playing or while standing in a blast
		if ((player.animation != 3 && player.animation != 6 || player.isAnimationDone() || !player.isAnimating()) && !standingInBlast) {
			// Directions are tried in the order up, down, left, right, fire, so at most one action
			// happens per frame. Moving up needs an empty cell or a solidity 1 blocker, so nothing
			// can be pushed upward.
			if (GameScreen.isUpPressed() && ((blocker = findBlocker(player, 0)) == null || blocker.solidity == 1) && player.x == player.drawX && player.y == player.drawY) {
				player.setAnimation(1, -1);
				player.y -= tileHeight;
				player.startMove(0);
				if (blocker != null && blocker.solidity == 2) moveStep = slowStep;
				else moveStep = tileHeight / 5;
				if (player.y < 0) player.y = 0;
			} else {
				if (GameScreen.isDownPressed() && isFreeFor(blocker = findBlocker(player, 1), 1) && player.x == player.drawX && player.y == player.drawY) {
					player.setAnimation(1, -1);
					player.y += tileHeight;
					player.startMove(1);
					if (blocker != null && blocker.solidity == 2) moveStep = slowStep;
					else moveStep = tileHeight / 5;
					if (player.y > Effects.getLayerHeight(0)) player.y = Effects.getLayerHeight(0) - 20;
				} else {
					if (GameScreen.isLeftPressed() && isFreeFor(blocker = findBlocker(player, 2), 2) && player.x == player.drawX && player.y == player.drawY) {
						if (findBlocker(player, 1) != null) player.setAnimation(2, -1);
						player.x -= tileWidth;
						player.startMove(2);
						// Pushing moves the blocker one cell along with the player and drops
						// moveStep to slowStep for the move.
						if (blocker != null && blocker.solidity == 2) {
							blocker.x -= tileWidth;
							blocker.startMove(2);
							moveStep = slowStep;
						} else moveStep = tileHeight / 5;
						if (player.x < 0) player.x = 0;

					} else {
						if (GameScreen.isRightPressed() && isFreeFor(blocker = findBlocker(player, 3), 3) && player.x == player.drawX && player.y == player.drawY) {
							if (findBlocker(player, 1) != null) player.setAnimation(5, -1);
							player.x += tileWidth;
							player.startMove(3);
							if (blocker != null && blocker.solidity == 2) {
								blocker.x += tileWidth;
								blocker.startMove(3);
								moveStep = slowStep;
							} else moveStep = tileHeight / 5;
							if (player.x > Effects.getLayerWidth(0)) player.x = Effects.getLayerWidth(0) - 20;
						} else if (GameScreen.isFirePressed() && ammo > 0) {
							short[] data = {114, (short) player.x, (short) player.y, 0, 0};
							Sprite bomb = new Sprite(data);
							bombs.addElement(bomb);
							ammo--;
						} else if (findBlocker(player, 1) != null && player.x == player.drawX && player.y == player.drawY) {
							player.setAnimation(player.facing == 3 ? 4 : 0, -1);
						}
					}
				}
			}
			if (findBlocker(player, 1) == null) player.setAnimation(1, -1);
		}
		player.update();
		for (int i = 0; i < actors.length; i++) {
			Sprite obj = actors[i];
			if (obj != null && obj != player) {
				// Each non-player actor's target is truncated to its cell before its rules run.
				obj.x = (obj.x / tileWidth) * tileWidth;
				obj.y = (obj.y / tileHeight) * tileHeight;
				obj.update();
				switch (obj.type) {

					case 103:
						// Collected when both draw positions round to the same cell, for 100
						// points. Otherwise it falls into an empty cell or onto the player, or
						// rolls left and then right when the side cell and the cell diagonally
						// below on that side are free.
						if (centerOnGridX(obj.drawX) == centerOnGridX(player.drawX) && centerOnGridY(obj.drawY) == centerOnGridY(player.drawY)) {
							actors[i] = null;
							score += 100;
						} else if (obj.x == obj.drawX && obj.y == obj.drawY && ((blocker = findBlocker(obj, 1)) == null || blocker == player)) {
							obj.y += tileHeight;
							obj.startMove(1);
						} else if (obj.x == obj.drawX && obj.y == obj.drawY && (blocker = findBlocker(obj, 1)) != null && findBlocker(obj, 2) == null && findBlocker(blocker, 2) == null) {

							obj.x -= tileWidth;
							obj.startMove(2);
						} else if (obj.x == obj.drawX && obj.y == obj.drawY && (blocker = findBlocker(obj, 1)) != null && findBlocker(obj, 3) == null && findBlocker(blocker, 3) == null) {

							obj.x += tileWidth;
							obj.startMove(3);
						}
						break;
					case 110:
						// A key needs exact draw-position equality, so it is picked up only once
						// the player's drawn position lines up with it exactly.
						if (obj.drawX == player.drawX && obj.drawY == player.drawY) {
							actors[i] = null;
							carriedKeys++;
							pickedKeys++;
						}
						break;
					case 112:
						if (obj.x == obj.drawX && obj.y == obj.drawY && findBlocker(obj, 1) == null) {
							obj.y += tileHeight;
							obj.startMove(1);
						} else if (findBlocker(obj, 1) != null && obj.drawX == obj.x && obj.drawY >= obj.y - slowStep && obj.drawY < obj.y) {
							spawnExplosion(obj.x, obj.y);
							actors[i] = null;
						}
						break;
					case 115:
						// Delivery starts only when the player stands at rest next to it while
						// carrying keys. Once the animation is done each frame adds carriedKeys,
						// but that is zero after the first frame, so keys are counted once.
						if (carriedKeys > 0 && (isAdjacent(obj, player, 2) || isAdjacent(obj, player, 3) || isAdjacent(obj, player, 0) || isAdjacent(obj, player, 1))
								&& player.x == player.drawX && player.y == player.drawY) {
							obj.setAnimation(11, 1);
						}
						if (obj.isAnimationDone()) {
							deliveredKeys += carriedKeys;
							score += carriedKeys * 110;
							carriedKeys = 0;
						}
						break;
					case 126:
					case 129:
						if (obj.x == player.x && obj.y == player.y) {
							actors[i] = null;
						}
						break;
					case 127:
						// Hurts the player, or destroys a key and lowers totalKeys, when it is
						// within slowStep pixels of landing on either; it then falls and rolls
						// like type 103.
						if (obj.drawX == obj.x && obj.drawY >= obj.y - slowStep && obj.drawY < obj.y && (blocker = findBlocker(obj, 1)) != null && (blocker.type == 102 || blocker.type == 110)) {
							health--;
							player.setAnimation(player.facing == 3 ? 6 : 3, 1);
							if (blocker.type == 110) {
								for (int j = 0; j < actors.length; j++) {
									if (actors[j] != null && actors[j] == blocker) {
										actors[j] = null;
										break;
									}
								}
								totalKeys--;
							}
						}
						if (obj.x == obj.drawX && obj.y == obj.drawY && (blocker = findBlocker(obj, 1)) == null && obj.x == obj.drawX && obj.y == obj.drawY) {
							obj.y += tileHeight;
							obj.startMove(1);
						} else if (obj.x == obj.drawX && obj.y == obj.drawY && (blocker = findBlocker(obj, 1)) != null && findBlocker(obj, 2) == null && findBlocker(blocker, 2) == null) {

							obj.x -= tileWidth;
							obj.startMove(2);
						} else if (obj.x == obj.drawX && obj.y == obj.drawY && (blocker = findBlocker(obj, 1)) != null && findBlocker(obj, 3) == null && findBlocker(blocker, 3) == null) {

							obj.x += tileWidth;
							obj.startMove(3);
						}
						break;
					case 128:
						boolean right = false;
						// The right-hand test is evaluated only when the player is not on the
						// left, so the left side wins if both apply. The attack animation 1 or 2
						// damages the player only if the player is still beside it when the
						// animation ends.
						if (obj.animation != 2 && obj.animation != 1 && obj.x == obj.drawX && obj.y == obj.drawY && (isAdjacent(obj, player, 2) || (right = isAdjacent(obj, player, 3)))) {
							obj.setAnimation(right ? 1 : 2, 1);
						} else if (obj.animation != 2 && obj.animation != 1) {
							if (obj.x == obj.drawX && obj.y == obj.drawY && findBlocker(obj, 1) == null) {
								obj.y += tileHeight;
								obj.startMove(1);
								obj.setAnimation(3, -1);
							} else if (obj.x == obj.drawX && obj.y == obj.drawY && obj.facing == 2 && findBlocker(obj, 2) != null) {
								obj.startMove(3);
							} else if (obj.x == obj.drawX && obj.y == obj.drawY && obj.facing == 3 && findBlocker(obj, 3) != null) {
								obj.startMove(2);
							} else if (obj.x == obj.drawX && obj.y == obj.drawY && obj.facing == 3) {
								obj.x += tileWidth;
								obj.setAnimation(0, -1);
							} else if (obj.x == obj.drawX && obj.y == obj.drawY && obj.facing == 2) {
								obj.x -= tileWidth;
								obj.setAnimation(0, -1);
							} else if (obj.x == obj.drawX && obj.y == obj.drawY) {
								obj.startMove(3);
							}
						} else if (obj.isAnimationDone()) {
							obj.setAnimation(0, -1);
							if (isAdjacent(obj, player, 2) || isAdjacent(obj, player, 3)) {
								health--;
								player.setAnimation(player.facing == 3 ? 6 : 3, 1);
							}
						}
						break;
					case 130:
						if (obj.x == player.x && obj.y == player.y) {
							actors[i] = null;
							ammo += 2;
						}
						break;
					case 131:
						if (obj.x == player.x && obj.y == player.y) {
							actors[i] = null;
							// Animations 14 to 19 set flags 0, 1, 2, 4, 3 and 5 in that order.
							switch (obj.animation) {
								case 14:
									keyFlags[0] = true;
									break;
								case 15:
									keyFlags[1] = true;
									break;
								case 16:
									keyFlags[2] = true;
									break;
								case 17:
									keyFlags[4] = true;
									break;
								case 18:
									keyFlags[3] = true;
									break;
								case 19:
									keyFlags[5] = true;
									break;

							}
						}
						break;
					case 133:
						if (obj.x == player.x && obj.y == player.y) {
							actors[i] = null;
							if (health < 3) health++;
						}
						break;
					case 134:
						if (obj.x == player.x && obj.y == player.y) {
							// Damage is skipped while a hurt animation plays, so standing still on
							// this cell loses one health per hurt animation, not one per frame.
							if (player.animation != 3 && player.animation != 6) {
								health--;
								player.setAnimation(player.facing == 3 ? 6 : 3, 1);
							}
						}
						break;
					case 132:
						if (obj.isExpired()) {
							actors[i] = null;
						} else if ((isAdjacent(obj, player, 2) || isAdjacent(obj, player, 3) || isAdjacent(obj, player, 0) || isAdjacent(obj, player, 1))
								&& player.x == player.drawX && player.y == player.drawY) {
							// Each animation needs one flag: a type 131 pickup with animation 18
							// sets flag 3, which lets animation 2 start here. Animations 1, 3, 4,
							// 5 and 6 need flags 0, 2, 1, 5 and 4.
							switch (obj.animation) {
								case 1:
									if (keyFlags[0]) {
										obj.setAnimation(1, 1);
									}
									break;
								case 2:
									if (keyFlags[3]) {
										obj.setAnimation(2, 1);
									}
									break;
								case 3:
									if (keyFlags[2]) {
										obj.setAnimation(3, 1);
									}
									break;
								case 4:
									if (keyFlags[1]) {
										obj.setAnimation(4, 1);
									}
									break;
								case 5:
									if (keyFlags[5]) {
										obj.setAnimation(5, 1);
									}
									break;
								case 6:
									if (keyFlags[4]) {
										obj.setAnimation(6, 1);
									}
									break;
							}

						}
						break;
					default:
						break;
				}

			}
		}

		updateObjects();
	}

	public static void drawActors(Graphics g) {
		for (int i = 0; i < actors.length; i++) {
			Sprite obj = actors[i];
			if (obj != null) obj.draw(g, viewX, viewY);
		}
		// The player is also in actors, so drawing it again here puts it above the other actors;
		// bombs and then explosions are drawn on top of it.
		if (player != null) player.draw(g, viewX, viewY);
		for (int i = 0; i < bombs.size(); i++) {
			Sprite obj = (Sprite) bombs.elementAt(i);
			obj.draw(g, viewX, viewY);
		}
		for (int i = 0; i < explosions.size(); i++) {
			Sprite obj = (Sprite) explosions.elementAt(i);
			obj.draw(g, viewX, viewY);
		}
	}

	private static void freeActors() {
		actors = null;
		if (bombs != null) {
			bombs.removeAllElements();
			bombs = null;
		}
		if (explosions != null) {
			explosions.removeAllElements();
			explosions = null;
		}
		System.gc();
	}

	public static void pauseGame() {
	}


	public static void releaseSheets() {
		try {
			// Creates the 11-slot array if needed so that later loadSheet and drawHud calls find
			// an array.
			if (sheets == null)
				sheets = new SpriteSheet[11];
			for (int i = 0; i < 11; i++)
				releaseSheet(i);
		} catch (Exception e) {
		}
	}


	public static void onResume() {
	}

	public static void loadSheet(int spriteIdx) {
		if (sheets == null)
			sheets = new SpriteSheet[11];
		// A slot that is already filled is reused without reading the archive; the slot number is
		// also the entry number in "/1".
		if (sheets[spriteIdx] == null) {
			BaseCanvas.openArchive("/1");
			sheets[spriteIdx] = new SpriteSheet();
			sheets[spriteIdx].load(BaseCanvas.readArchiveEntry(spriteIdx), 0);
			BaseCanvas.closeArchive();
		}
	}

	public static void releaseSheet(int spriteIdx) {
		if (sheets != null && sheets[spriteIdx] != null) {
			sheets[spriteIdx].free();
			sheets[spriteIdx] = null;
		}
	}


	public static void loadHud() {
	}


	public static void resetView() {
		viewX = 0;
		viewY = 0;
	}

	public static void setView(int x, int y) {
		viewX = x;
		viewY = y;
		Effects.setLayerPosition(0, viewX, viewY);
	}

	/**
	 * Scrolls only when the sprite leaves a dead zone of a quarter view around the centre; on the
	 * right and bottom sides the zone shrinks by one tile, since drawX is the sprite's left edge.
	 * With view x 0, tileWidth 16 and drawX 280, diff is -104 and the zone is 72, so the view
	 * moves 32 px right.
	 */
	public static void setView(Sprite s) {
		int startNX = Effects.getLayerX(0);
		int startNY = Effects.getLayerY(0);
		int startPX = s.drawX;
		int startPY = s.drawY;
		int maxX = Effects.getLayerWidth(0);
		int maxY = Effects.getLayerHeight(0);
		int centerX = startNX + 352 / 2;
		int centerY = startNY + 416 / 2;
		int areaW = 352 / 4;
		int areaH = 416 / 4;
		int diff;
		diff = centerX - startPX;
		int areaNW = areaW - (diff >= 0 ? 0 : tileWidth);
		if (Math.abs(diff) > areaNW)
			startNX += -diff + (diff >= 0 ? 1 : -1) * areaNW;// -1 or 1
		diff = centerY - startPY;
		int areaNH = areaH - (diff >= 0 ? 0 : tileHeight);
		if (Math.abs(diff) > areaNH)
			startNY += -diff + (diff >= 0 ? 1 : -1) * areaNH;
		// The lower bound is tested first, so on a map narrower than 352 px the result is maxX -
		// 352, which is below zero.
		if (startNX < 0) startNX = 0;
		else if (startNX > maxX - 352) startNX = maxX - 352;
		if (startNY < 0) startNY = 0;
		else if (startNY > maxY - 416) startNY = maxY - 416;
		setView(startNX, startNY);
	}

	public static void setViewRect(int[] newRect) {
		LevelManager.viewRect = TextRenderer.mergeRect(viewRect, newRect);
	}

	public static void resetViewRect() {
		LevelManager.viewRect = new int[]{352, 416, 0, 0};
	}

	public static void fullViewRect() {
		setViewRect(new int[]{0, 0, 352, 416});
	}

	public static void drawHud(Graphics g) {
		SpriteSheet hud = sheets[9];
		if (hud == null) return;
		int margin = 10;
		g.setClip(0, 0, 352, 416);
		TextRenderer.setFont(2);

		hud.drawFrame(g, 9, margin, margin, 0);
		TextRenderer.drawText(lives + "", g, heartW, margin + heartW * 2 / 5, margin + heartH / 2, 0);
		if (health == 1)
			hud.drawFrame(g, 6, margin + heartW / 2, margin + heartH / 5, 0);
		else if (health == 2)
			hud.drawFrame(g, 7, margin + heartW / 2, margin + heartH / 5, 0);
		else if (health == 3)
			hud.drawFrame(g, 8, margin + heartW / 2, margin + heartH / 5, 0);

		hud.drawFrame(g, 10, 352 - margin - keysW, margin, 0);
		// Shows totalKeys - pickedKeys, so keys destroyed by blasts or falls drop out of the
		// count.
		TextRenderer.drawText((totalKeys - pickedKeys) + "", g, keysW, 352 - margin - keysW * 4 / 5, margin + keysH * 4 / 10, 0);

		// The bottom row sits above GameScreen.panelY, with ammo on the left and score on the
		// right.
		hud.drawFrame(g, 11, margin, GameScreen.panelY - margin - ammoH, 0);
		TextRenderer.drawText(ammo + "", g, ammoW, margin + ammoW * 2 / 3, GameScreen.panelY - margin - ammoH * 4 / 10, 0);

		hud.drawFrame(g, 12, 352 - margin - gemW, GameScreen.panelY - margin - gemH, 0);
		TextRenderer.drawText(score + "", g, gemW, 352 - margin - gemW * 4 / 5, GameScreen.panelY - margin - gemH * 4 / 10, 0);
		// The six slots of width flagW are centred: flagW = 20 starts at 116. A slot stays reserved
		// even when its flag is false.
		int slotX = (352 - KEY_ORDER.length * flagW) / 2;
		for (int z = 0; z < keyFlags.length; z++) {
			if (keyFlags[z])
				hud.drawFrame(g, KEY_ORDER[z], slotX, GameScreen.panelY - flagH, 0);
			slotX += flagW;
		}

	}

	/**
	 * Repeats the counter setup of load step 7 for the current level, reusing the loaded map,
	 * tiles and background, but takes one life and keeps baseScore.
	 */
	public static void restartLevel() {
		freeActors();
		totalKeys = 0;
		loadActors();
		deliveredKeys = 0;
		carriedKeys = 0;
		pickedKeys = 0;
		score = baseScore;
		lives -= 1;
		health = 3;
		ammo = 4;
		timerStart = 0;
		playTime = 0;
		resetView();
		setView(player.x - (352 - tileWidth) / 2, player.y - (416 - tileHeight) / 2);
		keyFlags = new boolean[]{false, false, false, false, false, false};
		standingInBlast = false;

	}

	/**
	 * Since destroyed keys lower totalKeys, the level can still end: with five keys and one
	 * destroyed, delivering four is enough.
	 */
	public static boolean hasCollectedAllKeys() {
		return LevelManager.deliveredKeys == totalKeys;
	}

	public static boolean isDead() {
		// Death is reported only after the last hurt animation has finished playing.
		return health <= 0 && player.isAnimationDone();
	}

	public static boolean hasNoLives() {
		return lives <= 0;
	}


	public static void stop() {
	}


	public static void resetTimer() {
		// Restarting the timer at now keeps any gap before the next update, such as a pause, out
		// of playTime.
		timerStart = System.currentTimeMillis();
	}

	/**
	 * Integer division truncates toward zero, so v = 23 with tileWidth = 16 gives 16.
	 */
	public static int snapToGridX(int v) {
		return v / tileWidth * tileWidth;
	}

	public static int snapToGridY(int v) {
		return v / tileHeight * tileHeight;
	}

	public static int centerOnGridX(int v) {
		// Rounds to the nearest cell: with tileWidth = 16, v = 25 gives 32.
		return snapToGridX(v) + (v % tileWidth >= tileWidth / 2 ? tileWidth : 0);
	}

	public static int centerOnGridY(int v) {
		return snapToGridY(v) + (v % tileHeight >= tileHeight / 2 ? tileHeight : 0);
	}

}
