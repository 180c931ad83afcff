import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the game once in MicroEmulator's headless phone and drives it as a player would. */
public class Phone {
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	private static boolean started;

	static synchronized void start() {
		if (!started) {
			started = true;
			Headless.main(new String[]{"--propertiesjad", "game.jad", "--appclassloader", "system",
					"BeetleJuGoldMIDlet"});
		}
	}

	static boolean waitFor(int state, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (BaseCanvas.state != state && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return BaseCanvas.state == state;
	}

	/** A pixel of what the canvas shows. */
	static int pixel(int x, int y) {
		Image shown = Image.createImage(352, 416);
		BeetleJuGoldMIDlet.canvas.paint(shown.getGraphics());
		int[] rgb = new int[1];
		shown.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	/** Holds a key for a while, then lets it go. */
	static void press(int keyCode, long millis) throws InterruptedException {
		BeetleJuGoldMIDlet.canvas.keyPressed(keyCode);
		Thread.sleep(millis);
		BeetleJuGoldMIDlet.canvas.keyReleased(keyCode);
		Thread.sleep(150);
	}

	static void press(int keyCode) throws InterruptedException {
		press(keyCode, 30);
	}

	/** Starts the game and answers the first questions: English, no sound, the title. */
	static void toMainMenu() throws InterruptedException {
		start();
		if (!waitFor(1, 15000)) {
			throw new AssertionError("no language choice");
		}
		press(DOWN);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		if (!waitFor(4, 2000)) {
			throw new AssertionError("no main menu");
		}
	}
}
