/*
 * Walks a newly started game through its menus in one run: the name order fixed on the class makes
 * each test begin in the state the one before left, so none can run alone. Each step presses keys
 * through Phone, then polls BaseCanvas.state with Phone.waitFor and asserts the state number
 * reached, while text is read from TextRenderer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, in the order a new player meets them; each test goes on from the one before. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

	@Test
	public void a_startReachesTheLanguageChoiceWhenNothingIsSaved() throws Exception {
		Phone.start();
		assertTrue(Phone.waitFor(0, 2000));
		// Polls for up to two seconds (40 tries of 50 ms) until the top-left pixel is opaque
		// white, without asserting it; a point near the middle must then not be white.
		for (int i = 0; i < 40 && Phone.pixel(5, 5) != 0xFFFFFFFF; i++) {
			Thread.sleep(50);
		}
		assertTrue(Phone.pixel(150, 150) != 0xFFFFFFFF);
		// The game must pass state 9 and settle in state 1, the state in which Phone.toMainMenu
		// makes its language choice.
		assertTrue(Phone.waitFor(9, 5000));
		assertTrue(Phone.waitFor(1, 10000));
	}

	@Test
	public void b_choosingALanguageSwitchesTheWordsAndIsSaved() throws Exception {
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(2, 1000));
		assertEquals("Jouer", TextRenderer.getText(15));
		// With false, persistState replaces the 0 set here with the stored 2, which shows the
		// choice was saved.
		GameScreen.languageIndex = 0;
		GameScreen.persistState(false);
		assertEquals(2, GameScreen.languageIndex);
	}

	@Test
	public void c_soundQuestionThenTitleThenMainMenu() throws Exception {
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(3, 1000));
		assertTrue(!GameScreen.soundEnabled);
		Phone.press(Phone.UP);
		assertTrue(Phone.waitFor(4, 1000));
	}

	@Test
	public void d_playOpensThePlayMenuAndTheRightSoftKeyComesBack() throws Exception {
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(13, 1000));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.waitFor(4, 1000));
	}

	@Test
	public void e_settingsChangeTheLanguageAndReturnThere() throws Exception {
		// The second settings entry reopens the language list, and one step down picks English as
		// in Phone.toMainMenu, so text 20 reads "Settings" again.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(6, 1000));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(1, 1000));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(6, 1000));
		assertEquals("Settings", TextRenderer.getText(20));
	}

	@Test
	public void f_aboutShowsTheVersionOfTheJad() throws Exception {
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(11, 1000));
		// Lines are joined with spaces so the version is found even when wrapping splits it at a
		// space.
		String all = "";
		for (int i = 0; i < TextRenderer.scrollLines.length; i++) {
			all += TextRenderer.scrollLines[i] + " ";
		}
		assertTrue(all, all.indexOf("Version 1.0.0") >= 0);
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.waitFor(6, 1000));
	}

	@Test
	public void g_soundIsToggledInSettings() throws Exception {
		Phone.press(Phone.FIRE);
		assertTrue(GameScreen.soundEnabled);
		Phone.press(Phone.FIRE);
		assertTrue(!GameScreen.soundEnabled);
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.waitFor(4, 1000));
	}

	@Test
	public void gh_aStrayTapIsForgottenWhileTheGameIsHidden() throws Exception {
		// A tap, then 1.5 s behind a plain Form and 1.2 s back on the canvas, must leave the state
		// at 4: the tap is not acted on afterwards.
		BeetleJuGoldMIDlet.canvas.pointerPressed(5, 5);
		BeetleJuGoldMIDlet.canvas.pointerReleased(5, 5);
		Display display = Display.getDisplay(BeetleJuGoldMIDlet.instance);
		display.setCurrent(new Form("call"));
		Thread.sleep(1500);
		display.setCurrent(BeetleJuGoldMIDlet.canvas);
		Thread.sleep(1200);
		assertEquals(4, BaseCanvas.state);
	}

	@Test
	public void h_exitAsksAndYesEndsTheGame() throws Exception {
		// The first answer in state 15 returns to 4; the second, one step down, sets state -1.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(15, 1000));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(4, 1000));
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(15, 1000));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(-1, 1000));
	}
}
