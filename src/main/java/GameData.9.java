/*
 * Static helpers for a MIDP game canvas: 8.8 fixed-point math and a quadratic curve evaluator,
 * thin Graphics wrappers, little-endian byte-buffer codecs, RecordStore persistence and loaders
 * for a paged binary archive. The archive path runs openResource (reads the header and page 0's
 * offset table), then seekTo (finds the page and byte position of a global entry index), then
 * readBytes or loadObject (read the entry). Every read goes through the single shared dataStream,
 * and streamPos must always equal the bytes consumed since that stream was opened, because seekTo
 * compares it with the offset table to decide whether to skip forward or reopen. openResource must
 * therefore run before any entry read.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameData extends Canvas implements Runnable {

    static int BASE_VALUE;
    static int tickCount;
    static int[] bitmapData;
    static String message;
    public static int[] layoutSizes;
    public static boolean[] flags2;
    public static boolean[] enabledFlags;
    public static int[] counts;
    static int rowD;
    static int lastIndex;
    static int level;
    static int[][][] mapData;
    static int[] offsets;
    static String[][] labels;
    public static SpriteFactory[] actors;
    static PetRecord currentLevel;
    public static byte[][][] binaryData;
    public static long startTime;
    private static Hashtable table;
    // Fixed-point value of 1.0 used by the curve interpolation
    static final int FIXED_ONE = 256;
    static Random random;
    /**
     * Output of bezierPoint; both are overwritten on every call, so read them before the next one.
     */
    static int curveX;
    static int curveY;
    private static int[] sqrtTable;
    static {
        sqrtTable = new int[256];
        for (int i = 0, r = 0; i < 256; i++) {
            while ((r + 1) * (r + 1) <= (i << 8)) r++;
            sqrtTable[i] = r;
        }
    }
    private static InputStream dataStream;
    /**
     * Selects how openStream gets bytes; openResource sets 1, which loads a classpath resource.
     */
    private static int loadMode;
    /**
     * Bytes consumed from the current dataStream since it was opened; closeStream resets it to 0.
     */
    private static int streamPos;
    /**
     * Total entry count of the archive; it closes the last page's range in loadPageOffsets.
     */
    private static short dataEnd;
    /**
     * Byte positions of the current page's entries in its file, with one extra trailing entry so
     * each entry's size is the next value minus its own.
     */
    private static int[] pageOffsets;
    private static short pageCount;
    /**
     * First global entry index of each page, in ascending order.
     */
    private static short[] pageStarts;
    private static int currentPage;
    static int lastByte;
    private static byte[] skipBuffer;
    private static byte[][] dataChunks;
    /**
     * Bytes that readValue pulled straight from dataStream; loadObject adds it to streamPos
     * afterwards.
     */
    private static int readCount;
    private static String encoding;
    /**
     * Maps a slot number to its storage index, with -1 meaning nothing is held.
     */
    private static int[] slotMap;
    private static byte[][] streamData;
    private static int[] streamLengths;
    private static int[][] streamBlocks;
    private static int lookupDepth;
    private static int[] keys;

    // Integer square root using a 256-entry table scaled by 16
    static int isqrt(int value) {
        // Each branch shifts the input right by an even amount 2k so the table index stays within
        // 0..255, and because that divides the root by 2^k, the lookup is shifted by k minus the
        // table's 4-bit scale. For 65536: index 65536>>10 = 64, k = 5, so the entry is shifted
        // left by 1; with an entry of 16*sqrt(64) = 128 that gives 256.
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return sqrtTable[value >> 24] << 8;
                    }
                    return sqrtTable[value >> 22] << 7;
                }
                if (value >= 67108864) {
                    return sqrtTable[value >> 20] << 6;
                }
                return sqrtTable[value >> 18] << 5;
            }
            if (value >= 1048576) {
                if (value >= 4194304) {
                    return sqrtTable[value >> 16] << 4;
                }
                return sqrtTable[value >> 14] << 3;
            }
            if (value >= 262144) {
                return sqrtTable[value >> 12] << 2;
            }
            return sqrtTable[value >> 10] << 1;
        }
        if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    return sqrtTable[value >> 8];
                }
                return sqrtTable[value >> 6] >> 1;
            }
            if (value >= 1024) {
                return sqrtTable[value >> 4] >> 2;
            }
            return sqrtTable[value >> 2] >> 3;
        }
        // Values 0..255 index the table directly and only the scale is removed; negative input
        // falls through to 0.
        if (value >= 0) {
            return sqrtTable[value] >> 4;
        }
        return 0;
    }

    /**
     * True when (x, y) is not left of or above (left, top) and both width and height are
     * non-negative.
     */
    static final boolean isVisible(int x, int y, int left, int top, int width, int height) {
        if (x < left) return false;
        if (width < 0) return false;
        if (y < top) return false;
        if (height < 0) return false;
        return true;
    }

    // Rectangles are given as {left, top, right, bottom}
    private static boolean rectsOverlap(int[] first, int[] second) {
        // Comparisons are inclusive, so rectangles that only share an edge or a corner count as
        // overlapping.
        if (first[2] < second[0]) return false;
        if (first[0] > second[2]) return false;
        if (first[3] < second[1]) return false;
        if (first[1] > second[3]) return false;
        return true;
    }

    /**
     * Weights a0 by b1, a1 by twice b0 and a2 by b2. Each weight is a product of two 8.8 numbers,
     * so dividing by 65536 brings the sum back to plain units. Coordinates must stay well under
     * 32768 in magnitude or the int products overflow.
     */
    private static final int interpolate(int a0, int a1, int a2, int b0, int b1, int b2) {
        return (a0 * b1 + (a1 << 1) * b0 + a2 * b2) / 65536;
    }

    // Point on a quadratic Bezier curve at fixed-point t; the result is stored in curveX/curveY
    static void bezierPoint(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        // Bernstein weights are (1-t)^2, 2(1-t)t and t^2 in 16.16. For t = 128 (0.5) they are
        // 16384, 32768 and 16384, and control x values 0, 100 and 200 give (200*16384 +
        // 200*16384)/65536 = 100.
        int tSquared = t * t;
        int inverse = FIXED_ONE - t;
        int inverseSquared = inverse * inverse;
        int cross = inverse * t;
        curveX = interpolate(x0, x1, x2, cross, inverseSquared, tSquared);
        curveY = interpolate(y0, y1, y2, cross, inverseSquared, tSquared);
    }

    static final int multiplyFixed(int a, int b) {
        // Adds half a unit before the shift to round to nearest: 384*640 (1.5*2.5) = 245760, plus
        // 128, shifted right by 8 = 960, which is 3.75.
        return (int) ((long) a * b + 128 >> 8);
    }

    static final int divideFixed(int a, int b) {
        // Computes twice the 8.8 quotient, adds one and halves, which rounds to nearest. For
        // 256/768 (1/3): 131072/768 = 170, plus 1 = 171, halved = 85, about 0.332. A zero divisor
        // throws ArithmeticException.
        return (int) (((long) a << 8 << 1) / b + 1L) >> 1;
    }

    public static Graphics screenGraphics = null;
    private static Display display;

    public static String appName;
    private static String currentName;

    private static void loadPageOffsets() {
        // Entries on this page run up to the next page's start, or up to dataEnd on the last page.
        // One more 32-bit little-endian value than that count is read so the final entry also has
        // an end.
        int tableSize = (currentPage == pageCount - 1)
            ? dataEnd - pageStarts[currentPage]
            : pageStarts[currentPage + 1] - pageStarts[currentPage];
        pageOffsets = new int[tableSize + 1];
        for (int i = 0; i < tableSize + 1; i++) {
            pageOffsets[i] = (readByte() & 0xFF)
                | ((readByte() & 0xFF) << 8)
                | ((readByte() & 0xFF) << 16)
                | ((readByte() & 0xFF) << 24);
        }
    }

    static final void openResource(String path) {
        loadMode = 1;
        // Reopens only when the name changes; the same name keeps the current stream and page
        // state.
        if (currentName == null || path == null || path.compareTo(currentName) != 0) {
            closeStream();
            currentName = path;
            dataStream = openStream(path);
            // Header layout: entry count, page count, one 16-bit start per page, then page 0's
            // offset table. streamPos counts these header bytes too, so offsets are measured from
            // the start of the file.
            dataEnd = (short) readShort();
            pageCount = (short) readShort();
            pageStarts = new short[pageCount];
            for (int i = 0; i < pageCount; i++)
                pageStarts[i] = (short) readShort();
            currentPage = 0;
            loadPageOffsets();
        }
    }

    private static InputStream openStream(String path) {
        InputStream stream = null;
        if (loadMode == 3)
            stream = new ByteArrayInputStream(null, 0, ((Object[]) null).length);
        else if (loadMode != 2)
            if (loadMode == 1)
                stream = "".getClass().getResourceAsStream(path);
        return stream;
    }

    static final void release() {
        closeStream();
    }

    private static final void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {}
            dataStream = null;
        }
        streamPos = 0;
    }

    private static int seekTo(int offset) {
        // Scans pages from the last one backwards to the one whose start is at or below the wanted
        // index.
        int pageIndex = pageCount - 1;
        while (pageIndex >= 0 && pageStarts[pageIndex] > offset)
            pageIndex--;
        // Changing page means another file. Page 0 goes back through openResource with currentName
        // cleared to force a full reread of the header. Other pages open "<name>.<page>" and read
        // that file's own offset table.
        if (currentPage != pageIndex) {
            currentPage = pageIndex;
            closeStream();
            if (currentPage == 0) {
                String name = currentName;
                currentName = null;
                openResource(name);
            } else {
                dataStream = openStream(new StringBuffer().append(currentName).append(".").append(currentPage).toString());
                loadPageOffsets();
            }
        } else if (dataStream == null) {
            if (currentPage == 0) {
                String name = currentName;
                currentName = null;
                openResource(name);
            } else {
                dataStream = openStream(new StringBuffer().append(currentName).append(".").append(currentPage).toString());
            }
        }
        int localOff = offset - pageStarts[currentPage];
        int start = pageOffsets[localOff];
        int size = pageOffsets[localOff + 1] - pageOffsets[localOff];
        // The stream reads forward only: when already past the target it is reopened and skipped
        // from byte 0, otherwise only the gap is skipped.
        if (streamPos != start) {
            if (streamPos > start) {
                closeStream();
                if (currentPage == 0) {
                    dataStream = openStream(currentName);
                } else {
                    dataStream = openStream(new StringBuffer().append(currentName).append(".").append(currentPage).toString());
                }
            } else {
                start -= streamPos;
            }
            skipBytes(start);
        }
        // The entry's first byte is kept in lastByte and excluded from the returned count, so
        // callers see only the bytes after it.
        if (size > 0) {
            lastByte = readByte() & 0xFF;
            size--;
        }
        return size;
    }

    static final byte[] readBytes(int offset) {
        int size = seekTo(offset);
        byte[] result = new byte[size];
        readFully(result, 0, result.length);
        return result;
    }

    private static void skipBytes(int count) {
        if (count == 0) return;
        // In mode 3 the stream's own skip is used and streamPos is advanced at once. Other modes
        // read through a 256-byte scratch buffer, and readFully updates streamPos.
        if (loadMode == 3) {
            streamPos += count;
            try {
                while (count > 0)
                    count = (int) ((long) count - dataStream.skip(count));
            } catch (Exception e) {}
            return;
        }
        if (skipBuffer == null)
            skipBuffer = new byte[256];
        while (count > 256) {
            readFully(skipBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0)
            readFully(skipBuffer, 0, count);
    }

    /**
     * Returns the stream's -1 at end of data and 0 after an exception, yet advances streamPos
     * every call, so position tracking follows the calls and not the bytes actually delivered.
     */
    private static int readByte() {
        int b = 0;
        try {
            b = dataStream.read();
        } catch (Exception e) {}
        streamPos++;
        return b;
    }

    private static int readShort() {
        return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8);
    }

    /**
     * Loops until count bytes have arrived, always writing from index 0 of buf, then credits the
     * full count to streamPos.
     */
    private static int readFully(byte[] buf, int off, int count) {
        int offset = 0;
        int remaining = count;
        try {
            while (remaining > 0) {
                int n = dataStream.read(buf, offset, remaining);
                remaining -= n;
                offset += n;
            }
        } catch (Exception e) {}
        streamPos += count;
        return count;
    }

    static final Object loadObject(int offset) {
        // The first byte of the entry goes to lastByte and the rest is parsed as a tagged value.
        // readValue bypasses readByte, so its tally is added to streamPos here to keep later seeks
        // correct.
        seekTo(offset);
        readCount = 0;
        Object result = readValue(dataStream);
        streamPos += readCount;
        return result;
    }

    static String getChunkString(int index) {
        // An index past the end, or a decoding failure, yields an empty string, never null.
        if (index >= dataChunks.length) {
            return "";
        }
        try {
            return new String(dataChunks[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void setRgbColor(Graphics g, int r, int gv, int b) {
        g.setColor((r << 16) | (gv << 8) | b);
    }

    static final void fillArc(Graphics gfx, int x, int y, int w, int h, int startAngle, int arcAngle) {
        gfx.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    static final void drawArc(Graphics gfx, int x, int y, int w, int h, int startAngle, int arcAngle) {
        gfx.drawArc(x, y, w, h, startAngle, arcAngle);
    }

    static final Image createImage(int[] pixels, int w, int h, boolean alpha) {
        return Image.createRGBImage(pixels, w, h, alpha);
    }

    static final int getClipX(Graphics gfx) { return gfx.getClipX(); }
    static final int getClipY(Graphics gfx) { return gfx.getClipY(); }
    static final int getClipWidth(Graphics gfx) { return gfx.getClipWidth(); }
    static final int getClipHeight(Graphics gfx) { return gfx.getClipHeight(); }
    static final void clipRect(Graphics gfx, int x, int y, int w, int h) { gfx.clipRect(x, y, w, h); }
    static final void setClipRect(Graphics gfx, int x, int y, int w, int h) { gfx.setClip(x, y, w, h); }
    static final boolean isGraphicsValid(Graphics gfx) { return gfx != null; }
    static final void drawLine(Graphics gfx, int x1, int y1, int x2, int y2) { gfx.drawLine(x1, y1, x2, y2); }
    static final void fillRect(Graphics gfx, int x, int y, int w, int h) { gfx.fillRect(x, y, w, h); }
    static final void drawRect(Graphics gfx, int x, int y, int w, int h) { gfx.drawRect(x, y, w, h); }

    static final void drawImageSafe(Graphics gfx, Image img, int x, int y) {
        try {
            // 0x14 is Graphics.TOP | Graphics.LEFT, so (x, y) is the image's top-left corner; any
            // drawing exception is ignored.
            gfx.drawImage(img, x, y, 0x14);
        } catch (Exception e) {}
    }

    static final void fillTriangle(Graphics gfx, int x1, int y1, int x2, int y2, int x3, int y3) {
        // The edges are outlined in the current color before the fill, so the border pixels are
        // drawn as well as the interior.
        drawLine(gfx, x1, y1, x2, y2);
        drawLine(gfx, x1, y1, x3, y3);
        drawLine(gfx, x3, y3, x2, y2);
        gfx.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void drawRgbPixels(Graphics gfx, int[] pixels, int stride, int x, int y, int w, int h) {
        // Passing true makes the alpha byte of each pixel take effect.
        gfx.drawRGB(pixels, 0, stride, x, y, w, h, true);
    }

    static final boolean openUrl(String url) {
        try {
            // Returns the platform's answer from platformRequest. Any exception, including one
            // from an unset midlet, gives false.
            return midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    static MIDlet midlet;

    /**
     * All write helpers store least-significant byte first and return the next free position, so
     * calls chain: pos = writeShort(buf, writeByte(buf, 0, b), s).
     */
    static int writeByte(byte[] buf, int pos, byte val) {
        buf[pos++] = val;
        return pos;
    }

    static int writeShort(byte[] buf, int pos, short val) {
        buf[pos++] = (byte) val;
        buf[pos++] = (byte) (val >>> 8);
        return pos;
    }

    static int writeInt(byte[] buf, int pos, int val) {
        buf[pos++] = (byte) val;
        buf[pos++] = (byte) (val >>> 8);
        buf[pos++] = (byte) (val >>> 16);
        buf[pos++] = (byte) (val >> 24);
        return pos;
    }

    static int writeLong(byte[] buf, int pos, long val) {
        buf[pos++] = (byte)  val;
        buf[pos++] = (byte) (val >>> 8);
        buf[pos++] = (byte) (val >>> 16);
        buf[pos++] = (byte) (val >>> 24);
        buf[pos++] = (byte) (val >>> 32);
        buf[pos++] = (byte) (val >>> 40);
        buf[pos++] = (byte) (val >>> 48);
        buf[pos++] = (byte) (val >>> 56);
        return pos;
    }

    static byte readByteAt(byte[] buf, int pos) { return buf[pos]; }
    /**
     * Little-endian reads matching the write helpers; the short result is sign-extended when
     * widened.
     */
    static short readShortAt(byte[] buf, int pos) { return (short) ((buf[pos++] & 0xFF) | ((buf[pos] & 0xFF) << 8)); }
    static int readIntAt(byte[] buf, int pos) {
        return (buf[pos++] & 0xFF) | ((buf[pos++] & 0xFF) << 8) | ((buf[pos++] & 0xFF) << 16) | ((buf[pos] & 0xFF) << 24);
    }
    /**
     * Always decodes bytes 4 through 11 of buf, least significant first, so buf needs at least 12
     * bytes.
     */
    static long readLongAt(byte[] buf) {
        return (buf[4] & 0xFFL)
            | ((buf[5] & 0xFFL) << 8) | ((buf[6] & 0xFFL) << 16) | ((buf[7] & 0xFFL) << 24)
            | ((buf[8] & 0xFFL) << 32)| ((buf[9] & 0xFFL) << 40) | ((buf[10] & 0xFFL) << 48)
            | ((buf[11] & 0xFFL) << 56);
    }

    static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    static void fillInts(int[] arr, int val) {
        int len;
        // Replicates arr[0] by doubling: each pass copies the filled prefix onto the next block.
        // For length 5 the passes copy 1, 2 and 1 elements, so n elements take about log2(n)
        // arraycopy calls.
        if ((len = arr.length) > 0)
            arr[0] = val;
        for (int done = 1; done < len; done += done)
            System.arraycopy(arr, 0, arr, done, (len - done < done ? len - done : done));
    }

    // Reads a tagged array: the low bits give the element type, bit 3 selects a 16-bit count
    private static Object readValue(InputStream stream) {
        Object result = null;
        try {
            // Tag byte: the high nibble is the source width, the low three bits the element type,
            // and bit 3 makes the count 16-bit. For 0x12 an int array is read from 16-bit values
            // with an 8-bit count; 0x1A reads the same with a 16-bit count.
            int b = readUnsignedByte(stream);
            int type = b >> 4;
            int elemType = b & 7;
            int count;
            if ((b & 8) != 0) {
                count = readUnsignedShort(stream);
            } else {
                count = readUnsignedByte(stream);
            }
            int i;
            switch (elemType) {
                case 0:
                    byte[] bArr = new byte[count];
                    for (i = 0; i < count; i++) {
                        bArr[i] = (byte) readUnsignedByte(stream);
                    }
                    result = bArr;
                    break;
                case 1:
                    short[] sArr = new short[count];
                    // Width 0 stores sign-extended bytes; any other width reads 16-bit values.
                    if (type == 0) {
                        for (i = 0; i < count; i++) {
                            sArr[i] = (byte) readUnsignedByte(stream);
                        }
                    } else {
                        for (i = 0; i < count; i++) {
                            sArr[i] = (short) readUnsignedShort(stream);
                        }
                    }
                    result = sArr;
                    break;
                case 2:
                    int[] iArr = new int[count];
                    // Widths 0 and 1 sign-extend bytes or shorts; any other width reads full
                    // 32-bit ints.
                    if (type == 0) {
                        for (i = 0; i < count; i++) {
                            iArr[i] = (byte) readUnsignedByte(stream);
                        }
                    } else if (type == 1) {
                        for (i = 0; i < count; i++) {
                            iArr[i] = (short) readUnsignedShort(stream);
                        }
                    } else {
                        for (i = 0; i < count; i++) {
                            iArr[i] = readInt(stream);
                        }
                    }
                    result = iArr;
                    break;
                default:
                    Object[] arr;
                    // Element types 3 to 7 build arrays of arrays: the low two bits choose byte,
                    // short or int (3 and up mean int), and width 2 gives a 2-D array, anything
                    // else 3-D. Every element is parsed recursively with its own tag.
                    switch (elemType & 3) {
                        case 0:
                            if (type == 2) {
                                arr = new byte[count][];
                            } else {
                                arr = new byte[count][][];
                            }
                            break;
                        case 1:
                            if (type == 2) {
                                arr = new short[count][];
                            } else {
                                arr = new short[count][][];
                            }
                            break;
                        default:
                            if (type == 2) {
                                arr = new int[count][];
                            } else {
                                arr = new int[count][][];
                            }
                            break;
                    }
                    for (i = 0; i < count; i++)
                        arr[i] = readValue(stream);
                    result = arr;
            }
        } catch (Exception e) {}
        return result;
    }

    private static int readUnsignedByte(InputStream in) throws IOException {
        int v;
        // Only delivered bytes are counted; at end of stream -1 is returned, and callers that mask
        // it get 255.
        if ((v = in.read()) >= 0)
            readCount = readCount + 1;
        return v;
    }

    private static int readUnsignedShort(InputStream stream) throws IOException {
        return (readUnsignedByte(stream) & 0xFF) | ((readUnsignedByte(stream) & 0xFF) << 8);
    }

    private static int readInt(InputStream stream) throws IOException {
        return (readUnsignedByte(stream) & 0xFF) | ((readUnsignedByte(stream) & 0xFF) << 8)
            | ((readUnsignedByte(stream) & 0xFF) << 16) | ((readUnsignedByte(stream) & 0xFF) << 24);
    }

    private static int readBlock(InputStream stream, byte[] buf, int off, int length) {
        int done = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = stream.read(buf, done, remaining);
                remaining -= read;
                done += read;
            }
        } catch (Exception e) {}
        // Credits the full requested length to readCount whether or not every byte arrived.
        readCount = readCount + length;
        return length;
    }

    /**
     * Maps indices 0 to 17 to two-letter codes; any other index gives null.
     */
    private static String getLanguageCode(int locale) {
        switch (locale) {
            case 0: return "EN";
            case 1: return "DE";
            case 2: return "FR";
            case 3: return "IT";
            case 4: return "ES";
            case 5: return "BR";
            case 6: return "PT";
            case 7: return "JP";
            case 8: return "CN";
            case 9: return "KR";
            case 10: return "RU";
            case 11: return "TR";
            case 12: return "PL";
            case 13: return "CZ";
            case 14: return "NL";
            case 15: return "TH";
            case 16: return "VI";
            case 17: return "AR";
            default: return null;
        }
    }

    /**
     * Entry layout: slot byte, 32-bit string count (capped at 2048), that many 32-bit end offsets
     * into slot's streamBlocks from index 1 on (index 0 stays 0), then the text bytes, whose
     * length is the last end offset. Exceptions are swallowed and the slot number is still
     * returned.
     */
    private static int readStringEntry(InputStream stream) {
        int slot = 0;
        try {
            slot = readUnsignedByte(stream);
            streamLengths[slot] = readInt(stream);
            if (streamLengths[slot] > 2048) {
                streamLengths[slot] = 2048;
            }
            streamBlocks[slot] = new int[streamLengths[slot] + 1];
            for (int i = 1; i < streamLengths[slot] + 1; i++) {
                streamBlocks[slot][i] = readInt(stream);
            }
            streamData[slot] = new byte[streamBlocks[slot][streamLengths[slot]]];
            readBlock(stream, streamData[slot], 0, streamData[slot].length);
        } catch (Exception e) {}
        return slot;
    }

    private static String getStringAt(int index) {
        try {
            // A string index packs the slot above bit 11 and the position below it, matching the
            // 2048 cap. For 4100: slot 2, position 4, and the length is blocks[2][5] -
            // blocks[2][4].
            int slot = index >> 11;
            int offset = index & 2047;
            int length = streamBlocks[slot][offset + 1] - streamBlocks[slot][offset];
            // An empty string, a missing slot, a bad index or an unsupported encoding all return
            // null.
            if (length == 0) {
                return null;
            }
            return new String(streamData[slot], streamBlocks[slot][offset], length, encoding);
        } catch (Exception e) {
            return null;
        }
    }

    private static void releaseSlot(int slot) {
        // Does nothing when there is no slot map or the slot is already released; otherwise it
        // drops the arrays and marks the slot free with -1.
        if (slotMap != null) {
            int idx;
            if ((idx = slotMap[slot]) == -1) {
                return;
            }
            streamBlocks[idx] = null;
            streamData[idx] = null;
            streamLengths[idx] = 0;
            slotMap[slot] = -1;
        }
    }

    // Formats a number with the thousands separator used by the given language
    static String formatNumber(int num, int format, String separator) {
        // Values below 1000 are never grouped; negative values always take this path too.
        if (num < 1000) {
            return new StringBuffer().append("").append(num).toString();
        }
        String grouping = "";
        // The separator depends on format. Some formats group only from 10000 up and leave
        // four-digit numbers plain, because grouping stays empty; unknown formats print plain
        // digits.
        switch (format) {
            case 0:
            case 7:
            case 8:
            case 9:
            case 15:
            case 17:
                grouping = ",";
                break;
            case 1:
            case 3:
            case 5:
            case 16:
                grouping = ".";
                break;
            case 2:
            case 4:
            case 6:
            case 10:
                if (num >= 10000) grouping = separator;
                break;
            case 11:
            case 14:
                if (num >= 10000) grouping = ".";
                break;
            case 12:
            case 13:
                grouping = separator;
                break;
            default:
                return new StringBuffer().append("").append(num).toString();
        }
        // Builds from the right one zero-padded group of three at a time. For 1234567 with format
        // 0: "567", then ",567", then "234,567", and the leading 1 is added without padding to
        // give "1,234,567".
        String result = "";
        int tail = num % 1000 < 0 ? -num % 1000 : num % 1000;
        num /= 1000;
        while (tail != 0 || num != 0) {
            if (tail < 10) {
                result = new StringBuffer().append("00").append(tail < 0 ? -tail : tail).append(result).toString();
            } else if (tail < 100) {
                result = new StringBuffer().append("0").append(tail < 0 ? -tail : tail).append(result).toString();
            } else {
                result = new StringBuffer().append(tail < 0 ? -tail : tail).append(result).toString();
            }
            tail = num % 1000;
            num /= 1000;
            if (num != 0) {
                result = new StringBuffer().append(grouping).append(result).toString();
            } else if (tail != 0) {
                result = new StringBuffer().append(tail).append(grouping).append(result).toString();
                tail = 0;
            }
        }
        return result;
    }

    private static int[][] patternTable;
    private static RecordStore recordStore;

    private static void closeRecords() {
        if (recordStore == null) return;
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {}
        recordStore = null;
    }

    private static void openRecords(String name) throws RecordStoreException {
        // Opens the store by name and creates it if missing; record ID 1 holds the whole payload.
        recordStore = RecordStore.openRecordStore(name, true);
    }

    static byte[] loadRecord(String slot) {
        String passphrase = "";
        byte[] key = null;
        if (!"".equals(passphrase)) {
            key = passphrase.getBytes();
        }
        // The store is opened, read and closed on each call; this returns record 1, or null if the
        // store is empty or fails.
        return readRecord(slot, key);
    }

    private static byte[] readRecord(String slot, byte[] key) {
        byte[] data = null;
        try {
            openRecords(slot);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        // Always runs, so no store stays open between calls, even after a failure.
        closeRecords();
        return data;
    }

    static void saveRecord(String slot, byte[] data) {
        int length = data.length;
        byte[] src = data;
        String name = slot;
        try {
            openRecords(name);
            // Overwrites record 1 when it exists, otherwise adds it as the first record; failures
            // are ignored and the store is still closed.
            if (recordStore.getNumRecords() > 0)
                recordStore.setRecord(1, src, 0, length);
            else
                recordStore.addRecord(src, 0, length);
        } catch (RecordStoreException e) {}
        closeRecords();
    }

    static void registerKey(int code) {
        if (keys == null) {
            keys = new int[1];
            patternTable = new int[1][];
        }
        int index = -1;
        // The tables hold a single entry, so a new code replaces the old one and fills all 256
        // entries of patternTable[0] with it. lookupDepth ends as the matching index, which here
        // is always 0.
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == code) {
                index = i;
                break;
            }
        }
        if (index == -1 || patternTable == null) {
            lookupDepth++;
            index = 0;
            keys[0] = code;
            if (patternTable[0] == null) {
                patternTable[0] = new int[256];
            }
            for (int k = 256; k > 0;) {
                patternTable[0][--k] = code;
            }
        }
        lookupDepth = index;
    }
}
