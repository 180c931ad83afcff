import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The tile layer of a level, the sounds, and, as an instance, a sheet's frames played at a point
 * of the screen (the effect of state 20).
 */
public class Effects {
	private static final int LAYERS = 1;
	/** Advances of the instance effect that each frame is shown. */
	private static final int FRAME_ADVANCES = 8;
	private static int viewWidth, viewHeight, cellWidth, cellHeight, ticks;
	private static byte[][] tiles = new byte[LAYERS][], animations = new byte[LAYERS][];
	private static SpriteSheet[] tileSheets = new SpriteSheet[LAYERS];
	private static int[] columns = new int[LAYERS], rows = new int[LAYERS], fills = new int[LAYERS],
			frameTicks = new int[LAYERS], layerX = new int[LAYERS], layerY = new int[LAYERS];
	private static byte[][] sounds;
	private static Player[] channels;
	private static int[] priorities;

	private SpriteSheet sheet;
	private int x, y, lastFrame, loops, played, advances;

	public static void init(int viewWidth, int viewHeight, int cellWidth, int cellHeight) {
		Effects.viewWidth = viewWidth;
		Effects.viewHeight = viewHeight;
		Effects.cellWidth = cellWidth;
		Effects.cellHeight = cellHeight;
	}

	/**
	 * info holds the layer's columns and rows, tiles one id a cell row by row (255 empty); a
	 * tile id's entry in animations is how many frames, from the frame of its id on, it cycles
	 * through, one every frameTicks updates. fill is the colour behind the tiles, -1 none.
	 */
	public static void loadLayer(int layer, byte[] info, byte[] tiles, byte[] animations,
			SpriteSheet sheet, int fill, int frameTicks, int x, int y) {
		columns[layer] = info[0] & 0xFF;
		rows[layer] = info[1] & 0xFF;
		Effects.tiles[layer] = tiles;
		Effects.animations[layer] = animations;
		tileSheets[layer] = sheet;
		fills[layer] = fill;
		Effects.frameTicks[layer] = frameTicks;
		setLayerPosition(layer, x, y);
	}

	/** The tile id at a cell; -1 outside the layer. */
	public static int getTile(int layer, int column, int row) {
		if (column < 0 || row < 0 || column >= columns[layer] || row >= rows[layer]) {
			return -1;
		}
		return tiles[layer][row * columns[layer] + column] & 0xFF;
	}

	public static void setLayerPosition(int layer, int x, int y) {
		layerX[layer] = x;
		layerY[layer] = y;
	}

	public static int getLayerX(int layer) {
		return layerX[layer];
	}

	public static int getLayerY(int layer) {
		return layerY[layer];
	}

	public static int getLayerWidth(int layer) {
		return columns[layer] * cellWidth;
	}

	public static int getLayerHeight(int layer) {
		return rows[layer] * cellHeight;
	}

	/** Draws the cells in view at the layer's position. */
	public static void drawLayer(Graphics g, int layer) {
		if (fills[layer] >= 0) {
			g.setColor(fills[layer]);
			g.fillRect(0, 0, viewWidth, viewHeight);
		}
		int firstColumn = Math.max(0, layerX[layer] / cellWidth);
		int firstRow = Math.max(0, layerY[layer] / cellHeight);
		for (int row = firstRow; row <= (layerY[layer] + viewHeight) / cellHeight; row++) {
			for (int column = firstColumn; column <= (layerX[layer] + viewWidth) / cellWidth; column++) {
				int tile = getTile(layer, column, row);
				if (tile < 0 || tile == 255) {
					continue;
				}
				int count = animations[layer][tile];
				int frame = count > 1 ? tile + ticks / frameTicks[layer] % count : tile;
				tileSheets[layer].drawFrame(g, frame, column * cellWidth - layerX[layer],
						row * cellHeight - layerY[layer], 0);
			}
		}
	}

	public static void init(int channelCount) {
		sounds = new byte[channelCount][];
		channels = new Player[channelCount];
		priorities = new int[channelCount];
	}

	/** Reads sound n, a WAV file, from entry n of the archive at path. */
	public static void loadSound(String path, int n) {
		BaseCanvas.openArchive(path);
		sounds[n] = BaseCanvas.readArchiveEntry(n);
		BaseCanvas.closeArchive();
	}

	/**
	 * Plays a sound on a channel, loop times (0: for ever), at a volume of 0 to 100. A sound
	 * still playing there with a higher priority goes on instead.
	 */
	public static void play(final int channel, int sound, int loop, int volume, int priority) {
		if (sounds == null || sounds[sound] == null) {
			return;
		}
		if (channels[channel] != null) {
			if (priorities[channel] > priority) {
				return;
			}
			stop(channel);
		}
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), "audio/x-wav");
			player.realize();
			player.setLoopCount(loop == 0 ? -1 : loop);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
			// The host keeps no player state: its end of media frees the channel.
			player.addPlayerListener(new PlayerListener() {
				public void playerUpdate(Player ended, String event, Object data) {
					if (PlayerListener.END_OF_MEDIA.equals(event) && channels[channel] == ended) {
						channels[channel] = null;
					}
				}
			});
			player.start();
			channels[channel] = player;
			priorities[channel] = priority;
		} catch (Exception ex) {
			// no sound device: the game goes on silent
		}
	}

	private static void stop(int channel) {
		try {
			channels[channel].close();
		} catch (Exception ex) {
		}
		channels[channel] = null;
	}

	public static void stopSound() {
		for (int i = 0; channels != null && i < channels.length; i++) {
			if (channels[i] != null) {
				stop(i);
			}
		}
	}

	/** Once a frame: steps the tile animations. */
	public static void update() {
		ticks++;
	}

	public void setSheet(SpriteSheet sheet) {
		this.sheet = sheet;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Plays the sheet's frames 0 to lastFrame, loops times. */
	public void start(int lastFrame, int loops) {
		this.lastFrame = lastFrame;
		this.loops = loops;
		played = 0;
		advances = 0;
	}

	public void advance() {
		if (isFinished() || ++advances < (lastFrame + 1) * FRAME_ADVANCES) {
			return;
		}
		advances = 0;
		played++;
	}

	/** Draws the current frame centred on the position, into the screen. */
	public void render() {
		if (!isFinished()) {
			sheet.drawFrame(BaseCanvas.screenGraphics, advances / FRAME_ADVANCES, x, y,
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public boolean isFinished() {
		return played >= loops;
	}
}
