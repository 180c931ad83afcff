import org.microemu.app.Headless;

/** Starts the game once in MicroEmulator's headless phone and drives it as a player would. */
public class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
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
			Thread.sleep(20);
		}
		return BaseCanvas.state == state;
	}

	/** Presses and releases a key, holding it for a frame or more. */
	static void press(int keyCode, long millis) throws InterruptedException {
		BeetleJuGoldMIDlet.canvas.keyPressed(keyCode);
		Thread.sleep(millis);
		BeetleJuGoldMIDlet.canvas.keyReleased(keyCode);
		Thread.sleep(150);
	}

	static void press(int keyCode) throws InterruptedException {
		press(keyCode, 150);
	}
}
