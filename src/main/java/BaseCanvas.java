import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas: full screen, with an offscreen image that the states draw into and that
 * each frame shows. It keeps the key and pointer state, reads the archives of the resources and
 * holds the save helpers.
 */
public class BaseCanvas extends Canvas {
	public static Graphics screenGraphics;
	public static int state = 0;
	public static BaseCanvas canvasInstance;
	public static Object owner;
	public static int pointerX = -1, pointerY = -1;
	public static boolean pointerReleased = false, pointerDragged = false;
	static int frameRate = 15;
	static int idleTimeout = 1000;
	static boolean loaded = false;
	private static int screenWidth = 352, screenHeight = 416;
	private static Image screen;
	// The key table: a bound code, its key id, and whether a repeat counts as a new press.
	private static int[] boundCodes = new int[32], boundIds = new int[32];
	private static boolean[] boundRepeats = new boolean[32];
	private static int boundCount = 0;
	// down: held on the device; fresh: pressed since the frame began; active: pressed and not
	// yet cleared; tapped: seen by this frame only, a release without a press (the touch
	// buttons) at once, a key released before any frame began after its press in the next one.
	private static boolean[] down = new boolean[32], fresh = new boolean[32], active = new boolean[32],
			tapped = new boolean[32], pending = new boolean[32];
	private static byte[] archive;
	private static int[] entryStarts;

	public BaseCanvas(Object owner, Object display) {
		BaseCanvas.owner = owner;
	}

	public static void setScreenWidth(int width) {
		screenWidth = width;
	}

	public static void setScreenHeight(int height) {
		screenHeight = height;
	}

	public static void setFrameRate(int rate) {
		frameRate = rate;
	}

	/** The time, in ms, between frames while the canvas is hidden. */
	public static void setIdleTimeout(int millis) {
		idleTimeout = millis;
	}

	public static void setLoaded(boolean value) {
		loaded = value;
	}

	public void initialize() {
		setFullScreenMode(true);
		screen = Image.createImage(screenWidth, screenHeight);
		screenGraphics = screen.getGraphics();
		canvasInstance = this;
	}

	public void resetCanvas() {
		state = 0;
		clearKeys();
		clearPointer();
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/** One frame of the game; the MIDlet's loop calls it at the frame rate. */
	public void paintFrame() {
	}

	/** Called when the canvas is shown again. */
	public void update() {
	}

	/** Called when the canvas is hidden. */
	public void onHide() {
	}

	protected void showNotify() {
		update();
	}

	protected void hideNotify() {
		clearPointer();
		onHide();
	}

	protected void paint(Graphics g) {
		g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Begins a frame: the keys tapped since the last one are seen by this one only. */
	public static synchronized void nextFrame() {
		for (int i = 0; i < tapped.length; i++) {
			tapped[i] = pending[i];
			pending[i] = false;
			fresh[i] = false;
		}
	}

	public static void bindKey(boolean repeat, int keyCode, int keyId) {
		boundCodes[boundCount] = keyCode;
		boundIds[boundCount] = keyId;
		boundRepeats[boundCount++] = repeat;
	}

	private static int binding(int keyCode) {
		for (int i = 0; i < boundCount; i++) {
			if (boundCodes[i] == keyCode) {
				return i;
			}
		}
		return -1;
	}

	public void keyPressed(int keyCode) {
		int b = binding(keyCode);
		if (b >= 0) {
			press(boundIds[b]);
		}
	}

	private static synchronized void press(int id) {
		down[id] = true;
		fresh[id] = true;
		active[id] = true;
	}

	public void keyRepeated(int keyCode) {
		int b = binding(keyCode);
		if (b >= 0 && boundRepeats[b]) {
			press(boundIds[b]);
		}
	}

	public void keyReleased(int keyCode) {
		int b = binding(keyCode);
		if (b >= 0) {
			release(boundIds[b]);
		}
	}

	private static synchronized void release(int id) {
		if (!down[id]) {
			tapped[id] = true;
		} else if (fresh[id]) {
			pending[id] = true;
		}
		down[id] = false;
		active[id] = false;
	}

	public static boolean isKeyPressed(int keyId) {
		return active[keyId] || tapped[keyId];
	}

	/** The id of a pressed key, or -1. */
	public static int getPressedKey() {
		for (int i = 0; i < active.length; i++) {
			if (isKeyPressed(i)) {
				return i;
			}
		}
		return -1;
	}

	public static boolean anyKeyPressed() {
		return getPressedKey() >= 0;
	}

	public static synchronized void clearKeys() {
		for (int i = 0; i < active.length; i++) {
			active[i] = false;
			tapped[i] = false;
			pending[i] = false;
			fresh[i] = false;
		}
	}

	protected void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerReleased = false;
		pointerDragged = false;
	}

	protected void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerDragged = true;
	}

	protected void pointerReleased(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerReleased = true;
	}

	public static void clearPointer() {
		pointerX = -1;
		pointerY = -1;
		pointerReleased = false;
		pointerDragged = false;
	}

	private static boolean pointerInside(int x, int y, int width, int height) {
		return pointerX >= x && pointerY >= y && pointerX < x + width && pointerY < y + height;
	}

	/** True while the pointer is held down inside the rectangle. */
	public static boolean isPointerIn(int x, int y, int width, int height) {
		return !pointerReleased && pointerInside(x, y, width, height);
	}

	public static boolean isPointerReleasedIn(int x, int y, int width, int height) {
		return pointerReleased && pointerInside(x, y, width, height);
	}

	public static boolean anyPointerPressed() {
		return pointerX >= 0;
	}

	/**
	 * Reads an archive resource: a count, the length of each entry, then the entries one after
	 * another.
	 */
	public static void openArchive(String path) {
		archive = readResource(path);
		int count = readShort(archive, 0);
		entryStarts = new int[count + 1];
		entryStarts[0] = 2 + 4 * count;
		for (int i = 0; i < count; i++) {
			entryStarts[i + 1] = entryStarts[i] + readInt(archive, 2 + 4 * i);
		}
	}

	public static byte[] readArchiveEntry(int entry) {
		byte[] data = new byte[entryStarts[entry + 1] - entryStarts[entry]];
		System.arraycopy(archive, entryStarts[entry], data, 0, data.length);
		return data;
	}

	public static void closeArchive() {
		archive = null;
		entryStarts = null;
	}

	/**
	 * Reads the sprite data: for each type its number, the length of its record and the record
	 * that Sprite reads.
	 */
	public static void loadData(String path) {
		byte[] data = readResource(path);
		for (int i = 0; i < data.length; ) {
			int type = readShort(data, i);
			byte[] record = new byte[readShort(data, i + 2)];
			System.arraycopy(data, i + 4, record, 0, record.length);
			Sprite.types[type] = record;
			i += 4 + record.length;
		}
	}

	static byte[] readResource(String path) {
		try {
			InputStream in = BaseCanvas.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception ex) {
			throw new RuntimeException("cannot read " + path);
		}
	}

	static int readShort(byte[] data, int offset) {
		return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
	}

	public static int readByte(byte[] data, int offset) {
		return data[offset];
	}

	public static int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	public static void writeByte(byte[] data, int offset, byte value) {
		data[offset] = value;
	}

	public static void writeInt(byte[] data, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			data[offset + i] = (byte) (value >> (24 - 8 * i));
		}
	}
}
