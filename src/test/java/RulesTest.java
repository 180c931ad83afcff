/*
 * Checks rules of play by loading levels and stepping LevelManager.update by hand. Setup starts
 * the game, waits for state 1, then sets state 12 so the running frames leave the level alone.
 * load calls goToLevel and loadPart for parts 0 to 9, release also clears queued key taps, and at
 * places a type 103 sprite on a grid cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of play, on levels loaded as the loading screen loads them. */
public class RulesTest {

	@BeforeClass
	public static void leaveTheLevelsToTheTests() throws Exception {
		Phone.start();
		assertTrue(Phone.waitFor(1, 15000));
		// A state with no screen: the game's frames no longer touch the level.
		BaseCanvas.state = 12;
	}

	private static void load(int level) {
		LevelManager.goToLevel(level);
		for (int part = 0; part < 10; part++) {
			LevelManager.loadPart(part);
		}
	}

	/** Lets a key go, and the frame loop with it: no tap of it is left for later updates. */
	private static void release(int keyCode) {
		BeetleJuGoldMIDlet.canvas.keyReleased(keyCode);
		BaseCanvas.clearKeys();
	}

	private static Sprite at(int column, int row) {
		return new Sprite(new short[]{103, (short) (column * LevelManager.tileWidth),
				(short) (row * LevelManager.tileHeight), 0});
	}

	@Test
	public void everyLevelLoadsWithAPlayerAndKeysAndTogetherTheyHoldEveryActor() {
		// Used as a set: it gathers every actor type met across all levels, with type 132 split by
		// animation, plus each background index, and every expected entry must turn up somewhere.
		Hashtable met = new Hashtable();
		for (int level = 0; level < LevelManager.mapPaths.length; level++) {
			load(level);
			assertNotNull(LevelManager.player);
			assertTrue(LevelManager.totalKeys > 0);
			for (int i = 0; i < LevelManager.actorCount; i++) {
				Sprite actor = LevelManager.actors[i];
				met.put(actor.type + (actor.type == 132 ? "/" + actor.animation : ""), "");
			}
			met.put("background " + LevelManager.backgroundIndex, "");
		}
		String[] all = {"103", "110", "112", "115", "126", "127", "128", "129", "130", "131", "133",
				"134", "132/1", "132/2", "132/3", "132/4", "132/5", "132/6", "background 0",
				"background 1", "background 2"};
		for (int i = 0; i < all.length; i++) {
			assertTrue(all[i], met.containsKey(all[i]));
		}
	}

	@Test
	public void tilesBlockAndActorsAreFoundInAllFourDirections() {
		load(0);
		Sprite gem = at(1, 17);
		// Cell (0,17) of layer 0 is empty and cell (1,16) holds 255, so findBlocker reports type
		// 999 in directions 2 and 1, nothing in 0, and the player in 3.
		assertEquals(0, Effects.getTile(0, 0, 17));
		assertEquals(255, Effects.getTile(0, 1, 16));
		assertEquals(999, LevelManager.findBlocker(gem, 2).type);
		assertEquals(999, LevelManager.findBlocker(gem, 1).type);
		assertNull(LevelManager.findBlocker(gem, 0));
		assertEquals(LevelManager.player, LevelManager.findBlocker(gem, 3));
	}

	@Test
	public void aMoveEndsOnTheNextCell() {
		load(0);
		int x = LevelManager.player.x;
		// One update with RIGHT held starts a move; after release, ten more updates finish it
		// exactly one tile on, with drawX caught up to x.
		BeetleJuGoldMIDlet.canvas.keyPressed(Phone.RIGHT);
		LevelManager.update();
		release(Phone.RIGHT);
		for (int i = 0; i < 10; i++) {
			LevelManager.update();
		}
		assertEquals(x + LevelManager.tileWidth, LevelManager.player.x);
		assertEquals(LevelManager.player.x, LevelManager.player.drawX);
	}

	@Test
	public void aGemIsCollectedAndARockIsPushedAlong() {
		load(0);
		Sprite player = LevelManager.player;
		int row = player.y / LevelManager.tileHeight, column = player.x / LevelManager.tileWidth;
		// A gem goes right of the player and a type 127 rock two cells beyond, in slots past
		// actorCount. After eight updates the gem has given 100 points and the rock has not moved;
		// twelve more push the rock one cell on.
		LevelManager.actors[LevelManager.actorCount] = at(column + 1, row);
		Sprite rock = new Sprite(new short[]{127, (short) ((column + 3) * LevelManager.tileWidth),
				(short) player.y, 0});
		LevelManager.actors[LevelManager.actorCount + 1] = rock;
		BeetleJuGoldMIDlet.canvas.keyPressed(Phone.RIGHT);
		for (int i = 0; i < 8; i++) {
			LevelManager.update();
		}
		assertEquals(100, LevelManager.score);
		assertEquals((column + 3) * LevelManager.tileWidth, rock.x);
		for (int i = 0; i < 12; i++) {
			LevelManager.update();
		}
		release(Phone.RIGHT);
		assertEquals((column + 3) * LevelManager.tileWidth, player.x);
		assertEquals((column + 4) * LevelManager.tileWidth, rock.x);
	}

	@Test
	public void aOnceOnlyAnimationEndsAndARepeatingOneDoesNot() {
		Sprite blast = new Sprite(new short[]{117, 0, 0, 0});
		Sprite gem = new Sprite(new short[]{103, 0, 0, 0});
		boolean ended = false;
		for (int i = 0; i < 50; i++) {
			blast.update();
			gem.update();
			ended |= blast.isAnimationDone();
			assertFalse(gem.isAnimationDone());
		}
		assertTrue(ended);
	}

	@Test
	public void aBombLaidByFireExpiresIntoNineExplosionsThatHurtThePlayer() {
		load(0);
		// One update with fire lays a bomb and leaves ammo at 3; when the bomb is gone there are
		// nine explosions, and after they end health is 2.
		BeetleJuGoldMIDlet.canvas.keyPressed(Phone.FIRE);
		LevelManager.update();
		release(Phone.FIRE);
		assertEquals(1, LevelManager.bombs.size());
		assertEquals(3, LevelManager.ammo);
		for (int i = 0; i < 100 && LevelManager.bombs.size() > 0; i++) {
			LevelManager.update();
		}
		assertEquals(9, LevelManager.explosions.size());
		for (int i = 0; i < 100 && LevelManager.explosions.size() > 0; i++) {
			LevelManager.update();
		}
		assertEquals(2, LevelManager.health);
	}

	@Test
	public void theViewFollowsThePlayerButStaysInsideTheMap() {
		load(0);
		for (int i = 0; i < 50; i++) {
			// Repeated setView calls let the view settle: it stops at the map's left and bottom
			// for the player, and at its right and top for the far corner, with 352 by 416 as the
			// view size.
			LevelManager.setView(LevelManager.player);
		}
		assertEquals(0, LevelManager.viewX);
		assertEquals(Effects.getLayerHeight(0) - 416, LevelManager.viewY);
		Sprite corner = at(22, 1);
		for (int i = 0; i < 50; i++) {
			LevelManager.setView(corner);
		}
		assertEquals(Effects.getLayerWidth(0) - 352, LevelManager.viewX);
		assertEquals(0, LevelManager.viewY);
	}

	@Test
	public void aLongTextWrapsWithinItsWidthAndKeepsItsBreaks() {
		Font font = Font.getDefaultFont();
		// wrap must keep every line within 120 pixels of the default font and turn the double
		// newline into an empty line.
		String[] lines = TextRenderer.wrap("Gems give 100 points, each delivered key 110.\n\nPush blocks sideways.",
				120, font);
		assertTrue(lines.length > 3);
		boolean blank = false;
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= 120);
			blank |= lines[i].length() == 0;
		}
		assertTrue(blank);
	}
}
