import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
    private static int activeCount;
    protected static Graphics screenGraphics;
    protected static int screenWidth2;
    protected static int screenHeight;
    private static int currentIndex;
    private static int targetIndex;
    private static TrackDescriptor[] sprites = new TrackDescriptor[27];
    private static boolean[] channelActive = new boolean[3];
    private static int fallTimer;
    private static int rowCount;
    private static short[][] tileMap;
    private static char[] charBuffer;
    private static int animFrame;
    private static int animFrame2;
    private static long elapsedMillis;
    private static long heldKeysBits;
    private static byte[] dataBytes;
    private static int animFrame3;
    private static int animTimer2;
    private static int atPosition;
    private static int fadeIndex;
    private static int lastEventTime;
    private static int ammo;
    private static int cursorPos;
    private static int currentLevel;
    private static int cursorCol;
    private static int deathTimer;
    static int[] cellTimers;
    static int[] levelSpeeds;
    private static int[] colorTable;
    private static int[] colBuffer;
    private static int[] itemKinds;
    private static int maxLineWidth;
    private static int pendingAmount;
    private static int autoPlaySteps;
    private static int[] posX;
    private static int[] posY;
    private static int bonusIndexX;
    private static boolean bossActive;
    static StringBuffer textBuffer;
    private static boolean canDraw;
    private static String authorName;
    private static int bonusIndexY;
    private static byte[][] blockTable;
    private static boolean musicOn;
    private static int bonusPoints;
    private static int animStep2;
    private static int bonusCount;
    private static int homeRow;
    private static int homeKind;
    private static int animTimer;
    private static int animStep;
    private static int animLimit;
    private static byte[] challengeKeys;
    private static byte[] challengeValues;
    private static byte[] challengeCounts;
    private static byte[] cacheSlots;
    private static int homeCol;
    private static boolean paused;
    private static int regionWidth;
    private static int regionHeight;
    private static int velocityX;
    private static int offsetX;
    private static int coins;
    private static int cashBalance;
    private static int demonCount;
    private static int selectedIndex;
    private static int axValue;
    private static int challengeIndex;
    private static boolean resetPending;
    private static boolean horizontalMode;
    private static int pageIndex;
    private static int hintIndex;
    private static int leftPool;
    private static int bonusCount2;
    private static int capN;
    private static int leftIconId;
    private static int leftCount;
    private static int blinkCounter;
    private static boolean easyMode;
    private static boolean dirtyFlag;
    static boolean[] keyHeld;
    private static int cursorBase;
    private static int checksumSeed;
    private static byte[][] demonStats;
    private static int cellCount;
    private static int[][] gridValues;
    private static int chosenA;
    private static int chosenB;
    private static boolean agFlag;
    private static int gameState;
    private static int doMode;
    private static int menuPhase;
    static int fadeTimer;
    static int dsValue;
    private static ElapsedTimer timer;
    private static boolean hasBonus;
    private static int dataOffsetB;
    private static boolean aoFlag;
    private static int balanceDelta;
    private static int coinsB;
    private static int coinsC;
    private static int coinsD;
    private static boolean dialogDone;
    private static int[] rowWidths;
    private static boolean balanceChanged;
    private static int saveResult;
    private static boolean auFlag;
    private static int lastMenuState;
    private static Image backgroundImage;
    private static Image fgImage;
    private static Image bulletImage;
    private static Image backgroundImage3;
    private static int pageCount;
    private static int highlightColor;
    private static int listScroll;
    private static byte[] visibleIndices;
    private static int[] pageTitles;
    private static int[] visibleY;
    private static int minSpeed;
    private static boolean[] keyState;

    private static void applyAction(int kind, int amount) {
        int oldLeft = AppTHQsusi.leftPool;
        int oldHint = AppTHQsusi.hintIndex;

        // horizontalMode swaps which field each kind affects, so every paired case mirrors the
        // other. Kind 6 and unknown kinds change nothing but still pass through the clamp.
        switch (kind) {
            case 0:
                if (horizontalMode) {
                    AppTHQsusi.leftPool -= amount;
                } else {
                    AppTHQsusi.hintIndex -= amount;
                }
                break;
            case 1:
                if (horizontalMode) {
                    AppTHQsusi.leftPool += amount;
                } else {
                    AppTHQsusi.hintIndex += amount;
                }
                break;
            case 2:
                if (horizontalMode) {
                    AppTHQsusi.hintIndex -= amount;
                } else {
                    AppTHQsusi.leftPool -= amount;
                }
                break;
            case 3:
                if (horizontalMode) {
                    AppTHQsusi.hintIndex += amount;
                } else {
                    AppTHQsusi.leftPool += amount;
                }
                break;
            case 4:
                if (horizontalMode) {
                    // A negative leftCount is carried over by subtracting it, which adds the
                    // overdraft to blinkCounter, e.g. leftCount 2 minus 5 leaves -3 and adds 3 to
                    // blinkCounter.
                    leftCount -= amount;
                    if (leftCount < 0) {
                        blinkCounter -= leftCount;
                    }
                } else {
                    blinkCounter -= amount;
                    if (blinkCounter < 0) {
                        leftCount -= blinkCounter;
                    }
                }
                break;
            case 5:
                if (horizontalMode) {
                    leftCount += amount;
                } else {
                    blinkCounter += amount;
                }
                break;
            case 7:
                keyState[0] = false;
                keyState[1] = false;
                if (horizontalMode) {
                    leftCount++;
                } else {
                    blinkCounter++;
                }
                setState(16, 0);
                break;
            case 8:
                hasMatchOnBoard();
                if (horizontalMode) {
                    leftCount++;
                } else {
                    blinkCounter++;
                }
                break;
            case 9:
                if (horizontalMode) {
                    // amount is a 10-bit fraction, so 1024 leaves the value unchanged and 512
                    // halves it: 300 × 512 >> 10 = 150.
                    AppTHQsusi.hintIndex = (AppTHQsusi.hintIndex * amount) >> 10;
                } else {
                    AppTHQsusi.leftPool = (AppTHQsusi.leftPool * amount) >> 10;
                }
                break;
            case 10:
                if (horizontalMode) {
                    AppTHQsusi.leftPool = (AppTHQsusi.leftPool * amount) >> 10;
                } else {
                    AppTHQsusi.hintIndex = (AppTHQsusi.hintIndex * amount) >> 10;
                }
                break;
            case 11:
                if (horizontalMode) {
                    // Closes half the gap to the cap, e.g. pool 40 with cap 100 becomes 70.
                    int diff = bonusCount2 - AppTHQsusi.leftPool;
                    AppTHQsusi.leftPool += (diff >> 1);
                } else {
                    int diff = capN - AppTHQsusi.hintIndex;
                    AppTHQsusi.hintIndex += (diff >> 1);
                }
                break;
            case 12:
                if (horizontalMode) {
                    // Halving a cap can leave the pool above it, and the clamp at the end then
                    // cuts the pool down to the new cap.
                    capN >>= 1;
                } else {
                    bonusCount2 >>= 1;
                }
                break;
            case 13:
                if (horizontalMode) {
                    AppTHQsusi.leftPool = bonusCount2;
                } else {
                    AppTHQsusi.hintIndex = capN;
                }
                break;
            case 14:
                if (horizontalMode) {
                    AppTHQsusi.hintIndex = 0;
                } else {
                    AppTHQsusi.leftPool = 0;
                }
                break;
            case 15:
                if (horizontalMode) {
                    velocityX <<= 1;
                } else {
                    offsetX <<= 1;
                }
                break;
            case 16:
                if (horizontalMode) {
                    offsetX <<= 1;
                } else {
                    velocityX <<= 1;
                }
                break;
            case 17:
                regionWidth = 3;
                regionHeight = 3;
                setState(17, 100);
                break;
            case 18:
                regionWidth = 1;
                regionHeight = 7;
                setState(17, 100);
                break;
            case 19:
                regionWidth = 7;
                regionHeight = 1;
                setState(17, 100);
                break;
            case 20:
                applyCellType((byte) 125, (byte) 126, true, true, -1, true);
                if (horizontalMode) {
                    leftCount++;
                } else {
                    blinkCounter++;
                }
                break;
            case 21:
                if (aoFlag) {
                    applyCellType((byte) 6, (byte) 5, false, true, -1, true);
                    if (horizontalMode) {
                        leftCount++;
                    } else {
                        blinkCounter++;
                    }
                    setState(22, 400);
                }
                break;
            case 22:
                placeUnits(true);
                if (horizontalMode) {
                    leftCount++;
                } else {
                    blinkCounter++;
                }
                break;
            case 23:
                applyCellType((byte) 7, (byte) 5, false, true, -1, true);
                if (horizontalMode) {
                    leftCount++;
                } else {
                    blinkCounter++;
                }
                setState(22, 400);
                break;
            case 24:
                for (int i = 1; i < 8; i++) {
                    addProgress(i, 999);
                }
                setState(12, 100);
                break;
            default:
                break;
        }

        // Keep both values within their limits
        if (AppTHQsusi.leftPool < oldLeft) {
            // The drop is measured before clamping, so a value that was already 0 and went
            // negative still queues an action. If both values dropped, only the leftPool action is
            // queued.
            queueAction(1, 18);
        } else if (AppTHQsusi.hintIndex < oldHint) {
            queueAction(2, 18);
        }

        AppTHQsusi.leftPool = clamp(AppTHQsusi.leftPool, 0, bonusCount2);
        AppTHQsusi.hintIndex = clamp(AppTHQsusi.hintIndex, 0, capN);
    }

    private static int sumRowWidths(int count) {
        int total = 0;
        // count must not exceed rowWidths.length. A count of 0 gives 0.
        for (int idx = 0; idx < count; idx++) {
            total += rowWidths[idx];
        }
        return total;
    }

    private static int rowY(int row) {
        // Row 1 is at 10 and each later row is 4 lower, so row 3 is at 18.
        return 10 + (4 * (row - 1));
    }

    private static int currentPrice() {
        // Level 1 costs 200 and each level adds 90, so level 3 costs 380.
        return 200 + (coinsC - 1) * 90;
    }

    private static int priceOfLevel(int level) {
        return 200 + (level - 1) * 90;
    }

    private static int scoreOfLevel(int level) {
        // One and a half times levelValue, rounded down.
        return (levelValue(level) * 3) / 2;
    }

    private static int levelValue(int level) {
        // 40960 is 10.0 and 2048 is 0.5 in 20.12 fixed point.
        int base = 40960 + 2048 * (level - 1);
        int lvl = level;
        // 20.12 fixed-point product
        return fixedMultiply(lvl << 12, base) >> 12;
    }

    private static int cumulativeValue(int level) {
        int total = 0;
        // Running total of levelValue over levels 1..level. It is 0 for level 0 or below. Level 2
        // gives 10 + 21 = 31.
        for (int lvl = 1; lvl <= level; lvl++) {
            total += levelValue(lvl);
        }
        return total;
    }

    private static void loadRecord() {
        try {
            saveResult = readRecordValue(authorName);
        } catch (Exception ex) {
        }
    }

    private static boolean advancePage2() {
        int oldCoinsC = coinsC;
        int coinsNow;
        int next;
        do {
            coinsNow = coinsB;
            next = cumulativeValue(coinsC + 1);
            // Can advance several levels in one call when coinsB covers more than one threshold.
            // cumulativeValue is recomputed from level 1 each pass, so the cost grows with the
            // square of the level.
            if (next <= coinsNow) {
                coinsC++;
            }
        } while (next <= coinsNow);
        // The cap is applied after the loop, so coinsC can briefly exceed 99 inside it.
        if (coinsC > 99) {
            coinsC = 99;
        }
        if (oldCoinsC != coinsC) {
            return true;
        }
        return false;
    }

    private static int getProgress() {
        return timer.getElapsed();
    }

    private void refreshStatus() {
        selectOption();
        // lastMenuState is not updated here, so the layout is rebuilt on every call until it is
        // set elsewhere.
        if (lastMenuState != readCurrentSlot()) {
            rebuildLayout();
        }
    }

    private static void handleScreenState() {
        if (isPhaseTwo()) {
            // Outside easy mode the slot under the cursor is marked held and the state is marked
            // dirty.
            if (!easyMode) {
                keyHeld[cursorBase] = true;
                dirtyFlag = true;
            }
            // Kind 8 leaves dataOffsetB as it was. The others set it before handleAction reads it.
            switch (leftIconId) {
                case 3:
                    dataOffsetB = 2;
                    handleAction(1);
                    break;
                case 8:
                    handleAction(3);
                    break;
                case 11:
                    dataOffsetB = 4;
                    handleAction(4);
                    break;
                case 17:
                    dataOffsetB = 5;
                    handleAction(5);
                    break;
            }
        }
    }

    private static boolean isIdle() {
        if (fadeTimer == 0 && checksumSeed == 0) {
            return true;
        }
        return false;
    }

    private void startGame4() {
        timer.start();
        gameState = 1;
        dsValue = 0;
        minSpeed = 1024;
        updateScreen();
    }

    private static void resumeGame() {
        // State 2 pauses the timer, while pauseGame stops it and sets state 0.
        timer.pauseTimer();
        gameState = 2;
        playSoundChannel(1000);
    }

    private static void restartGame() {
        timer.start();
        // Unlike startGame4, this also clears elapsed time and key states.
        elapsedMillis = 0;
        clearKeyStates();
        gameState = 1;
        updateScreen();
    }

    private static void pauseGame() {
        timer.stop();
        gameState = 0;
        playSoundChannel(1000);
    }

    private static void resetScreen() {
        updateScreen();
    }

    private static void enableResume() {
        dialogDone = true;
    }

    private void updateSelection() {
        // The list is rebuilt only when deathTimer changes, and the scroll is reset so it stays
        // inside the new list.
        if (deathTimer != highlightColor) {
            listScroll = 0;
            buildItemList();
            highlightColor = deathTimer;
        }
        adjustPage();
    }

    private static void buildItemList() {
        pageCount = 0;
        int current = deathTimer;

        // Without agFlag, this lists entries whose animLimit bit is set. With agFlag, it lists
        // entries where neither the animStep bit nor the animLimit bit is set. Indices are stored
        // as bytes, and the arrays must hold every match.
        if (!agFlag) {
            for (int idx = 0; idx < animTimer; idx++) {
                if (challengeKeys[idx] == current && getBoolean(animLimit, idx)) {
                    visibleIndices[pageCount] = (byte) idx;
                    pageTitles[pageCount] = (idx + 348);
                    visibleY[pageCount] = idx;
                    pageCount++;
                }
            }
        } else {
            for (int idx = 0; idx < animTimer; idx++) {
                if (challengeKeys[idx] != current) {
                    continue;
                }
                if (getBoolean(animStep, idx)) {
                    continue;
                }
                if (getBoolean(animLimit, idx)) {
                    continue;
                }
                visibleIndices[pageCount] = (byte) idx;
                pageTitles[pageCount] = (idx + 348);
                visibleY[pageCount] = 50 + idx * 25;
                pageCount++;
            }
        }
        rebuildLayout();
    }

    private static void updateSelectedSlot() {
        // 1-based slot. listScroll must be below pageCount.
        axValue = visibleIndices[listScroll] + 1;
    }

    private static void buildOwnedList() {
        pageCount = 0;
        int current = currentLevel;

        // Same two modes as buildItemList, using chosenB in the first and chosenA and chosenB in
        // the second. Owned entries show half price and the rest show full price.
        if (!agFlag) {
            for (int idx = 0; idx < cellCount; idx++) {
                if (getType(idx) == current && getBoolean(chosenB, idx)) {
                    visibleIndices[pageCount] = (byte) idx;
                    pageTitles[pageCount] = getNameId(idx);
                    visibleY[pageCount] = getHalfPrice(idx);
                    pageCount++;
                }
            }
        } else {
            for (int idx = 0; idx < cellCount; idx++) {
                if (getType(idx) == current) {
                    if (!getBoolean(chosenA, idx) && !getBoolean(chosenB, idx)) {
                        visibleIndices[pageCount] = (byte) idx;
                        pageTitles[pageCount] = getNameId(idx);
                        visibleY[pageCount] = getPrice(idx);
                        pageCount++;
                    }
                }
            }
        }
        rebuildLayout();
    }

    private static void sellItem() {
        byte slot = visibleIndices[listScroll];
        // Same cost that buildItemList shows in agFlag mode, e.g. slot 2 costs 100. It is charged
        // through balanceDelta and flagged, not taken from cashBalance here.
        int cost = 50 + slot * 25;
        // Setting this bit moves the slot out of the buy list and into the list built when agFlag
        // is false.
        animLimit = setBit(animLimit, slot, true);
        balanceDelta -= cost;
        balanceChanged = true;
    }

    private void stopAndCheck() {
        pauseGame();
        if (isTrainingMode()) {
            axValue = challengeIndex + 1;
        }
    }

    private static boolean isReady() {
        if (easyMode && hasBonus) {
            return true;
        }
        return false;
    }

    private static boolean isModeFive() {
        if (doMode == 5) {
            return true;
        }
        return false;
    }

    private static void setPhaseZero() {
        int zero = 0;
        menuPhase = zero;
    }

    private static void setPhaseOne() {
        int one = 1;
        menuPhase = one;
    }

    private static void setPhaseThree() {
        int three = 3;
        menuPhase = three;
    }

    private static boolean isPhaseTwo() {
        if (menuPhase == 2) {
            return true;
        }
        return false;
    }

    private static void drawTopBorder() {
        Graphics gfx = screenGraphics;

        gfx.setColor(16772761);
        int row = 0,
                width = screenWidth2 - 1;

        // Each row starts one pixel further in and is two pixels shorter, drawing a triangle that
        // narrows downward. Black lines then run from both top corners to the bottom centre.
        while (width >= 0) {
            drawLine4(gfx, row, row, row + width, row);
            row++;
            width -= 2;
        }

        gfx.setColor(0);
        drawLine4(gfx, 0, 1, (screenWidth2 / 2) - 1, screenHeight - 1);
        drawLine4(gfx, screenWidth2 - 1, 1, screenWidth2 / 2, screenHeight - 1);
    }

    private static void drawBottomBorder() {
        Graphics gfx = screenGraphics;

        gfx.setColor(16772761);
        int row = 0,
                width = screenWidth2 - 1;

        while (width >= 0) {
            // The same triangle mirrored, built upward from two pixels above the bottom edge.
            drawLine4(gfx, row, screenHeight - row - 2, row + width, screenHeight - row - 2);
            row++;
            width -= 2;
        }

        gfx.setColor(0);
        drawLine4(gfx, 0, screenHeight - 1, screenWidth2, screenHeight - 1);
    }

    private static void drawBevel(Graphics graphics, int x, int y, int w, int h, int raised) {
        int seg = w / 4;
        int xPos = x + seg * 3;

        // Four segments are drawn right to left, and those numbered at or below raised are white
        // with a black underline. With raised 2, the two leftmost segments are white.
        for (int step = 4; step > 0; step--) {
            int color = 7618968;
            if (step <= raised) {
                color = 16777215;
            }

            graphics.setColor(color);
            fillRectSafe(graphics, xPos, y, seg - 1, h - 1);

            if (step <= raised) {
                graphics.setColor(0);
                drawLine4(graphics, xPos, y + h - 1, xPos + seg - 2, y + h - 1);
            }
            xPos -= seg;
        }
    }

    private static void drawFramedRect(int color, Graphics graphics, int x, int y, int w, int h, int filled) {
        graphics.setColor(color);
        drawRectOutline(graphics, x, y, w - 1, h - 2);
        if (filled != 0) {
            // The fill is inset 2 pixels inside the outline.
            fillRectSafe(graphics, x + 2, y + 2, w - 4, h - 5);
        }
    }

    private static int scaleValue(int base, int extra, int numer, int denom) {
        int smaller = min(numer, denom);
        int delta = 0 - base;
        // Moves base toward 0 by a fraction of its size. numer is capped at denom, so the fraction
        // never exceeds 128/128 and the result stops at 0.
        return base + sinScale((smaller << 7) / denom, abs(delta)) * signum(delta);
    }

    private static void drawRings(Graphics graphics, int cx, int cy, int radius, int angle, int unused) {
        for (int k = 0; k < 10; k++) {
            int dx1 = interpolateHalf(angle, radius);
            int dy1 = interpolateValue(angle, radius);
            // Each triangle spans two steps of 6553 and the next one starts where the last ended,
            // so ten triangles advance the angle by 131060 in total.
            angle += 6553;

            int x2 = interpolateHalf(angle, radius);
            int y2 = interpolateValue(angle, radius);
            angle += 6553;

            fillTriangleColored(graphics, cx, cy, cx + dx1, cy + dy1, cx + x2, cy + y2);
        }
    }

    private static int interpolateValue(int angle, int scale) {
        int lo = sinScale(angle >> 8, scale);
        // Angle is 8.8 fixed point: the high bits pick a table step and the low 8 bits interpolate
        // linearly to the next step. A fraction of 128 gives the midpoint.
        return lo + ((sinScale((angle >> 8) + 1, scale) - lo) * (angle & 255) >> 8);
    }

    private static int interpolateHalf(int angle, int scale) {
        // 32768 shifts the lookup by 128 whole table steps.
        return interpolateValue(angle + 32768, scale);
    }

    private static boolean consumePending() {
        // One-shot flag, cleared when read. Otherwise the result comes from isActive.
        if (auFlag) {
            auFlag = false;
            return true;
        }
        return isActive();
    }

    private static void toggleOption() {
        Screen screen = getActiveHandle();
        // Locks the screen when it is closed and unlocks it when it is open.
        screen.setLocked(!screen.isOpen());
        rebuildLayout();
    }

    private static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        fillRectSafe(graphics, 1, 1, w, h);
        drawHLine(graphics, 2, 0, w + 1 - 2);
        drawHLine(graphics, 2, h + 1, w + 1 - 2);
    }

    private static void showMessage(String s, boolean bordered, boolean withHeight) {
        Graphics gfx = screenGraphics;
        Screen screen = getActiveHandle();
        if (screen == null) {
            return;
        }
        int panelHeight;
        if (withHeight) {
            panelHeight = moveCell(126, 99999, Screen.getPanelHeight(), 0, 1);
        } else {
            panelHeight = 99999;
        }
        if (s != null) {
            // Each runPhase is paired with a restoreState before the next drawing step, and the
            // steps draw back to front: text, outer slot, panel, inner slot, content, borders.
            runPhase(47256174614L, 0, 0);
            fillWithColor(0);
            drawTextBlock(gfx, 0, 0, screenWidth2, screenHeight, s, 0, 0, 3, false);
            restoreState();
        }
        // Centres the panel in a 124-pixel area, e.g. a height of 60 gives top 32. The 99999
        // height forces the full-screen branches below.
        int top = (124 - panelHeight) >> 1;
        if (top < 0) {
            top = 0;
        }
        if (panelHeight < 124) {
            drawSlot(13, top + 38, 148, panelHeight + 21);
        } else {
            runPhase(3659337915695249L, 0, 0);
        }
        gfx.setColor(0);
        drawPanel(gfx, 1, 1, screenWidth2 - 2, screenHeight - 2);
        restoreState();
        if (panelHeight < 124) {
            drawSlot(24, top + 48, 126, panelHeight);
        } else {
            runPhase(6755605607743612L, 0, 0);
        }
        screen.drawBorder = bordered;
        screen.paint(gfx, 0, top);
        restoreState();
        runPhase(23363174686916614L, 0, 0);
        if (Screen.hasTopBorder()) {
            drawTopBorder();
        }
        restoreState();
        runPhase(23362594866331654L, 0, 0);
        if (Screen.hasBottomBorder()) {
            drawBottomBorder();
        }
        restoreState();
    }

    private static void showDialog(String s, String s1) {
        Graphics gfx = screenGraphics;
        Screen screen = getActiveHandle();
        if (screen.isOpen()) {
            runPhase(3659337915695249L, 0, 0);
            gfx.setColor(0);
            drawPanel(gfx, 1, 1, screenWidth2 - 2, screenHeight - 2);
            restoreState();
            if (s != null) {
                runPhase(47256174614L, 0, 0);
                fillWithColor(0);
                drawTextBlock(gfx, 0, 0, screenWidth2, screenHeight, s, 0, 0, 3, false);
                restoreState();
            }
            runPhase(6755605607743612L, 0, 0);
            screen.drawBorder = true;
            screen.paint(gfx);
            restoreState();
        } else {
            // A screen that is not open is drawn through the bordered message path without a
            // height.
            showMessage(s, true, false);
        }
        if (s1 != null) {
            drawPopup(s1);
        }
    }

    private static String buildDescription(int index) {
        setBuffer("");
        int first = 1;

        for (int j = 0; j < 3; j++) {
            byte statValue;
            // Stats of 0 or below are skipped, and all-zero stats give an empty string. Values are
            // 1-based into the strings from 227 up, joined with "'".
            if ((statValue = demonStats[index][j]) > 0) {
                if (first == 0) {
                    textBuffer.append("'");
                }
                textBuffer.append(getString(227 + (statValue - 1)));
                first = 0;
            }
        }
        return textBuffer.toString();
    }

    private static String buildTitle() {
        setBuffer(getString(89));
        substituteMarkers(textBuffer, 0, getString(102));
        return textBuffer.toString();
    }

    private static String buildStatsText() {
        // Locals shadow the statics with the same values, and the loops below read the statics
        // directly.
        int cellCount = AppTHQsusi.cellCount;
        int animTimer = AppTHQsusi.animTimer;
        setBuffer(getString(241));

        substituteMarkers(AppTHQsusi.textBuffer, 0, String.valueOf(coinsC));
        substituteMarkers(AppTHQsusi.textBuffer, 1, String.valueOf(currentPrice()));
        substituteMarkers(AppTHQsusi.textBuffer, 2, String.valueOf(getScoreMultiplier(true)));
        substituteMarkers(AppTHQsusi.textBuffer, 3, String.valueOf(coinsB));

        if (coinsC < 99) {
            // Points still needed for the next level. At level 99 there is no next level, so "-"
            // is shown.
            substituteMarkers(AppTHQsusi.textBuffer, 4, String.valueOf(cumulativeValue(coinsC + 1) - coinsB));
        } else {
            substituteMarkers(AppTHQsusi.textBuffer, 4, "-");
        }

        StringBuffer buf = AppTHQsusi.textBuffer;
        int count = 0;
        for (int idx = 0; idx < AppTHQsusi.cellCount; idx++) {
            if (!getBoolean(chosenA, idx)) {
                count++;
            }
        }
        substituteMarkers(buf, 5, String.valueOf(count));

        substituteMarkers(AppTHQsusi.textBuffer, 8, String.valueOf(cellCount));

        StringBuffer buf1 = AppTHQsusi.textBuffer;
        int count2 = 0;
        for (int idx2 = 0; idx2 < AppTHQsusi.animTimer; idx2++) {
            if (!getBoolean(animStep, idx2)) {
                count2++;
            }
        }
        substituteMarkers(buf1, 6, String.valueOf(count2));
        substituteMarkers(AppTHQsusi.textBuffer, 9, String.valueOf(animTimer));
        substituteMarkers(AppTHQsusi.textBuffer, 7, String.valueOf(coinsD));

        // textBuffer is shared, so the caller gets a snapshot and the next setBuffer overwrites
        // the buffer.
        return AppTHQsusi.textBuffer.toString();
    }

}
