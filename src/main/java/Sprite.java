import javax.microedition.lcdui.Graphics;

/**
 * An on-screen thing built from a short[]: [0] type, [1] x, [2] y, [3] value, and for a plain
 * colour [4] width and [5] height. Its type's record in /0 gives its solidity (0 blocks, 1 can be
 * entered, 2 can be pushed), the entry of /1 that holds its sheet, its first animation (255: the
 * value), whether it expires when a once-only animation ends, and its animations: loops (-1
 * repeats), ticks a frame, frame count and frames.
 */
public class Sprite {
	/** Flag: a sprite placed on the screen, drawn at x, y whatever the view. */
	public static final int SCREEN = 0x100;
	static byte[][] types = new byte[1000][];
	private static SpriteSheet[] sheets = new SpriteSheet[32];
	private static final int[] H_ANCHORS = {Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT};
	private static final int[] V_ANCHORS = {Graphics.BOTTOM, Graphics.TOP, Graphics.VCENTER};

	public SpriteSheet sheet;
	public int x, y, drawX, drawY, originX, originY;
	public int type, value, solidity, facing, animation = -1;
	private byte[] record;
	private int[] animationStarts;
	private int firstAnimation, loops, played, frame, tick, flags, color = -1, width, height;
	private int anchor = Graphics.TOP | Graphics.LEFT;
	private boolean done;

	public Sprite(short[] data) {
		type = data[0];
		x = drawX = data[1];
		y = drawY = data[2];
		value = data.length > 3 ? data[3] : 0;
		if (data.length > 5) {
			width = data[4];
			height = data[5];
		}
		record = type >= 0 && type < types.length ? types[type] : null;
		if (record == null) {
			return;
		}
		solidity = record[0];
		int entry = record[1] & 0xFF;
		if (entry != 0xFF) {
			if (sheets[entry] == null || sheets[entry].image == null) {
				sheets[entry] = new SpriteSheet();
				BaseCanvas.openArchive("/1");
				sheets[entry].load(BaseCanvas.readArchiveEntry(entry), 0);
				BaseCanvas.closeArchive();
			}
			sheet = sheets[entry];
		}
		animationStarts = new int[record[4]];
		for (int i = 0, p = 5; i < animationStarts.length; i++) {
			animationStarts[i] = p;
			p += 3 + record[p + 2];
		}
		firstAnimation = (record[2] & 0xFF) == 0xFF ? value : record[2];
		setAnimation(firstAnimation);
	}

	private boolean hasAnimation() {
		return animationStarts != null && animation >= 0 && animation < animationStarts.length
				&& record[animationStarts[animation] + 2] > 0;
	}

	/** Plays animation n as often as its record says. */
	public void setAnimation(int n) {
		int loops = -1;
		if (animationStarts != null && n >= 0 && n < animationStarts.length) {
			loops = record[animationStarts[n]];
		}
		setAnimation(n, loops);
	}

	/** Plays animation n loops times (-1: for ever); asked again, the same one is not restarted. */
	public void setAnimation(int n, int loops) {
		if (n == animation && loops == this.loops) {
			return;
		}
		animation = n;
		this.loops = loops;
		frame = 0;
		tick = 0;
		played = 0;
		done = false;
	}

	public boolean isAnimationDone() {
		return done;
	}

	public boolean isAnimating() {
		return hasAnimation() && !done;
	}

	public boolean isExpired() {
		return record != null && record[3] != 0 && done;
	}

	/** Sets the facing of a move left (2) or right (3); drawX and drawY follow x and y in update. */
	public void startMove(int direction) {
		if (direction == 2 || direction == 3) {
			facing = direction;
		}
	}

	public void setFlag(int flag) {
		flags |= flag;
	}

	/** horizontal: 0 left, 1 centre, 2 right; vertical: 0 bottom, 1 top, 2 centre. */
	public void setAlign(int horizontal, int vertical) {
		anchor = H_ANCHORS[horizontal] | V_ANCHORS[vertical];
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** Steps from toward to; with no step (no level loaded yet) it is there at once. */
	private static int toward(int from, int to, int step) {
		if (step == 0) {
			return to;
		}
		if (from < to) {
			return Math.min(from + step, to);
		}
		return Math.max(from - step, to);
	}

	public void update() {
		drawX = toward(drawX, x, LevelManager.moveStep);
		drawY = toward(drawY, y, LevelManager.moveStep);
		// A once-only animation that ended on the last update gives way to the first animation.
		if (done) {
			animation = -1;
			setAnimation(firstAnimation);
		}
		if (!isAnimating()) {
			return;
		}
		int start = animationStarts[animation];
		if (++tick < record[start + 1]) {
			return;
		}
		tick = 0;
		if (++frame < record[start + 2]) {
			return;
		}
		if (loops == -1 || ++played < loops) {
			frame = 0;
		} else {
			frame--;
			done = true;
		}
	}

	/** Draws the sprite less the view's position; a plain colour fills its size from the corner. */
	public void draw(Graphics g, int viewX, int viewY) {
		if (color >= 0) {
			g.setColor(color);
			g.fillRect(0, 0, width, height);
			return;
		}
		if (sheet == null) {
			return;
		}
		int f = hasAnimation() ? record[animationStarts[animation] + 3 + frame] : 0;
		if ((flags & SCREEN) != 0) {
			sheet.drawFrame(g, f, x, y, anchor);
		} else {
			sheet.drawFrame(g, f, drawX - viewX, drawY - viewY, anchor);
		}
	}
}
