/*
 * An animated sprite: an EffectPool, the animation playing on it, the step shown and a position.
 * update moves the steps on with the frame time, draw paints the step on GameEngine.graphics.
 *
 * The static part is the background map layer: load builds it from three pack entries and a tile
 * sprite, drawCursor paints it (rebuilding its image first after reset), moveTo scrolls it, and
 * drawPreview and start stamp a sprite frame or an animated sprite's step into its image.
 * Map entries: header = u8 columns, u8 rows, u8 tile width, u8 tile height; body = one u8 per cell,
 * row by row, the tile sprite's frame drawn there (255: empty); extra = one u8 per cell, the flags
 * of that frame (EffectPool flags; a short or empty extra means no flags).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AnimationCursor {
	/** Milliseconds in one tick of an EffectPool step duration. */
	private static final int TICK = 1000 / 15;

	private static final int LAYERS = 1;

	private static byte[][] layerCells;
	private static byte[][] layerFlags;
	private static int[] layerColumns;
	private static int[] layerRows;
	private static int[] tileWidth;
	private static int[] tileHeight;
	private static EffectPool[] layerTiles;
	private static Image[] layerImage;
	private static boolean[] layerDirty;
	private static int viewX;
	private static int viewY;

	EffectPool effect;
	int anim = -1;
	int frame;
	int x;
	int y;
	int flags;
	/** Palette the step is drawn with. */
	int link;
	private int loops;
	private int time;
	private boolean finished;

	AnimationCursor() {
	}

	AnimationCursor(EffectPool effect, int x, int y) {
		this.effect = effect;
		this.x = x;
		this.y = y;
	}

	void setSheet(EffectPool effect) {
		this.effect = effect;
	}

	/**
	 * Plays anim from its first step; loops is how many times it runs before isFinished (-1:
	 * forever). Setting the animation that is already running only changes loops.
	 */
	void setAnim(int anim, int loops) {
		this.loops = loops;
		if (anim == this.anim && !finished) {
			return;
		}
		this.anim = anim;
		rewind();
	}

	void setStartFrame(int frame) {
		this.frame = frame;
		time = 0;
	}

	void rewind() {
		frame = 0;
		time = 0;
		finished = false;
	}

	boolean isFinished() {
		return finished;
	}

	void update(int frameTime) {
		if (effect == null || anim < 0 || finished) {
			return;
		}
		int count = effect.frameCount(anim);
		if (count == 0) {
			return;
		}
		time += frameTime;
		int duration;
		while (time >= (duration = Math.max(1, effect.frameDuration(anim, frame)) * TICK)) {
			time -= duration;
			if (frame + 1 < count) {
				frame++;
			} else if (loops > 0 && --loops == 0) {
				finished = true;
				time = 0;
				return;
			} else {
				frame = 0;
			}
		}
	}

	void draw() {
		paint(GameEngine.graphics, 0, 0, flags);
	}

	private void paint(Graphics g, int dx, int dy, int drawFlags) {
		if (effect == null || anim < 0) {
			return;
		}
		int saved = effect.getPalette();
		effect.setPalette(link);
		effect.drawAnimFrame(g, anim, frame, x + dx, y + dy, drawFlags);
		effect.setPalette(saved);
	}

	// ---- map layer ----

	static void init() {
		layerCells = new byte[LAYERS][];
		layerFlags = new byte[LAYERS][];
		layerColumns = new int[LAYERS];
		layerRows = new int[LAYERS];
		tileWidth = new int[LAYERS];
		tileHeight = new int[LAYERS];
		layerTiles = new EffectPool[LAYERS];
		layerImage = new Image[LAYERS];
		layerDirty = new boolean[LAYERS];
		viewX = 0;
		viewY = 0;
	}

	static void load(int layer, byte[] body, byte[] header, byte[] extra, EffectPool tiles) {
		layerColumns[layer] = header[0] & 0xff;
		layerRows[layer] = header[1] & 0xff;
		tileWidth[layer] = header[2] & 0xff;
		tileHeight[layer] = header[3] & 0xff;
		layerCells[layer] = body;
		layerFlags[layer] = extra;
		layerTiles[layer] = tiles;
		layerImage[layer] = null;
		int w = layerColumns[layer] * tileWidth[layer];
		int h = layerRows[layer] * tileHeight[layer];
		if (w > 0 && h > 0) {
			layerImage[layer] = Image.createImage(w, h);
		}
		layerDirty[layer] = true;
	}

	static void moveTo(int x, int y) {
		viewX = x;
		viewY = y;
	}

	/**
	 * Makes the next drawCursor draw the layers' tiles again, which also wipes what was stamped.
	 */
	static void reset() {
		if (layerDirty == null) {
			return;
		}
		for (int i = 0; i < LAYERS; i++) {
			layerDirty[i] = true;
		}
	}

	private static Graphics layerGraphics(int layer) {
		if (layerImage == null || layerImage[layer] == null) {
			return null;
		}
		Graphics lg = layerImage[layer].getGraphics();
		if (layerDirty[layer]) {
			layerDirty[layer] = false;
			lg.setColor(0);
			lg.fillRect(0, 0, layerImage[layer].getWidth(), layerImage[layer].getHeight());
			EffectPool tiles = layerTiles[layer];
			byte[] cells = layerCells[layer];
			byte[] cellFlags = layerFlags[layer];
			int columns = layerColumns[layer];
			for (int i = 0; tiles != null && i < columns * layerRows[layer] && i < cells.length; i++) {
				int tile = cells[i] & 0xff;
				if (tile != 255) {
					int f = cellFlags != null && i < cellFlags.length ? cellFlags[i] : 0;
					// A tile covers (0, 0) to (tile width, tile height) from its origin; the origin
					// is moved so that a flipped or turned tile still covers its own cell.
					int left = (f & EffectPool.FLIP_X) != 0 ? -tileWidth[layer] : 0;
					int top = (f & EffectPool.FLIP_Y) != 0 ? -tileHeight[layer] : 0;
					if ((f & EffectPool.ROT_90) != 0) {
						int t = left;
						left = -top - tileHeight[layer];
						top = t;
					}
					tiles.drawFrame(lg, tile, (i % columns) * tileWidth[layer] - left, (i / columns) * tileHeight[layer] - top, f, 0, 0);
				}
			}
		}
		return lg;
	}

	/**
	 * Paints the layer with its top-left corner at x, y less the scroll position. With a null g it
	 * only brings the layer's image up to date.
	 */
	static void drawCursor(Graphics g, int x, int y, int layer) {
		if (layerGraphics(layer) == null || g == null) {
			return;
		}
		g.drawImage(layerImage[layer], x - viewX, y - viewY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a sprite frame into layer 0 at x, y of the layer.
	 */
	static void drawPreview(EffectPool sprite, int frame, int x, int y) {
		Graphics lg = layerGraphics(0);
		if (lg == null || sprite == null) {
			return;
		}
		sprite.drawFrame(lg, frame, x, y, 0, 0, 0);
	}

	/**
	 * Draws the step an animated sprite shows into the layer, at its position moved by dx, dy,
	 * with its flags when useFlags is set.
	 */
	static void start(int layer, AnimationCursor part, int dx, int dy, boolean useFlags) {
		Graphics lg = layerGraphics(layer);
		if (lg == null || part == null) {
			return;
		}
		part.paint(lg, dx, dy, useFlags ? part.flags : 0);
	}
}
