import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQsusi extends MIDlet implements Runnable {

    /**
     * Synchronization object
     */
    private static Object m_lock = new Object();
    private static byte[] testData;
    private static int frameTick;
    protected static int sharedValue;
    private static int statusValue;
    private static int[] selectedSlots = {-1, -1, -1};
    private static final int[] workBuffer = new int[514];
    private static String currentText;
    private static int[] lookupTable = new int[129];
    /**
     * Loaded data from resources and record stores
     */
    private static byte[] dataBlob;
    private static DataInputStream dataInput;
    private static int readIndex;
    private static int stepValue;
    private static int levelValue;
    private static long timestamp;
    private static boolean activeFlag;
    private static byte[][] rawBlocks;
    private static byte[][] blockData;
    private static byte[][] chunkData;
    private static int tempValue;
    private static int extraValue;
    private static byte[][] charIndexData;
    private static short[][] charRanges;
    private static byte[][] glyphAdvance;
    private static short[][] glyphRanges;
    /**
     * Font descriptors, one per font slot
     */
    private static byte[][] charWidths;
    private static byte[][] glyphBitmaps;
    private static short[][] tileMap;
    private static Font[] fonts;
    private static String currentBundle;
    private static int pageIndex;
    private static int menuCount;
    /**
     * Digits of the cheat code being typed
     */
    private static int cameraY;
    private static long elapsedMillis;
    private static long heldKeysBits;
    private static long releasedKeys;
    private static byte[] bufferA;
    private static byte[] dataBytes;
    private static byte[] bonusBytes;
    private static int keyPressTime;
    private static int keyReleaseTime;
    private static int boardY;
    private static String gameId;
    private static int fontSize;
    private static int depth;
    private static int frameIndex;
    private static Thread[] threads;
    private static Image[] images;
    private static int totalCount;
    private static volatile int threadState;
    private static int[] kLevels;
    private static final GameTimer clock;
    private static int currentScreen;
    private static int nextScreen;
    private static int defaultSlotCount;
    private static boolean optionFlag;
    private static boolean updateFlag;
    private static byte[] extraBytes;
    private static int animTimer;
    private static int animStep;
    private static int animLimit;
    private static byte[] challengeCounts;
    private static byte[] saveBytes;
    private static int animStep2;
    private static int atPosition;
    private static int bonusIndexY;
    private static int bonusValue;
    private static boolean gameLoaded;
    private static boolean horizontalMode;
    private static int hintIndex;
    private static int leftPool;
    private static int leftPoolMax;
    private static int leftCount;
    private static int blinkCounter;
    private static int currentState;
    private static int lastMode;
    private static int selectedX;
    private static int selectedY;
    private static int auxIndex;
    static boolean[] keyHeld;
    private static int cursorDelta;
    private static int cursorBase;
    private static int checksumSeed;
    private static int auxCount;
    private static int bonusA;
    private static int entryCount;
    private static int[] markerOffsets;
    private static int[][] itemPositions;
    private static int chosenA;
    private static int chosenB;
    private static boolean dialogOpen;
    private static boolean dirty;
    private static boolean cheatFlag;
    private static int selection;
    private static int gameMode;
    static int fadeTimer;
    private static boolean musicOn2;
    private static boolean autoPlay2;
    private static boolean hintsOn;
    private static int dataOffsetA;
    private static int dataOffsetB;
    private static boolean cheatA;
    private static boolean cheatB;
    private static boolean cheatC;
    private static boolean cheatD;
    private static int balanceDelta;
    private static int coinsB;
    private static int coinsC;
    private static int coinsD;
    private static boolean dirtyFlag2;
    private static boolean flagB;
    private static Image cachedImage;

    /**
     * Loads the character tables and the font descriptors from the "/fnt" resource.
     */
    private static void loadFonts() {
        // Parsing starts at byte 4 and byte 3 holds the range count. Every read advances pos, so
        // the sections must be read in exactly this order.
        String path = "/fnt";
        readResource(path);
        int pos = 3;
        byte[] data = dataBlob;
        pos++;
        byte rangeCount = data[3];
        charRanges = new short[rangeCount][];
        charIndexData = new byte[rangeCount][];
        glyphRanges = new short[rangeCount][];
        glyphAdvance = new byte[rangeCount][];
        for (int rangeIdx = 0; rangeIdx < rangeCount; rangeIdx++) {
            // The two bytes before each pair of glyph tables are skipped unread.
            pos += 2;
            pos = loadGlyphTable(rangeIdx, charIndexData, charRanges, pos);
            pos = loadGlyphTable(rangeIdx, glyphAdvance, glyphRanges, pos);
            // Next come boardY sections. Only the section whose index equals fontSize is written
            // into the tables.
            int count = boardY;
            for (int li = 0; li < count; li++) {
                // Each entry is 4 bytes: a big-endian char, an index byte and an advance byte.
                byte pairCount = dataBlob[pos++];
                for (int e = 0; e < pairCount; e++) {
                    // only the entries of the selected section are applied
                    if (li == fontSize) {
                        char ch = (char) ((dataBlob[pos] << 8) | (dataBlob[pos + 1] & 0xff));
                        pos += 2;
                        byte indexValue = dataBlob[pos++];
                        byte advanceValue = dataBlob[pos++];
                        int charRangeIdx = (int) findRangeIndex(charRanges[rangeIdx], ch);
                        // A range table stores triples (first, last, offset), and a character's
                        // slot is offset + ch - first. With triple (65, 90, 10), 'C' (67) lands at
                        // 12.
                        charIndexData[rangeIdx][(charRanges[rangeIdx][((((int) charRangeIdx) * ((int) 3)) + 2)] + ((int) ch)) - ((int) charRanges[rangeIdx][(((int) charRangeIdx) * ((int) 3))])] = indexValue;
                        int glyphRangeIdx = (int) findRangeIndex(glyphRanges[rangeIdx], ch);
                        glyphAdvance[rangeIdx][(glyphRanges[rangeIdx][((((int) glyphRangeIdx) * ((int) 3)) + 2)] + ((int) ch)) - ((int) glyphRanges[rangeIdx][(((int) glyphRangeIdx) * ((int) 3))])] = advanceValue;
                    } else {
                        pos += (pairCount << 2);
                    }
                }
            }
        }

        // font descriptors
        byte tileCount = dataBlob[pos++];
        tileMap = new short[tileCount][];
        glyphBitmaps = new byte[tileCount][];
        for (int rangeIdx = 0; rangeIdx < tileCount; rangeIdx++) {
            pos += 2;
            // Each descriptor is 2 skipped bytes, a 16-bit length, then that many bytes copied
            // into charWidths.
            short len = readShort2(dataBlob, pos);
            pos += 2;
            charWidths[rangeIdx] = new byte[len];
            System.arraycopy(dataBlob, pos, charWidths[rangeIdx], 0, len);
            pos += len;
            // Byte 0 is the descriptor type. A type-1 descriptor with byte 12 set also carries a
            // per-glyph table, which follows immediately.
            if (charWidths[rangeIdx][0] == 1 && charWidths[rangeIdx][12] == 1) {
                pos = loadGlyphTable(rangeIdx, glyphBitmaps, tileMap, pos);
            }
        }

        // system fonts: face, style and size bits packed in one byte
        for (int rangeIdx = 0; rangeIdx < 6; rangeIdx++) {
            if (charWidths[rangeIdx][0] == 0) {
                byte fontFlags = charWidths[rangeIdx][1];
                // The masks line up with the MIDP Font constants (face 0/32/64, style bits 1/2/4,
                // size 0/8/16), so each field is passed without shifting.
                fonts[rangeIdx] = Font.getFont((fontFlags & 0x60), (fontFlags & 0x07), (fontFlags & 0x18));
            }
        }
    }

    /**
     * Reads the little-endian 16-bit value at bytes 10 and 11 of a font descriptor.
     *
     * @param bs font data
     * @return the value
     */
    private static final int readLineHeight(byte[] bs) {
        // Masking the shifted high byte drops its sign extension. Bytes 0x34, 0x12 give 0x1234.
        return (bs[10] & 0xFF) | ((bs[11] << 8) & 0xFF00);
    }

    /**
     * Reads the little-endian 16-bit value at bytes 7 and 8 of a font descriptor.
     *
     * @param bs font data
     * @return the value
     */
    private static final int readBaseline(byte[] bs) {
        return (bs[7] & 0xFF) | ((bs[8] << 8) & 0xFF00);
    }

    /**
     * Returns the index of the triple whose [first, last] holds ch, or -1. Element 24 holds the
     * triple count, and triples occupy elements 0..23, so the count must not exceed 8.
     */
    private static int findRangeIndex(short[] ranges, char ch) {
        for (int index = 0; index < ranges[24]; index = ((int) index) + 1) {
            int base = index * 3;
            if (ch >= ranges[base] && ch <= ranges[base + 1]) {
                return (int) index;
            }
        }
        return (int) -1;
    }

    private static final int lookupGlyphIndex(int slot, char ch) {
        // Byte 13 of a descriptor selects which character table the slot uses.
        byte rangeIdx = charWidths[slot][13];
        short[] ranges;
        int idx;
        // Returns -1 for characters outside every range. Callers also treat -2 as no glyph.
        if ((idx = findRangeIndex(ranges = charRanges[rangeIdx], ch)) >= 0) {
            return charIndexData[rangeIdx][(ranges[(idx * 3) + 2] + ((int) ch)) - ((int) ranges[idx * 3])];
        }
        return (int) -1;
    }

    /**
     * Horizontal advance of ch in a slot. Characters outside the bounds at elements 25 and 26 of
     * the character table give 0. Inside those bounds the sprite width is used. When byte 12 is
     * set and ch has an entry, the per-glyph value minus byte 1 is added to it.
     */
    private static final int glyphXOffset(int slot, char ch) {
        byte[] info = charWidths[slot];
        short[] charRange = charRanges[info[13]];
        short[] tileRange = tileMap[slot];
        if (ch >= charRange[25] && ch <= charRange[26]) {
            int idx;
            return info[12] != 0 && (idx = (int) (((int) findRangeIndex(tileRange, ch)))) >= 0 ? (glyphBitmaps[slot][(tileRange[((((int) idx) * ((int) 3)) + 2)] + ((int) ch)) - ((int) tileRange[(((int) idx) * ((int) 3))])] - info[1]) + getSpriteWidth(readBaseline(info)) : getSpriteWidth(readBaseline(info));
        } else {
            return 0;
        }
    }

    /**
     * Spacing added after a character. Inside the table's bounds it is byte 1 minus the sprite
     * width. Outside, it is byte 2, or the sprite width when byte 2 is negative.
     */
    private static final int glyphLeftBearing(int slot, char ch) {
        byte[] info = charWidths[slot];
        short[] charRange = charRanges[info[13]];
        if (ch >= charRange[25] && ch <= charRange[26]) {
            return info[1] - getSpriteWidth(readBaseline(info));
        } else {
            return (((int) info[2]) >= ((int) 0)) ? info[2] : getSpriteWidth(readBaseline(info));
        }
    }

    /**
     * text must be a String or a char[]; any other type fails the cast. Width is summed from the
     * last character backwards.
     */
    private static final int measureTextWidth(int slot, Object text,
                                              int offset, int length) {
        if (length == 0) {
            return 0;
        }
        String str = null;
        char[] chars = null;
        if (text instanceof String) {
            str = (String) (((String) text));
        } else {
            chars = (char[]) (((char[]) text));
        }
        int width = 0;
        int lastBreak = -1;
        for (int j = (int) (length - 1); ((int) j) >= 0; j--) {
            char ch;
            // '|' characters add no width.
            if ((ch = str != null ? str.charAt(offset + j) : chars[offset + j]) == '|') {
                continue;
            }
            // Text between '{' and '}' is skipped and adds no width.
            if (ch == '}') {
                // skip back to the matching '{'
                char ch2;
                do {
                    j--;
                } while (((((int) (((int) ((ch2 = str != null ? str.charAt(offset + j) : chars[offset + j]))))) != ((int) '{')) && ((int) j) >= 0));
            } else {
                if (ch != '\u00ad' && ch != '\u200B') {
                    // lastBreak marks the last visible character, which gets no trailing spacing.
                    // Every earlier character adds glyphLeftBearing, so for "ab" only 'a' adds
                    // spacing.
                    if (((int) lastBreak) == ((int) -1)) {
                        lastBreak = (int) j;
                    }
                } else {
                    j--;
                }
                width += glyphXOffset(slot, ch);
                if (((int) j) < ((int) lastBreak)) {
                    width += glyphLeftBearing(slot, ch);
                }
            }
        }
        return (int) width;
    }

    /**
     * Line height is the sprite height of the descriptor's image plus the spacing in bytes 3 and
     * 4.
     */
    private static final int measureLineWidth(int slot) {
        byte[] info;
        return getSpriteHeight(readBaseline((info = charWidths[slot])))
                + info[3] + info[4];
    }

    /**
     * Steps through font slots 0..5. After slot 5 it resets to -1 and clears currentBundle. Slots
     * that are not type 1, or lack either image, are passed over by recursion, at most six levels
     * deep.
     */
    private static void advancePage() {
        pageIndex++;
        menuCount = 0;
        if (((int) pageIndex) >= ((int) 6)) {
            pageIndex = (int) -1;
            currentBundle = null;
            markDirty(true);
            return;
        }
        byte type;
        if (((int) (type = charWidths[pageIndex][0])) == ((int) 1)
                && getImage(readBaseline(charWidths[pageIndex]), 0) != null
                && getImage(readLineHeight(charWidths[pageIndex]), 0) != null) {
            short[] ranges = charRanges[charWidths[pageIndex][13]];
            // Collects every code in the slot's ranges that maps to a glyph, meaning neither -1
            // nor -2.
            StringBuffer buffer = new StringBuffer();
            for (int k = 0; k < ranges[24]; k++) {
                for (int code = (int) ranges[((((int) k)
                        * ((int) 3)))]; code <= ((int) ranges[((((int) k)
                        * ((int) 3)) + 1)]); code++) {
                    int glyph;
                    if ((glyph = lookupGlyphIndex(pageIndex, (char) code))
                            != ((int) -1)
                            && ((int) glyph) != ((int) -2)) {
                        buffer.append((char) code);
                    }
                }
            }
            currentBundle = buffer.toString();
        } else {
            advancePage();
        }
    }

    /**
     * Only one direction is reported per call, in priority order key1, key6, key2, key5. Returns 0
     * when none is held.
     */
    static final int pollInputFlags() {
        int flags = 0;
        if (isKey1Held(false)) {
            return 1;
        }
        if (isKey6Held(false)) {
            return 4;
        }
        if (isKey2Held(false)) {
            return 8;
        }
        if (isKey5Held(false)) {
            return 2;
        }
        return (int) flags;
    }

    /**
     * Purpose: Check if the key is currently held down
     *
     * @param i keycode
     * @return {@code true} when the key is held, {@code false} otherwise
     */
    private static boolean isKeyMapped(int i) {
        // Keycodes -255..255 map to bit (key & 7) of byte ((key & 511) >> 3). Negative codes land
        // in the upper half: -6 gives 506, which is byte 63, bit 2.
        if (((int) i) >= ((int) -255) && ((int) i) <= ((int) 255)) {
            if ((((int) (((int) (((int) (((int) (((int) (bufferA[((((int) (((int) (i & 511)) >> ((int) 3)))) & 255)] & 0xFF))))))) & 0xFF)) & ((int) (((int) (1 << ((int) (i & 7)))))))) != ((int) 0)) {
                return (boolean) true;
            } else {
                return (boolean) false;
            }
        } else {
            return (boolean) false;
        }
    }

    /**
     * Purpose: Test if the given game action is held right now
     *
     * @param i game action
     * @return {@code true} when the action is held, {@code false} otherwise
     */
    private static boolean isKeyPressed(int i) {
        // Tests bit 1 << i of elapsedMillis, which onKeyPressed sets once per game action.
        if ((((long) elapsedMillis) & ((long) (((long) (((long) 1)) << ((int) i)))))
                > ((long) 0)) {
            return (boolean) true;
        } else {
            return (boolean) false;
        }
    }

    private static void clearPressedKeys() {
        elapsedMillis = (long) 0;
    }

    private static void clearKeyStates() {
        // Clears all 64 bytes, the whole range isKeyMapped can index.
        for (int i = ((int) 64); ((int) (--i)) >= ((int) 0); ) {
            bufferA[i] = (byte) 0;
        }
    }

    /**
     * Purpose: Get last key press time, negated when it equals the given
     * value and the key was released since or was pressed less than 800
     * ticks ago
     *
     * @param key   value compared with the last press time
     * @param later not used
     * @return last key press time, possibly negated
     */
    static final int getPressTimestamp(int key, int later) {
        // 'later' is not read. Example: with a press at 1000 and an earlier release, key 1000 at
        // now 1500 gives -1000, and at now 1900 gives 1000.
        int now = (int) clock.getElapsed();
        int start = (int) keyPressTime;
        int release = (int) keyReleaseTime;
        if (key == start && (start < release || now - start < 800)) {
            return (int) -start;
        }
        return (int) start;
    }

    /**
     * Purpose: Handler for pressed keys
     *
     * @param key keycode
     */
    static final void onKeyPressed(int key) {

        // Both key handlers update the shared key bitsets under m_lock, so a press and a release
        // cannot interleave.
        synchronized (m_lock) {

            // check input
            if (((int) key) == ((int) 0)) {
                return;
            }

            int tmpKey = 0;

            // log key time
            keyPressTime = clock.getElapsed();

            if (((int) key) >= ((int) -255)
                    && ((int) key) <= ((int) 255)) {

                // Uses the same bit mapping as isKeyMapped. A press sets the latch bit and the
                // held bit, and clears any pending release.
                final int byteIdx = (int) (((int) (((int) (key & 511))) >> ((int) 3)));
                final int bitIdx = (int) (((int) (key & 7)));
                dataBytes[byteIdx] |= (byte) (1 << bitIdx);
                bufferA[byteIdx] |= (byte) (1 << bitIdx);
                bonusBytes[byteIdx] &= (byte) (~(1 << bitIdx));
            }

            boolean consumed = (boolean) false;
            tmpKey = key;

            // While paused every key is consumed, and only -6 resumes.
            if (isPaused()) {
                if (((int) tmpKey) == ((int) -6)) {
                    resume(false);
                    if (((int) currentScreen)
                            == ((int) 103)) {
                        flagB = (boolean) true;
                    }
                }
                consumed = (boolean) true;
            } else {
                if (((int) tmpKey) == ((int) -6)) {
                    // Soft keys try one item first and fall back to a second. The first item that
                    // handles the key ends processing.
                    if (handleItem(0)) {
                        consumed = (boolean) true;
                    } else if (handleItem(5)) {
                        consumed = (boolean) true;
                    }
                } else if (((int) tmpKey) == ((int) -7)) {
                    if (handleItem(1)) {
                        consumed = (boolean) true;
                    } else if (handleItem(3)) {
                        consumed = (boolean) true;
                    }
                } else if (((int) tmpKey) == ((int) 0)) {
                    if (handleItem(3)) {
                        consumed = (boolean) true;
                    }
                }
            }

            if (((boolean) consumed)) {
                return;
            }

            // Action 8 from getGameAction is discarded. Only a key accepted by isGameActionKey
            // yields action 8.
            int gameAction = (int) (((int) getGameAction(key)));
            if (((int) gameAction)
                    == ((int) 8)) {
                gameAction = (int) 0;
            }

            if ((isGameActionKey(key))) {
                gameAction = (int) 8;
            }

            if (((int) gameAction) != ((int) 0)) {
                heldKeysBits
                        |= (long) (((long) (((long) 1)) << ((int) gameAction)));
                elapsedMillis
                        |= (long) (((long) (((long) 1)) << ((int) gameAction)));
                releasedKeys
                        &= (long) ((~(((long) (((long) 1)) << ((int) gameAction)))));
            }

            // ==========================================================================================
            // cheat codes
            // ==========================================================================================
            tmpKey = (int) key;
            // '*' starts a code by zeroing the digit buffer. Without it the buffer stays at -1
            // after '#'. Digits shifted into -1 give negative values that match no code: -1 then
            // '1' gives -15.
            if (((int) tmpKey) == ((int) '*')) {
                cameraY = (int) 0;
            } else if (((int) tmpKey) == ((int) '#')) {
                // '#' with no digits entered only resets the buffer.
                if (((int) cameraY) == ((int) 0)) {
                    cameraY = (int) -1;
                } else {
                    tmpKey = (int) cameraY;
                    // Codes in the switch apply only while dialogOpen. The values compared below
                    // it are checked either way.
                    if ((dialogOpen)) {
                        boolean tmpKeys = (boolean) true;
                        // The buffer packs one digit per hex nibble, so typing 1,1,1,1 gives
                        // 0x1111. Only the last eight digits fit.
                        switch (tmpKey) {
                            case 0x1111: {
                                addItems((byte) 127, (byte) 8, false, true, -1, false);
                                break;
                            }

                            case 0x2428: {
                                for (int idx = 0; idx < entryCount; idx++) {
                                    chosenA = updateBit(chosenA, idx, false);
                                }
                                for (int idx = 0; idx < animTimer; idx++) {
                                    animStep = updateBit(animStep, idx, false);
                                }
                                break;
                            }

                            case 0x2664: {
                                cheatA = (boolean) true;
                                break;
                            }

                            case 0x2892: {
                                for (int idx = 0; idx < entryCount; idx++) {
                                    chosenB = updateBit(chosenB, idx, true);
                                }
                                for (int idx = 0; idx < animTimer; idx++) {
                                    animLimit = updateBit(animLimit, idx, true);
                                }
                                break;
                            }

                            case 0x3336: {
                                for (int idx = 0; idx < keyHeld.length; idx++) {
                                    keyHeld[idx] = (boolean) true;
                                }
                                break;
                            }

                            case 0x3338: {
                                if (gameMode == 5) {
                                    fadeTimer = 14;
                                    nextScreen = 67;
                                }
                                break;
                            }

                            case 0x3474: {
                                balanceDelta += 9999;
                                break;
                            }

                            case 0x3673: {
                                cheatFlag = (boolean) true;
                                selection = -1;
                                break;
                            }

                            case 0x4328: {
                                leftPool = leftPoolMax;
                                break;
                            }

                            case 0x4673: {
                                if (gameMode != 0 && gameMode != 5) {
                                    leftPool = 0;
                                    refreshStatus();
                                }
                                break;
                            }

                            case 0x4946: {
                                if (gameMode != 0 && gameMode != 5) {
                                    if (gameMode != 4) {
                                        hintIndex = 0;
                                        refreshStatus();
                                        break;
                                    }
                                    completeStage();
                                }
                                break;
                            }

                            case 0x6398: {
                                if (gameMode == 5) {
                                    fadeTimer++;
                                    nextScreen = 67;
                                }
                                break;
                            }

                            case 0x7333: {
                                for (int idx = 1; idx < 8; idx++) {
                                    setStat(idx, 1);
                                }
                                break;
                            }

                            case 0x7866: {
                                unlockContent();
                                break;
                            }

                            case 0x8422: {
                                for (int idx = 1; idx < 8; idx++) {
                                    setStat(idx, 999);
                                }
                                applySetting(12, 0);
                                break;
                            }

                            case 0x8634: {
                                cheatD = (boolean) true;
                                break;
                            }

                            case 0x8674: {
                                cheatC = (boolean) true;
                                break;
                            }

                            default: {
                                // the last two digits select an index
                                if (gameMode != 0 && gameMode != 5) {
                                    if ((tmpKey & 0xff00) == 0x8700) {
                                        // The two trailing digits are read as a decimal number.
                                        // 0x8712 gives 12, which becomes entry 11 after the
                                        // decrement. Only bits 8..15 are tested, so any digits
                                        // typed earlier are ignored.
                                        int idx = (tmpKey >> 4 & 0xf) * 10 + (tmpKey & 0xf);
                                        if (--idx >= 0 && idx < entryCount) {
                                            activateEntry(idx);
                                        }
                                        break;
                                    }
                                    if ((tmpKey & 0xff00) == 0x1000) {
                                        int idx;
                                        // Accepts 1..9 and places that item at the selected cell
                                        // after clearing it.
                                        if ((idx = (tmpKey >> 4 & 0xf) * 10 + (tmpKey & 0xf)) > 0 && idx < 10) {
                                            int col = selectedX;
                                            int row = selectedY;
                                            clearCell(col, row);
                                            placeItem((byte) idx, col, row, true);
                                        }
                                        break;
                                    }
                                }
                                if (gameMode == 5 && (tmpKey & 0xff00) == 0x9900) {
                                    // Values 01..15 are accepted. 0x9903 gives 3, so idx is 2 and
                                    // fadeTimer becomes 1.
                                    int idx = (tmpKey >> 4 & 0xf) * 10 + (tmpKey & 0xf);
                                    if (--idx >= 0 && idx < 15) {
                                        fadeTimer = idx - 1;
                                        nextScreen = 71;
                                    }
                                    break;
                                }
                                // Unrecognised codes leave dirty unchanged.
                                tmpKeys = (boolean) false;
                                break;
                            }
                        }

                        dirty |= (boolean) tmpKeys;
                    }

                    // These decimal values are compared with the nibble-packed buffer, so each one
                    // matches the digits of its own hexadecimal form.
                    if (((int) cameraY) == ((int) 2168)) {
                        if (testData == null) {
                            testData = new byte[2048];
                        } else {
                            testData = null;
                        }
                        frameTick = (int) clock.getElapsed();
                        markDirty((boolean) true);
                    } else {
                        if (((int) cameraY) == ((int) 1927)
                                && gameId != null) {
                            runChecks();
                        } else if (((int) cameraY) == ((int) 872)) {
                            advancePage();
                        } else if (((int) cameraY) == ((int) 13954)) {
                            menuCount++;
                        } else if (((int) cameraY) == ((int) 13960)) {
                            menuCount--;
                        }
                    }
                    // The buffer is left at -1, so the next code needs a fresh '*'.
                    cameraY = (int) -1;
                }
            } else if (((int) tmpKey) >= ((int) '0')
                    && ((int) tmpKey) <= ((int) '9')) {
                // Each digit shifts in one nibble, and bits shifted past 32 are lost.
                cameraY <<= ((int) 4);
                cameraY |= ((int) tmpKey - ((int) '0'));
            }

            if ((handlePending())) {
                return;
            }
            boolean keyProcessed = (boolean) false;
            // On the screens listed below, input moves the index stored in kLevels. A changed
            // index is stored and consumes the key.
            if (((int) defaultSlotCount) != ((int) 0)) {
                int prevValue = (int) (((int) ((tmpKey =
                        (int) kLevels[currentScreen]))));
                switch ((int) currentScreen) {
                    default: {
                        break;
                    }

                    case 77:
                    case 48:
                    case 49:
                    case 1:
                    case 2: {
                        tmpKey = moveIndexByInputAlt((int) kLevels[((int) currentScreen)], (int) defaultSlotCount, (boolean) true);
                        break;
                    }

                    case 38: {
                        tmpKey = moveIndexByInput((int) kLevels[((int) currentScreen)], (int) defaultSlotCount, (boolean) true);
                        break;
                    }
                }

                if (((int) tmpKey) != ((int) prevValue)) {
                    storeEntry((int) tmpKey);
                    keyProcessed = (boolean) true;
                }
            }

            tmpKey = (int) gameAction;
            if (!((boolean) keyProcessed)
                    && ((int) gameAction) != ((int) 0)) {
                // Actions no item takes are passed to handleKey negated.
                keyProcessed = (boolean) ((((int) tmpKey) == ((int) 8) && tryHandleItem(5))
                        || (((int) tmpKey) == ((int) -8) && tryHandleItem(4))
                        || handleKey(-((int) tmpKey)));
            }

            if (((boolean) keyProcessed)) {
                return;
            }

            // handle all other keys
            tmpKey = (int) 66;
            // If nothing took the key, handleKey(66) runs as a fallback.
            handleKey((int) tmpKey);
        }
    }

    /**
     * Purpose: Handler for released keys
     *
     * @param key keycode
     */
    static final void onKeyReleased(int key) {

        // Uses the same lock as onKeyPressed.
        synchronized (m_lock) {

            // check input
            if (((int) key) == ((int) 0)) {
                return;
            }

            // log key time
            keyReleaseTime = clock.getElapsed();

            if (((int) key) >= ((int) -255)
                    && ((int) key) <= ((int) 255)) {
                int byteIdx = (int) (((int) (((int) (key & 511))) >> ((int) 3)));
                int bitIdx = (int) (((int) (key & 7)));
                // If the press latch in dataBytes is still set, the release is recorded in
                // bonusBytes and the held bit stays set. Otherwise the held bit is cleared at
                // once.
                if (((int) (((int) (dataBytes[byteIdx] & 0xFF)) & ((int) (1 << bitIdx))))
                        != ((int) 0)) {
                    bonusBytes[byteIdx] |= (byte) (1 << bitIdx);
                } else {
                    bufferA[byteIdx] &= (byte) (~(1 << bitIdx));
                }
            }

            int gameAction = getGameAction(key);
            if (gameAction == 8) {
                gameAction = 0;
            }

            if ((isGameActionKey(key))) {
                gameAction = 8;
            }

            if (((int) gameAction) != ((int) 0)) {
                // Game actions follow the same rule, using heldKeysBits and releasedKeys.
                if (((heldKeysBits & (((long) (((long) 1)) << ((int) gameAction))))
                        != ((long) 0))) {
                    releasedKeys
                            |= (long) (((long) (((long) 1)) << ((int) gameAction)));
                } else {
                    elapsedMillis
                            &= (long) ((~(((long) (((long) 1)) << ((int) gameAction)))));
                }
            }
        }
    }

    /**
     * count-- turns the count into the last index, so with count 5, index 0 and delta -1 wrap to
     * 4. Any move also clears the pressed actions and the held keys.
     */
    private static int moveWrappedIndex(int index, int count, boolean wrap, int delta) {
        if (((int) delta) != ((int) 0)) {
            index += delta;
            count--;
            if (index < 0) {
                index = wrap ? count : 0;
            }
            if (index > count) {
                index = wrap ? 0 : count;
            }
            elapsedMillis = 0L;
            clearKeyStates();
        }
        return (int) index;
    }

    private static int moveIndexByInput(int index, int count, boolean wrap) {
        return moveWrappedIndex((int) index, (int) count, (boolean) true, directionY(pollInputFlags()));
    }

    private static int moveIndexByInputAlt(int index, int count, boolean wrap) {
        return moveWrappedIndex((int) index, (int) count, (boolean) true, directionX(pollInputFlags()));
    }

    /**
     * Arrow codes -1, -2, -3, -4 give 1, 6, 2, 5, and '1', '3', '7', '9' give 11, 12, 9, 10. The
     * soft keys -6 and -7 give 0.
     */
    private static int getGameAction(int key) {
        if (((int) key) == ((int) 0)) {
            return 8;
        } else if (((int) key) == ((int) -6)) {
            return 0;
        } else if (((int) key) == ((int) -7)) {
            return 0;
        } else if (((int) key) == ((int) '7')) {
            return (int) 9;
        } else if (((int) key) == ((int) '9')) {
            return (int) 10;
        } else if (((int) key) == ((int) '1')) {
            return (int) 11;
        } else if (((int) key) == ((int) '3')) {
            return (int) 12;
        } else if (((int) key) == ((int) -5)) {
            return 8;
        } else if (((int) key) == ((int) -1)) {
            return 1;
        } else if (((int) key) == ((int) -2)) {
            return 6;
        } else if (((int) key) == ((int) -3)) {
            return 2;
        } else if (((int) key) == ((int) -4)) {
            return 5;
        } else {
            return (int) 0;
        }
    }

    private static void loadRecordStore(String name) {
        // The store is named "susi" plus the kind. A missing or empty store, or any exception
        // while reading, falls back to handleCommand(name).
        String storeName = "susi" + name;
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(storeName, false))
                    == null) {
                handleCommand(name);
                return;
            }
            if (((int) store.getNumRecords()) == ((int) 0)) {
                handleCommand(name);
                return;
            }
            // Record 1 is read into dataBlob at offset 0, so dataBlob must hold the whole record.
            // Fields follow in a fixed order that the writer must match.
            store.getRecord(1, dataBlob, 0);
            byte[] data = dataBlob;
            int pos = 0;
            String kind = name;
            if (kind.equals("la")) {
                fontSize = data[pos++];
            } else if (kind.equals("gd")) {
                // Fields are assigned as they are read, so a failure partway leaves the earlier
                // ones changed. The layout is six booleans, seven ints, animTimer bytes, three
                // ints, a boolean, two ints, 64 booleans, two booleans and a sound byte: 122 +
                // animTimer bytes.
                hintsOn = readBoolean(data, pos++);
                autoPlay2 = readBoolean(data, pos++);
                cheatA = readBoolean(data, pos++);
                cheatC = readBoolean(data, pos++);
                cheatD = readBoolean(data, pos++);
                cheatB = readBoolean(data, pos++);
                balanceDelta = readInt(data, pos);
                pos += 4;
                coinsB = readInt(data, pos);
                pos += 4;
                coinsC = readInt(data, pos);
                pos += 4;
                chosenA = readInt(data, pos);
                pos += 4;
                chosenB = readInt(data, pos);
                pos += 4;
                animStep = readInt(data, pos);
                pos += 4;
                animLimit = readInt(data, pos);
                pos += 4;
                for (int idx = 0; idx < animTimer; idx++) {
                    challengeCounts[idx] = data[pos++];
                }

                fadeTimer = readInt(data, pos);
                pos += 4;
                dataOffsetA = readInt(data, pos);
                pos += 4;
                dataOffsetB = readInt(data, pos);
                pos += 4;
                dirtyFlag2 = readBoolean(data, pos++);
                coinsD = readInt(data, pos);
                pos += 4;
                checksumSeed = readInt(data, pos);
                pos += 4;
                for (int idx = 0; idx < 64; idx++) {
                    keyHeld[idx] = readBoolean(data, pos++);
                }
                musicOn2 = readBoolean(data, pos++);
                dirty = readBoolean(data, pos++);
                setSoundFlag(data[pos++]);
            } else if (kind.equals("susigf")) {
                // The layout is 13 ints, a boolean, 49 cell bytes in row order, then three groups
                // of one int plus seven ints: 198 bytes in all.
                cursorDelta = readInt(data, pos);
                pos += 4;
                cursorBase = readInt(data, pos);
                pos += 4;
                animStep2 = readInt(data, pos);
                pos += 4;
                bonusIndexY = readInt(data, pos);
                pos += 4;
                atPosition = readInt(data, pos);
                pos += 4;
                bonusValue = readInt(data, pos);
                pos += 4;
                leftCount = readInt(data, pos);
                pos += 4;
                blinkCounter = readInt(data, pos);
                pos += 4;
                leftPool = readInt(data, pos);
                pos += 4;
                hintIndex = readInt(data, pos);
                pos += 4;
                currentState = readInt(data, pos);
                pos += 4;
                lastMode = readInt(data, pos);
                pos += 4;
                bonusA = readInt(data, pos);
                pos += 4;
                horizontalMode = readBoolean(data, pos++);
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        setCellType(data[pos++], col, row);
                    }
                }
                for (int idx = 0; idx < 3; idx++) {
                    markerOffsets[idx] = readInt(data, pos);
                    pos += 4;
                    for (int col = 0; col < 7; col++) {
                        itemPositions[idx][col] = readInt(data, pos);
                        pos += 4;
                    }
                }
                // Set only after the whole record has been parsed.
                gameLoaded = (boolean) true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            handleCommand(name);
        }
    }
}
