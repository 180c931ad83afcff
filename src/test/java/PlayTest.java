/*
 * Plays a game from the main menu in name order, each test going on from the state the last one
 * left. Tests press keys or touch the canvas, poll BaseCanvas.state, and read or set
 * LevelManager's static fields. Losses are forced by setting health to zero and player animation 3
 * rather than played out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game played from the main menu; each test goes on from the one before. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/**
	 * Player x at the start of level 1, recorded in test b and expected again in test d after a
	 * lost life.
	 */
	private static int startX;

	@Test
	public void a_newGameLoadsTheFirstLevelThroughTheCurtain() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(13, 1000));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(9, 1000));
		assertTrue(Phone.waitFor(18, 5000));
		assertEquals(0, LevelManager.currentLevelID);
		assertNotNull(LevelManager.player);
		assertEquals(1, LevelManager.totalKeys);
		assertEquals(8, LevelManager.lives);
		assertTrue(Phone.waitFor(10, 5000));
	}

	@Test
	public void b_deliveringTheKeysWinsAndTheNextLevelIsSaved() throws Exception {
		// RIGHT is held for up to five seconds until every key is collected; the score must then
		// be exactly 110.
		BeetleJuGoldMIDlet.canvas.keyPressed(Phone.RIGHT);
		for (int i = 0; i < 100 && !LevelManager.hasCollectedAllKeys(); i++) {
			Thread.sleep(50);
		}
		BeetleJuGoldMIDlet.canvas.keyReleased(Phone.RIGHT);
		assertEquals(110, LevelManager.score);
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Phone.waitFor(19, 1000));
		assertTrue(Phone.waitFor(10, 10000));
		assertEquals(1, LevelManager.currentLevelID);
		assertEquals(110, LevelManager.baseScore);
		startX = LevelManager.player.x;
		// Loading the saved state must show stage 1, so winning the level saved the next one.
		GameScreen.persistState(false);
		assertEquals(1, GameScreen.savedStage);
	}

	@Test
	public void c_a_pauseHelpAndContinueKeepTheLevel() throws Exception {
		Phone.press(Phone.RIGHT, 300);
		int x = LevelManager.player.x;
		int wall = Phone.pixel(2, 100);
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Phone.waitFor(8, 1000));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(7, 1000));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.waitFor(8, 1000));
		// The same left-edge pixel after help shows the level redrawn unchanged, and fire resumes
		// with the player where it stopped.
		assertEquals(wall, Phone.pixel(2, 100));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(10, 1000));
		assertEquals(x, LevelManager.player.x);
		assertEquals(1, LevelManager.currentLevelID);
	}

	@Test
	public void c_touchMovesThePlayerAndTheLeftButtonPauses() throws Exception {
		int x = LevelManager.player.x;
		// A 300 ms touch right of the player moves it right; a tap at the bottom-left pauses into
		// state 8.
		BeetleJuGoldMIDlet.canvas.pointerPressed(300, 200);
		Thread.sleep(300);
		BeetleJuGoldMIDlet.canvas.pointerReleased(300, 200);
		Thread.sleep(300);
		assertTrue(LevelManager.player.x > x);
		BeetleJuGoldMIDlet.canvas.pointerPressed(10, 410);
		BeetleJuGoldMIDlet.canvas.pointerReleased(10, 410);
		assertTrue(Phone.waitFor(8, 1000));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(10, 1000));
	}

	@Test
	public void d_aLostLevelRestartsWithOneLifeLess() throws Exception {
		// Shifting the player one tile checks that the restart puts it back at startX; lives drop
		// to 7 and health returns to 3.
		LevelManager.player.x += LevelManager.tileWidth;
		LevelManager.health = 0;
		LevelManager.player.setAnimation(3, 1);
		assertTrue(Phone.waitFor(19, 5000));
		assertTrue(Phone.waitFor(10, 8000));
		assertEquals(7, LevelManager.lives);
		assertEquals(3, LevelManager.health);
		assertEquals(startX, LevelManager.player.x);
	}

	@Test
	public void e_noLivesLeftEndsInTheGameOverScreenThenTheMenu() throws Exception {
		LevelManager.lives = 0;
		LevelManager.health = 0;
		LevelManager.player.setAnimation(3, 1);
		assertTrue(Phone.waitFor(20, 8000));
		// Waits up to five seconds for introEffect to exist and finish before the left soft key
		// returns to the main menu.
		for (int i = 0; i < 100 && (GameScreen.introEffect == null || !GameScreen.introEffect.isFinished()); i++) {
			Thread.sleep(50);
		}
		assertTrue(GameScreen.introEffect.isFinished());
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Phone.waitFor(4, 1000));
	}

	@Test
	public void f_continueResumesTheSavedLevel() throws Exception {
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(13, 1000));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(10, 10000));
		assertEquals(1, LevelManager.currentLevelID);
	}
}
