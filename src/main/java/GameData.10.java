/*
 * Subclass of the device canvas holding shared static state for key input, text lookups and
 * rectangle fills. drawPatternClipped crops a rectangle to the current clip and paints it with RGB
 * rows from patternTable, choosing the row by lookupDepth; afterwards it restores the clip.
 * pressKey and releaseKey keep two bitmasks of held keys. fillGradientRect draws colour ramps
 * using fixed-point arithmetic. The text methods hand straight over to TextTable, and the pointer
 * handlers do nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GameData extends Canvas implements Runnable {
	static int tickCount;
	static final int screenWidth;
	private static StringBuffer textBuffer;
	private static int lookupDepth;
	public static int selectedIndex;
	public static int pageOffset;
	public static int menuIndex2;
	private static int dataIndexDS;
	private static int dataIndexDT;
	private static int[][] patternTable;
	static int counterN;
	static int buildingCount;
	private static long lastTickTime;

	static void drawPatternClipped(Graphics g, int x, int y, int w, int h) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// The rectangle is intersected with the clip. For example, a clip of 0,0,100,100 and a
		// rectangle with x=90 and w=20 give sx=90 and sw=10, so only the visible part is painted.
		int sx = x > cx ? x : cx;
		int sy = y > cy ? y : cy;
		int sw = (x + w < cx + cw ? x + w : cx + cw) - sx;
		int sh = (y + h < cy + ch ? y + h : cy + ch) - sy;
		if (sw > 0 && sh > 0) {
			setClipRect(g, sx, sy, sw, sh);
			// Areas under 256 pixels take one call with scanlength sw. Larger areas are covered by
			// 16x16 tiles, and the clip set just above trims the tiles that overhang the edge.
			if (sw * sh < 256) {
				drawRgbPixels(g, patternTable[lookupDepth], sw, sx, sy, sw, sh);
			} else {
				// larger areas are tiled with 16x16 blocks
				int maxX = sw + sx;
				int maxY = sh + sy;
				for (int px = sx; px < maxX; px += 16) {
					for (int py = sy; py < maxY; py += 16) {
						drawRgbPixels(g, patternTable[lookupDepth], 16, px, py, 16, 16);
					}
				}
			}
			// The caller's original clip is put back so later drawing is not confined to this
			// rectangle.
			setClipRect(g, cx, cy, cw, ch);
		}
	}

	public final void addCommand(Command command) {
		super.addCommand(command);
	}

	private static void pressKey(int bit) {
		// For a bit inside 0x9FF (bits 0–8 and 11), the whole group is cleared before the set,
		// so dataIndexDS holds at most one bit of that group.
		if ((1 << bit & 0x9FF) != 0) {
			dataIndexDS &= ~0x9FF;
		}
		dataIndexDS |= 1 << bit;

		// Only bits 0–4 are mirrored into dataIndexDT, and releaseKey clears them there as well.
		if ((1 << bit & 0x1F) != 0) {
			dataIndexDT |= 1 << bit;
		}

	}

	private static void releaseKey(int bit) {
		dataIndexDS &= ~(1 << bit);
		if ((1 << bit & 0x1F) != 0) {
			dataIndexDT &= ~(1 << bit);
		}

	}

	// mode: 4 = start colour at the right edge, 8 = left edge, 16 = bottom edge, 32 = top edge
	static void fillGradientRect(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor, int mode) {
		int startR = startColor >> 16 & 0xFF;
		int startG = startColor >> 8 & 0xFF;
		int startB = startColor & 0xFF;
		int endR = endColor >> 16 & 0xFF;
		int endG = endColor >> 8 & 0xFF;
		int endB = endColor & 0xFF;
		int rangeR = endR - startR;
		int rangeG = endG - startG;
		int rangeB = endB - startB;
		int endX = x + width - 1;
		int endY = y + height - 1;
		// Channels are held in 16.16 fixed point. For red going from 0 to 255 over a width of 256,
		// the step is (255<<16)/255 = 65536, so red rises by one per column. A width or height of
		// 1 makes the divisor zero and throws ArithmeticException.
		int curR = startR << 16;
		int curG = startG << 16;
		int curB = startB << 16;
		int i;
		// Any mode other than 4, 8, 16 or 32 draws nothing.
		if (mode == 4) {
			int stepR = (rangeR << 16) / (endX - x);
			int stepG = (rangeG << 16) / (endX - x);
			int stepB = (rangeB << 16) / (endX - x);

			// The loop walks from endX downward, so the start colour lands in the rightmost
			// column.
			for (i = endX; i >= x; --i) {
				setRgbColor(graphics, curR >> 16, curG >> 16, curB >> 16);
				drawLine(graphics, i, y, i, endY);
				curR += stepR;
				curG += stepG;
				curB += stepB;
			}
		} else if (mode == 8) {
			int stepR = (rangeR << 16) / (endX - x);
			int stepG = (rangeG << 16) / (endX - x);
			int stepB = (rangeB << 16) / (endX - x);

			for (i = x; i <= endX; ++i) {
				setRgbColor(graphics, curR >> 16, curG >> 16, curB >> 16);
				drawLine(graphics, i, y, i, endY);
				curR += stepR;
				curG += stepG;
				curB += stepB;
			}
		} else if (mode == 16) {
			int stepR = (rangeR << 16) / (endY - y);
			int stepG = (rangeG << 16) / (endY - y);
			int stepB = (rangeB << 16) / (endY - y);

			for (i = endY; i >= y; --i) {
				setRgbColor(graphics, curR >> 16, curG >> 16, curB >> 16);
				drawLine(graphics, x, i, endX, i);
				curR += stepR;
				curG += stepG;
				curB += stepB;
			}
		} else if (mode == 32) {
			int stepR = (rangeR << 16) / (endY - y);
			int stepG = (rangeG << 16) / (endY - y);
			int stepB = (rangeB << 16) / (endY - y);

			for (i = y; i <= endY; ++i) {
				setRgbColor(graphics, curR >> 16, curG >> 16, curB >> 16);
				drawLine(graphics, x, i, endX, i);
				curR += stepR;
				curG += stepG;
				curB += stepB;
			}
		}

	}

	static void initSecondaryData() {
		TextTable.initSecondaryData();
	}

	static String lookupString(int id, String fallback) {
		return TextTable.lookupString(id, fallback);
	}

	static String lookupFormattedString(int id, String fallback) {
		return TextTable.lookupFormattedString(id, fallback);
	}

	protected final void pointerReleased(int x, int y) {
	}

	protected final void pointerPressed(int x, int y) {
	}

	protected final void pointerDragged(int x, int y) {
	}

	/**
	 * "Cash" is passed as the fallback label for the id.
	 */
	static String getCurrencyLabel(int id) {
		return TextTable.lookupLabel(id, "Cash");
	}

	static void refreshCache() {
		TextTable.refreshCache();
	}
}
