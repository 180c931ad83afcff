/*
 * Creates the game screen once, shows it, and runs its frame loop on a thread of its own until
 * BaseCanvas.state becomes -1, then ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: creates the game's screen, shows it and runs its frames until the game ends. */
public class BeetleJuGoldMIDlet extends MIDlet implements Runnable {
	public static BeetleJuGoldMIDlet instance;
	public static GameScreen canvas;

	protected void startApp() {
		// A later startApp, after a pause, returns here without making a second screen or thread.
		if (canvas != null) {
			return;
		}
		instance = this;
		Display display = Display.getDisplay(this);
		canvas = new GameScreen(this, display);
		canvas.initialize();
		display.setCurrent(canvas);
		new Thread(this).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void run() {
		while (BaseCanvas.state != -1) {
			long start = System.currentTimeMillis();
			BaseCanvas.nextFrame();
			canvas.paintFrame();
			canvas.repaint();
			canvas.serviceRepaints();
			// At a frame rate of 15 the frame is 66 ms, so a frame that took 20 ms sleeps 46 ms.
			// The sleep is at least 1 ms even when the frame overran.
			long frame = canvas.isShown() ? 1000 / BaseCanvas.frameRate : BaseCanvas.idleTimeout;
			long wait = frame - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException ex) {
			}
		}
		notifyDestroyed();
	}
}
