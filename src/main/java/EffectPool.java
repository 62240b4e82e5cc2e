/*
 * The sprite: modules cut from one image, frames built from modules, animations built from frames,
 * palettes that recolour the image, and text drawn with the frames as a bitmap font. Sprites are
 * loaded from entries of the resource packs (GameEngine.loadEntry).
 *
 * Entry layout, read from the given offset, big-endian (DataInputStream):
 *   u16 moduleCount,  per module:     s16 x, s16 y, u16 width, u16 height   (the module's place in the image)
 *   u16 frameCount,   per frame:      u8 partCount,  per part:  u16 module, s16 x, s16 y, u8 flags
 *                                     u8 pointCount, per point: u8 group, s16 x, s16 y
 *   u16 animCount,    per animation:  u8 length,     per step:  u16 frame, u8 duration, s16 x, s16 y, u8 flags
 *   u8 paletteCount,  u8 colorCount,  paletteCount x colorCount s32 ARGB colours
 *   s32 imageLength,  imageLength bytes of PNG
 * A frame's position is its (0, 0) point; parts and points are placed relative to it. Durations count
 * game ticks (1/15 s). Palette 0 lists the colours as the PNG holds them, palette n the colours that
 * replace them. With an imageLength of 0 the sprite has sizes but no pixels: it draws nothing (blank
 * placeholder art). Flags: 1 flips horizontally, 2 vertically, 4 turns 90 degrees clockwise.
 * As a font the sprite takes a char map (setCharMap): map[c] is the frame drawn for char c, -1 none.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class EffectPool {
	static final int FLIP_X = 1;
	static final int FLIP_Y = 2;
	static final int ROT_90 = 4;

	/** Pixels between two glyphs and between two lines of text. */
	private static final int PADDING = 1;

	/** Width of the widest line of the text last passed to setText. */
	static int maxWidth;

	// Text caches sized by setBuffer: buffer 0 holds string widths, buffer 1 wrapped layouts.
	private static EffectPool[][] cacheOwner = new EffectPool[2][0];
	private static String[][] cacheText = new String[2][0];
	private static int[][] cacheWidth = new int[2][0];
	private static short[][][] cacheLines = new short[2][0][];
	private static int[] cacheNext = new int[2];

	int paletteCount;

	private short[] moduleX;
	private short[] moduleY;
	private short[] moduleW;
	private short[] moduleH;

	private short[][] partModule;
	private short[][] partX;
	private short[][] partY;
	private byte[][] partFlags;
	private byte[][] pointGroup;
	private short[][] pointX;
	private short[][] pointY;
	/** Left, top, right, bottom of each frame around its (0, 0) point. */
	private short[][] frameRect;

	private short[][] animFrame;
	private byte[][] animDuration;
	private short[][] animX;
	private short[][] animY;
	private byte[][] animFlags;

	private int[][] palettes;
	private byte[] imageData;
	private Image baseImage;
	private Image[] images;
	private int palette;
	private int playAnim = -1;

	private short[] charMap;
	private int drawMode;
	private int fontHeight;

	void load(byte[] data, int offset) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
			int n = in.readUnsignedShort();
			moduleX = new short[n];
			moduleY = new short[n];
			moduleW = new short[n];
			moduleH = new short[n];
			for (int i = 0; i < n; i++) {
				moduleX[i] = in.readShort();
				moduleY[i] = in.readShort();
				moduleW[i] = (short) in.readUnsignedShort();
				moduleH[i] = (short) in.readUnsignedShort();
			}
			n = in.readUnsignedShort();
			partModule = new short[n][];
			partX = new short[n][];
			partY = new short[n][];
			partFlags = new byte[n][];
			pointGroup = new byte[n][];
			pointX = new short[n][];
			pointY = new short[n][];
			frameRect = new short[n][];
			fontHeight = 0;
			for (int i = 0; i < n; i++) {
				int parts = in.readUnsignedByte();
				partModule[i] = new short[parts];
				partX[i] = new short[parts];
				partY[i] = new short[parts];
				partFlags[i] = new byte[parts];
				int left = 0;
				int top = 0;
				int right = 0;
				int bottom = 0;
				for (int j = 0; j < parts; j++) {
					int m = in.readUnsignedShort();
					partModule[i][j] = (short) m;
					partX[i][j] = in.readShort();
					partY[i][j] = in.readShort();
					partFlags[i][j] = in.readByte();
					int w = moduleW[m];
					int h = moduleH[m];
					if ((partFlags[i][j] & ROT_90) != 0) {
						w = moduleH[m];
						h = moduleW[m];
					}
					if (j == 0 || partX[i][j] < left) {
						left = partX[i][j];
					}
					if (j == 0 || partY[i][j] < top) {
						top = partY[i][j];
					}
					if (j == 0 || partX[i][j] + w > right) {
						right = partX[i][j] + w;
					}
					if (j == 0 || partY[i][j] + h > bottom) {
						bottom = partY[i][j] + h;
					}
				}
				frameRect[i] = new short[] {(short) left, (short) top, (short) right, (short) bottom};
				if (bottom - top > fontHeight) {
					fontHeight = bottom - top;
				}
				int points = in.readUnsignedByte();
				pointGroup[i] = new byte[points];
				pointX[i] = new short[points];
				pointY[i] = new short[points];
				for (int j = 0; j < points; j++) {
					pointGroup[i][j] = in.readByte();
					pointX[i][j] = in.readShort();
					pointY[i][j] = in.readShort();
				}
			}
			n = in.readUnsignedShort();
			animFrame = new short[n][];
			animDuration = new byte[n][];
			animX = new short[n][];
			animY = new short[n][];
			animFlags = new byte[n][];
			for (int i = 0; i < n; i++) {
				int len = in.readUnsignedByte();
				animFrame[i] = new short[len];
				animDuration[i] = new byte[len];
				animX[i] = new short[len];
				animY[i] = new short[len];
				animFlags[i] = new byte[len];
				for (int j = 0; j < len; j++) {
					animFrame[i][j] = (short) in.readUnsignedShort();
					animDuration[i][j] = in.readByte();
					animX[i][j] = in.readShort();
					animY[i][j] = in.readShort();
					animFlags[i][j] = in.readByte();
				}
			}
			paletteCount = in.readUnsignedByte();
			int colors = in.readUnsignedByte();
			palettes = new int[paletteCount][colors];
			for (int i = 0; i < paletteCount; i++) {
				for (int j = 0; j < colors; j++) {
					palettes[i][j] = in.readInt();
				}
			}
			if (paletteCount == 0) {
				paletteCount = 1;
			}
			int len = in.readInt();
			imageData = null;
			if (len > 0) {
				imageData = new byte[len];
				in.readFully(imageData);
			}
			in.close();
		} catch (Exception e) {
		}
		baseImage = null;
		images = new Image[paletteCount];
		palette = 0;
	}

	/**
	 * Builds the image of the given palette now, so drawing with it later does no decoding.
	 */
	void cacheFrames(int pal) {
		imageFor(pal);
	}

	/**
	 * Drops the PNG bytes; palettes already built keep drawing, others draw with palette 0.
	 */
	void freeData() {
		if (baseImage == null) {
			imageFor(0);
		}
		imageData = null;
	}

	/**
	 * Drops the built palette images so they are built again on use; kept while the PNG bytes are
	 * gone, since nothing could rebuild them.
	 */
	void freeCache() {
		if (imageData != null && images != null) {
			images = new Image[images.length];
			baseImage = null;
		}
	}

	void free() {
		images = null;
		baseImage = null;
		imageData = null;
		palettes = null;
		charMap = null;
	}

	void setPalette(int pal) {
		palette = pal;
	}

	int getPalette() {
		return palette;
	}

	private Image imageFor(int pal) {
		if (images == null) {
			return null;
		}
		if (pal < 0 || pal >= images.length) {
			pal = 0;
		}
		if (images[pal] != null) {
			return images[pal];
		}
		if (baseImage == null) {
			if (imageData == null) {
				return null;
			}
			try {
				baseImage = Image.createImage(imageData, 0, imageData.length);
			} catch (Exception e) {
				imageData = null;
				return null;
			}
			images[0] = baseImage;
		}
		if (pal == 0 || palettes == null || palettes[0].length == 0) {
			return baseImage;
		}
		// Every pixel of a palette-0 colour takes the colour at the same place in palette pal.
		int w = baseImage.getWidth();
		int h = baseImage.getHeight();
		int[] rgb = new int[w * h];
		baseImage.getRGB(rgb, 0, w, 0, 0, w, h);
		int[] from = palettes[0];
		int[] to = palettes[pal];
		for (int i = 0; i < rgb.length; i++) {
			for (int c = 0; c < from.length; c++) {
				if (rgb[i] == from[c]) {
					rgb[i] = to[c];
					break;
				}
			}
		}
		images[pal] = Image.createRGBImage(rgb, w, h, true);
		return images[pal];
	}

	private static int transform(int flags) {
		switch (flags & 7) {
			case FLIP_X:
				return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
			case FLIP_Y:
				return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
			case FLIP_X | FLIP_Y:
				return javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
			case ROT_90:
				return javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
			case ROT_90 | FLIP_X:
				return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90;
			case ROT_90 | FLIP_Y:
				return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
			case ROT_90 | FLIP_X | FLIP_Y:
				return javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
			default:
				return javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		}
	}

	/**
	 * Moves a box (x, y, w, h) around a frame's (0, 0) point as the flags turn the frame: out gets
	 * the new x and y. Flips come first, then the quarter turn.
	 */
	private static void place(int[] out, int x, int y, int w, int h, int flags) {
		if ((flags & FLIP_X) != 0) {
			x = -x - w;
		}
		if ((flags & FLIP_Y) != 0) {
			y = -y - h;
		}
		if ((flags & ROT_90) != 0) {
			int t = x;
			x = -y - h;
			y = t;
		}
		out[0] = x;
		out[1] = y;
	}

	void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
		if (g == null || partModule == null || frame < 0 || frame >= partModule.length) {
			return;
		}
		Image img = imageFor(palette);
		if (img == null) {
			return;
		}
		int[] pos = new int[2];
		for (int j = 0; j < partModule[frame].length; j++) {
			int m = partModule[frame][j];
			int pf = partFlags[frame][j];
			int w = moduleW[m];
			int h = moduleH[m];
			if ((pf & ROT_90) != 0) {
				w = moduleH[m];
				h = moduleW[m];
			}
			place(pos, partX[frame][j], partY[frame][j], w, h, flags);
			int fl = flags & (FLIP_X | FLIP_Y);
			if ((pf & ROT_90) != 0) {
				fl = ((fl & FLIP_X) << 1) | ((fl & FLIP_Y) >> 1);
				if ((flags & ROT_90) != 0) {
					fl ^= FLIP_X | FLIP_Y;
				}
			}
			int f = ((pf ^ fl) & (FLIP_X | FLIP_Y)) | ((pf ^ flags) & ROT_90);
			g.drawRegion(img, moduleX[m], moduleY[m], moduleW[m], moduleH[m], transform(f),
					x + dx + pos[0], y + dy + pos[1], Graphics.TOP | Graphics.LEFT);
		}
	}

	void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags) {
		if (animFrame == null || anim < 0 || anim >= animFrame.length || aframe < 0 || aframe >= animFrame[anim].length) {
			return;
		}
		int ox = animX[anim][aframe];
		int oy = animY[anim][aframe];
		if ((flags & FLIP_X) != 0) {
			ox = -ox;
		}
		if ((flags & FLIP_Y) != 0) {
			oy = -oy;
		}
		drawFrame(g, animFrame[anim][aframe], x + ox, y + oy, flags ^ animFlags[anim][aframe], 0, 0);
	}

	/**
	 * Picks the animation drawEffect steps through; the loop bits 0x600 are ignored and a negative
	 * value makes drawEffect draw plain frames.
	 */
	void setPlayMode(int anim) {
		playAnim = anim < 0 ? -1 : anim & ~0x600;
	}

	void drawEffect(Graphics g, int index, int x, int y, int flags, int dx, int dy) {
		if (playAnim >= 0) {
			drawAnimFrame(g, playAnim, index, x + dx, y + dy, flags);
		} else {
			drawFrame(g, index, x, y, flags, dx, dy);
		}
	}

	int frameCount(int anim) {
		if (animFrame == null || anim < 0 || anim >= animFrame.length) {
			return 0;
		}
		return animFrame[anim].length;
	}

	int frameDuration(int anim, int aframe) {
		if (animFrame == null || anim < 0 || anim >= animFrame.length || aframe < 0 || aframe >= animFrame[anim].length) {
			return 1;
		}
		return animDuration[anim][aframe] & 0xff;
	}

	private int frameWidth(int frame) {
		if (frameRect == null || frame < 0 || frame >= frameRect.length) {
			return 0;
		}
		return frameRect[frame][2] - frameRect[frame][0];
	}

	/**
	 * Writes left, top, right, bottom of the frame drawn at x, y into out.
	 */
	void copyFrame(int[] out, int frame, int x, int y) {
		if (frameRect == null || frame < 0 || frame >= frameRect.length) {
			return;
		}
		out[0] = x + frameRect[frame][0];
		out[1] = y + frameRect[frame][1];
		out[2] = x + frameRect[frame][2];
		out[3] = y + frameRect[frame][3];
	}

	/**
	 * Writes left, top, right, bottom of an animation step drawn at x, y with the flags into out.
	 */
	void getBounds(int[] out, int anim, int aframe, int x, int y, int flags) {
		if (animFrame == null || anim < 0 || anim >= animFrame.length || aframe < 0 || aframe >= animFrame[anim].length) {
			return;
		}
		int frame = animFrame[anim][aframe];
		int ox = animX[anim][aframe];
		int oy = animY[anim][aframe];
		if ((flags & FLIP_X) != 0) {
			ox = -ox;
		}
		if ((flags & FLIP_Y) != 0) {
			oy = -oy;
		}
		flags ^= animFlags[anim][aframe];
		short[] r = frameRect[frame];
		int[] pos = new int[2];
		int w = r[2] - r[0];
		int h = r[3] - r[1];
		place(pos, r[0], r[1], w, h, flags);
		if ((flags & ROT_90) != 0) {
			int t = w;
			w = h;
			h = t;
		}
		out[0] = x + ox + pos[0];
		out[1] = y + oy + pos[1];
		out[2] = out[0] + w;
		out[3] = out[1] + h;
	}

	/**
	 * Returns the x, y pairs of the frame's points of the group (-1: all points), as the flags
	 * turn them; out is filled when it has exactly that length, otherwise a new array is returned.
	 */
	int[] points(int frame, int[] out, int flags, int group) {
		if (pointGroup == null || frame < 0 || frame >= pointGroup.length) {
			return new int[0];
		}
		int n = 0;
		for (int j = 0; j < pointGroup[frame].length; j++) {
			if (group < 0 || pointGroup[frame][j] == group) {
				n++;
			}
		}
		if (out == null || out.length != n * 2) {
			out = new int[n * 2];
		}
		int[] pos = new int[2];
		int k = 0;
		for (int j = 0; j < pointGroup[frame].length; j++) {
			if (group < 0 || pointGroup[frame][j] == group) {
				place(pos, pointX[frame][j], pointY[frame][j], 0, 0, flags);
				out[k++] = pos[0];
				out[k++] = pos[1];
			}
		}
		return out;
	}

	/**
	 * points() of an animation step, moved by the step's offset.
	 */
	int[] getFrameData(int anim, int aframe, int[] out, int flags, int group) {
		if (animFrame == null || anim < 0 || anim >= animFrame.length || aframe < 0 || aframe >= animFrame[anim].length) {
			return new int[0];
		}
		int ox = animX[anim][aframe];
		int oy = animY[anim][aframe];
		if ((flags & FLIP_X) != 0) {
			ox = -ox;
		}
		if ((flags & FLIP_Y) != 0) {
			oy = -oy;
		}
		out = points(animFrame[anim][aframe], out, flags ^ animFlags[anim][aframe], group);
		for (int k = 0; k < out.length; k += 2) {
			out[k] += ox;
			out[k + 1] += oy;
		}
		return out;
	}

	// ---- font ----

	void setCharMap(short[] map) {
		charMap = map;
	}

	/**
	 * Sets the flags the glyphs are drawn with.
	 */
	void setDrawMode(int flags) {
		drawMode = flags;
	}

	int getFontHeight() {
		return fontHeight;
	}

	int getPadding() {
		return PADDING;
	}

	private int glyph(char c) {
		if (charMap == null || c >= charMap.length) {
			return -1;
		}
		return charMap[c];
	}

	private int charWidth(char c) {
		int f = glyph(c);
		if (f < 0) {
			return (fontHeight >> 1) + PADDING;
		}
		return frameWidth(f) + PADDING;
	}

	private static int cacheFind(int buffer, EffectPool owner, String s, int width) {
		for (int i = 0; i < cacheText[buffer].length; i++) {
			if (cacheOwner[buffer][i] == owner && cacheWidth[buffer][i] == width && s.equals(cacheText[buffer][i])) {
				return i;
			}
		}
		return -1;
	}

	private static int cachePut(int buffer, EffectPool owner, String s, int width) {
		if (cacheText[buffer].length == 0) {
			return -1;
		}
		int i = cacheNext[buffer];
		cacheNext[buffer] = (i + 1) % cacheText[buffer].length;
		cacheOwner[buffer][i] = owner;
		cacheText[buffer][i] = s;
		cacheWidth[buffer][i] = width;
		return i;
	}

	static void resetBuffers() {
		for (int b = 0; b < 2; b++) {
			setBuffer(b, 0);
		}
	}

	static void setBuffer(int buffer, int size) {
		cacheOwner[buffer] = new EffectPool[size];
		cacheText[buffer] = new String[size];
		cacheWidth[buffer] = new int[size];
		cacheLines[buffer] = new short[size][];
		cacheNext[buffer] = 0;
	}

	private int width(String s, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++) {
			w += charWidth(s.charAt(i));
		}
		return w;
	}

	private int stringWidth(String s) {
		int i = cacheFind(0, this, s, -1);
		if (i >= 0) {
			return cacheLines[0][i][0];
		}
		int w = width(s, 0, s.length());
		i = cachePut(0, this, s, -1);
		if (i >= 0) {
			cacheLines[0][i] = new short[] {(short) w};
		}
		return w;
	}

	/**
	 * Measures s, or the lines of s that lines lists, into maxWidth.
	 */
	void setText(String s, short[] lines) {
		maxWidth = 0;
		if (s == null) {
			return;
		}
		if (lines == null) {
			maxWidth = stringWidth(s);
			return;
		}
		for (int l = 0; l < lines[0]; l++) {
			int w = width(s, lines[1 + l * 2], lines[2 + l * 2]);
			if (w > maxWidth) {
				maxWidth = w;
			}
		}
	}

	void drawText(Graphics g, String s, int x, int y, int anchor) {
		if (s == null) {
			return;
		}
		drawLine(g, s, 0, s.length(), x, y, anchor, -1);
	}

	/**
	 * Draws s[start, end) at most max chars long (-1: all), placed by the Graphics anchor bits.
	 */
	private void drawLine(Graphics g, String s, int start, int end, int x, int y, int anchor, int max) {
		int w = width(s, start, end);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= fontHeight >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= fontHeight;
		}
		if (max >= 0 && start + max < end) {
			end = start + max;
		}
		for (int i = start; i < end; i++) {
			char c = s.charAt(i);
			int f = glyph(c);
			if (f >= 0) {
				drawFrame(g, f, x - frameRect[f][0], y, drawMode, 0, 0);
			}
			x += charWidth(c);
		}
	}

	/**
	 * Breaks s into lines no wider than width, at spaces where it can and at '\n' always. The
	 * result is the line count followed by the start and end index of each line.
	 */
	short[] wrapText(String s, int width, boolean unused) {
		int cached = cacheFind(1, this, s, width);
		if (cached >= 0) {
			return cacheLines[1][cached];
		}
		short[] out = new short[1 + 2 * (s.length() + 1)];
		int count = 0;
		int start = 0;
		int n = s.length();
		while (true) {
			int end = start;
			int lastSpace = -1;
			int w = 0;
			while (end < n && s.charAt(end) != '\n') {
				int cw = charWidth(s.charAt(end));
				if (w + cw > width && end > start) {
					break;
				}
				if (s.charAt(end) == ' ') {
					lastSpace = end;
				}
				w += cw;
				end++;
			}
			int next;
			if (end < n && s.charAt(end) == '\n') {
				next = end + 1;
			} else if (end < n && lastSpace > start) {
				end = lastSpace;
				next = lastSpace + 1;
			} else {
				next = end;
			}
			out[1 + count * 2] = (short) start;
			out[2 + count * 2] = (short) end;
			count++;
			if (next >= n) {
				break;
			}
			start = next;
		}
		out[0] = (short) count;
		short[] lines = new short[1 + count * 2];
		System.arraycopy(out, 0, lines, 0, lines.length);
		cached = cachePut(1, this, s, width);
		if (cached >= 0) {
			cacheLines[1][cached] = lines;
		}
		return lines;
	}

	/**
	 * Draws lineCount lines (-1: all) of a wrapText result from firstLine on, each placed by the
	 * horizontal anchor bits, the block by the vertical ones; maxChars (-1: all) cuts the text.
	 */
	void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int maxChars, boolean unused) {
		if (s == null || lines == null) {
			return;
		}
		int last = lines[0];
		if (lineCount >= 0 && firstLine + lineCount < last) {
			last = firstLine + lineCount;
		}
		int lineHeight = fontHeight + PADDING;
		int blockHeight = (last - firstLine) * lineHeight - PADDING;
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= blockHeight >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= blockHeight;
		}
		int hAnchor = anchor & (Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT);
		int left = maxChars;
		for (int l = firstLine; l < last; l++) {
			int start = lines[1 + l * 2];
			int end = lines[2 + l * 2];
			drawLine(g, s, start, end, x, y, hAnchor, left);
			if (left >= 0) {
				left -= end - start;
				if (left <= 0) {
					return;
				}
			}
			y += lineHeight;
		}
	}
}
