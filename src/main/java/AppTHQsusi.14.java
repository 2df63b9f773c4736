import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// This file is an excerpt of the main MIDlet class. It holds the board logic:
// reading and writing grid cells, scanning and clearing matches, spawning tiles,
// moving the cursor, and switching between menu and game states.
// Members used here and declared in other parts of the class:
//   getString, beginTransition, pickCell, getKeyFlags, directionX, directionY, isKey8Held,
//   isBonusMode, isTrainingMode, clearKeyStates, markTime, setBuffer, substituteMarkers,
//   randomBelow, readTableByte, rowY, loadVertexPoint, animateTo, spawnPiece, removeSlot,
//   addMessage, addProgress, updateMasks, updateSlot, refreshMoves, getExtra, isFree,
//   isSlotFree, generateMoves, isLineOpen, isColumnOpen, isSameOrCompatible, remapTile, clamp
public class AppTHQsusi extends MIDlet implements Runnable {
    private static int frameTick;
    protected static int screenWidth;
    private static int coins;
    private static int frameCounter;
    private static TrackDescriptor[] sprites = new TrackDescriptor[27];
    private static int[] dirOffsets = {0, 3, 0};
    private static int currentIndex;
    private static int loopCounter;
    private static int cursorOffsetY;
    private static int pageIndex;
    private static int cameraY;
    private static long elapsedMillis;
    private static int cursorRow;
    private static int secondaryTimer;
    private static byte[][] bitmapPlanes;
    private static String languageCode;
    private static int fontSize;
    private static String localeList;
    private static int cameraZ;
    private static int clipY;
    private static int cursorCol;
    private static int fadeTarget;
    static int tickCount;
    private static volatile int loopPhase;
    private static int[] levelValues;
    private static final ElapsedTimer clock;
    private static int currentScreen;
    private static int barLength;
    private static int defaultSlotCount;
    private static MenuView currentMenu;
    private static int[] menuTargets;
    private static boolean isScrolling;
    private static byte[] objectKind;
    static int[] objectX;
    static int[] objectY;
    static int[] objectDy;
    private static int[] objectAge;
    private static boolean[] dirtyFlags;
    private static boolean[] cellRevealed;
    private static boolean actionChanged;
    private static Image splashImage;
    static StringBuffer textBuffer;
    private static String authorName;
    private static byte[][] blockTable;
    private static boolean optionFlag;
    private static int animTimer;
    private static byte[] challengeStages;
    private static byte[] cacheSlots;
    private static byte[] probabilities;
    private static byte[] bonusTable;
    private static int velocityX;
    private static int offsetX;
    private static int powerLevel;
    private static int powerRemaining;
    private static int bonusIndexY;
    private static int bonusRemaining;
    private static boolean musicOn;
    private static boolean horizontalMode;
    private static boolean dragging;
    private static boolean transitionActive;
    private static boolean transitionSuspended;
    private static int alpha;
    private static int hintIndex;
    private static int leftPool;
    private static int leftPoolMax;
    private static int hintIndexMax;
    private static int leftIconId;
    private static int angleDivisor;
    private static int opponentStat;
    private static int angle;
    private static int baseWidth;
    private static int baseHeight;
    private static int bonusGain;
    private static int lastGain;
    private static int leftIndex;
    private static int rightIndex;
    private static int leftCount;
    private static int blinkCounter;
    private static int currentState;
    private static int lastMode;
    private static int minIdle;
    private static int dirX;
    private static int dirY;
    private static int placedCount;
    private static int cursorX;
    private static int cursorY;
    private static int hoverIndex;
    private static int runCount;
    /**
     * The grid has 49 cells indexed by row * 7 + col. Each cell holds its type in the low byte and
     * its tag in the next byte.
     */
    private static int[] grid;
    private static int[] gridBackup;
    /**
     * These are parallel arrays with one entry per run found by the last scan, filled up to
     * runCount.
     */
    private static boolean[] runHorizontal;
    private static byte[] runX;
    private static byte[] runY;
    private static byte[] runLength;
    private static byte[] runType;
    private static boolean easyMode;
    private static boolean hasMoves;
    private static boolean autoPlay;
    static boolean[] keyHeld;
    private static byte modeByte;
    private static boolean gridDirty;
    private static int candidateCount;
    private static byte[] candX;
    private static byte[] candY;
    private static int cellCount;
    private static boolean[] flagArray;
    private static int doMode;
    private static ElapsedTimer timer;
    private static boolean hasBonus;
    private static int roundProgress;
    private static boolean specialTilesEnabled;
    private static int balanceDelta;
    private static int gainTotal;
    private static int playerStat;
    private static Image overlayImage;
    private static Image iconImage;
    private static Image backgroundImage;
    private static Image alternateBackground;
    private static int bonusLevel;
    private static int messageDeadline;
    private static int iconY;
    private static int nextActionArg;
    private static String[] labels;
    private static int drawX;
    private static int drawY;

    private static void processInput(boolean holdMode) {
        int keyFlags;
        int stepX = directionX(keyFlags = getKeyFlags(false));
        int stepY = directionY(keyFlags);
        if (dragging) {
            if (hoverIndex == -1) {
                // Grabbing the tile under the cursor sets its objectKind to 0, and letting go
                // restores 1.
                hoverIndex = readTableByte(cursorX, cursorY);
                objectKind[hoverIndex] = 0;
                if (isScrolling) {
                    cellRevealed[hoverIndex] = true;
                }
            }
        } else if (hoverIndex != -1) {
            objectKind[hoverIndex] = 1;
            if (isScrolling) {
                cellRevealed[hoverIndex] = true;
            }
            hoverIndex = -1;
        }
        if (!holdMode) {
            // Only a press along a single axis counts. Diagonals and no input are ignored.
            if (stepX != 0 && stepY == 0 || stepY != 0 && stepX == 0) {
                if (!dragging) {
                    if (stepX != 0) {
                        // The cursor stays on the 7x7 board, in columns and rows 0-6.
                        cursorX = clamp(cursorX + stepX, 0, 6);
                    }
                    if (stepY != 0) {
                        cursorY = clamp(cursorY + stepY, 0, 6);
                    }
                } else {
                    // The grid is saved before a swap so restoreGrid can undo it.
                    backupGrid();
                    dirX = stepX;
                    dirY = stepY;
                    if (isBonusMode()) {
                        markTime();
                    }
                    if (!isTrainingMode()) {
                        setState(3, 0);
                    } else {
                        setState(1, 0);
                    }
                    dragging = false;
                }
                elapsedMillis = 0L;
                clearKeyStates();
            }
            if (isKey8Held()) {
                dragging = !dragging;
                elapsedMillis = 0L;
                clearKeyStates();
            }
        } else {
            if (stepX != 0 && stepY == 0 || stepY != 0 && stepX == 0) {
                if (stepX != 0) {
                    cursorX = clamp(cursorX + stepX, 0, 6);
                }
                if (stepY != 0) {
                    cursorY = clamp(cursorY + stepY, 0, 6);
                }
                elapsedMillis = 0L;
                clearKeyStates();
            }
            if (isKey8Held()) {
                // In hold mode, key 8 switches to state 21 instead of toggling drag.
                setState(21, 0);
            }
        }
        int candidates;
        // The idle hint runs only in normal play with no grabbed tile, once 10000 ms have passed
        // since alpha, and then on every 30th tick. It picks a random candidate and starts its age
        // at 10 unless an age is already running.
        if (alpha + 10000 < timer.getElapsed() && !holdMode && !isTrainingMode() && hoverIndex == -1
                && (candidates = AppTHQsusi.candidateCount) > 0 && !dragging && tickCount % 30 == 0) {
            int slot = randomBelow(candidates);
            int tile;
            if ((tile = readTableByte(candX[slot], candY[slot])) != -1 && objectAge[tile] == 0) {
                objectAge[tile] = 10;
                if (isScrolling) {
                    cellRevealed[tile] = true;
                }
            }
        }
    }

    private static void setState(int state, int delay) {
        lastMode = AppTHQsusi.currentState;
        AppTHQsusi.currentState = state;
        // minIdle is the current clock reading plus delay.
        minIdle = clock.getElapsed() + delay;
        // A transition that is already running or suspended is not restarted. Only the target
        // state and minIdle change.
        if (!transitionActive && !transitionSuspended) {
            transitionActive = true;
            beginTransition();
        }
    }

    private static String numberToString(int value) {
        // textBuffer is shared, so its content is turned into a String before a later setBuffer
        // reuses the buffer.
        setBuffer(getString(273));
        substituteMarkers(textBuffer, 0, String.valueOf(value));
        return textBuffer.toString();
    }

    private static void toggleSide(boolean flip) {
        checkLevelComplete();
        if (flip) {
            horizontalMode = !horizontalMode;
        } else if (!isBonusMode() && !isTrainingMode()) {
            // In normal play, a negative counter forces play to the other side and resets that
            // counter to 0. The two checks run in order, so the second can switch back.
            if (horizontalMode && leftCount < 0) {
                leftCount = 0;
                horizontalMode = false;
            }
            if (!horizontalMode && blinkCounter < 0) {
                blinkCounter = 0;
                horizontalMode = true;
            }
        } else {
            horizontalMode = true;
        }
        // alpha marks the time of the side change. processInput waits 10000 ms after it before
        // giving a hint.
        alpha = timer.getElapsed();
        if (horizontalMode) {
            leftCount++;
            setState(8, 100);
            return;
        }
        blinkCounter++;
        // This evaluates as (512 / angleDivisor) % 512, so angleDivisor must not be 0. Example: a
        // divisor of 4 advances angle by 128. angle itself is not wrapped here.
        angle += 512 / angleDivisor % 512;
        setState(7, 100);
    }

    private static void checkLevelComplete() {
        // This runs only in normal play, and only once leftPool or hintIndex reaches 0. leftPool
        // is tested first, so it decides hasBonus when both are 0.
        if (!isBonusMode() && !isTrainingMode() && (leftPool <= 0 || hintIndex <= 0)) {
            // autoPlay is set below, so the gains are applied at most once while autoPlay stays
            // true.
            if (!autoPlay) {
                if (leftPool <= 0) {
                    hasBonus = false;
                } else {
                    hasBonus = true;
                    // The gain grows by 10% per level. Example: baseWidth 50 at bonusIndexY 3
                    // gives 50 * 130 / 100 = 65.
                    bonusGain = baseWidth * (100 + 10 * bonusIndexY) / 100;
                    lastGain = baseHeight * (100 + 10 * powerLevel) / 100;
                    if (doMode == 2) {
                        int k = 0;
                        int leftFound;
                        // This finds the first index whose getExtra value is leftIconId + 1 and
                        // that is not free, or -1 if there is none.
                        while (true) {
                            if (k >= cellCount) {
                                leftFound = -1;
                                break;
                            }
                            if (getExtra(k) - 1 == leftIconId && !isFree(k)) {
                                leftFound = k;
                                break;
                            }
                            k++;
                        }
                        leftIndex = leftFound;
                        int m = 0;
                        int rightFound;
                        while (true) {
                            if (m >= animTimer) {
                                rightFound = -1;
                                break;
                            }
                            if (cacheSlots[m] - 1 == leftIconId && !isSlotFree(m)) {
                                rightFound = m;
                                break;
                            }
                            m++;
                        }
                        rightIndex = rightFound;
                        if (leftIndex >= 0) {
                            updateMasks(leftIndex, false);
                        }
                        if (rightIndex >= 0) {
                            updateSlot(rightIndex, false);
                        }
                    }
                    if (specialTilesEnabled) {
                        balanceDelta += bonusGain;
                    }
                    gainTotal += lastGain;
                    hasMoves = refreshMoves();
                    bonusLevel = 0;
                    messageDeadline = clock.getElapsed() + 300;
                    if (!easyMode) {
                        queueAction(3, 0);
                    }
                }
            }
            addMessage(getString(hasBonus ? 243 : 244), 0, 3000, true);
            autoPlay = true;
            resetRound();
        }
    }

    private static boolean canContinue() {
        generateMoves(true);
        // This returns true only when generateMoves finds no candidate moves.
        if (candidateCount > 0) {
            return false;
        }
        return true;
    }

    private static int countMatchesInLine(int start, int other, int stepA, int stepB) {
        runCount = 0;
        if (stepA != 0) {
            scanRow(other);
            // Row other is scanned once, then each column from start to the edge in stepA's
            // direction. runCount starts at 0, so the total covers this call only.
            for (int pos = start; stepA > 0 ? pos < 7 : pos >= 0; pos += stepA > 0 ? 1 : -1) {
                scanColumn(pos);
            }
        }
        if (stepB != 0) {
            scanColumn(start);
            for (int pos = other; stepB > 0 ? pos < 7 : pos >= 0; pos += stepB > 0 ? 1 : -1) {
                scanRow(pos);
            }
        }
        return runCount;
    }

    private static int countAllMatches() {
        runCount = 0;
        for (int idx = 0; idx < 7; idx++) {
            scanRow(idx);
        }
        for (int idx = 0; idx < 7; idx++) {
            scanColumn(idx);
        }
        return runCount;
    }

    private static void applyMatches() {
        if (runCount > 0) {
            int bonusDone = 0;
            for (int idx = 0; idx < runCount; idx++) {
                // The start and length are captured here because the removal loop below uses them.
                // It does not use px and py, which the spawn loop advances.
                byte startX = runX[idx];
                byte startY = runY[idx];
                byte lenAll = runLength[idx];
                int run = idx;
                byte lenRun = runLength[run];
                byte kind = runType[run];
                int bonus = 0;
                if (kind > 0 && kind < 8) {
                    addProgress(kind, lenRun);
                }
                if (kind == 5) {
                    int cx = run;
                    int cy = runX[cx];
                    int cz = runY[cx];
                    byte span = runLength[cx];
                    boolean horizontal = runHorizontal[cx];
                    int hits = 0;
                    for (int step = 0; step < span; step++) {
                        if (getCellType(cy, cz) == 9) {
                            hits += 4;
                        }
                        if (horizontal) {
                            cy++;
                        } else {
                            cz++;
                        }
                    }
                    // Each type-9 cell inside a kind-5 run adds 4 to the run length before
                    // scaling. Example: a run of 3 with one type-9 cell and multiplier 2 gives (3
                    // + 4) * 2 = 14.
                    bonus = (lenRun + hits) * getScoreMultiplier(horizontalMode);
                    if (horizontalMode) {
                        hintIndex -= bonus;
                        queueAction(2, 18);
                    } else {
                        leftPool -= bonus;
                        queueAction(1, 18);
                    }
                    // Both pools are clamped every time, so neither goes below 0 or above its
                    // maximum.
                    leftPool = clamp(leftPool, 0, leftPoolMax);
                    hintIndex = clamp(hintIndex, 0, hintIndexMax);
                }
                updateEffects(kind, lenRun, true);
                int px = runX[run];
                int py = runY[run];
                if (bonus > 0) {
                    int qx = px;
                    int qy = py;
                    if (runHorizontal[run]) {
                        // This offsets to the middle cell of the run: length 5 gives +2 and length
                        // 4 gives +1.
                        qx += runLength[run] - 1 >> 1;
                    } else {
                        qy += runLength[run] - 1 >> 1;
                    }
                    int scratch1 = 0;
                    int scratch2 = 0;
                    loadVertexPoint(qx, qy);
                    int drawXLocal = AppTHQsusi.drawX;
                    int drawYLocal = AppTHQsusi.drawY;
                    int scratch3 = drawXLocal;
                    int scratch4 = drawYLocal;
                    animateTo(drawXLocal << 12, drawYLocal << 12, bonus);
                }
                for (int step = 0; step < runLength[run]; step++) {
                    int tile;
                    if ((tile = readTableByte(px, py)) != -1) {
                        spawnPiece(kind, objectX[tile], objectY[tile]);
                        if (runHorizontal[run]) {
                            px++;
                        } else {
                            py++;
                        }
                    }
                }
                // Only the first run of length 4 or more in a call shows a message. Length 4
                // selects kind 0 and longer runs select kind 1.
                if (lenAll > 3 && bonusDone == 0) {
                    showMessage(lenAll == 4 ? 0 : 1);
                    bonusDone = 1;
                }
                if (runHorizontal[idx]) {
                    for (int step = 0; step < lenAll; step++) {
                        removeTile(startX + step, startY);
                    }
                } else {
                    for (int step = 0; step < lenAll; step++) {
                        removeTile(startX, startY + step);
                    }
                }
                placedCount += lenAll;
            }
            // If there are several runs and none is longer than 3, kind 2 is shown instead.
            if (runCount > 1 && bonusDone == 0) {
                showMessage(2);
            }
            // Clearing runCount stops the same runs from being applied twice.
            runCount = 0;
        }
    }

    private static void showMessage(int kind) {
        int count = 1;
        switch (kind) {
            case 0:
                addMessage(getString(224), 0, 3000, false);
                addMessage(getString(220), 1, 3000, false);
                break;
            case 1:
                addMessage(getString(225), 0, 3000, false);
                addMessage(getString(221), 1, 3000, false);
                // Kind 1 adds 2 to the active side's counter, while the other kinds add 1.
                count = 2;
                break;
            case 2:
                addMessage(getString(226), 0, 3000, false);
                addMessage(getString(220), 1, 3000, false);
                break;
            default:
                break;
        }
        if (horizontalMode) {
            leftCount += count;
            return;
        }
        blinkCounter += count;
    }

    private static void queueAction(int action, int arg) {
        if (easyMode) {
            // In easy mode, actions 1 and 2 trade places. Other actions pass through unchanged.
            switch (action) {
                case 1:
                    action = 2;
                    break;
                case 2:
                    action = 1;
                    break;
                default:
                    break;
            }
        }
        AppTHQsusi.iconY = action;
        AppTHQsusi.nextActionArg = arg;
        if (isScrolling) {
            actionChanged = true;
        }
    }

    private static void updateEffects(int kind, int amount, boolean checkTimer) {
        // These counters change only while horizontalMode is set. Kind 7 feeds power and kind 6
        // feeds bonus.
        if (horizontalMode) {
            if (kind == 7) {
                powerRemaining -= amount;
            }
            if (kind == 6) {
                bonusRemaining -= amount;
            }
            if (checkTimer) {
                // When a counter drops below 1, its level rises by one, up to 10, and the
                // overshoot carries into the next threshold. Example: powerRemaining -2 at level 3
                // becomes level 4 with bonusTable[4] - 2 left. Only one level is gained per call.
                // At level 10 the counter stays 0. bonusTable needs entries up through index 9.
                if (powerRemaining < 1) {
                    if ((powerLevel = clamp(powerLevel + 1, 0, 10)) < 10) {
                        powerRemaining = bonusTable[powerLevel] + powerRemaining;
                    } else {
                        powerRemaining = 0;
                    }
                }
                if (bonusRemaining < 1) {
                    if ((bonusIndexY = clamp(bonusIndexY + 1, 0, 10)) < 10) {
                        bonusRemaining = bonusTable[bonusIndexY] + bonusRemaining;
                        return;
                    }
                    bonusRemaining = 0;
                }
            }
        }
    }

    private static int getScoreMultiplier(boolean useA) {
        // For doMode 5 and 0, both factors are reset to 1, and that change stays in the fields.
        if (doMode == 5 || doMode == 0) {
            velocityX = 1;
            offsetX = 1;
        }
        int mult;
        if (useA) {
            mult = rowY(playerStat) * velocityX;
        } else {
            mult = rowY(opponentStat) * offsetX;
        }
        return mult;
    }

    private static void resetRound() {
        // roundProgress is reset only in doMode 4.
        if (doMode == 4) {
            roundProgress = 0;
        }
        int limit = 79;
        barLength = 79;
    }

    private static void scanRow(int row) {
        int run = 1;
        int spare = 0;
        int prev = -1;
        // Column 7 is a virtual empty cell, so a run that touches the right edge is still closed
        // and recorded. Example: type 2 at columns 4-6 is flushed at col 7 with start 7 - 3 = 4.
        for (int col = 0; col < 8; col++) {
            int cellType;
            if (col < 7) {
                cellType = getCellType(col, row);
            } else {
                cellType = 0;
            }
            if (prev != -1) {
                if (isSameOrCompatible(cellType, prev)) {
                    run++;
                } else {
                    if (run >= 3) {
                        addRun(remapTile(prev), (byte) (col - run), (byte) row, (byte) run, true);
                    }
                    run = 1;
                }
            }
            prev = cellType;
        }
    }

    private static void scanColumn(int col) {
        int run = 1;
        int spare = 0;
        int prev = -1;
        // Row 7 reads as type 0 in the same way as scanRow, so a run ending at the bottom edge is
        // flushed.
        for (int row = 0; row < 8; row++) {
            int cellType;
            if (row < 7) {
                cellType = getCellType(col, row);
            } else {
                cellType = 0;
            }
            if (prev != -1) {
                if (isSameOrCompatible(cellType, prev)) {
                    run++;
                } else {
                    if (run >= 3) {
                        addRun(remapTile(prev), (byte) col, (byte) (row - run), (byte) run, false);
                    }
                    run = 1;
                }
            }
            prev = cellType;
        }
    }

    private static void addRun(byte type, byte col, byte row, byte len, boolean horizontal) {
        // At most 28 runs are kept per scan and further runs are dropped without notice. runCount
        // must be reset before a new scan.
        if (runCount < 28) {
            runType[runCount] = type;
            runX[runCount] = col;
            runY[runCount] = row;
            runLength[runCount] = len;
            runHorizontal[runCount] = horizontal;
            runCount++;
        }
    }

    private static boolean hasMatchOnBoard() {
        int count;
        // Every type-8 cell is replaced with a random tile that is never type 8. The result is
        // true if any cell was replaced.
        if ((count = applyCellType((byte) 8, (byte) 127, true, true, 8, true)) > 0) {
            return true;
        }
        return false;
    }

    private static void resetCells() {
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                setCellType((byte) 0, col, row);
                setCellTag((byte) -1, col, row);
            }
        }
    }

    private static void markCells(boolean zeroMode, boolean extra, boolean nineMode) {
        boolean hasDir = false;
        boolean hasDir2 = false;
        // With no pending swap direction, zeroMode refills are animated and draw overlays.
        if (dirX == 0 && dirY == 0) {
            hasDir = true;
            hasDir2 = true;
        }
        if (nineMode) {
            // Every cell is replaced with a random tile that is not type 9, without overlay.
            applyCellType((byte) 127, (byte) 127, true, true, 9, false);
            return;
        }
        if (zeroMode) {
            // Only empty cells are refilled.
            applyCellType((byte) 0, (byte) 127, true, hasDir, -1, hasDir2);
            return;
        }
        markCellsSimple((byte) 127, (byte) 127, true, true);
    }

    private static void markCellsSimple(byte srcType, byte dstType, boolean chain, boolean animate) {
        applyCellType(srcType, dstType, chain, animate, -1, false);
    }

    private static int applyCellType(byte srcType, byte dstType, boolean chain, boolean animate, int skipType,
            boolean drawOverlay) {
        int count = 0;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                // With srcType 127 the board is not read, so every cell counts as a match.
                int cellT = srcType == 127 ? 0 : getCellType(col, row);
                if (srcType == 125 && cellT < 5) {
                    cellT = srcType;
                }
                if (srcType == 126 && cellT >= 5) {
                    cellT = srcType;
                }
                // srcType 127 matches every cell, 125 matches types below 5, and 126 matches types
                // 5 and up. Any other value matches only that exact type.
                if (srcType == 127 || cellT == srcType) {
                    // If the cell has a tile, the overlay spawns a piece from it. If not, it
                    // spawns a type-8 piece at the cell's vertex point in fixed point with 12
                    // fraction bits.
                    if (drawOverlay) {
                        int tile;
                        if ((tile = readTableByte(col, row)) != -1) {
                            spawnPiece(getCellType(col, row), objectX[tile], objectY[tile]);
                        } else {
                            int lr = row;
                            int lc = col;
                            int lv = 8;
                            int sa = 0;
                            int sb = 0;
                            loadVertexPoint(lc, lr);
                            int drawXLocal = drawX;
                            int drawYLocal = drawY;
                            int vx = drawXLocal;
                            int vy = drawYLocal;
                            spawnPiece(8, drawXLocal << 12, drawYLocal << 12);
                        }
                    }
                    if (getCellType(col, row) != 0) {
                        removeTile(col, row);
                    }
                    while (true) {
                        byte nextType;
                        if (chain) {
                            // Reroll until the new tile does not complete a line of three
                            while (true) {
                                if (dstType == 127) {
                                    nextType = randomTileType();
                                } else if (dstType == 125) {
                                    nextType = randomTileTypeLow();
                                } else if (dstType == 126) {
                                    nextType = randomTileTypeHigh();
                                } else {
                                    nextType = dstType;
                                }
                                setCellType(nextType, col, row);
                                int lineRow = row;
                                int lineCol = col;
                                // The reroll ends only when all four two-cell checks and both
                                // one-cell pair checks come back false.
                                if (!(isLineOpen(col, lineRow, 2, true) | isColumnOpen(lineCol, lineRow, 2, true)
                                        | isLineOpen(lineCol, lineRow, 2, false)
                                        | isColumnOpen(lineCol, lineRow, 2, false))) {
                                    int pairRow = row;
                                    if ((isLineOpen(col, pairRow, 1, true) && isLineOpen(col, pairRow, 1, false)
                                            ? 1 : 0) == 0) {
                                        int columnRow = row;
                                        if ((isColumnOpen(col, columnRow, 1, true)
                                                && isColumnOpen(col, columnRow, 1, false) ? 1 : 0) == 0) {
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (dstType == 127) {
                            nextType = randomTileType();
                        } else if (dstType == 125) {
                            nextType = randomTileTypeLow();
                        } else if (dstType == 126) {
                            nextType = randomTileTypeHigh();
                        } else {
                            nextType = dstType;
                        }
                        int skip = 0;
                        if (!specialTilesEnabled && nextType == 6) {
                            skip = 1;
                        }
                        // A skipType of -1 accepts any type. Otherwise a draw equal to skipType,
                        // or a type 6 while special tiles are off, is drawn again. count only
                        // counts tiles actually placed.
                        if ((nextType != skipType || skipType == -1) && skip == 0) {
                            count++;
                            placeTile(nextType, col, row, animate);
                            break;
                        }
                    }
                }
            }
        }
        return count;
    }

    private static byte randomTileType() {
        // probabilities are percent weights for types 1, 2, ... in order. The returned type is the
        // first whose running sum exceeds d, which is 0..99. Example: weights {30, 30, 40} with d
        // = 45 give type 2. If the weights sum below 100, a high d returns 127.
        int d = randomBelow(100);
        int sum = 0;
        for (int idx = 0; idx < probabilities.length; idx++) {
            sum += probabilities[idx];
            if (d < sum) {
                return (byte) (idx + 1);
            }
        }
        return 127;
    }

    private static byte randomTileTypeLow() {
        byte t;
        // This loops until a type below 5 comes up, so the weights must give some type from 1 to 4
        // a nonzero share.
        while ((t = randomTileType()) >= 5) {
        }
        return t;
    }

    private static byte randomTileTypeHigh() {
        byte t;
        // Any draw of 5 or more is kept, including the fallback 127.
        while ((t = randomTileType()) < 5) {
        }
        return t;
    }

    private static void moveCell(int val, int col, int row, int dCol, int dRow) {
        if (dCol > 0) {
            // The position snaps to the board edge the step points toward. Only axes with a
            // nonzero step change.
            col = 6;
        }
        if (dCol < 0) {
            col = 0;
        }
        if (dRow > 0) {
            row = 6;
        }
        if (dRow < 0) {
            row = 0;
        }
        setCell(val, col, row);
    }

    private static void backupGrid() {
        // gridBackup must be at least as long as grid.
        System.arraycopy(grid, 0, gridBackup, 0, grid.length);
    }

    private static void restoreGrid() {
        // Unlike setCell, this does not set gridDirty.
        System.arraycopy(gridBackup, 0, grid, 0, grid.length);
    }

    private static void shiftBoard(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            int fwdX = dx >= 0 ? 1 : 0;
            int fwdY;
            // Cells are visited starting from the side the step points away from. Each empty cell
            // pulls in the nearest tile lying in the step direction before later cells are
            // handled. Example: a row 0,A,0,B with dx = 1 becomes A,B,0,0.
            int row = (fwdY = dy >= 0 ? 1 : 0) != 0 ? 0 : 6;
            while (true) {
                int curRow = row;
                if (fwdY != 0 ? curRow >= 7 : curRow < 0) {
                    return;
                }
                int col0 = fwdX != 0 ? 0 : 6;
                while (true) {
                    int curCol = col0;
                    if (fwdX != 0 ? curCol >= 7 : curCol < 0) {
                        break;
                    }
                    slideCell(curCol, curRow, dx, dy);
                    col0 = curCol + (fwdX != 0 ? 1 : -1);
                }
                row = curRow + (fwdY != 0 ? 1 : -1);
            }
        }
    }

    private static void shiftRow(int pos, int step) {
        int forward;
        int idx = (forward = step >= 0 ? 1 : 0) != 0 ? 0 : 6;
        while (true) {
            int cur = idx;
            if (forward != 0 ? cur >= 7 : cur < 0) {
                return;
            }
            slideCell(cur, pos, step, 0);
            idx = cur + (forward != 0 ? 1 : -1);
        }
    }

    private static void shiftColumn(int pos, int step) {
        int forward;
        int idx = (forward = step >= 0 ? 1 : 0) != 0 ? 0 : 6;
        while (true) {
            int cur = idx;
            if (forward != 0 ? cur >= 7 : cur < 0) {
                return;
            }
            slideCell(pos, cur, 0, step);
            idx = cur + (forward != 0 ? 1 : -1);
        }
    }

    private static void slideCell(int col, int row, int dx, int dy) {
        int cellType;
        if ((cellType = getCellType(col, row)) == 0) {
            int found = 0;
            int x = col;
            int y = row;
            int next;
            do {
                x += dx;
                y += dy;
                int ny = y;
                // Stepping off the board sets next to 127, which ends the search with nothing
                // found.
                if ((x >= 0 && ny >= 0 && x < 7 && ny < 7 ? 1 : 0) != 0) {
                    if ((next = getCellType(x, y)) != 0) {
                        found = 1;
                    }
                } else {
                    next = 127;
                }
            } while (next == 0);
            if (found != 0) {
                int ny = y;
                int nx = x;
                int row0 = row;
                int col0 = col;
                int g0 = getCell(col0, row0);
                int g1;
                // Whole cell values are swapped, so the tag moves with the type.
                setCell(g1 = getCell(nx, ny), col0, row0);
                setCell(g0, nx, ny);
            }
        }
    }

    private static void placeTile(byte type, int col, int row, boolean animate) {
        setCellType(type, col, row);
        int picked;
        // If pickCell returns -1, the cell keeps tag -1.
        if ((picked = pickCell(type, col, row, animate)) != -1) {
            setCellTag((byte) picked, col, row);
            return;
        }
        setCellTag((byte) -1, col, row);
    }

    private static void removeTile(int col, int row) {
        int tile;
        if ((tile = readTableByte(col, row)) != -1) {
            // The tile's slot is freed before the cell is cleared. clearCell below clears the grid
            // only.
            removeSlot(tile);
        }
        setCellType((byte) 0, col, row);
        setCellTag((byte) -1, col, row);
    }

    private static void clearCell(int col, int row) {
        setCellType((byte) 0, col, row);
        setCellTag((byte) -1, col, row);
    }

    private static void setCell(int val, int col, int row) {
        gridDirty = true;
        // The index is row * 7 + col with no bounds check, so col and row must be 0-6.
        grid[row * 7 + col] = val;
    }

    private static int getCell(int col, int row) {
        return grid[row * 7 + col];
    }

    private static void setCellType(byte type, int col, int row) {
        gridDirty = true;
        int idx = row * 7 + col;
        // Only the low byte holds the tile type. Bits 8-15 hold the tag written by setCellTag, and
        // higher bits are kept as they are.
        grid[idx] = grid[idx] & ~0xff | type & 0xff;
    }

    private static void setCellTag(byte tag, int col, int row) {
        // Unlike setCellType, this does not set gridDirty. A tag of -1 is stored as 0xff.
        int idx = row * 7 + col;
        grid[idx] = grid[idx] & ~0xff00 | (tag & 0xff) << 8;
    }

    private static int getCellType(int col, int row) {
        // The cast sign-extends the low byte, so types read back in -128..127. The codes 125, 126
        // and 127 come back as themselves.
        return (byte) grid[row * 7 + col];
    }
}
