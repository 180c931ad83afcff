/*
 * Runs one menu at a time from static fields that setup fills and that update and draw share, so
 * both do nothing until setup has given it ids. Each frame, update moves the selection with the
 * keys, turns a tap on an item or fire into a confirm, and then calls the handler of the current
 * BaseCanvas.state. draw paints either the backdrop colour or the stopped game, then the items
 * stacked in the middle of the box, with the selected one in its own colour.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The menu list of states 1, 2, 4, 6, 8, 13, 15, 16 and 17: one item a text id. Up and down
 * move the selection; fire, a tap on an item or confirmPressed calls the state's handler in
 * GameScreen.
 */
public class Backdrop {
	private static final int BACKGROUND = 0x102040, ITEM = 0x305080, SELECTED = 0xC08020;
	public static int selectedIndex = 0;
	public static boolean confirmPressed = false;
	/** Set when the menu must be drawn again. */
	public static boolean dirty = false;
	private static int[] ids;
	private static int x, y, width, height;
	private static boolean overGame;

	/** overGame: the menu is drawn over the stopped game, which is drawn beneath its items. */
	public static void setup(int x, int y, int width, int height, int[] ids, boolean overGame) {
		Backdrop.x = x;
		Backdrop.y = y;
		Backdrop.width = width;
		Backdrop.height = height;
		Backdrop.ids = ids;
		Backdrop.overGame = overGame;
		selectedIndex = 0;
		confirmPressed = false;
		dirty = true;
	}

	public static void reset() {
		ids = null;
		selectedIndex = 0;
		confirmPressed = false;
	}

	private static int itemHeight() {
		TextRenderer.setFont(1);
		return TextRenderer.getLineHeight() + 16;
	}

	private static int itemTop(int item) {
		// Centres the item stack in the box. For example, with a height of 200 and 3 items of 40
		// each, item 0 starts at y + 40 and item 1 at y + 80.
		return y + (height - ids.length * itemHeight()) / 2 + item * itemHeight();
	}

	public static void update() {
		if (ids == null) {
			return;
		}
		if (GameScreen.isUpPressed() || GameScreen.isDownPressed()) {
			// Adding length - 1 steps back one place modulo the count. With 3 items, up from 0
			// gives (0 + 2) % 3 = 2, and down from 2 gives 0.
			selectedIndex = (selectedIndex + (GameScreen.isUpPressed() ? ids.length - 1 : 1))
					% ids.length;
			dirty = true;
			// Clearing the keys makes one press move the selection by one step.
			BaseCanvas.clearKeys();
		} else if (GameScreen.isFirePressed()) {
			confirmPressed = true;
		}
		for (int i = 0; i < ids.length; i++) {
			// The tap area matches the drawn item, the middle two thirds of the width, but it uses
			// the full item height, including the 6-pixel gap.
			if (BaseCanvas.isPointerReleasedIn(x + width / 6, itemTop(i), width * 2 / 3, itemHeight())) {
				selectedIndex = i;
				confirmPressed = true;
				BaseCanvas.clearPointer();
			}
		}
		if (!confirmPressed) {
			return;
		}
		// The confirm is consumed here, so it fires the handler only once.
		confirmPressed = false;
		BaseCanvas.clearKeys();
		// A state with no case here confirms nothing.
		switch (BaseCanvas.state) {
			case 1:
				GameScreen.selectLanguage();
				break;
			case 2:
				GameScreen.selectSoundOption();
				break;
			case 4:
				GameScreen.selectMainOption();
				break;
			case 6:
				GameScreen.selectSettingsOption();
				break;
			case 8:
				GameScreen.selectPauseOption();
				break;
			case 13:
				GameScreen.selectResume();
				break;
			case 15:
				GameScreen.selectExitOption();
				break;
			case 16:
				GameScreen.selectNewGameOption();
				break;
			case 17:
				GameScreen.selectEndOption();
				break;
		}
	}

	public static void draw(Graphics g) {
		if (ids == null) {
			return;
		}
		g.setClip(0, 0, 352, 416);
		if (overGame) {
			LevelManager.render(g, false);
		} else {
			g.setColor(BACKGROUND);
			g.fillRect(x, y, width, height);
		}
		int itemHeight = itemHeight();
		for (int i = 0; i < ids.length; i++) {
			g.setColor(i == selectedIndex ? SELECTED : ITEM);
			// Drawing each item 6 pixels short of its slot leaves a gap between items.
			g.fillRect(x + width / 6, itemTop(i), width * 2 / 3, itemHeight - 6);
			TextRenderer.drawTextLine(g, TextRenderer.getText(ids[i]), width * 2 / 3, x + width / 2,
					itemTop(i) + (itemHeight - 6) / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		dirty = false;
	}
}
