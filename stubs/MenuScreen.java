import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside in-game promotion ("more games") service. The service is not part of
 * this project, so this answers that it is not enabled and the game keeps its own menus.
 */
public class MenuScreen {
	public static void init(Object midlet, Panel panel, int width, int height, boolean touch) {
	}

	public static boolean isEnabled() {
		return false;
	}

	public static int getMode() {
		return 0;
	}

	public static int getPage() {
		return 0;
	}

	public static void setLanguage(String code) {
	}

	public static void open() {
	}

	public static void update() {
	}

	public static void draw(Graphics g) {
	}

	public static void pause() {
	}
}
