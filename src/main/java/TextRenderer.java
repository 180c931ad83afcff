import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's words and pictures: fonts 0 to 3, the texts of the chosen language, wrapped
 * drawing, images from archives, and the scrolling text of Help and About.
 */
public class TextRenderer {
	private static final boolean DEBUG = false;
	private static final int TEXT_COLOR = 0xFFFFFF;
	/** Fonts 0 body, 1 menu items, 2 the HUD, 3 titles. */
	private static final int[] FONT_STYLES = {Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD,
			Font.STYLE_BOLD};
	private static final int[] FONT_SIZES = {Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_SMALL,
			Font.SIZE_LARGE};
	public static String[] texts = new String[50];
	private static boolean textLoaded = false;
	private static Font[] fonts = new Font[4];
	private static Font font = Font.getDefaultFont();
	private static int padding = 0, shadowColor = -1, shadowOffset = 0;
	private static Hashtable images = new Hashtable();
	static String[] scrollLines;
	private static int scrollHeight, scrollOffset;

	public static boolean isFontLoaded(int id) {
		return fonts[id] != null;
	}

	public static void loadFont(int id) {
		fonts[id] = Font.getFont(Font.FACE_PROPORTIONAL, FONT_STYLES[id], FONT_SIZES[id]);
	}

	public static void setFont(int id) {
		font = fonts[id] != null ? fonts[id] : Font.getDefaultFont();
	}

	public static int getLineHeight() {
		return font.getHeight() + 2;
	}

	public static int getFontHeight(int id) {
		return (fonts[id] != null ? fonts[id] : Font.getDefaultFont()).getHeight();
	}

	/**
	 * Reads the texts of a language, in languageCode's order: one "id=text" a line, where "\n"
	 * breaks the line.
	 */
	public static void loadLanguage(int language) {
		String all;
		try {
			all = new String(BaseCanvas.readResource("/texts/" + GameScreen.languageCode(language)
					+ ".txt"), "UTF-8");
		} catch (java.io.UnsupportedEncodingException ex) {
			return;
		}
		texts = new String[texts.length];
		for (int start = 0, end; start < all.length(); start = end + 1) {
			end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			String line = all.substring(start, end);
			int equals = line.indexOf('=');
			if (equals > 0) {
				texts[Integer.parseInt(line.substring(0, equals).trim())] =
						replace(line.substring(equals + 1).trim(), "\\n", "\n");
			}
		}
		textLoaded = true;
	}

	public static boolean isTextLoaded() {
		return textLoaded;
	}

	public static String getText(int id) {
		return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
	}

	/** Sets the margin that wrapped text keeps inside its width, and a shadow (-1: none). */
	public static void configureLayer(int margin, int shadowColor, int shadowOffset) {
		padding = margin;
		TextRenderer.shadowColor = shadowColor;
		TextRenderer.shadowOffset = shadowOffset;
	}

	/** Splits text into lines no wider than width in font f, at spaces and at '\n'. */
	static String[] wrap(String text, int width, Font f) {
		Vector lines = new Vector();
		for (int start = 0, end; start <= text.length(); start = end + 1) {
			end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String rest = text.substring(start, end);
			while (f.stringWidth(rest) > width) {
				int cut = rest.length();
				while (cut > 0 && f.substringWidth(rest, 0, cut) > width) {
					cut = rest.lastIndexOf(' ', cut - 1);
				}
				if (cut <= 0) {
					cut = Math.max(1, rest.indexOf(' ') > 0 ? rest.indexOf(' ') : rest.length());
				}
				lines.addElement(rest.substring(0, cut));
				rest = rest.substring(cut).trim();
			}
			lines.addElement(rest);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Draws text wrapped to width; anchor places the block at x, y as a Graphics anchor does. */
	public static void drawWrapped(String text, Graphics g, int width, int x, int y, int anchor) {
		String[] lines = wrap(text, width - 2 * padding, font);
		int height = lines.length * getLineHeight();
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		if (horizontal == Graphics.LEFT || horizontal == 0) {
			x += padding;
		}
		for (int i = 0; i < lines.length; i++) {
			drawTextLine(g, lines[i], width, x, y + i * getLineHeight(), horizontal | Graphics.TOP);
		}
	}

	public static void drawText(String text, Graphics g, int width, int x, int y, int anchor) {
		drawTextLine(g, text, width, x, y, anchor);
	}

	/** Draws one line, cut off at the width it is laid in; VCENTER centres it on y. */
	public static void drawTextLine(Graphics g, String text, int width, int x, int y, int anchor) {
		int left = x;
		if ((anchor & Graphics.HCENTER) != 0) {
			left = x - width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			left = x - width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= font.getHeight() / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= font.getHeight();
		}
		anchor = (anchor & (Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;
		if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) == 0) {
			anchor |= Graphics.LEFT;
		}
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g
				.getClipHeight();
		g.clipRect(left, y - shadowOffset, width, font.getHeight() + 2 * shadowOffset);
		g.setFont(font);
		if (shadowColor >= 0) {
			g.setColor(shadowColor);
			g.drawString(text, x + shadowOffset, y + shadowOffset, anchor);
		}
		g.setColor(TEXT_COLOR);
		g.drawString(text, x, y, anchor);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** Asks the device to show that area of the screen again. */
	public static void drawBackground(Graphics g, int x, int y, int width, int height) {
		BaseCanvas.canvasInstance.repaint(x, y, width, height);
	}

	/** Reads a PNG entry of an archive; it is kept until releaseImages. */
	public static Image loadImage(String path, int entry) {
		String key = path + "#" + entry;
		Image image = (Image) images.get(key);
		if (image == null) {
			BaseCanvas.openArchive(path);
			byte[] data = BaseCanvas.readArchiveEntry(entry);
			BaseCanvas.closeArchive();
			image = Image.createImage(data, 0, data.length);
			images.put(key, image);
		}
		return image;
	}

	public static void releaseImages() {
		images.clear();
	}

	/** Sets the text that scrolls in a box of the given height, in font 0. */
	public static void setScrollText(String text, int height) {
		scrollLines = wrap(text, 352 - 2 * padding - 20, fonts[0] != null ? fonts[0] : font);
		scrollHeight = height;
		scrollOffset = 0;
	}

	public static boolean hasScrollText() {
		return scrollLines != null;
	}

	/** Sets the scroll text from text when none is set. */
	public static void updateScrollText(String text) {
		if (scrollLines == null) {
			setScrollText(text, scrollHeight);
		}
	}

	/**
	 * Scrolls the text with up and down and draws it in its box, centred on the screen, over the
	 * given frame of a full-screen sheet.
	 */
	public static void drawScrollText(Graphics g, SpriteSheet background, int frame) {
		int lineHeight = getLineHeight();
		int max = Math.max(0, scrollLines.length * lineHeight - scrollHeight);
		if (GameScreen.isUpPressed()) {
			scrollOffset = Math.max(0, scrollOffset - 4);
		} else if (GameScreen.isDownPressed()) {
			scrollOffset = Math.min(max, scrollOffset + 4);
		}
		int top = (416 - scrollHeight) / 2;
		g.setClip(0, top, 352, scrollHeight);
		background.drawFrame(g, frame, 0, 0, 0);
		for (int i = 0; i < scrollLines.length; i++) {
			drawTextLine(g, scrollLines[i], 352, 176, top - scrollOffset + i * lineHeight,
					Graphics.HCENTER | Graphics.TOP);
		}
		g.setClip(0, 0, 352, 416);
	}

	public static void clearScrollText() {
		scrollLines = null;
	}

	public static String replace(String text, String from, String to) {
		StringBuffer result = new StringBuffer();
		int start = 0;
		for (int at; (at = text.indexOf(from, start)) >= 0; start = at + from.length()) {
			result.append(text.substring(start, at)).append(to);
		}
		return result.append(text.substring(start)).toString();
	}

	/** The smallest rectangle {x1, y1, x2, y2} that holds both. */
	public static int[] mergeRect(int[] a, int[] b) {
		return new int[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]),
				Math.max(a[3], b[3])};
	}

	public static void debug(String message) {
		if (DEBUG) {
			System.out.println(message);
		}
	}

	/** True while that canvas is the one shown. */
	public static boolean isActive(Displayable canvas) {
		return canvas != null && canvas.isShown();
	}
}
