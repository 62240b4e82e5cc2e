/*
 * Gathers the static services of a MIDP game canvas: it reads packed binary resources, handles
 * little-endian buffers, wraps Graphics drawing, stores one save record, formats numbers per
 * language and passes calls on to Platform. Resources come in three forms, all pulled from streams
 * or package entries. There is a UTF-8 string table, typed arrays whose layout a header byte
 * describes, and string slots that decodeString looks up by a packed id. Everything is shared
 * through static fields, so some calls must come first: loadStringTable before getString2,
 * loadSlotSet before decodeString, and selectCacheColor before drawCachedFill. The bytesRead
 * counter grows with every byte the stream readers consume.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameEngine extends Canvas implements Runnable {

	static final int configValue;

	public static int moveCount;

	private static StringBuffer logBuffer;

	static int[][] cellGrid;

	static int rowCount;

	public static int dialogChoice;

	public static int combo;

	public static int bonus;

	public static int fadeStep;

	public static boolean[] itemEnabled;

	public static boolean isRunning;

	static int animTimer;

	static int lastClearCount;

	static int[] comboCount;

	static int[][] levelData2;

	static EffectPool currentFrame;

	static byte fontSize;

	static short[][][] mapData;

	static String[][] tileLabels;

	public static Entity[] actors;

	static TreeNode menuScreen;

	public static byte[][][] bytesData;

	public static Graphics graphics = null;

	private static Display display;

	static MIDlet midlet;

	private static Hashtable imageCache;

	private static InputStream dataStream;

	// Raw UTF-8 bytes of the loaded string table, one entry per string.
	private static byte[][] frameBuffers;

	/**
	 * Running total of bytes consumed by readUnsignedByte and readFully; nothing in this class
	 * resets it.
	 */
	private static int bytesRead;

	private static String encodingName;

	/**
	 * Entry 0 holds the slot number that loadSlotSet last loaded, and -1 means none; releaseSlot
	 * reads it to find which slot arrays to drop.
	 */
	private static int[] slotIds;

	private static byte[][] slotData;

	/**
	 * Per slot, the number of strings, capped at 2048 by readSlot.
	 */
	private static int[] slotCounts;

	/**
	 * Per slot, count + 1 end offsets into slotData; entry 0 stays 0, so string i spans offsets[i]
	 * to offsets[i + 1].
	 */
	private static int[][] slotOffsets;

	private static RecordStore recordStore2;

	/**
	 * Index into cacheBuffers that drawCachedFill paints from; selectCacheColor sets it.
	 */
	private static int activeCacheSlot;

	/**
	 * Color held by each cache buffer, matched against the color passed to selectCacheColor.
	 */
	private static int[] cacheKeys;

	private static int[][] cacheBuffers;

	private static int activeFlags;

	/**
	 * Mirror of bits 0 to 4 of activeFlags, which setFlag sets and clearFlag clears.
	 */
	private static int heldFlags;

	/**
	 * The pointer callbacks set these three flags; the coordinates are not kept.
	 */
	private static boolean pointerWasPressed;

	private static boolean pointerWasReleased;

	private static boolean pointerWasDragged;

	// language

	static final Object loadObject(int index) {
		// loadEntry supplies the raw bytes, which readObject decodes into a typed array; if
		// decoding fails the result is null.
		return readObject(new ByteArrayInputStream(loadEntry(index)));
	}

	static void loadStringTable(String key) {
		// Loads only once: while frameBuffers is non-null, later calls do nothing, even with a
		// different key.
		if (frameBuffers == null) {
			// The shared dataStream is pointed at the resource so that readDataInt reads from it;
			// the earlier stream is put back at the end.
			InputStream previousStream = dataStream;
			dataStream = openResource(key);
			int count;
			// The layout is a count, then for each entry a length followed by that many bytes.
			frameBuffers = new byte[count = readDataInt()][];
			for (int index = 0; index < count; index++) {
				int length = readDataInt();
				frameBuffers[index] = new byte[length];
				readFully(dataStream, frameBuffers[index], 0, length);
			}
			try {
				dataStream.close();
			} catch (Exception e) {}
			dataStream = previousStream;
		}
	}

	static String getString2(int index) {
		// An index past the end gives an empty string. A negative index throws inside the try and
		// also gives "". loadStringTable must have run first, or frameBuffers.length fails on
		// null.
		if (index >= frameBuffers.length) {
			return "";
		}
		try {
			return new String(frameBuffers[index], "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	// render

	private static void setRgbColor(Graphics graphics, int red, int green, int blue) {
		// Each component should be in 0 to 255; for example 255, 128, 0 packs to 0xFF8000.
		graphics.setColor(red << 16 | green << 8 | blue);
	}

	static final int getClipX(Graphics graphics) {
		return graphics.getClipX();
	}

	static final int getClipY(Graphics graphics) {
		return graphics.getClipY();
	}

	static final int getClipWidth(Graphics graphics) {
		return graphics.getClipWidth();
	}

	static final int getClipHeight(Graphics graphics) {
		return graphics.getClipHeight();
	}

	static final void applyClipRect(Graphics graphics, int x, int y, int width, int height) {
		graphics.clipRect(x, y, width, height);
	}

	static final void setClipArea(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	static final boolean isGraphicsReady(Graphics graphics) {
		if (graphics != null) {
			return true;
		}
		return false;
	}

	static final void drawLineSegment(Graphics graphics, int x, int y, int x2, int y2) {
		graphics.drawLine(x, y, x2, y2);
	}

	static final void fillRectangle(Graphics graphics, int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	static final void drawRectangle(Graphics graphics, int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	static final void fillArcShape(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	static final void drawArcShape(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
		graphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	static final void drawImageSafe(Graphics graphics, Image image, int x, int y) {
		try {
			// Anchor 20 is Graphics.TOP | Graphics.LEFT. Any exception, such as a null image, is
			// swallowed and nothing is drawn.
			graphics.drawImage(image, x, y, 20);
			return;
		} catch (Exception e) {
			return;
		}
	}

	static final void fillTriangleShape(Graphics graphics, int x, int y, int x2, int y2, int x3, int y3) {
		// Draws the three edges as lines and then fills the interior, both in the current color.
		drawLineSegment(graphics, x, y, x2, y2);
		drawLineSegment(graphics, x, y, x3, y3);
		drawLineSegment(graphics, x3, y3, x2, y2);
		graphics.fillTriangle(x, y, x2, y2, x3, y3);
	}

	static final Image createImage(int[] pixels, int width, int height, boolean alpha) {
		// When alpha is true the top byte of each pixel is its opacity; when false, pixels are
		// opaque.
		return Image.createRGBImage(pixels, width, height, alpha);
	}

	private static void drawPixels(Graphics graphics, int[] pixels, int scanLength, int x, int y, int width, int height) {
		// Always reads from offset 0 with alpha processing on, so pixel values need 0xFF in the
		// top byte to draw opaque.
		graphics.drawRGB(pixels, 0, scanLength, x, y, width, height, true);
	}

	static final boolean requestPlatform(String url) {
		try {
			// In MIDP, true means the MIDlet must exit before the request can be handled; any
			// exception gives false.
			return midlet.platformRequest(url);
		} catch (Exception e) {
			return false;
		}
	}

	// little-endian byte buffer helpers

	static int writeByte(byte[] buffer, int offset, byte value) {
		// Every writer returns the offset just past what it wrote, so calls can be chained.
		buffer[offset++] = value;
		return offset;
	}

	static int writeShort(byte[] buffer, int offset, short value) {
		buffer[offset++] = (byte) value;
		buffer[offset++] = (byte) (value >>> 8);
		return offset;
	}

	static int writeInt(byte[] buffer, int offset, int value) {
		// The low byte goes first: writing 0x12345678 at 0 stores 78 56 34 12 and returns 4.
		buffer[offset++] = (byte) value;
		buffer[offset++] = (byte) (value >>> 8);
		buffer[offset++] = (byte) (value >>> 16);
		buffer[offset++] = (byte) (value >> 24);
		return offset;
	}

	static int writeLong(byte[] buffer, int offset, long value) {
		// Stores all eight bytes, low first; masking with 0xff keeps each byte to the bits of one
		// position.
		buffer[offset++] = (byte) (int) (value & 0xffL);
		buffer[offset++] = (byte) (int) (value >>> 8 & 0xffL);
		buffer[offset++] = (byte) (int) (value >>> 16 & 0xffL);
		buffer[offset++] = (byte) (int) (value >>> 24 & 0xffL);
		buffer[offset++] = (byte) (int) (value >>> 32 & 0xffL);
		buffer[offset++] = (byte) (int) (value >>> 40 & 0xffL);
		buffer[offset++] = (byte) (int) (value >>> 48 & 0xffL);
		buffer[offset++] = (byte) (int) (value >>> 56 & 0xffL);
		return offset;
	}

	static byte readByte(byte[] buffer, int offset) {
		return buffer[offset];
	}

	static short readShort(byte[] buffer, int offset) {
		// Low byte first, and the cast makes the result signed: FF 7F gives 0x7FFF, while FF FF
		// gives -1.
		return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
	}

	static int readInt(byte[] buffer, int offset) {
		// Masking each byte with 0xff before shifting stops sign extension from spilling into the
		// higher bytes.
		return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset] & 0xff) << 24;
	}

	// Reads the little-endian long stored at bytes 4 to 11.
	static long readLong(byte[] buffer) {
		return buffer[4] & 0xff | (long) (buffer[5] & 0xff) << 8 | (long) (buffer[6] & 0xff) << 16 | (long) (buffer[7] & 0xff) << 24
				| (long) (buffer[8] & 0xff) << 32 | (long) (buffer[9] & 0xff) << 40 | (long) (buffer[10] & 0xff) << 48
				| (long) (buffer[11] & 0xff) << 56;
	}

	static void arrayCopy(Object source, int sourcePosition, Object target, int targetPosition, int length) {
		System.arraycopy(source, sourcePosition, target, targetPosition, length);
	}

	// Zeroes the array by repeatedly doubling the copied block; the value argument is not used.
	static void clearArray(int[] array, int value) {
		int length;
		if ((length = array.length) > 0) {
			// For length 5 this copies 1 element, then 2, then the last 1, so the zeroed block
			// doubles on each pass.
			array[0] = 0;
		}
		for (int filled = 1; filled < length; filled += filled) {
			System.arraycopy(array, 0, array, filled, length - filled < filled ? length - filled : filled);
		}
	}

	// model

	// Header byte: high nibble is the element size, bit 3 selects a 16-bit count,
	// the low three bits give the kind (0 byte[], 1 short[], 2 int[], otherwise nested arrays).
	private static Object readObject(InputStream stream) {
		Object result = null;
		try {
			int header;
			// For example, header 0x1A gives element size 1, bit 3 set for a 16-bit count, and
			// kind 2, so an int[] filled from signed 16-bit values.
			int elementSize = (header = readUnsignedByte(stream)) >> 4;
			int kind = header & 7;
			int count;
			if ((header & 8) != 0) {
				// Counts are little-endian, like every multi-byte value in this format.
				count = readUnsignedShort(stream);
			} else {
				count = readUnsignedByte(stream);
			}
			switch (kind) {
				case 0:
					{
						byte[] bytes = new byte[count];
						for (int index = 0; index < count; index++) {
							bytes[index] = (byte) readUnsignedByte(stream);
						}
						result = bytes;
						break;
					}
				case 1:
					{
						short[] shorts = new short[count];
						if (elementSize == 0) {
							for (int index = 0; index < count; index++) {
								// With element size 0, each byte is sign-extended through the byte
								// cast, so 0xFF becomes -1.
								shorts[index] = (byte) readUnsignedByte(stream);
							}
						} else {
							for (int index = 0; index < count; index++) {
								shorts[index] = (short) readUnsignedShort(stream);
							}
						}
						result = shorts;
						break;
					}
				case 2:
					{
						int[] ints = new int[count];
						if (elementSize == 0) {
							for (int index = 0; index < count; index++) {
								ints[index] = (byte) readUnsignedByte(stream);
							}
						} else if (elementSize == 1) {
							for (int index = 0; index < count; index++) {
								ints[index] = (short) readUnsignedShort(stream);
							}
						} else {
							for (int index = 0; index < count; index++) {
								ints[index] = readInt32(stream);
							}
						}
						result = ints;
						break;
					}
				default:
					{
						Object[] arrays;
						// Kinds 3 to 7 are nested: kind & 3 equal to 0 gives byte arrays, 1 gives
						// short arrays, and 2 or 3 gives int arrays. Element size 2 means one
						// level of nesting, any other size two levels.
						switch (kind & 3) {
							case 0:
								if (elementSize == 2) {
									arrays = new byte[count][];
									break;
								}
								arrays = new byte[count][][];
								break;
							case 1:
								if (elementSize == 2) {
									arrays = new short[count][];
									break;
								}
								arrays = new short[count][][];
								break;
							default:
								if (elementSize == 2) {
									arrays = new int[count][];
									break;
								}
								arrays = new int[count][][];
								break;
						}
						for (int index = 0; index < count; index++) {
							// Each child is read recursively with its own header and must match
							// the element type, or the store throws and the whole call returns
							// null.
							arrays[index] = readObject(stream);
						}
						result = arrays;
						break;
					}
			}
		} catch (Exception e) {}
		// result is only set once a branch finishes, so any exception along the way leaves it
		// null.
		return result;
	}

	private static int readUnsignedByte(InputStream stream) throws IOException {
		int read;
		// At end of stream read() returns -1, which is passed back without being counted.
		if ((read = stream.read()) >= 0) {
			bytesRead++;
		}
		return read;
	}

	private static int readUnsignedShort(InputStream stream) throws IOException {
		// Two bytes combined with the low byte first, giving 0 to 65535 for complete input.
		return readUnsignedByte(stream) & 0xff | (readUnsignedByte(stream) & 0xff) << 8;
	}

	private static int readInt32(InputStream stream) throws IOException {
		return readUnsignedByte(stream) & 0xff | (readUnsignedByte(stream) & 0xff) << 8
				| ((readUnsignedByte(stream) & 0xff) << 16 | (readUnsignedByte(stream) & 0xff) << 24);
	}

	private static int readFully(InputStream stream, byte[] data, int offset, int length) {
		int position = offset;
		int remaining = length;
		try {
			// A single read may return fewer bytes than asked for, so the loop keeps going until
			// the length is filled or the stream ends.
			while (remaining > 0) {
				int read = stream.read(data, position, remaining);
				if (read < 0) {
					break;
				}
				remaining -= read;
				position += read;
			}
		} catch (Exception e) {}
		// Both the counter and the return value use the requested length, not the number of bytes
		// that actually arrived.
		bytesRead += length;
		return length;
	}

	private static String getLanguageCode(int lang) {
		// Maps the language numbers 0 to 17 to two-letter codes and returns null for anything
		// else; formatNumber uses the same numbering.
		switch (lang) {
			case 0:
				return "EN";
			case 1:
				return "DE";
			case 2:
				return "FR";
			case 3:
				return "IT";
			case 4:
				return "ES";
			case 5:
				return "BR";
			case 6:
				return "PT";
			case 7:
				return "JP";
			case 8:
				return "CN";
			case 9:
				return "KR";
			case 10:
				return "RU";
			case 11:
				return "TR";
			case 12:
				return "PL";
			case 13:
				return "CZ";
			case 14:
				return "NL";
			case 15:
				return "TH";
			case 16:
				return "VI";
			case 17:
				return "AR";
			default:
				return null;
		}
	}

	// Reads one string slot: its number, the string count (at most 2048) and the end offsets, then the text bytes.
	private static int readSlot(InputStream stream) {
		int slot = 0;
		try {
			slot = readUnsignedByte(stream);
			slotCounts[slot] = readInt32(stream);
			// Limits the count to 2048, the number of strings an 11-bit index in decodeString can
			// reach.
			if (slotCounts[slot] > 2048) {
				slotCounts[slot] = 2048;
			}
			// Java zero-fills the new array, so offsets[0] is 0 and the loop fills the end offsets
			// from entry 1.
			slotOffsets[slot] = new int[slotCounts[slot] + 1];
			for (int index = 1; index < slotCounts[slot] + 1; index++) {
				slotOffsets[slot][index] = readInt32(stream);
			}
			// The text block is as long as the last end offset: ends 4, 9, 9 give 9 bytes, and the
			// third string is empty.
			slotData[slot] = new byte[slotOffsets[slot][slotCounts[slot]]];
			readFully(stream, slotData[slot], 0, slotData[slot].length);
		} catch (Exception e) {}
		return slot;
	}

	static void loadSlotSet(String key, int type) {
		// Drops whatever slot was loaded before, so only one slot set is held at a time.
		releaseSlot(0);
		if (slotIds == null) {
			slotIds = new int[32];
			for (int index = 0; index < 32; index++) {
				slotIds[index] = -1;
			}
			slotData = new byte[32][];
			slotOffsets = new int[32][];
			slotCounts = new int[32];
		}
		openPackage(key);
		// The slot number comes from the first byte of the data, not from the key.
		int slot = readSlot(new ByteArrayInputStream(loadEntry(0)));
		slotIds[0] = slot;
		closePackage();
	}

	// The id holds the slot in its upper bits and the string index in its low 11 bits.
	private static String decodeString(int id) {
		// For example, id 4101 is (2 << 11) | 5, so major 2 and minor 5, and the string runs from
		// offsets[2][5] to offsets[2][6].
		int major = id >> 11;
		int minor = id & 0x7ff;
		try {
			int length;
			// An empty string gives null. An unloaded slot or an unsupported encoding throws and
			// also gives null.
			if ((length = slotOffsets[major][minor + 1] - slotOffsets[major][minor]) == 0) {
				return null;
			}
			return new String(slotData[major], slotOffsets[major][minor], length, encodingName);
		} catch (Exception e) {
			return null;
		}
	}

	static void releaseAllSlots() {
		for (int index = 0; index < 32; index++) {
			releaseSlot(index);
		}
	}

	private static void releaseSlot(int major) {
		if (slotIds != null) {
			int slot;
			// -1 marks an entry with nothing loaded, so releasing it twice does nothing.
			if ((slot = slotIds[major]) == -1) {
				return;
			}
			slotOffsets[slot] = null;
			slotData[slot] = null;
			slotCounts[slot] = 0;
			slotIds[major] = -1;
		}
	}

	// Groups the digits in thousands with the separator used by the given language.
	static String formatNumber(int value, int lang, String separator) {
		// Values under 1000, negatives included, are returned without grouping.
		if (value < 1000) {
			return "" + value;
		}
		String groupSeparator = "";
		// Languages 2, 4, 6, 10, 11 and 14 group only from 10000 up, so 5000 gives "5000". Unknown
		// languages get no grouping.
		switch (lang) {
			case 0:
			case 7:
			case 8:
			case 9:
			case 15:
			case 17:
				groupSeparator = ",";
				break;
			case 1:
			case 3:
			case 5:
			case 16:
				groupSeparator = ".";
				break;
			case 2:
			case 4:
			case 6:
			case 10:
				if (value >= 10000) {
					groupSeparator = separator;
				}
				break;
			case 11:
			case 14:
				if (value >= 10000) {
					groupSeparator = ".";
				}
				break;
			case 12:
			case 13:
				groupSeparator = separator;
				break;
			default:
				return "" + value;
		}
		String text = "";
		int group = value % 1000 < 0 ? -(value % 1000) : value % 1000;
		int rest = value / 1000;
		// Trace for 1234567 with language 0: "567", then ",567", then "234,567"; once rest reaches
		// 0, the leading group 1 is added to give "1,234,567".
		while (group != 0 || rest != 0) {
			if (group < 10) {
				text = "00" + (group < 0 ? -group : group) + text;
			} else if (group < 100) {
				text = "0" + (group < 0 ? -group : group) + text;
			} else {
				text = (group < 0 ? -group : group) + text;
			}
			group = rest % 1000;
			if ((rest /= 1000) != 0) {
				text = groupSeparator + text;
				continue;
			}
			// The leading group is written without zero padding, and setting group to 0 ends the
			// loop.
			if (group != 0) {
				text = group + groupSeparator + text;
				group = 0;
			}
		}
		return text;
	}

	// record store

	private static void closeStore() {
		// Does nothing when no store is open, and always clears the field so the next call opens
		// the store again.
		if (recordStore2 == null) {
			return;
		}
		try {
			recordStore2.closeRecordStore();
		} catch (RecordStoreException e) {}
		recordStore2 = null;
	}

	private static void openStore(String recordName) throws RecordStoreException {
		// true creates the store if it doesn't exist yet.
		recordStore2 = RecordStore.openRecordStore(recordName, true);
	}

	static byte[] loadRecord(String recordName) {
		return loadRecordWithDefault(recordName, "");
	}

	private static byte[] loadRecordWithDefault(String recordName, String defaultValue) {
		byte[] defaultBytes = null;
		if (!"".equals(defaultValue) && defaultValue != null) {
			defaultBytes = defaultValue.getBytes();
		}
		return loadRecordData(recordName, defaultBytes);
	}

	private static byte[] loadRecordData(String recordName, byte[] defaultValue) {
		byte[] data = null;
		try {
			openStore(recordName);
			// Only record id 1 is used. An empty store or any RecordStoreException gives null.
			if (recordStore2.getNumRecords() > 0) {
				data = recordStore2.getRecord(1);
			}
		} catch (RecordStoreException e) {
			data = null;
		}
		// The store is opened and closed on every call, so no handle stays open between calls.
		closeStore();
		return data;
	}

	static void saveRecord(String recordName, byte[] data) {
		int length = data.length;
		try {
			openStore(recordName);
			// Overwrites record 1 if it exists, otherwise adds it; data must be non-null, because
			// its length is read before the try.
			if (recordStore2.getNumRecords() > 0) {
				recordStore2.setRecord(1, data, 0, length);
			} else {
				recordStore2.addRecord(data, 0, length);
			}
		} catch (RecordStoreException e) {}
		closeStore();
	}

	// Prepares a 16x16 block of the given color for drawCachedFill.
	static void selectCacheColor(int color) {
		// Creates the one-entry cache on first use; the shown code never grows it.
		if (cacheKeys == null) {
			cacheKeys = new int[1];
			cacheBuffers = new int[1][];
		}
		int index = 0;
		int found;
		while (true) {
			if (index >= cacheKeys.length) {
				found = -1;
				break;
			}
			if (cacheKeys[index] == color) {
				found = index;
				break;
			}
			index++;
		}
		int slot = found;
		// On a miss, or when the buffer was never built, entry 0 is taken over for the new color.
		if (found == -1 || cacheBuffers[found] == null) {
			activeCacheSlot++;
			slot = 0;
			cacheKeys[0] = color;
			if (cacheBuffers[0] == null) {
				cacheBuffers[0] = new int[256];
			}
			int remaining = 256;
			// Fills all 256 pixels, a 16x16 block, with the color.
			while (remaining > 0) {
				int[] buffer = cacheBuffers[0];
				remaining--;
				buffer[remaining] = color;
			}
		}
		activeCacheSlot = slot;
	}

	static void drawCachedFill(Graphics graphics, int x, int y, int width, int height) {
		// The current clip is saved so that it can be restored after drawing.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int left = x > clipX ? x : clipX;
		int top = y > clipY ? y : clipY;
		// Intersects the rectangle with the clip: x 10, width 30 against a clip of 0 to 20 gives
		// left 10 and visible width 10.
		int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
		int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
		if (visibleWidth > 0 && visibleHeight > 0) {
			setClipArea(graphics, left, top, visibleWidth, visibleHeight);
			// Areas under 256 pixels fit in the buffer, so one drawRGB with scan length equal to
			// the visible width covers them; 10x20 uses the first 200 entries.
			if (visibleWidth * visibleHeight < 256) {
				drawPixels(graphics, cacheBuffers[activeCacheSlot], visibleWidth, left, top, visibleWidth, visibleHeight);
			} else {
				int right = visibleWidth + left;
				int bottom = visibleHeight + top;
				// Larger areas are tiled 16x16, and the clip set above trims tiles that overhang
				// the right or bottom edge.
				for (int tileX = left; tileX < right; tileX += 16) {
					for (int tileY = top; tileY < bottom; tileY += 16) {
						drawPixels(graphics, cacheBuffers[activeCacheSlot], 16, tileX, tileY, 16, 16);
					}
				}
			}
			// Puts back the caller's clip, so the narrowed clip does not leak into later drawing.
			setClipArea(graphics, clipX, clipY, clipWidth, clipHeight);
			return;
		}
	}

	private static void setFlag(int flag) {
		// Bits 0 to 4 are also recorded in heldFlags.
		activeFlags |= 1 << flag;
		if ((1 << flag & 0x9ff) != 0) {
			activeFlags &= ~0x9ff;
		}
		if ((1 << flag & 0x1f) != 0) {
			heldFlags |= 1 << flag;
		}
	}

	private static void clearFlag(int flag) {
		// Clears the bit in activeFlags, and in heldFlags too for bits 0 to 4.
		activeFlags &= ~(1 << flag);
		if ((1 << flag & 0x1f) != 0) {
			heldFlags &= ~(1 << flag);
		}
	}

	// The type picks the direction: 4 and 8 step across the columns, 16 and 32 across the rows.
	static void drawGradient(Graphics graphics, int x, int y, int width, int height, int colorStart, int colorEnd, int type) {
		int startRed = colorStart >> 16 & 0xff;
		int startGreen = colorStart >> 8 & 0xff;
		int startBlue = colorStart & 0xff;
		int endRed = colorEnd >> 16 & 0xff;
		int endGreen = colorEnd >> 8 & 0xff;
		int endBlue = colorEnd & 0xff;
		int deltaRed = endRed - startRed;
		int deltaGreen = endGreen - startGreen;
		int deltaBlue = endBlue - startBlue;
		int right = x + width - 1;
		int bottom = y + height - 1;
		// Colors are stepped in 16.16 fixed point, and each component is shifted back down by 16
		// when drawn.
		int red = startRed << 16;
		int green = startGreen << 16;
		int blue = startBlue << 16;
		if (type == 4) {
			int span = right - x;
			// For example, black to 0xFF0000 over width 11: span 10 and stepRed 1671168, so after
			// 10 steps red is 255.
			int stepRed = (deltaRed << 16) / span;
			int stepGreen = (deltaGreen << 16) / span;
			int stepBlue = (deltaBlue << 16) / span;
			// Type 4 starts the start color at the right edge and moves left; type 8 starts it at
			// the left edge.
			for (int column = right; column >= x; column--) {
				setRgbColor(graphics, red >> 16, green >> 16, blue >> 16);
				drawLineSegment(graphics, column, y, column, bottom);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
			return;
		}
		if (type == 8) {
			int span = right - x;
			int stepRed = (deltaRed << 16) / span;
			int stepGreen = (deltaGreen << 16) / span;
			int stepBlue = (deltaBlue << 16) / span;
			for (int column = x; column <= right; column++) {
				setRgbColor(graphics, red >> 16, green >> 16, blue >> 16);
				drawLineSegment(graphics, column, y, column, bottom);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
			return;
		}
		if (type == 16) {
			// Type 16 draws rows from the bottom up, type 32 from the top down; any other type
			// draws nothing.
			int span = bottom - y;
			int stepRed = (deltaRed << 16) / span;
			int stepGreen = (deltaGreen << 16) / span;
			int stepBlue = (deltaBlue << 16) / span;
			for (int row = bottom; row >= y; row--) {
				setRgbColor(graphics, red >> 16, green >> 16, blue >> 16);
				drawLineSegment(graphics, x, row, right, row);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
			return;
		}
		if (type == 32) {
			int span = bottom - y;
			int stepRed = (deltaRed << 16) / span;
			int stepGreen = (deltaGreen << 16) / span;
			int stepBlue = (deltaBlue << 16) / span;
			for (int row = y; row <= bottom; row++) {
				setRgbColor(graphics, red >> 16, green >> 16, blue >> 16);
				drawLineSegment(graphics, x, row, right, row);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
		}
	}

	// input and handling

	public final void addCommand(Command command) {
		super.addCommand(command);
	}

	protected final void pointerReleased(int x, int y) {
		// Only notes that a release happened; the position is not kept.
		pointerWasReleased = true;
	}

	protected final void pointerPressed(int x, int y) {
		pointerWasPressed = true;
	}

	protected final void pointerDragged(int x, int y) {
		pointerWasDragged = true;
	}

	// platform

	private static void sendPlatformMessage(String message) {
		// These methods pass their arguments straight on to Platform and return its result
		// unchanged.
		Platform.sendMessage(message);
	}

	static void freePlatform() {
		Platform.free();
	}

	static String getConditionString(int id, String fallback) {
		return Platform.getConditionString(id, fallback);
	}

	static String getPlatformString(int id, String fallback) {
		return Platform.getString(id, fallback);
	}

	static String getCashString(int id) {
		// "Cash" is the fallback text passed along with the id.
		return Platform.getLabel(id, "Cash");
	}

	static void finishPlatform() {
		Platform.finish();
	}
}
