import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQsusi extends MIDlet implements Runnable {
    private static int gameState;
    protected static int screenHeightMaybe;
    private static int musicVolume;
    private static int defaultFont;
    protected static final Object[] resources = new Object[27];
    private static int[] saveVersion = {0, 3, 0};
    private static String[] stringCache = new String[514];
    private static int[] transState;
    private static byte[] bufSlot;
    private static int outIdx;
    private static int prevKeyFireCode;
    private static int retrace;
    private static int[] inputState;
    private static boolean noStrings;
    private static long animTimer;
    private static byte[][] spriteTable;
    private static byte[][] animTable;
    private static Image[] imgSlot;
    private static byte[] keySlot;
    private static int moveDirXError;
    private static int firstItemSlotPosX;
    private static short[][] playerS1;
    private static short[][] playerS2;
    private static byte[][] fontData;
    private static Font[] fontA;
    private static char[] fontOrder;
    private static String levelCode;
    private static int musicStateMask;
    private static int enemyXSpeed;
    private static long elapsedMillis;
    private static byte[][] tableData;
    private static byte[][] tableColumnWidths;
    private static short[] tableRowCounts;
    private static int[] rgbBuffer;
    private static int boardX;
    private static int languageCount;
    private static String languageCode;
    private static int languageIndex;
    private static String languageList;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static final Screen[] screens;
    private static short[] lineBreaks;
    private static char peekedChar;
    private static int maxLineWidth;
    private static String[] stringTable;
    private static int activeScreenIndex;
    private static int challengeCount;
    private static int animStep;
    private static int animLimit;
    private static byte[] challengeCounts;
    private static int animStep2;
    private static int savedTurn;
    private static int bonusIndexY;
    private static int savedLevel;
    private static boolean horizontalMode;
    private static int currentState;
    private static int hintIndex;
    private static int bitBuffer;
    private static int savedScore;
    private static int lastMode;
    private static int bonusA;
    private static int bestScore;
    static boolean[] keyHeld;
    private static int cursorDelta;
    private static int cursorBase;
    private static int checksumSeed;
    private static int savedRound;
    private static int[] markerOffsets;
    private static int[][] itemPositions;
    private static boolean[] cellFlags;
    private static int coinsD;
    private static int hintsOn;
    private static boolean settingsFlag;
    static int fadeTimer;
    private static boolean musicOn2;
    private static boolean cheatB;
    private static boolean cheatC;
    private static int dataOffsetA;
    private static int dataOffsetB;
    private static boolean cheatA;
    private static boolean dirty;
    private static boolean optionFlag;
    private static boolean dirtyFlag2;
    private static int balanceDelta;
    private static int coinsB;
    private static int coinsC;
    private static int savedBonus;
    private static boolean autoPlay2;

    /**
     * Persists one settings group to the record store named "susi" plus the key, so "susigf" is
     * stored as "susisusigf". Bytes are staged in the shared bufSlot, which must hold the largest
     * layout (198 bytes for "susigf"). Any exception is swallowed, leaving the previous record as
     * it was.
     */
    private static void saveSettings(String key) {
        String record = new StringBuffer().append("susi").append(key).toString();
        try {
            int recordSize;
            byte[] bytes = bufSlot;
            int pos;
            if (key.equals("la")) {
                pos = 0;
                bytes[pos++] = (byte) languageIndex;
                recordSize = pos;
            } else if (key.equals("gd")) {
                pos = 0;
                int startOffset = pos;
                pos = writeBoolean(bytes, startOffset, cheatC);
                pos = writeBoolean(bytes, pos, cheatB);
                pos = writeBoolean(bytes, pos, cheatA);
                pos = writeBoolean(bytes, pos, optionFlag);
                pos = writeBoolean(bytes, pos, dirtyFlag2);
                pos = writeBoolean(bytes, pos, dirty);
                pos = writeInt(bytes, pos, balanceDelta);
                pos = writeInt(bytes, pos, coinsB);
                pos = writeInt(bytes, pos, coinsC);
                pos = writeInt(bytes, pos, coinsD);
                pos = writeInt(bytes, pos, hintsOn);
                pos = writeInt(bytes, pos, animStep);
                pos = writeInt(bytes, pos, animLimit);
                for (int v = 0; v < challengeCount; v++) {
                    pos = writeByte(bytes, pos, challengeCounts[v]);
                }
                pos = writeInt(bytes, pos, fadeTimer);
                pos = writeInt(bytes, pos, dataOffsetA);
                pos = writeInt(bytes, pos, dataOffsetB);
                pos = writeBoolean(bytes, pos, autoPlay2);
                pos = writeInt(bytes, pos, savedBonus);
                pos = writeInt(bytes, pos, checksumSeed);
                for (int w = 0; w < 64; w++) {
                    pos = writeBoolean(bytes, pos, keyHeld[w]);
                }
                pos = writeBoolean(bytes, pos, musicOn2);
                pos = writeBoolean(bytes, pos, settingsFlag);
                // Only the middle element of saveVersion is stored, as a single byte.
                pos = writeByte(bytes, pos, (byte) saveVersion[1]);
                recordSize = pos;
            } else if (key.equals("susigf")) {
                pos = 0;
                int startOffset = pos;
                pos = writeInt(bytes, startOffset, cursorDelta);
                pos = writeInt(bytes, pos, cursorBase);
                pos = writeInt(bytes, pos, animStep2);
                pos = writeInt(bytes, pos, bonusIndexY);
                pos = writeInt(bytes, pos, savedTurn);
                pos = writeInt(bytes, pos, savedLevel);
                pos = writeInt(bytes, pos, bitBuffer);
                pos = writeInt(bytes, pos, savedScore);
                pos = writeInt(bytes, pos, hintIndex);
                pos = writeInt(bytes, pos, currentState);
                pos = writeInt(bytes, pos, lastMode);
                pos = writeInt(bytes, pos, bonusA);
                pos = writeInt(bytes, pos, savedRound);
                pos = writeBoolean(bytes, pos, horizontalMode);
                // Grid cells are written row by row, 49 bytes for the 7x7 board.
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        pos = writeByte(bytes, pos, (byte) getCellType(col, row));
                    }
                }
                for (int m = 0; m < 3; m++) {
                    pos = writeInt(bytes, pos, markerOffsets[m]);
                    for (int col = 0; col < 7; col++) {
                        pos = writeInt(bytes, pos, itemPositions[m][col]);
                    }
                }
                recordSize = pos;
            } else {
                recordSize = 0;
            }
            RecordStore recordStore;
            // The store holds a single record, created on the first save and overwritten as record
            // 1 afterwards.
            if ((recordStore = RecordStore.openRecordStore(record, true)).getNumRecords() == 0) {
                recordStore.addRecord(bufSlot, 0, recordSize);
            } else {
                recordStore.setRecord(1, bufSlot, 0, recordSize);
            }
            recordStore.closeRecordStore();
        } catch (Exception meh) {
        }
    }

    private static boolean readBoolean(byte[] buffer, int position) {
        return buffer[position] != 0;
    }

    /**
     * Big-endian, matching writeInt; the unmasked first byte supplies the sign.
     */
    private static int readInt(byte[] buffer, int position) {
        return ((buffer[position] << 24) | ((buffer[position + 1] & 255) << 16) | ((buffer[position + 2] & 255) << 8) | (buffer[position + 3] & 255));
    }

    /**
     * Signed 16-bit big-endian value, -32768..32767.
     */
    private static short readShort2(byte[] buffer, int position) {
        return (short) ((buffer[position] << 8) | (buffer[position + 1] & 255));
    }

    /**
     * Unsigned 16-bit big-endian value, 0..65535.
     */
    private static int readUnsignedShort2(byte[] buffer, int position) {
        return (((buffer[position] & 255) << 8) | (buffer[position + 1] & 255));
    }

    private static int writeBoolean(byte[] buffer, int position, boolean b) {
        buffer[position++] = (byte) (b ? 1 : 0);
        return position;
    }

    private static int writeByte(byte[] buffer, int position, int b) {
        buffer[position++] = (byte) b;
        return position;
    }

    /**
     * Big-endian, high byte first; readInt reverses it.
     */
    private static int writeInt(byte[] buffer, int position, int i) {
        buffer[position++] = (byte) (i >> 24);
        buffer[position++] = (byte) (i >> 16);
        buffer[position++] = (byte) (i >> 8);
        buffer[position++] = (byte) (i);
        return position;
    }

    // Reads one cell of a packed table stored column by column; the first byte is sign-extended.
    private static int readPackedBits(int table, int row, int column) {
        byte[] data = tableData[table];
        int rowCount = tableRowCounts[table] & 0xffff;
        byte width = tableColumnWidths[table][column];
        // Columns are stored one after another, each taking rowCount*width bytes. With rowCount 10
        // and widths {1,2,2}, column 2 row 3 starts at 10 + 20 + 6 = 36.
        int offset = 0;
        for (int c = 0; c < column; c++) {
            offset += rowCount * tableColumnWidths[table][c];
        }
        offset += row * width;
        int buffer = 0;
        // A cell is width bytes, most significant first, so a width of 0 yields 0.
        for (int i = 0; i < width; i++) {
            int part = data[offset + i];
            if (i > 0) {
                part &= 0xff;
            }
            buffer = (buffer << 8) | part;
        }
        return buffer;
    }

    /**
     * 20.12 fixed point, so toFixed(3) is 12288.
     */
    static final int toFixed(int i) {
        return i << 12;
    }

    /**
     * The product is formed in a long so it cannot overflow before rescaling. For 1.5 * 2.0, 6144
     * * 8192 >> 12 = 12288, i.e. 3.0.
     */
    private static int fixedMultiply(int i, int j) {
        long l = (long) i * j;
        return (int) (l >> 12);
    }

    /**
     * Returns null rather than throwing when the image cannot be created.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception exception) {
            return null;
        }
    }

    private static void drawImageDirect(Graphics g, Image img, int x, int y, int anchor, int manipulation) {
        DirectUtils.getDirectGraphics(g).drawImage(img, x, y, anchor, manipulation);
    }

    // Builds an ARGB image from palette indices; bits 0-1 of transform rotate, bit 3 flips vertically, bit 2 horizontally.
    private static Image decodeImage(byte[] pixels, int width, int height, byte[] palette,
            byte[] alphaTable, int transform) {
        // Pixels go through the shared rgbBuffer, which must hold at least width*height ints.
        int[] rgb = rgbBuffer;
        int alphaCount = 0;
        if (alphaTable != null) {
            // The first four bytes of alphaTable are a big-endian count of palette entries that
            // carry their own alpha; those alpha bytes start at offset 8.
            alphaCount = (alphaTable[0] & 255) << 24 | (alphaTable[1] & 255) << 16
                    | (alphaTable[2] & 255) << 8 | alphaTable[3] & 255;
        }
        boolean rotated = (transform & 3) == 1 || (transform & 3) == 3;
        int outWidth = rotated ? height : width;
        int outHeight = rotated ? width : height;
        byte[] source;
        // Untransformed pixels are read in place; any other transform works on a copy, so the
        // caller's array is not altered.
        if (transform == 0) {
            source = pixels;
        } else {
            byte[] target = new byte[width * height];
            // Case 1 turns the image a quarter counter-clockwise, case 3 a quarter clockwise and
            // case 2 a half turn; for 1 and 3 width and height swap.
            switch (transform & 3) {
                case 1:
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            target[(outHeight - x - 1) * outWidth + y] = pixels[y * width + x];
                        }
                    }
                    break;
                case 2:
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            target[(height - y - 1) * width + (width - x - 1)] = pixels[y * width + x];
                        }
                    }
                    break;
                case 3:
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            target[x * outWidth + (outWidth - y - 1)] = pixels[y * width + x];
                        }
                    }
                    break;
                default:
                    System.arraycopy(pixels, 0, target, 0, width * height);
                    break;
            }
            // Flips run after the rotation and in the rotated frame, so changing this order would
            // change the result for combined transforms.
            if ((transform & 8) != 0) {
                int half = outHeight >> 1;
                for (int x = 0; x < outWidth; x++) {
                    for (int y = 0; y < half; y++) {
                        int top = y * outWidth + x;
                        int bottom = (outHeight - y - 1) * outWidth + x;
                        byte swap = target[top];
                        target[top] = target[bottom];
                        target[bottom] = swap;
                    }
                }
            }
            if ((transform & 4) != 0) {
                int half = outWidth >> 1;
                for (int y = 0; y < outHeight; y++) {
                    for (int x = 0; x < half; x++) {
                        int left = y * outWidth + x;
                        int right = y * outWidth + outWidth - x - 1;
                        byte swap = target[left];
                        target[left] = target[right];
                        target[right] = swap;
                    }
                }
            }
            source = target;
        }
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int rowStart = y * outWidth;
                int index = source[rowStart + x] & 255;
                int colorOffset = index * 3;
                // Entries with their own alpha use it; otherwise index 0 is fully transparent and
                // every other index opaque.
                int alpha = index < alphaCount ? (alphaTable[index + 8] & 255) << 24 : index == 0 ? 0 : 0xff000000;
                rgb[rowStart + x] = alpha
                        | (palette[colorOffset] & 255) << 16
                        | (palette[colorOffset + 1] & 255) << 8
                        | palette[colorOffset + 2] & 255;
            }
        }
        return Image.createRGBImage(rgbBuffer, rotated ? height : width, rotated ? width : height, true);
    }

    static final void fillTriangleColored(Graphics g, int x, int y, int x2,
            int y2, int x3, int y3) {
        // Colors are drawn opaque, except the one matching boardX's RGB, which takes boardX's own
        // alpha.
        int col = g.getColor() | 0xff000000;
        if ((col & 16777215) == (boardX & 16777215)) {
            col = boardX;
        }
        DirectUtils.getDirectGraphics(g).fillTriangle(x, y, x2, y2, x3, y3, col);
    }

    private void refreshLocale() {
        switchLocale(languageIndex);
    }

    private void switchLocale(int newIndex) {
        // setLocaleIndex sets languageCode, so fonts and strings are only reloaded when a language
        // was already active. The choice is saved before reloading.
        boolean firstRun = languageCode == null;
        setLocaleIndex(newIndex);
        saveSettings("la");
        if (!firstRun) {
            loadFonts();
            loadStringOffsets();
            // Cached strings belong to the old language and are dropped so they are fetched again.
            for (int i = 0; i < 514; i++) {
                stringCache[i] = null;
            }
            System.gc();
            noStrings = countLoadedStrings() == 0;
        }
    }

    private static String getLocalizedName(int index) {
        int i = languageCode == null ? 0 : indexOfLocale(
                "en,de,es,fr,it", languageCode);
        // Each stringTable entry holds one comma-separated field per language, in the order
        // en,de,es,fr,it.
        return splitField(stringTable[index], i, ',');
    }

    private static String getLocaleLabel(int index) {
        return splitField("English,Deutsch,Español,Français,Italiano",
                indexOfLocale("en,de,es,fr,it", splitField(languageList, index, ',')),
                ',');
    }

    private void advanceLocale() {
        int dir = directionY(pollInputFlags());
        if (dir != 0) {
            setLocaleIndex(languageIndex + dir);
            clearKeyStates();
            elapsedMillis = 0;
            markDirty(true);
        }
    }

    private static int indexOfLocale(String list, String code) {
        int n = countCommas(list);
        for (int i = 0; i < n; i++) {
            if (splitField(list, i, ',').equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the number of fields rather than commas, because the failed search at the end is
     * counted too: "en,de,es,fr,it" gives 5. A comma at position 0 is not counted.
     */
    private static int countCommas(String str) {
        int offset = 0;
        int count = 0;
        offset = -1;
        do {
            if ((offset = str.indexOf(",", offset + 1)) != 0) {
                count++;
            }
        } while (offset != -1);
        return count;
    }

    private static void restoreLocale() {
        String dl = detectDeviceLocale();
        if (dl != null) {
            for (int i = 0; i < languageCount; i++) {
                if (splitField(languageList, i, ',').equals(dl)) {
                    setLocaleIndex(i);
                    return;
                }
            }
        }
        // With no match the index is -1 and languageCode is left unchanged.
        languageIndex = -1;
    }

    private static String detectDeviceLocale() {
        String sysLang = null;
        try {
            sysLang = System.getProperty("microedition.locale");
        } catch (Exception problemo) {
        }
        if (sysLang != null && !sysLang.equals("")) {
            // Only the language part is kept, so "de-AT" or "de_AT" become "de".
            int n = sysLang.indexOf('-');
            if (n == -1) {
                n = sysLang.indexOf('_');
            }
            if (n != -1) {
                sysLang = sysLang.substring(0, n);
            }
            if (!sysLang.equals("") && "en,de,es,fr,it".indexOf(sysLang) != -1) {
                if (sysLang.equals("ml")) {
                    sysLang = "en";
                }
                return sysLang;
            }
        }
        return null;
    }

    /**
     * Wraps by one step only: -1 becomes the last language and languageCount becomes 0.
     */
    private static void setLocaleIndex(int newIndex) {
        if (newIndex < 0) {
            newIndex = languageCount - 1;
        }
        if (newIndex >= languageCount) {
            newIndex = 0;
        }
        languageIndex = newIndex;
        languageCode = splitField(languageList, languageIndex, ',');
    }

    static final void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    static final void restoreClip(Graphics g) {
        setClipRect(g, clipX, clipY, clipWidth, clipHeight);
    }

    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static final void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    private static void drawLine4(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static final void setColor(Graphics g, int c) {
        g.setColor(c);
    }

    private static void drawRectOutline(Graphics g, int x, int y, int w,
            int h) {
        g.drawRect(x, y, w, h);
    }

    /**
     * Non-positive sizes draw nothing.
     */
    static final void fillRectSafe(Graphics g, int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            g.fillRect(x, y, w, h);
        }
    }

    static final void drawCircleOutline(Graphics g, int x, int y, int w, int h) {
        g.drawArc(x, y, w, h, 0, 360);
    }

    private static void fillCircle(Graphics g, int x, int y, int w, int h) {
        g.fillArc(x, y, w, h, 0, 360);
    }

    static final void drawArcRange(Graphics g, int x, int y, int w, int h,
                                   int s, int l) {
        g.drawArc(x, y, w, h, s, l);
    }

    private static void drawHLine(Graphics g, int x1, int y, int x2) {
        g.drawLine(x1, y, x2, y);
    }

    static final void drawVLine(Graphics g, int x, int y1, int y2) {
        g.drawLine(x, y1, x, y2);
    }

    private static int packRgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    /**
     * alpha runs 0..256 from c toward c2. Red and blue are blended together under one mask and
     * green separately, and the result has no alpha byte. Black to white at 128 gives 0x7F7F7F.
     */
    static final int blendColor(int c, int c2, int alpha) {
        return (((c & 16711935) + (((c2 & 16711935) - (c & 16711935)) * alpha >> 8)) & 16711935 | ((c & 65280) + (((c2 & 65280) - (c & 65280)) * alpha >> 8)) & 65280);
    }

    private static Screen getActiveHandle() {
        // Low byte 1 marks a row that owns a screen and the next byte is its slot, so 0x0301
        // selects screens[3].
        int framePhase = readPackedBits(0, activeScreenIndex, 2);
        if ((framePhase & 255) != 1) {
            return null;
        }
        return screens[framePhase >> 8 & 255];
    }

    private static void registerHandle(Screen screen, int slot, long time, int a4, int a5,
            int a6) {
        // The screen is started before it is stored in screens.
        screen.start(time, a4, 0, a6);
        screens[slot] = screen;
    }

    private static void drawTextAligned(Graphics g, int x, int y, int w, int h,
                                        String str, int jj, int jk, int gg) {
        drawTextLines(g, 0, y, w, h, str, jj, jk, gg, true);
    }

    static final void drawTextLines(Graphics g, int x, int y, int w, int h,
            String str, int jj, int jk, int gg, boolean parse) {
        boolean delimit = false;
        if (parse) {
            delimit = hasSoftHyphen(str);
        }
        // Fills lineBreaks with per-line character counts, ended by -1, for at most 20 lines.
        int ht = measureWrappedLines(w, h, str, jj, jk);
        int first = 0;
        int jf = -1;
        short dx;
        for (int sp = 0; sp < 20 && (dx = lineBreaks[sp]) >= 0; sp++) {
            // The font can change from line to line, so each line's height is taken separately.
            int fh = fontHeight(jf = pickMarkerValue(jf, str, first, jj, jk));
            if (sp == 0) {
                // Bit 2 centres the block vertically within h; bit 32 aligns it to the bottom of
                // h, measured from 0 rather than from y.
                if ((gg & 2) != 0) {
                    y = y + (h >> 1) - (ht >> 1) + (fh >> 1);
                } else if ((gg & 32) != 0) {
                    y = h - ht + fh;
                }
            }
            drawWrappedText(g, jf, str, first, dx, -1, x, y, gg, delimit, w);
            y += fh;
            first += dx;
        }
    }

    /**
     * The second parameter is compared against summed font heights, so it limits pixel height, not
     * a count. Returns that limit plus one when all 20 lines are used, which callers can read as
     * overflow.
     */
    static final int measureWrappedLines(int width, int lineCount, String str,
            int font, int offset) {
        int ht = 0;
        int p = 0;
        int dx = 0;
        int last = -1;
        int len = str.length();
        while (dx < 20 && p < len && ht < lineCount) {
            int fh = fontHeight(last = pickMarkerValue(last, str, p, font, offset));
            lineBreaks[dx] = (short) findLineBreak(last, width, str, p);
            ht += fh;
            p += lineBreaks[dx];
            dx++;
        }
        if (dx >= 20) {
            return lineCount + 1;
        }
        for (; dx < 20; dx++) {
            lineBreaks[dx] = -1;
        }
        return ht;
    }

    /**
     * Returns how many characters of text, starting at offset, fit in width pixels, preferring to
     * end after a break point. maxLineWidth keeps the widest width seen at a break.
     */
    static final int findLineBreak(int font, int width, String text,
            int offset) {
        int len = text.length();
        if (len < 1 || offset >= len) {
            return 0;
        }
        int lastSpaceChar = -1;
        boolean break1 = false;
        int spaceBreak = offset;
        int pad = 0;
        // Sets peekedChar to the character two before offset, used just below to detect a line
        // continuing after a marker.
        peekChar(text, offset - 2);
        // a line continuing after an 'i' marker starts at the first 17 px tab stop
        int total = 'i' == peekedChar ? 17 : 0;
        while (!break1 && total < width && spaceBreak < len) {
            char curChar;
            if ((curChar = text.charAt(spaceBreak)) == '{') {
                spaceBreak++;
                // skip the markup; a 't' inside it moves to the next tab stop
                for (; curChar != '}' && spaceBreak < len; spaceBreak++) {
                    if ((curChar = text.charAt(spaceBreak)) == 't') {
                        total = ((total / 17) + 1) * 17;
                    }
                }
                continue;
            }
            total += pad;
            // This glyph's bearing is added before the next one, so the last glyph on a line
            // carries none.
            pad = fontData[font][0] == 1 ? glyphLeftBearing(font, curChar) : 0;
            total += charAdvance(font, curChar);
            if (curChar != ' ' && curChar != '\t') {
                // A hyphen is a break point unless it follows a space or closing markup.
                if (spaceBreak > 0 && curChar == '-' && total < width) {
                    char prevChar;
                    if ((prevChar = text.charAt(spaceBreak - 1)) != ' ' && prevChar != '}') {
                        lastSpaceChar = spaceBreak;
                        if (total > maxLineWidth) {
                            maxLineWidth = total;
                        }
                    }
                    spaceBreak++;
                    continue;
                }
                if ((curChar == '\u00ad' || curChar == '\u200b') && total < width) {
                    // soft hyphen and zero-width space are break points of no width
                    lastSpaceChar = spaceBreak;
                    if (total > maxLineWidth) {
                        maxLineWidth = total;
                    }
                    spaceBreak++;
                    total -= charAdvance(font, curChar) + pad;
                    continue;
                }
                // A '|' forces a line break and is consumed with the line.
                if (curChar == '|') {
                    break1 = true;
                    spaceBreak++;
                    continue;
                }
                // A glyph that crosses width is not consumed; the loop ends and the line breaks
                // before it.
                if (total > 0 && total < width) {
                    spaceBreak++;
                }
                continue;
            }
            if (spaceBreak < len - 1) {
                char nextChar;
                // A space before a digit breaks only if the previous character is not a digit,
                // which keeps "1 000" together. A space before ':', '?' or '!' never breaks.
                if ((nextChar = text.charAt(spaceBreak + 1)) >= '0' && nextChar <= '9') {
                    char prevChar;
                    if (spaceBreak > 0
                            && ((prevChar = text.charAt(spaceBreak - 1)) < '0' || prevChar > '9')) {
                        lastSpaceChar = spaceBreak;
                        if (total > maxLineWidth) {
                            maxLineWidth = total;
                        }
                    }
                } else if (nextChar != ':' && nextChar != '?' && nextChar != '!') {
                    lastSpaceChar = spaceBreak;
                    if (total > maxLineWidth) {
                        maxLineWidth = total;
                    }
                }
            } else {
                lastSpaceChar = spaceBreak;
                if (total > maxLineWidth) {
                    maxLineWidth = total;
                }
            }
            spaceBreak++;
        }
        if (!break1 && spaceBreak < len) {
            char curChar;
            if ((curChar = text.charAt(spaceBreak)) == ' ' || curChar == '\t') {
                while ((curChar == ' ' || curChar == '\t') && spaceBreak < len) {
                    curChar = text.charAt(spaceBreak);
                    spaceBreak++;
                }
            } else if (lastSpaceChar > -1) {
                spaceBreak = lastSpaceChar + 1;
            }
        }
        if (total < width && total > maxLineWidth) {
            maxLineWidth = total;
        }
        return spaceBreak - offset;
    }
}
