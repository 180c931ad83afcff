import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one PNG image. A sheet's data is the frame count, the x, y, width and height
 * of each frame (16-bit values), then the PNG.
 */
public class SpriteSheet {
	Image image;
	private Image[] cut;
	private int[] rects;
	private int padX, padY;

	public void load(byte[] data, int offset) {
		int count = data[offset] & 0xFF;
		rects = new int[count * 4];
		int p = offset + 1;
		for (int i = 0; i < rects.length; i++, p += 2) {
			rects[i] = BaseCanvas.readShort(data, p);
		}
		image = Image.createImage(data, p, data.length - p);
		cut = new Image[count];
	}

	public void prepare(int padX, int padY) {
		prepare(padX, padY, -1, 0);
	}

	/**
	 * Cuts frames first to last (-1: the last frame) out into images of their own, so that they
	 * draw without a region, and keeps padX x padY pixels around each cell.
	 */
	public void prepare(int padX, int padY, int last, int first) {
		this.padX = padX;
		this.padY = padY;
		if (last < 0) {
			last = cut.length - 1;
		}
		for (int f = first; f <= last; f++) {
			cut[f] = Image.createImage(image, rects[f * 4], rects[f * 4 + 1], rects[f * 4 + 2],
					rects[f * 4 + 3], 0);
		}
	}

	public int getFrameWidth(int frame) {
		return rects[frame * 4 + 2];
	}

	public int getFrameHeight(int frame) {
		return rects[frame * 4 + 3];
	}

	/** The grid step of a frame: its size and the padding that prepare keeps. */
	public int getCellWidth(int frame) {
		return getFrameWidth(frame) + padX;
	}

	public int getCellHeight(int frame) {
		return getFrameHeight(frame) + padY;
	}

	/** anchor is a Graphics anchor; 0 is top left. */
	public void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		if (cut[frame] != null) {
			g.drawImage(cut[frame], x, y, anchor);
		} else {
			g.drawRegion(image, rects[frame * 4], rects[frame * 4 + 1], rects[frame * 4 + 2],
					rects[frame * 4 + 3], 0, x, y, anchor);
		}
	}

	public void free() {
		image = null;
		cut = null;
	}
}
