/*
 * Collects the shared services of a MIDP game screen: parsing packed resources from the JAR,
 * wrapping and drawing marked-up text, drawing panels, bars, arrows, numbers and sprite parts,
 * stepping small frame-by-frame animations, and saving to a record store. Drawing goes through the
 * static graphics and directGraphics set by setGraphics. Text measurement goes through the static
 * game's font, so both must be set before any draw or wrap. Every binary reader advances the one
 * readOffset cursor, which each loader resets to 0 before parsing its buffer. The animation
 * methods (hint, scroll, reveal, pulse, fade, arrow wobble, face bob) keep their counters in
 * fields and advance them on each draw call, so each call is one frame of motion.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Instance fields hold per-screen animation and loaded data, while the static fields (graphics,
 * game, page texts, record store, cursor pairs) are shared by all instances.
 */
public class GameRenderer {

    /**
     * stringWidth reads this screen's font, so it must be assigned before wrapText, measureMarkers
     * or any hint or scroll setup runs.
     */
    public static GameScreen game;
    public static Object menuData;
    /**
     * Set by setGraphics and replaced by every drawRotatedImage call with the wrapper of that
     * call's Graphics, so drawImageAt and the fade methods draw through whichever Graphics was
     * used last.
     */
    public static DirectGraphics directGraphics;
    public static Graphics graphics;
    /**
     * Shared generator behind randomInt.
     */
    private static Random random = new Random();
    
    public int maxValue; 
    public int step;
    public int counter;
    
    public byte facingX;
    public byte facingY;
    public byte moveX;
    public byte moveY;
    public byte attackPhase;
    
    /**
     * Four page slots filled by setPageText and cleared by clearPages; loadPageText also fills
     * slot 2 with unwrapped lines.
     */
    public static StringBuffer[] pageText0;
    public static StringBuffer[] pageText1;
    public static StringBuffer[] pageText2;
    public static StringBuffer[] pageText3;
    
    /**
     * The one cursor shared by all read helpers and by writeShort. Each loader resets it to 0
     * before parsing, and a caller using the read helpers directly must do the same; two buffers
     * can't be parsed interleaved.
     */
    public int readOffset;
    public int textLine;
    
    /**
     * Row 0 maps each transform index to itself. Row 1 maps i to (i + 4) % 8, which pairs each
     * transformMatrix row with its horizontally mirrored one, e.g. index 0 {1,0,0,0,1,0} becomes
     * index 4 {-1,0,0,0,1,0}. The sprite drawers pick the row by facing direction.
     */
    public final byte[][] flipTable = {
            {0, 1, 2, 3, 4, 5, 6, 7},
            {4, 5, 6, 7, 0, 1, 2, 3}
    };
    
    
    /**
     * Multiplies each part's x offset, so direction 1 mirrors part positions about the sprite
     * origin.
     */
    public final byte[] directionSigns = {1, -1};
    /**
     * MIDP anchors TOP|LEFT (20) and TOP|RIGHT (24); a mirrored part is placed by its right edge
     * so it lands on the mirror image of its direction 0 position.
     */
    public final int[] partAnchors = {20, 24};
    
    public final short[] rotationTable;
    /**
     * Indexed by the same transform index as transformMatrix and handed to
     * DirectGraphics.drawImage as the manipulation; entries 4 to 7 equal entries 0 to 3 plus 8192.
     */
    public static final short[] transformTable = {0, 270, 180, 90, 8192, 8462, 8372, 8282};
    /**
     * Each row maps an image-space vector (x, y) to (x*r[0] + y*r[1], x*r[3] + y*r[4]); columns 2
     * and 5 are zero in every row and are not read. Row 1, for example, turns (x, y) into (-y, x).
     * A negative result marks an axis that runs backwards after the transform.
     */
    public static int[][] transformMatrix = {
            {1, 0, 0, 0, 1, 0}, 
            {0, -1, 0, 1, 0, 0}, 
            {-1, 0, 0, 0, -1, 0}, 
            {0, 1, 0, -1, 0, 0}, 
            {-1, 0, 0, 0, 1, 0}, 
            {0, -1, 0, -1, 0, 0}, 
            {1, 0, 0, 0, -1, 0}, 
            {0, 1, 0, 1, 0, 0}
        };
    
    public int rotation;
    
    /**
     * imageWidth through originY hold the intermediate values of the most recent drawRotatedImage
     * call and are overwritten by the next one.
     */
    public int imageWidth;
    public int imageHeight;
    public int drawX;
    public int drawY;
    public int drawW;
    public int drawH;
    public int boundW;
    public int boundH;
    public int originX;
    public int originY;
    
    public String labelText;
    public String titleText;
    
    // Used for sliding hint text animation
    private short hintX;
    /**
     * Set to 8 by loadHint so the banner slides in from the right; drawHint moves it 144 pixels
     * further left after each hold.
     */
    private short hintTargetX;
    /**
     * Counts frames spent resting at hintTargetX.
     */
    private byte hintTimer;
    /**
     * Non-null while a hint is active; drawHint draws its own text argument and uses this only as
     * the on/off flag, clearing it once the text has left the screen.
     */
    public String hintText;
    
    /**
     * Filled by the scroll setup methods; advanceScroll measures its length to know when the last
     * page has gone by, so drawScrollText should be passed this same array.
     */
    public StringBuffer[] wrappedLines;
    
    /**
     * Negative values count pause frames up toward -1; positive values are the drop in pixels of a
     * page sliding in, halved each frame; zero means the page has settled. drawScrollText adds
     * only its non-negative part to the line positions.
     */
    private short scrollOffset;
    /**
     * Negative pause length, restored each time a page settles.
     */
    private byte scrollStart;
    /**
     * Page height in 16-pixel lines.
     */
    private byte visibleLines;
    private byte textX;
    /**
     * Pixel offset of the current page's first line; grows by visibleLines * 16 per page and
     * returns to 0 after the last.
     */
    private short scrollPos;
    
    /**
     * Line being uncovered by drawSlideText and the width of its clip.
     */
    private byte revealLine;
    private short revealWidth;
    
    public AnimationSet face;
    /**
     * Runs 0 to 101; every third value lowers the face by one pixel.
     */
    private byte faceFrame;
    /**
     * Shared by all drawPulseBorder calls, whatever their amplitude.
     */
    private byte pulseFrame;
    /**
     * The sign selects the fade phase and the magnitude counts its frames; zero means no fade is
     * running.
     */
    public byte fadeState;
    /**
     * Ranges -3 to 4 while drawArrowPair animates it; drawArrow reads it for every arrow.
     */
    public byte wobble;    
    /**
     * Opened lazily by recordIO and closed by its mode 4.
     */
    public static RecordStore recordStore;
    
    public static String[] stringTable;
    /**
     * Each row is a {selected, first visible} pair in the layout updateIndex and clampRange work
     * on.
     */
    public static byte[][] tabCursors = new byte[4][2];
    public static byte[][] listCursors = new byte[2][2];
        
    /**
     * Two slots, indexed 0 and 1, filled by loadUi: an image and its rows of {x, y, w, h} source
     * rectangles.
     */
    private Image[] uiImages;
    private byte[][][] uiData;    
    public Image[] fingerImages;
    
    /**
     * Filled by loadMap and loadShop, in the order their files store them.
     */
    public byte[] areaParams;
    public byte[][] bossEnemies;
    public byte[][] shopItems;
    public byte[][] encounterKinds;
    public byte[][] encounterLevels;
    
    /**
     * Nine bytes; loadSave replaces it with record 7 when that record holds data.
     */
    public byte[] saveData;

    
    /**
     * Only instance state is set; the static graphics, directGraphics and game must still be
     * assigned before drawing or measuring text.
     */
    public GameRenderer() {
        this.maxValue = 100;
        this.step = 1;
        this.counter = 0;
        this.rotationTable = new short[]{0, 90, 180, 270, 8192, 8282, 8372, 8462};
        this.hintText = null;
        this.faceFrame = 0;
        this.wobble = 0;
        this.fingerImages = null;
        // Byte 0 is -1, the same empty marker initRecords writes at the start of every record.
        this.saveData = new byte[]{-1, 0, 0, 0, 0, 0, 5, 0, 1};
    }

    /**
     * Must be called with the target Graphics before drawing. The fades set an ARGB color through
     * directGraphics and fill through graphics, which needs both to wrap this same Graphics.
     */
    public final void setGraphics(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
    }

    /**
     * Wraps text to the pixel width and stores it in slot page; a page outside 0 to 3 matches no
     * branch and the text is dropped.
     */
    public final void setPageText(String text, int lineWrapWidth, int page) {
        if (page == 0) {
            pageText0 = wrapText(text, lineWrapWidth);
            return;
        }
        if (page == 1) {
            pageText1 = wrapText(text, lineWrapWidth);
            return;
        }
        if (page == 2) {
            pageText2 = wrapText(text, lineWrapWidth);
            return;
        }
        if (page == 3) {
            pageText3 = wrapText(text, lineWrapWidth);
        }
    }

    public final void loadPageText(String filePath) {
        this.readOffset = 0;
        // The resource is a string list in readStringBuffers layout, one entry per line, and is
        // not rewrapped.
        pageText2 = readStringBuffers(loadResource(filePath, -1));
    }

    /**
     * One hex digit per slot: 0x1000 clears page 0, 0x100 page 1, 0x10 page 2 and 0x1 page 3, so
     * 0x1111 clears all four and 0x0110 clears pages 1 and 2.
     */
    public final void clearPages(int flags) {
        if ((flags & 0x1000) != 0) {
            pageText0 = null;
        }
        if ((flags & 0x100) != 0) {
            pageText1 = null;
        }
        if ((flags & 16) != 0) {
            pageText2 = null;
        }
        if ((flags & 1) != 0) {
            pageText3 = null;
        }
    }

    
    /**
     * Reads a short array from a byte buffer.
     */
    public final short[] readShorts(byte[] buffer) {
        this.readOffset = 0;
        // Two big-endian bytes per value; a trailing odd byte is ignored.
        short[] result = new short[buffer.length >> 1];

        for (int i = 0; i < result.length; i++) {
            result[i] = readValue(buffer, 2);
        }

        return result;
    }

    
    /**
     * Writes a short array to a byte buffer.
     */
    public final byte[] writeShorts(short[] values) {
        this.readOffset = 0;
        // The output is the exact input readShorts expects, two big-endian bytes per value.
        byte[] buffer = new byte[values.length << 1];
        
        int i;
        for (i = 0; i < values.length; i++) {
            writeShort(buffer, values[i]);
        }
        
        return buffer;
    }

    
    /**
     * Writes a short value to a byte buffer at the current read position.
     */
    public final void writeShort(byte[] buffer, int value) {
        // Big-endian, high byte first: 300 becomes 0x01 then 0x2C. readOffset advances by 2, so
        // successive calls fill the buffer in order.
        buffer[this.readOffset++] = (byte) (value >> 8 & 0xff);
        buffer[this.readOffset++] = (byte) (value >> 0 & 0xff);
    }

    
    /**
     * Reads a value from the byte buffer.
     */
    private short readValue(byte[] buffer, int mode) {
        // Mode 0 returns one signed byte, mode 1 one signed byte plus 100 (covering -28 to 227),
        // mode 2 a big-endian 16-bit value and any other mode a little-endian one. Bytes 0x01 0x02
        // give 258 in mode 2 and 513 in the default mode.
        if (mode == 0) {
            return (short) buffer[this.readOffset++];
        } else if (mode == 1) {
            return (short)(buffer[this.readOffset++] + 100);
        } else if (mode == 2) {
            return (short)((buffer[this.readOffset++] & 0xff) << 8 | (buffer[this.readOffset++] & 0xff));
        } else {
            return (short)((buffer[this.readOffset++] & 0xff) | (buffer[this.readOffset++] & 0xff) << 8);
        }
    }

    
    /**
     * Loads a resource file from the JAR.
     * @param filePath Path to the resource
     * @param index If greater than -1, read a sub-chunk
     * @return The loaded data buffer
     */
    public final byte[] loadResource(String filePath, int index) {
        byte[] data = null;

        try {
            // The leading slash makes the path absolute from the JAR root. A missing resource
            // leaves the stream wrapping null, so the first read throws; any exception is printed
            // and null is returned.
            DataInputStream reader = new DataInputStream(this.getClass().getResourceAsStream("/" + filePath));
            
            // A chunked resource starts with one byte that is passed over, then chunks each made
            // of a big-endian length short and that many bytes; index chunks are skipped to reach
            // the wanted one.
            if (index > -1) {
                reader.readByte();
                for (byte i = 0; i < index; i++) {
                    reader.skip(reader.readShort());
                }
            }
            
            // With index -1 the whole resource is a single length-prefixed chunk; the length is a
            // signed short.
            data = new byte[reader.readShort()];
            
            reader.read(data);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    
    /**
     * Reads a 2D short array.
     */
    public final short[][] readShortMatrix(byte[] data, int type) {
        // Counts are read in the given mode, but elements are big-endian only for type 2 and
        // little-endian for every other type. With type 0, bytes 01 02 34 12 56 00 give one row
        // {0x1234, 0x56}.
        short[][] result = new short[this.readValue(data, type)][];

        for (int i = 0; i < result.length; i++) {
            result[i] = new short[this.readValue(data, type)];
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = this.readValue(data, type == 2 ? 2 : -1);
            }
        }

        return result;
    }

    
    /**
     * Reads a 3D short array.
     */
    public final short[][][] readShortCube(byte[] data, int type) {
        // A leading count followed by that many matrices, each with its own counts.
        short[][][] result = new short[this.readValue(data, type)][][];

        for (int i = 0; i < result.length; i++) {
            result[i] = this.readShortMatrix(data, type);
        }

        return result;
    }

    
    /**
     * Reads a byte array.
     */
    public final byte[] readByteArray(byte[] data) {
        // The length is a signed byte, so an array holds at most 127 entries.
        byte[] result = new byte[data[this.readOffset++]];

        for (byte i = 0; i < result.length; i++) {
            result[i] = data[this.readOffset++];
        }

        return result;
    }

    
    /**
     * Reads a 2D byte array.
     */
    public final byte[][] readByteMatrix(byte[] data) {
        // A signed count, then that many readByteArray blocks, each with its own length, so rows
        // may differ in size.
        byte[][] result = new byte[data[this.readOffset++]][];

        for (byte i = 0; i < result.length; i++) {
            result[i] = this.readByteArray(data);
        }

        return result;
    }

    
    /**
     * Reads a 3D byte array.
     */
    public final byte[][][] readByteCube(byte[] data) {
        byte count = data[this.readOffset++];
        // The count is read unsigned: the byte 0xC8, read as -56, gives 200 entries.
        byte[][][] result = new byte[count < 0 ? count + 256 : (int) count][][];

        for (int i = 0; i < result.length; i++) {
            result[i] = this.readByteMatrix(data);
        }

        return result;
    }

    
    /**
     * Reads an array of StringBuffers.
     */
    public final StringBuffer[] readStringBuffers(byte[] data) {
        byte count = data[this.readOffset++];
        // An unsigned count, then per string an unsigned length byte followed by two bytes per
        // character.
        StringBuffer[] result = new StringBuffer[count < 0 ? count + 256 : (int) count];

        for (int i = 0; i < result.length; i++) {
            int length = data[this.readOffset];
            if (length < 0) {
                length += 256;
            }
            result[i] = new StringBuffer(
                this.decodeString(data, this.readOffset + 1, length)
            );
            // Skips the length byte plus two bytes per character: a 3-character entry moves the
            // cursor 7 bytes.
            this.readOffset += 1 + length * 2;
        }

        return result;
    }


    /**
     * Reads a single StringBuffer (title).
     */
    public final StringBuffer readTitle(byte[] data) {
        // Works from fixed positions and leaves readOffset alone: byte 0 is passed over, byte 1 is
        // the unsigned length and the characters start at byte 2.
        return new StringBuffer(this.decodeString(
                data, 2, data[1] < 0 ? data[1] + 256 : (int) data[1]));
    }

    
    /**
     * Reads a 2D array of StringBuffers.
     */
    public final StringBuffer[][] readStringMatrix(byte[] data) {
        // The row count is a signed byte; each row is a full readStringBuffers block.
        StringBuffer[][] result = new StringBuffer[data[this.readOffset++]][];

        for (byte i = 0; i < result.length; i++) {
            result[i] = this.readStringBuffers(data);
        }

        return result;
    }

    
    /**
     * Decodes a string from a raw byte buffer (16-bit chars).
     * @param buffer The source buffer.
     * @param offset Starting offset in the buffer.
     * @param length Number of characters to decode (two bytes each).
     */
    public final String decodeString(byte[] buffer, int offset, int length) {
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < length; i++) {
            // Each character is big-endian. Shifting a negative high byte sign-extends it, but the
            // char cast keeps only the low 16 bits, so only the low byte needs the 0xff mask.
            result.append((char) (
                buffer[offset + (i << 1)] << 8 | 0xff & buffer[offset + (i << 1) + 1]
            ));
        }

        return result.toString();
    }

    
    /**
     * Wraps a string to a specific pixel width.
     * @param text Input text, possibly containing '#n' line breaks and '#x' color tokens.
     * @param maxWidth Maximum width in pixels (0 for no wrap).
     */
    public final StringBuffer[] wrapText(String text, int maxWidth) {
        // Output is collected in a fixed 30-slot array, so text must wrap to at most 30 lines.
        StringBuffer[] lines = new StringBuffer[30];
        StringBuffer currentLine = new StringBuffer();
        StringBuffer source = new StringBuffer(text);
        short totalChars = (short) text.length();
        byte tokenCount = 0;
        // Widths are measured with the two-character color tokens included, so the limit is raised
        // by one token width per token on the line.
        byte tokenWidth = (byte) stringWidth("#0");
        byte lineIndex = -1;
        int doWrap = 0;
        // The last color token seen; every new line starts with it so the color carries across
        // breaks.
        String tokenColor = "";

        for (int i = 0; i < totalChars; i++) {
            // source loses characters from the front, so its first char is always the next unread
            // one while i counts consumed characters; a '#' must be followed by another character.
            if (source.charAt(0) == '#') {
                if (source.charAt(1) == 'n') {
                    // "#n" forces a break and is not copied into the output.
                    doWrap = 1;
                } else {
                    tokenColor = new StringBuffer().append("#").append(source.charAt(1)).toString();
                    currentLine.append(tokenColor);
                    tokenCount++;
                }

                source.deleteCharAt(0);
                source.deleteCharAt(0);
                // Two characters were consumed, so i moves once more here besides the loop step.
                i++;
            } else {
                currentLine.append(source.charAt(0));
                if (maxWidth != 0 && stringWidth(currentLine.toString()) <= maxWidth + tokenWidth * tokenCount) {
                    source.deleteCharAt(0);
                } else if (maxWidth != 0) {
                    // The character overflowed the width: i is stepped back so the same character
                    // is retried on the next line, and it is taken off this one.
                    i--;
                    currentLine.deleteCharAt(currentLine.length() - 1);
                    doWrap = 1;
                } else {
                    source.deleteCharAt(0);
                }

                // The final character flushes the line even when it still fits.
                if (i == totalChars - 1 && doWrap == 0) {
                    doWrap = 1;
                }
            }

            if (doWrap != 0) {
                lineIndex++;
                // The new line already starts with the active color token, so the token count
                // restarts at 1 when a color is active.
                tokenCount = (byte) (tokenColor.length() == 0 ? 0 : 1);
                doWrap = 0;
                lines[lineIndex] = currentLine;
                currentLine = new StringBuffer();
                currentLine.append(tokenColor);
            }
        }

        // Empty text leaves lineIndex at -1 and gives an empty array. With maxWidth 0, "ab#ncd"
        // yields {"ab", "cd"}: the marker breaks after "ab" and the last character flushes "cd".
        StringBuffer[] trimmedLines = new StringBuffer[lineIndex + 1];
        System.arraycopy(lines, 0, trimmedLines, 0, lineIndex + 1);

        return trimmedLines;
    }

    
    /**
     * Splits raw bytes into lines based on '\n' character.
     */
    public final String[] splitLines(byte[] buffer) {
        try {
            StringBuffer content = new StringBuffer("");

            // Two header bytes are skipped, then each character is little-endian (low byte first),
            // unlike decodeString. An odd number of remaining bytes throws, which the catch turns
            // into null.
            for (int i = 2; i < buffer.length;) {
                int low = buffer[i++];
                if (low < 0) {
                    low += 256;
                }

                int high = buffer[i++];
                if (high < 0) {
                    high += 256;
                }

                content.append((char) (low + (high << 8)));
            }

            String rawString = content.toString();
            Vector<String> lines = new Vector<>();
            int start = 0;
            int end = 0;

            // end follows i, and each '\n' closes the substring from start to it, with start moved
            // past the newline: "a\nb\n" gives {"a", "b"}.
            for (int i = 0; i < rawString.length(); i++) {
                if (rawString.charAt(i) == '\n' || i == rawString.length()) {
                    lines.addElement(rawString.substring(start, end));
                    start = end + 1;
                }

                end++;
            }

            String[] result = new String[lines.size()];

            for (int i = 0; i < lines.size(); i++) {
                result[i] = lines.elementAt(i);
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    
    /**
     * Loads an Image from the JAR/Resources.
     */
    public final Image loadImage(String filePath, int chunkIndex) {
        // ".i" is appended and chunkIndex is used as in loadResource. An empty chunk or a failed
        // decode gives null; a null buffer makes the length check throw, which loadImageOrNull
        // turns into null.
        byte[] buffer = loadResource(new StringBuffer().append(filePath).append(".i").toString(), chunkIndex);

        if (buffer.length == 0) {
            return null;
        }

        Image result = null;

        try {
            result = Image.createImage(buffer, 0, buffer.length);
        } catch (Exception e) {}

        return result;
    }

    
    /**
     * Loads the whole resource as one chunk; any exception, including a missing file, gives null.
     */
    public final Image loadImageOrNull(String filePath) {
        try {
            return loadImage(filePath, -1);
        } catch (Exception e) {
            return null;
        }
    }

    
    /**
     * Draws a region of an image with the given transform.
     */
    public final void drawRotatedImage(Image image, int srcX, int srcY, int srcW, int srcH,
            int destX, int destY, int anchor, int rotation, Graphics g) {
        // rotation is an index 0 to 7 into transformMatrix and transformTable, not an angle. The
        // source rectangle is mapped into the transformed image, the whole image is drawn so that
        // region lands at the destination, and a clip crops everything else.
        this.imageWidth = image.getWidth();
        this.imageHeight = image.getHeight();
        this.rotation = rotation;
        this.drawX = srcX * transformMatrix[this.rotation][0] + srcY * transformMatrix[this.rotation][1];
        this.drawY = srcX * transformMatrix[this.rotation][3] + srcY * transformMatrix[this.rotation][4];
        this.drawW = srcW * transformMatrix[this.rotation][0] + srcH * transformMatrix[this.rotation][1];
        this.drawH = srcW * transformMatrix[this.rotation][3] + srcH * transformMatrix[this.rotation][4];
        this.boundW = this.imageWidth * transformMatrix[this.rotation][0]
                + this.imageHeight * transformMatrix[this.rotation][1];
        this.boundH = this.imageWidth * transformMatrix[this.rotation][3]
                + this.imageHeight * transformMatrix[this.rotation][4];
        // The shared directGraphics is replaced with this call's wrapper, so later fades and
        // drawImageAt calls draw to this g.
        directGraphics = DirectUtils.getDirectGraphics(g);
        // When a mapped size is negative that axis is reversed, and the region's edge is found
        // from the far side: with transform 4, a 64 x 32 image and srcX 16, srcW 8, drawX is -16,
        // drawW -8 and boundW -64, so originX = -8 - 16 + 64 = 40, and mirrored columns 40 to 47
        // land at x.
        this.originX = this.drawX;
        this.originY = this.drawY;
        if (this.drawW < 0) {
            this.originX = this.drawW + this.drawX - this.boundW;
        }
        if (this.drawH < 0) {
            this.originY = this.drawH + this.drawY - this.boundH;
        }

        int w = this.drawW;
        int h = this.drawH;

        if (this.drawW < 0) {
            w = -this.drawW;
        }

        if (this.drawH < 0) {
            h = -this.drawH;
        }

        int x = destX;
        int y = destY;

        // Anchor bits follow MIDP Graphics: 32 BOTTOM, 2 VCENTER, 8 RIGHT, 1 HCENTER; TOP (16) and
        // LEFT (4) leave x and y as the top-left. HCENTER is tested after RIGHT, so if both are
        // set the centering wins.
        if ((anchor & 32) != 0) {
            y = destY - h;
        }

        if ((anchor & 2) != 0) {
            y = destY - (h >> 1);
        }

        if ((anchor & 8) != 0) {
            x = destX - w;
        }

        if ((anchor & 1) != 0) {
            x = destX - (w >> 1);
        }

        // clipRect only narrows the clip, so the caller's clip is saved here and restored after
        // drawing.
        int[] clip = new int[4];
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();

        g.clipRect(x, y, w, h);

        if (rotation == 0) {
            // Transform 0 needs no DirectGraphics; 0x14 is TOP|LEFT.
            g.drawImage(image, x - this.originX, y - this.originY, 0x14);
        } else {
            directGraphics.drawImage(image, x - this.originX, y - this.originY, 0x14, transformTable[rotation]);
        }

        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public final void drawButtonLabel(int x, int y, int anchor, int colorIndex) {
        // A fixed label drawn with the chosen color pair and a full outline.
        drawShadowText("\u63090\u952e\u7ee7\u7eed", x, y, anchor, colorIndex, 0);
    }

    
    /**
     * Draws text with shadow/outline effect.
     */
    public final void drawShadowText(String text, int x, int y, int anchor, int colorIndex, int shadowStyle) {
        // Defaults are used when colorIndex is outside 0 to 13; index 14 changes only the text
        // color.
        int outlineColor = 8873260;
        int textColor = 3220738;

        switch (colorIndex) {
            case 0 -> { 
                outlineColor = 0;
                textColor = 15071735;
            }
            case 1 -> {
                outlineColor = 4522353;
                textColor = 2555860;
            }
            case 2 -> {
                outlineColor = 1060609;
                textColor = 5172480;
            }
            case 3 -> {
                outlineColor = 14961;
                textColor = 6724095;
            }
            case 4 -> {
                outlineColor = 4522353;
                textColor = 13395711;
            }
            case 5 -> {
                outlineColor = 2233603;
                textColor = 16620604;
            }
            case 6 -> {
                outlineColor = 8075577;
                textColor = 16189448;
            }
            case 7 -> {
                outlineColor = 458827;
                textColor = 16048400;
            }
            case 8 -> {
                outlineColor = 4069130;
                textColor = 16773284;
            }
            case 9 -> {
                outlineColor = 12001312;
                textColor = 15393649;
            }
            case 10 -> {
                outlineColor = 12022855;
                textColor = 5177636;
            }
            case 11 -> {
                outlineColor = 12764218;
                textColor = 7086851;
            }
            case 12 -> {
                outlineColor = 12426037;
                textColor = 5177636;
            }
            case 13 -> {
                outlineColor = 16777215;
                textColor = 0;
            }
            case 14 -> textColor = 16766976;
        }
        graphics.setColor(outlineColor);
        // Style 0 draws all four one-pixel offsets as an outline, style 1 only the right and lower
        // ones as a drop shadow, and style 2 or more none.
        if (shadowStyle < 1) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
        }

        if (shadowStyle < 2) {
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }

        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    
    public final void drawStringOn(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    
    /**
     * Draws text handling embedded color codes (e.g. "#1Red#2Blue").
     */
    public final void drawTextWithMarkers(String text, int x, int y, int colorIndex, int shadowStyle) {
        // Each '#' followed by a digit d draws the rest in color d - 1, and "#0" returns to
        // colorIndex: "ab#3cd#0e" draws "ab" in colorIndex, "cd" in color 2 and "e" in colorIndex.
        // A non-digit after '#' makes parseInt throw, so "#n" breaks must be removed first, as
        // wrapText does.
        byte lastColor = (byte)colorIndex;
        byte offset = 0;
        short currentX = 0;
        
        byte markerIndex;
        do {
            // Offsets are kept in bytes, so markers must sit in the first 127 characters.
            markerIndex = (byte)text.indexOf("#", offset);
            
            if (markerIndex != -1) {
                String chunk = text.substring(offset, markerIndex);
                // Anchor 0 is treated by MIDP as TOP|LEFT; x moves on by each chunk's width.
                drawShadowText(chunk, x + currentX, y, 0, lastColor, shadowStyle);
                currentX += stringWidth(chunk);
                
                // Parse color code
                lastColor = (byte)(Integer.parseInt(text.substring(markerIndex + 1, markerIndex + 2)) - 1);
                offset = (byte)(markerIndex + 2);
                
                if (lastColor == -1) {
                    lastColor = (byte)colorIndex; // Reset to default
                }
            } else {
                drawShadowText(text.substring(offset, text.length()), x + currentX, y, 0, lastColor, shadowStyle);
            }
            
        } while (markerIndex != -1);
    }

    
    /**
     * Measures the width of markers (control codes) in a string.
     */
    public final short measureMarkers(String text) {
        // Counts every '#' and charges each as wide as "#1", giving the width markers add to
        // stringWidth of marked text.
        byte count = 0;
        byte searchFrom = 0;
        byte idx = (byte) text.indexOf("#", 0);

        while (idx != -1) {
            searchFrom = (byte) (idx + 1);
            idx = (byte) text.indexOf("#", searchFrom);
            count++;
        }

        return (short) (stringWidth("#1") * count);
    }

    
    /**
     * Draws a sliding hint banner.
     */
    public final void drawHint(String text, int y, int x, int colorIndex, int shadowStyle, int holdFrames) {
        // Only hintText acts as the on/off flag; the text drawn is the argument.
        if (null == hintText) {
            return;
        }

        short w = (short) stringWidth(text);
        
        // Clips to a strip 21 pixels high whose width leaves x on the left and x + 3 on the right;
        // the clip is then reset to 176 x 208.
        graphics.clipRect(x, y, 176 - (x << 1) - 3, 21);
        
        drawShadowText(text, hintX + 1, y + 1, 0, colorIndex, shadowStyle);
        
        graphics.setClip(0, 0, 176, 208);
        
        // From loadHint's start at 176 the banner needs 84 calls at 2 pixels each to reach 8, then
        // rests holdFrames + 1 calls before the target moves 144 left. Text wider than 136 pixels
        // stops at the new target and holds again, so several rounds may pass before hintX + w < 0
        // ends the hint.
        if (hintX != hintTargetX) {
            // Sliding animation
            hintX = this.approachTarget(hintX, hintTargetX, 2, false);
            if (hintX + w < 0) {
                hintText = null; // Animation finished
            }
        } else if (++hintTimer > holdFrames) {
            // Pause, then slide out
            hintTimer = 0;
            hintTargetX -= 144;
        }
    }

    /**
     * Resets the slide and picks a random entry from the hint string list, which must hold at
     * least one entry.
     */
    public final void loadHint() {
        this.hintTimer = 0;
        this.hintX = (short)176;
        this.hintTargetX = (short)8;

        this.readOffset = 0;
        StringBuffer[] hints = this.readStringBuffers(
            this.loadResource("data/other/hint.t", -1)
        );

        this.hintText = hints[randomInt(hints.length)].toString();
    }

    
    /**
     * Sets up scrolling text.
     */
    public final void setScrollText(String text, int startOffset, int size, int x) {
        this.scrollPos = 0;
        this.textX = (byte)x;
        // startOffset becomes a negative pause count: with 20, each page rests 20 frames. It must
        // fit a byte once negated.
        this.scrollOffset = this.scrollStart = (byte)(-startOffset);
        this.visibleLines = (byte)size;
        
        // The wrap width leaves a margin of x on both sides: x = 8 gives 304 pixels. The centered
        // variant leaves x on the left and 6 on the right.
        this.wrappedLines = wrapText(text, 320 - this.textX * 2);
    }

    
    /**
     * Sets up scrolling text with the margin on the left side only.
     */
    public final void setScrollTextCentered(String text, int startOffset, int size, int x) {
        this.scrollPos = 0;
        this.textX = (byte)x;
        this.scrollOffset = this.scrollStart = (byte)(-startOffset);
        this.visibleLines = (byte)size;
        
        // Same setup as setScrollText apart from the wrap width.
        this.wrappedLines = wrapText(text, 320 - this.textX - 6);
    }

    
    /**
     * Draws scrolling text (marquee effect).
     */
    public final void drawScrollText(StringBuffer[] lines, int y, int colorIndex, int shadowStyle, boolean clipped) {
        if (null == lines) {
            return;
        }

        if (clipped) {
            // The clip matches the setScrollText wrap width plus one pixel each side and is
            // visibleLines lines tall.
            graphics.clipRect(this.textX - 1, y, 320 - (this.textX << 1) + 2, this.visibleLines * 16);
        }

        for (byte i = 0; i < lines.length; i++) {
            // Lines move up by scrollPos, and while a page slides in they are pushed down by the
            // positive scrollOffset.
            drawTextWithMarkers(
                lines[i].toString(), 
                this.textX, 
                y + i * 16 - this.scrollPos + (this.scrollOffset < 0 ? (byte)0 : this.scrollOffset), 
                colorIndex, 
                shadowStyle
            );
        }

        if (clipped) {
            // Resets to the full 320 x 240 screen, not to the caller's previous clip.
            graphics.setClip(0, 0, 320, 240);
        }

        // Text that fits on one page never scrolls.
        if (lines.length > this.visibleLines) {
            this.advanceScroll();
        }
    }

    
    /**
     * A cycle with visibleLines 3 and scrollStart -20: the offset counts -20 up to -1, then the
     * page advances (scrollPos += 48) and the offset becomes 48, halving 48, 24, 12, 6, 3, 2, 1, 0
     * as the new page slides up. At 0 the pause restarts, and once scrollPos has passed the last
     * line it goes back to 0 and the first page slides in.
     */
    private void advanceScroll() {
        if (this.scrollOffset == 0) {
            this.scrollOffset = this.scrollStart;
            if (this.scrollPos >= this.wrappedLines.length * 16) {
                this.scrollPos = 0;
                this.scrollOffset = (short)(this.visibleLines * 16);
                return;
            }
        } else if (this.scrollOffset == -1) {
            this.scrollOffset = (short)(this.visibleLines * 16);
            this.scrollPos += this.visibleLines * 16;
            return;
        } else if (this.scrollOffset < 0) {
            this.scrollOffset++;
            return;
        } else {
            this.scrollOffset = (byte)this.approachZero(this.scrollOffset, 2, false);
        }
    }


    /**
     * Draws a dialog bubble or box.
     */
    public final void drawDialog(StringBuffer[] lines, int y, int x, int style) {
        // Style 0 draws only the text, 1 adds a box 16 pixels per line plus 12 tall, and 2 also
        // draws the face at the box bottom, which needs loadFace first.
        if (style != 0) {
            this.drawTab(-5 + x, y, 186, 16 * lines.length + 12, 1);
            if (style == 2) {
                this.drawFace(88 + x, y + 16 * lines.length - 6);
            }
        }

        for (byte i = 0; i < lines.length; i++) {
            this.drawTextWithMarkers(
                lines[i].toString(),
                16 + x,
                y + 5 + i * 16,
                12, 0
            );
        }
    }

    /**
     * The box height assumes 14 characters per line: a 30-character message gives 30 / 14 + 1 = 3
     * lines and a height of 56.
     */
    public final void drawMessagePanel(String message, int y, int x) {
        this.drawTab(67 + x, y, 186, 16 * ((byte)(message.length() / 14) + 1) + 8, 2);
        this.drawWrappedText(message, 160 + x, y + 3, 16, 14);
    }

    /**
     * Splits by character count, not pixel width, and centers each piece at x: 30 characters at 14
     * per line give pieces 0 to 13, 14 to 27 and 28 to 29.
     */
    public final void drawWrappedText(String text, int x, int y, int lineHeight, int charsPerLine) {
        byte lastLine = (byte)(text.length() / charsPerLine);

        for (byte i = 0; i <= lastLine; i++) {
            if (lastLine == 0) {
                this.drawShadowText(text, x, y, 17, 0, 0);
            } else {
                this.drawShadowText(
                    text.substring(
                        i * charsPerLine,
                        i + 1 > lastLine ? text.length() : (i + 1) * charsPerLine
                    ),
                    x,
                    y + i * lineHeight,
                    17, 0, 0
                );
            }
        }
    }


    /**
     * Places drawSlideText's reveal at line index with a clip width in pixels.
     */
    public final void setReveal(int index, int width) {
        this.revealLine = (byte)index;
        this.revealWidth = (short)width;
    }


    /**
     * Lines are revealed one at a time: a clip 10 pixels wider each frame uncovers the line at
     * revealLine. It and at most viewLines lines before it show, with older lines scrolling off
     * the top. This returns true only after the last line has been fully revealed. Call
     * setReveal(0, 0) before the first frame.
     */
    public final boolean drawSlideText(String text, int x, int y, int charsPerLine, int viewLines) {
        byte lastLine = (byte)(text.length() / charsPerLine);
        byte endIdx = (byte) (this.revealLine + 1);
        // Only revealLine and up to viewLines earlier lines are drawn, each shifted up by startIdx
        // lines.
        byte startIdx = (byte) (this.revealLine - viewLines > 0 ? this.revealLine - viewLines : 0);

        for (byte i = startIdx; i < endIdx && i <= lastLine; i++) {
            if (i == this.revealLine) {
                // Only the line being revealed is clipped, from the left edge to revealWidth.
                graphics.setClip(0, y, this.revealWidth, 16 * endIdx + 2);
            }
            if (lastLine == 0) {
                this.drawShadowText(text, x, y, 17, 7, 0);
            } else {
                this.drawShadowText(
                    text.substring(
                        i * charsPerLine,
                        i + 1 > lastLine ? text.length() : (i + 1) * charsPerLine
                    ),
                    x,
                    y + (i - startIdx) * 16,
                    17, 7, 0
                );
            }
             // The full screen clip is restored after each line, so earlier lines draw whole.
             graphics.setClip(0, 0, 320, 240);
        }
        
        // The width grows 10 pixels per call and a line completes when it would pass 176, so each
        // line takes 18 calls. After the last line the width climbs again, and the 18th call after
        // that returns true.
        if (this.revealWidth + 10 > 176 && this.revealLine > lastLine) {
            return true;
        } else {
            this.revealWidth += 10;
            if (this.revealWidth > 176) {
                this.revealWidth = 0;
                this.revealLine++;
            }
            
            return false;
        }
    }

    /**
     * Loads only once; brow.data holds a byte matrix and two byte cubes in that order, matching
     * the arguments of AnimationSet.create.
     */
    public final void loadFace() {
        if (null == this.face) {
            byte[] faceData = this.loadResource("data/face/brow.data", -1);
            this.readOffset = 0;
            this.face = AnimationSet.create(
                loadImageOrNull("data/face/brow"),
                readByteMatrix(faceData),
                readByteCube(faceData),
                readByteCube(faceData)
            );
        }
    }

    /**
     * Draws the frame named by sequences[10][0][0], lowered one pixel on every third call.
     */
    private void drawFace(int x, int y) {
        this.drawByteSprite(
            this.face.image,
            this.face.modules,
            this.face.frameRects,
            this.face.sequences[10][0][0],
            x,
            y + (this.faceFrame % 3 == 0 ? 1 : 0),
            0
        );
        if (this.faceFrame++ > 100) {
            this.faceFrame = 0;
        }
    }

    
    /**
     * Three bars filled at level above 0, above 30 and above 60: level 45 fills the first two.
     */
    public final void drawVolumeBars(int x, int y, int level, int color) {
        graphics.setColor(0);
        graphics.drawRect(x - 1, y + 5, 5, 8);
        graphics.drawRect(x + 5, y + 2, 5, 11);
        graphics.drawRect(x + 11, y - 1, 6, 14);
        graphics.setColor(color);
        graphics.drawRect(x, y + 6, 4, 6);
        graphics.drawRect(x + 6, y + 3, 4, 9);
        graphics.drawRect(x + 12, y, 4, 12);
        if (level > 0) {
            graphics.fillRect(x + 1, y + 7, 3, 5);
        }
        if (level > 30) {
            graphics.fillRect(x + 7, y + 4, 3, 8);
        }
        if (level > 60) {
            graphics.fillRect(x + 13, y + 1, 3, 11);
        }
    }

    /**
     * Three stacked rounded rectangles, each inset 2 pixels, give a two-pixel frame of two colors.
     */
    public final void drawRoundPanel(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.setColor(5385229);
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        graphics.setColor(14599012);
        graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, arcWidth, arcHeight);
        graphics.setColor(11766846);
        graphics.fillRoundRect(x + 4, y + 4, width - 8, height - 8, arcWidth, arcHeight);
    }

    /**
     * States 0 and -1 share one color pair, 1 and -2 another, 2 a third, and other values keep the
     * defaults; negative states skip the dark border, so -1 and -2 are borderless variants.
     */
    public final void drawTab(int x, int y, int w, int h, int state) {
        int fillColor = 9451560;
        int highlightColor = 15228992;

        switch (state) {
            case 0:
            case -1:
                fillColor = 13140777;
                highlightColor = 14330436;
                break;

            case 1:
            case -2:
                fillColor = 14330436;
                highlightColor = 16775034;
                break;

            case 2:
                fillColor = 15978078;
                highlightColor = 16771496;
                break;
        }

        if (state > -1) {
            graphics.setColor(3346953);
            graphics.drawRect(x + 1, y, w - 3, h - 1);
            graphics.drawRect(x, y + 1, w - 1, h - 3);
            graphics.drawRect(x + 2, y + h - 1, w - 3, 1);
            graphics.drawLine(x + w, y + 2, x + w, y + h - 1);
        }

        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 1, w - 3, h - 3);
        graphics.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 4);
        graphics.setColor(highlightColor);
        graphics.drawLine(x + 2, y + 1, x + w - 3, y + 1);
        graphics.drawLine(x + 1, y + 2, x + 1, y + h - 4);
    }

    /**
     * Mode -1 and 0 draw a single layer in their own colors; positive modes add an inner layer
     * inset one pixel, whose color differs for mode 2.
     */
    public final void drawRoundRect(int x, int y, int w, int h, int r, int mode) {
        if (mode == -1) {
            graphics.setColor(11047206);
        } else {
            graphics.setColor(mode == 1 ? 3412744 : 11833131);
        }
        graphics.fillRoundRect(x, y, w, h, r, r);
        if (mode > 0) {
            graphics.setColor(mode == 2 ? 12621920 : 13405714);
            graphics.fillRoundRect(x + 1, y + 1, w - 2, h - 2, r, r);
        }
    }

    /**
     * A full-width bar with an outline, a light line under its top and a dark line above its
     * bottom.
     */
    public final void drawBar(int y, int h) {
        graphics.setColor(1052688);
        graphics.drawRect(0, y, 319, h);
        graphics.setColor(13405714);
        graphics.fillRect(0, y + 2, 320, h - 3);
        graphics.setColor(15515945);
        graphics.drawLine(0, y + 1, 319, y + 1);
        graphics.setColor(5058326);
        graphics.drawLine(0, y + h - 1, 319, y + h - 1);
    }

    /**
     * A one-pixel frame around a filled inner box, both colors chosen by the selection state.
     */
    public final void drawFramedBox(int x, int y, int w, int h, boolean isSelected) {
        this.fillRectColor(isSelected ? 14961 : 16762112, x, y, w, h);
        this.fillRectColor(isSelected ? 6724095 : 11370036, x + 1, y + 1, w - 2, h - 2);
    }

    public final void drawPulseBorder(int color, int x, int y, int w, int h, int amplitude) {
        graphics.setColor(color);
        // pulseFrame runs from -amplitude to amplitude, so the absolute value grows and shrinks,
        // and the border swells and shrinks in a triangle wave.
        graphics.drawRect(
            x - absValue(this.pulseFrame),
            y - absValue(this.pulseFrame),
            w + (absValue(this.pulseFrame) << 1),
            h + (absValue(this.pulseFrame) << 1)
        );

        // With amplitude 3 the counter runs -3 up to 3, so the inset goes 3, 2, 1, 0, 1, 2, 3
        // before repeating.
        if (++this.pulseFrame > amplitude) {
            this.pulseFrame = (byte)(-amplitude);
        }
    }

    /**
     * With bottomRows 2 the panel starts at y 28 and is 240 - 32 - 26 = 182 tall, leaving 30
     * pixels below it.
     */
    public final void drawBackground(int bottomRows) {
        this.fillRectColor(6108236, 0, 0, 320, 240);
        this.drawBar(4, 20);
        this.drawTab(0, 28, 320, 240 - 16 * bottomRows - 26, 1);
    }

    /**
     * The bar first draws the whole value in the overflow pair (colors 2 and 3), then redraws up
     * to limit in the scheme pair: value 50 with limit 30 shows scheme colors to x + 31 and
     * overflow colors from there to x + 51.
     */
    public final void drawProgress(int x, int y, int width, int value, int limit, int scheme) {
        int[] colors = {16776960, 10066176, 16731648, 16711680};

        if (scheme == 1) {
            colors[0] = 6749953;
            colors[1] = 3381504;
        } else if (scheme == 2) {
            colors[0] = 44799;
            colors[1] = 26367;
        } else if (scheme == 3) {
            colors[0] = 10040319;
            colors[1] = 6697881;
        }

        graphics.setColor(10066329);
        graphics.drawRect(x, y, width, 3);
        graphics.setColor(0);
        graphics.drawRect(x + 1, y, width - 2, 3);
        graphics.drawRect(x, y + 1, width, 1);
        graphics.setColor(10066329);
        graphics.drawRect(x + 1, y + 1, width - 2, 1);
        this.drawLineColor(colors[2], x + 1, y + 1, x + 1 + value, y + 1);
        this.drawLineColor(colors[3], x + 1, y + 2, x + 1 + value, y + 2);
        this.drawLineColor(colors[0], x + 1, y + 1, x + 1 + (value > limit ? limit : value), y + 1);
        this.drawLineColor(colors[1], x + 1, y + 2, x + 1 + (value > limit ? limit : value), y + 2);
    }

    public final void drawScrollBar(int x, int y, int length, int current, int max) {
        this.fillBox(x, y, 6, length, 7818273);

        graphics.setColor(14992980);
        // With no range the whole track is filled and no thumb is drawn.
        if (max < 1) {
            this.fillBox(x + 1, y + 1, 4, length - 2, 14992980);
            return;
        }

        byte thumbLength;
        // The thumb height is the track split into max + 1 parts, but never less than 15. Its top
        // moves in proportion to current / max: length 100, max 4 and current 2 gives a height of
        // 20 and a top at y + 1 + 39.
        if ((thumbLength = (byte) (length / (max + 1))) < 15) {
            thumbLength = 15;
        }

        this.fillBox(x + 1, y + 1 + (short)((length - 2 - thumbLength) * current / max), 4, thumbLength, 14992980);
    }

    /**
     * The fill skips the top row while the outline adds rows y and y + h one pixel narrower on
     * each side, so the box covers rows y to y + h with its corners cut.
     */
    public final void fillBox(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y + 1, w, h - 1);
        graphics.drawRect(x + 1, y, w - 3, h);
    }

    /**
     * Each of count + 1 rows gets a black rectangle ending at 176 - 5i - offset and one starting
     * at 5(count - i + 1) + offset. The gap between them is 5*count + 5 + 2*offset - 176 pixels on
     * every row and moves 5 pixels left per row: count 8 and offset 70 give a 9-pixel gap.
     */
    public final void drawStripes(int offset, int count) {
        byte height = (byte) (208 / count);
        graphics.setColor(0);

        for (byte i = (byte)count; i > -1; i--) {
            graphics.fillRect(-i * 5 - offset, height * i, 176, height);
            graphics.fillRect((absValue(i - count) + 1) * 5 + offset, height * i, 176, height);
        }
    }

    /**
     * Negative states darken: 536870912 is 0x20000000, so the fill is black with alpha 0x40 at -2,
     * rising to 0xC0 at -6, when it reports done. Positive states lighten: alpha 0xFF - 0x15 *
     * fadeState falls from 0xD5 at 2 to 0x18 at 11, when it reports done. fadeState is left
     * nonzero.
     */
    public final boolean updateFadeIn() {
        if (this.fadeState == 0) {
            return true;
        }

        if (this.fadeState < 0) {
            this.fadeState--;
            directGraphics.setARGBColor(536870912 * absValue(this.fadeState));
        } else {
            this.fadeState++;
            directGraphics.setARGBColor(-16777216 - 352321536 * this.fadeState);
        }

        graphics.fillRect(0, 0, 320, 240);

        if (this.fadeState >= -5 && this.fadeState <= 10) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A negative state counts down through ten frames, switches to 1, then counts up through
     * twenty more; at 21 it becomes 0 and the call returns true, so a fade from -1 takes 30 calls.
     * At 0 the fill still happens in the current color and true is returned at once.
     */
    public final boolean updateFadeOut() {
        if (this.fadeState < 0) {
            directGraphics.setARGBColor(553648127 * absValue(this.fadeState));
            if (--this.fadeState < -10) {
                this.fadeState = 1;
            }
        } else if (this.fadeState > 0) {
            directGraphics.setARGBColor(-1 - 656640 * absValue(this.fadeState));
            if (++this.fadeState > 20) {
                this.fadeState = 0;
            }
        }

        graphics.fillRect(0, 0, 320, 240);

        if (this.fadeState == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void fillRectColor(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public final void drawLineColor(int color, int x1, int y1, int x2, int y2) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawArrow(int x, int y, int length, int width, int direction) {
        // The barbs narrow by the absolute wobble, and their lengths shift by half the wobble in
        // opposite directions, so the head twists as wobble changes.
        int wobbleW = width - absValue(this.wobble);

        // Direction -1 points up and -2 points down. Direction -3 points left and -4 points right.
        if (direction > -3) {
            // Lines from points down the shaft to both barb tips fill the head with a color that
            // steps per line; the last one uses a fixed color.
            for (byte i = 1; i <= length * 3 / 4; i++) {
                if (i == length * 3 / 4) {
                    graphics.setColor(7086851);
                } else {
                    graphics.setColor(11691264 + i * 657408);
                }

                graphics.drawLine(x, y + i * (direction == -1 ? 1 : -1), x + wobbleW, y + (length + (this.wobble >> 1)) * (direction == -1 ? 1 : -1));
                graphics.drawLine(x, y + i * (direction == -1 ? 1 : -1), x - wobbleW, y + (length - (this.wobble >> 1)) * (direction == -1 ? 1 : -1));
            }

            graphics.drawLine(x, y, x + wobbleW, y + (length + (this.wobble >> 1)) * (direction == -1 ? 1 : -1));
            graphics.drawLine(x, y, x - wobbleW, y + (length - (this.wobble >> 1)) * (direction == -1 ? 1 : -1));
        } else {
            for (byte i = 1; i <= length * 3 / 4; i++) {
                if (i == length * 3 / 4) {
                    graphics.setColor(7086851);
                } else {
                    graphics.setColor(11691264 + i * 657408);
                }

                graphics.drawLine(x + i * (direction == -3 ? 1 : -1), y, x + (length + (this.wobble >> 1)) * (direction == -3 ? 1 : -1), y - wobbleW);
                graphics.drawLine(x + i * (direction == -3 ? 1 : -1), y, x + (length - (this.wobble >> 1)) * (direction == -3 ? 1 : -1), y + wobbleW);
            }

            graphics.drawLine(x, y, x + (length + (this.wobble >> 1)) * (direction == -3 ? 1 : -1), y - wobbleW);
            graphics.drawLine(x, y, x + (length - (this.wobble >> 1)) * (direction == -3 ? 1 : -1), y + wobbleW);
        }
    }

    /**
     * Arrows are 7 long and 4 wide; left and up arrows sit at the given point, right and down ones
     * span pixels away. wobble advances only when animate is true, from -3 up to 4 and back to -3.
     */
    public final void drawArrowPair(int x, int y, int span, boolean horizontal, boolean animate) {
        if (horizontal) {
            this.drawArrow(x, y, 7, 4, -3);
            this.drawArrow(x + span, y, 7, 4, -4);
        } else {
            this.drawArrow(x, y, 7, 4, -1);
            this.drawArrow(x, y + span, 7, 4, -2);
        }

        if (animate && ++this.wobble > 4) {
            this.wobble = -3;
        }
    }

    /**
     * Each entry of poses[frame] is {rect index, x offset, y offset, transform index}, and rects
     * rows are {x, y, w, h} in the image. dir must be 0 or 1: at dir 1 a part at offset 5 that is
     * 8 wide sits right-anchored at x - 5, covering x - 13 to x - 5, the mirror of x + 5 to x +
     * 13.
     */
    public final void drawByteSprite(Image image, byte[][] rects, byte[][][] poses, int frame, int x, int y, int dir) {
        for (byte i = 0; i < poses[frame].length; i++) {
            byte tileIndex = poses[frame][i][0];
            
            this.drawRotatedImage(
                image,
                rects[tileIndex][0], 
                rects[tileIndex][1], 
                rects[tileIndex][2], 
                rects[tileIndex][3],
                x + poses[frame][i][1] * this.directionSigns[dir], 
                y + poses[frame][i][2],
                this.partAnchors[dir], 
                this.flipTable[dir][poses[frame][i][3]], 
                graphics
            );
        }
    }

    public final void drawShortSprite(Image image, short[][] rects, short[][][] poses, int frame, int x, int y, int dir) {
        for (byte i = 0; i < poses[frame].length; i++) {
            // The rect index is cut to a byte, so indices above 127 wrap negative.
            byte tileIndex = (byte)poses[frame][i][0];

            this.drawRotatedImage(
                image,
                rects[tileIndex][0], 
                rects[tileIndex][1], 
                rects[tileIndex][2], 
                rects[tileIndex][3],
                x + poses[frame][i][1] * this.directionSigns[dir], 
                y + poses[frame][i][2],
                this.partAnchors[dir], 
                this.flipTable[dir][poses[frame][i][3]], 
                graphics
            );
        }
    }

    /**
     * transform here is a raw DirectGraphics manipulation value, not an index as in
     * drawRotatedImage.
     */
    public final void drawImageAt(Image image, int x, int y, int anchor, int transform) {
        if (transform == 0) {
            graphics.drawImage(image, x, y, anchor);
        } else {
            directGraphics.drawImage(image, x, y, anchor, transform);
        }
    }

    
    /**
     * Record Store IO handler.
     */
    public final byte[] recordIO(int recordId, byte[] data, int mode) {
        // Mode 1 reads a record, 2 overwrites one, 3 resets all records, 4 closes the store, and 5
        // reports whether space is low; mode 0 and any other mode only open the store. Every
        // failure is printed and gives null.
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("tdragon2", true);
            }

            // A store with no records is filled before the mode is handled, so even a close
            // request on a closed store reopens and fills it first.
            if (recordStore.getNumRecords() == 0) {
                this.initRecords(true);
            }

            if (mode == 0) {
                return null;
            }

            if (mode == 1) {
                return recordStore.getRecord(recordId);
            }

            if (mode == 2) {
                recordStore.setRecord(recordId, data, 0, data.length);
                return null;
            }

            if (mode == 3) {
                this.initRecords(false);
                return null;
            }

            if (mode == 4) {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                return null;
            }
            
            if (mode != 5) {
                return null;
            }
            
            // Returns {1} only when 15360 bytes or fewer remain free.
            if (recordStore.getSizeAvailable() > 15360) {
                return null;
            }

            return new byte[]{1};
        } catch (Exception e) {
            new StringBuffer().append("1000").append(e.toString()).toString();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes 102 records with byte 0 set to -1: record 9 gets the 372-byte buffer and the rest the
     * 186-byte one. A new store adds them in order as records 1 to 102; a reset overwrites them by
     * ID but leaves record 8 untouched.
     */
    private void initRecords(boolean isNew) throws Exception {
        byte[] emptyChunk;
        (emptyChunk = new byte[186])[0] = -1;

        byte[] emptyMap;
        (emptyMap = new byte[372])[0] = -1;

        for (int i = 0; i < 102; i++) {
            if (isNew || i != 7) {
                if (i != 8) {
                    if (isNew) {
                        recordStore.addRecord(emptyChunk, 0, emptyChunk.length);
                    } else {
                        recordStore.setRecord(i + 1, emptyChunk, 0, emptyChunk.length);
                    }
                } else {
                    if (isNew) {
                        recordStore.addRecord(emptyMap, 0, emptyMap.length);
                    } else {
                        recordStore.setRecord(i + 1, emptyMap, 0, emptyMap.length);
                    }
                }
            }
        }
    }

    
    public final void setStringTable(String[] strings) {
        stringTable = strings;
    }

    
    /**
     * The sign bit is masked off, so the result lies in 0 to maxRange - 1; a range below 1 is
     * treated as 1 and always gives 0.
     */
    public static final int randomInt(int maxRange) {
        if (maxRange < 1) {
            maxRange = 1;
        }

        return (random.nextInt() & Integer.MAX_VALUE) % maxRange;
    }

    
    public static final int absValue(int x) {
        if (x > 0) {
            return x;
        } else {
            return -x;
        }
    }

    
    /**
     * A divisor below 1 becomes 1, and the result is cut to a byte: scaleByte(50, 3, 4) is 37,
     * while scaleByte(200, 1, 1) wraps to -56.
     */
    public final byte scaleByte(int value, int mult, int div) {
        if (div < 1) {
            div = 1;
        }

        return (byte) (value * mult / div);
    }

    
    public final short scaleShort(int value, int mult, int div) {
        if (div < 1) {
            div = 1;
        }

        return (short) (value * mult / div);
    }

    
    /**
     * Needs the static game and its font to be set.
     */
    public final int stringWidth(String text) {
        return game.font.stringWidth(text);
    }

    
    /**
     * Smoothly approaches zero.
     */
    public final short approachZero(int value, int decay, boolean snap) {
        if (value / decay != 0) {
            value -= value / decay;
        } else if (snap && value > 0) {
            value--;
        } else if (snap && value < 0) {
            value++;
        } else {
            value = 0;
        }

        return (short) value;
    }

    
    /**
     * Smoothly approaches a target value.
     */
    public final short approachTarget(int current, int target, int step, boolean snap) {
        if (current > target && current - step > target) {
            current -= step;
        } else if (current < target && current + step < target) {
            current += step;
        } else if (snap && current > target) {
            current--;
        } else if (snap && current < target) {
            current++;
        } else {
            current = target;
        }

        return (short) current;
    }

    
    /**
     * Steps a value down for odd direction codes and up for even ones, wrapping between min and max.
     */
    public final byte cycleValue(int current, int min, int max, int direction) {
        // Odd codes step down and even codes step up, wrapping between min and max: from 0 with
        // min 0 and max 4, code -1 gives 4 and code -2 gives 1. A max of 0 leaves the value
        // unchanged.
        if (max == 0) {
            return (byte) current;
        }

        if (absValue(direction) % 2 == 1 && --current < min) {
            current = max;
        } else if (absValue(direction) % 2 == 0 && ++current > max) {
            current = min;
        }

        return (byte) current;
    }

    
    /**
     * Updates indices for a scrollable cursor.
     */
    public final void updateIndex(byte[] indices, int min, int max, int screenSize, int direction) {
        // indices[0] is the selection in min to max - 1 and indices[1] the first visible row. With
        // min 0, max 10, screen 4 and {3, 0}, code -2 moves the selection to 4 and the window to
        // 1; code -1 from {0, 0} wraps the selection to 9 and the window to 6.
        if (max == 0) {
            return;
        }

        indices[0] = this.cycleValue(indices[0], min, max - 1, direction);

        if (indices[1] - 1 == indices[0]) {
            indices[1]--;
        } else if (indices[1] + screenSize == indices[0]) {
            indices[1]++;
        } else if (indices[0] == max - 1) {
            indices[1] = (byte) (max - min < screenSize ? min : max - screenSize);
        } else if (indices[0] == min) {
            indices[1] = (byte) min;
        }
    }

    
    /**
     * Clamps values within a visible range.
     */
    public final void clampRange(byte[] indices, int limit, int screenSize) {
        // A selection inside the limit is shown on the window's last row; one past the limit is
        // pulled to the last entry. Both are then floored at 0: with limit 10 and screen 4,
        // selection 2 gives window 0 and selection 12 becomes 9 with window 6.
        if (indices[0] < limit) {
            indices[1] = (byte) (indices[0] - screenSize + 1);
        } else {
            indices[0] = (byte) (limit - 1);
            indices[1] = (byte) (limit - screenSize);
        }

        if (indices[0] < 0) {
            indices[0] = 0;
        }

        if (indices[1] < 0) {
            indices[1] = 0;
        }
    }


    /**
     * Clears the shared pending key state in GameScreen.
     */
    public final void clearPendingKey() {
        GameScreen.keyPending = false;
        GameScreen.keyCode = 0;
    }


    public final boolean isConfirmKey(int key) {
        // -6 and 53 (the '5' key) confirm.
        if (key == -6 || key == 53) {
            return true;
        }
        
        return false;
    }

    public final boolean isLeftSoftKey(int key) {
        if (key == -6) {
            return true;
        }
        
        return false;
    }

    /**
     * These codes are the same values drawArrow takes as directions, and cycleValue treats -1 as a
     * step down and -2 as a step up.
     */
    public final boolean isUpDownKey(int key) {
        if (key == -1 || key == -2) {
            return true;
        }
        
        return false;
    }

    public final boolean isLeftRightKey(int key) {
        if (key == -3 || key == -4) {
            return true;
        }
        
        return false;
    }

    public final boolean isRightSoftKey(int key) {
        if (key == -7) {
            return true;
        }
        
        return false;
    }

    
    /**
     * Loads UI images from UI index file.
     */
    public final void loadUi(int index) {
        // Only slots 0 and 1 exist. A loaded slot is kept until unloadUi; the image comes from
        // "data/ui<index>.i" and the rectangles from "data/ui<index>.d", whose signed bytes limit
        // coordinates to 127.
        if (null == this.uiImages) {
            this.uiImages = new Image[2];
            this.uiData = new byte[2][][];
        }

        if (null == this.uiImages[index]) {
            this.uiImages[index] = this.loadImageOrNull(
                new StringBuffer().append("data/ui").append(index).toString()
            );
            this.readOffset = 0;
            this.uiData[index] = this.readByteMatrix(
                this.loadResource(
                    new StringBuffer().append("data/ui").append(index)
                        .append(".d").toString(),
                    -1
                )
            );
        }
    }


    /**
     * loadUi must have run once, since it creates the slot arrays.
     */
    public final void unloadUi(int index) {
        this.uiImages[index] = null;
        this.uiData[index] = (byte[][]) null;
    }


    /**
     * poseIdx picks a {x, y, w, h} row of the slot's rectangles; transform is an index as in
     * drawRotatedImage.
     */
    public final void drawUiSprite(int imageIdx, int poseIdx, int x, int y, int anchor, int transform) {
        this.drawRotatedImage(
            this.uiImages[imageIdx], 
            this.uiData[imageIdx][poseIdx][0],
            this.uiData[imageIdx][poseIdx][1], 
            this.uiData[imageIdx][poseIdx][2],
            this.uiData[imageIdx][poseIdx][3], 
            x, y, anchor, transform, graphics
        );
    }


    /**
     * Align 0 draws left to right from x with BOTTOM|LEFT anchors; any other align draws right to
     * left from the last character with BOTTOM|RIGHT, so x is the right edge. Style 4 glyphs come
     * from UI slot 0 and the others from slot 1, so both must be loaded.
     */
    public final void drawNumber(String text, int x, int y, int align, int style) {
        if (text.length() == 0) {
            return;
        }

        byte index = (byte)(align == 0 ? 0 : text.length() - 1);
        short xOffset = 0;
        byte drawIndex;

        do {
            int charWidth;
            
            // Glyph advance: 8 pixels for styles 0 to 2, 12 for style 3 and 6 for any other.
            if (style == 0 || style == 1 || style == 2) {
                charWidth = 8;
            } else if (style == 3) {
                charWidth = 12;
            } else {
                charWidth = 6;
            }

            char c;
            byte fontIdx = -1;

            // Digits start at glyph 0, 12 or 24 for styles 0 to 2, 36 for style 3 and 40 for style
            // 4. For styles other than 4, '+' and '-' are glyphs style * 12 + 10 and + 11, while
            // style 4 has only '/' at 50. drawNumber("-12", x, y, 0, 1) draws glyphs 23, 13 and 14
            // at x, x + 8 and x + 16.
            if ((c = text.charAt(index)) >= '0' && c <= '9') {
                fontIdx = (byte)(c - '0');
                if (style == 1) {
                    fontIdx += 12;
                } else if (style == 2) {
                    fontIdx += 24;
                } else if (style == 3) {
                    fontIdx += 36;
                } else if (style == 4) {
                    fontIdx += 40;
                }
            } else if (style == 4) {
                if (c == '/') {
                    fontIdx = 50;
                }
            } else if (c == '-') {
                fontIdx = (byte)(style * 12 + 11);
            } else if (c == '+') {
                fontIdx = (byte)(style * 12 + 10);
            }

            if (fontIdx != -1) {
                if (align == 0) {
                    this.drawUiSprite(
                        style == 4 ? 0 : 1, fontIdx, x + xOffset, y,
                        36, 0
                    );
                } else {
                    this.drawUiSprite(
                        style == 4 ? 0 : 1, fontIdx, x - xOffset, y,
                        40, 0
                    );
                }

                xOffset += charWidth;
            } else {
                // A character without a glyph is drawn as outlined text five pixels lower and
                // takes 16 pixels.
                if (align == 0) {
                    this.drawShadowText(
                        new StringBuffer().append("").append(c).toString(),
                        x + xOffset, y + 5, 36, 0, 0
                    );
                } else {
                    this.drawShadowText(
                        new StringBuffer().append("").append(c).toString(),
                        x - xOffset, y + 5, 40, 0, 0
                    );
                }

                xOffset += 16;
            }

            if (align == 0) {
                index++;
                drawIndex = index;
            } else {
                index--;
                drawIndex = index;
            }

        } while (align == 0 ? drawIndex < text.length() : drawIndex > -1);
    }


    /**
     * Loads the two images once; both paths get ".i" appended by loadImage.
     */
    public final void loadFingerImages() {
        if (null == this.fingerImages) {
            this.fingerImages = new Image[2];
            this.fingerImages[0] = this.loadImageOrNull("other/finger");
            this.fingerImages[1] = this.loadImageOrNull("other/shadow");
        }
    }


    /**
     * Draws the highlight for row index and the finger image over its left end; loadFingerImages
     * must run first.
     */
    public final void drawFingerSelector(int x, int y, int width, int lineGap, int index) {
        this.drawRoundRect(x, y + index * lineGap, width, 12, 12, 0);
        this.drawImageAt(this.fingerImages[0], x + 4, y + index * lineGap, 0, 0);
    }


    /**
     * A positive width also draws the box behind the list; zero or negative width skips it and
     * uses the absolute width for layout. Text is centered at half the width or left-aligned 23
     * pixels in, and the finger is drawn after the text so it sits on top; loadFingerImages must
     * run first.
     */
    public final void drawMenu(Object[] options, int x, int y, int width, int lineHeight, int normalColor, int selectedColor, int selectedIndex, boolean centered) {
        if (width > 0) {
            this.drawTab(x, y, width, options.length * lineHeight + 8, 1);
        } else {
            width = absValue(width);
        }

        this.drawRoundRect(x + 3, y + 7 + selectedIndex * lineHeight, width - 6, 12, 12, 0);

        int textOffset;

        if (centered) {
            textOffset = width >> 1;
        } else {
            textOffset = 23;
        }

        for (byte i = 0; i < options.length; i++) {
            this.drawShadowText(
                options[i].toString(),
                x + textOffset,
                y + 4 + i * lineHeight,
                centered ? 17 : 20,
                i == selectedIndex ? selectedColor : normalColor, 0
            );
        }

        this.drawImageAt(this.fingerImages[0], x + 8, y + 7 + selectedIndex * lineHeight, 0, 0);
    }

    /**
     * Same layout as drawMenu without the finger image, so it needs no loaded images.
     */
    public final void drawMenuPlain(Object[] options, int x, int y, int width, int lineHeight, int normalColor, int selectedColor, int selectedIndex, boolean centered) {
        if (width > 0) {
            this.drawTab(x, y, width, options.length * lineHeight + 8, 1);
        } else {
            width = absValue(width);
        }

        this.drawRoundRect(x + 3, y + 7 + selectedIndex * lineHeight, width - 6, 12, 12, 0);

        int textOffset;

        if (centered) {
            textOffset = width >> 1;
        } else {
            textOffset = 23;
        }

        for (byte i = 0; i < options.length; i++) {
            this.drawShadowText(
                options[i].toString(),
                x + textOffset,
                y + 4 + i * lineHeight,
                centered ? 17 : 20,
                i == selectedIndex ? selectedColor : normalColor,
                0
            );
        }
    }

    /**
     * Reads two byte matrices, then a third for a boss file or a byte array for a map file; the
     * order must match the file. A map load clears bossEnemies, and a boss load leaves areaParams
     * as it was.
     */
    public final void loadMap(int mapId, boolean isMap) {
        this.readOffset = 0;
        byte[] data = this.loadResource(
            new StringBuffer().append("data/map/").append(isMap ? "mp" : "boss")
                .append(mapId).append(".d").toString(), -1
        );
        this.encounterKinds = this.readByteMatrix(data);
        this.encounterLevels = this.readByteMatrix(data);

        if (!isMap) {
            this.bossEnemies = this.readByteMatrix(data);
        } else {
            this.bossEnemies = (byte[][]) null;
            this.areaParams = this.readByteArray(data);
        }
    }


    /**
     * The shop file is a single byte matrix.
     */
    public final void loadShop(int shopId) {
        this.readOffset = 0;
        this.shopItems = this.readByteMatrix(
            this.loadResource(
                new StringBuffer().append("data/map/shop").append(shopId)
                    .append(".d").toString(), -1
            )
        );
    }


    public final void loadSave() {
        byte[] data;
        // When byte 0 of record 7 is -1, as initRecords leaves it, the current saveData is written
        // into that record; otherwise the stored bytes become saveData.
        if ((data = this.recordIO(7, null, 1))[0] == -1) {
            this.recordIO(7, saveData, 2);
        } else {
            saveData = data;
        }
    }
}
