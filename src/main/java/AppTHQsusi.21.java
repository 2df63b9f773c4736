import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
    private static int appState;
    protected static Graphics screenGraphics;
    protected static int screenWidth;
    protected static int screenHeight;
    private static int frameCounter;
    private static TrackPlayer[] trackPlayers = new TrackPlayer[1];
    private static boolean[] optionFlags = {false, true, false};
    private static String versionName;
    private static int[] loadProgress;
    private static byte[] resourceData;
    private static int keyStates;
    private static int keysPressed;
    private static int keysReleased;
    private static long lastFrameTime;
    private static int frameDelay;
    private static long startTime;
    private static String localeCode;
    private static int menuSelection;
    private static int languageIndex;
    private static int menuItemCount;
    private static boolean paused;
    private static int sparkleOrigin;
    private static int scrollX;
    private static int scrollY;
    private static int[] menuItems;
    static StringBuffer textBuffer;
    private static int tutorialCount;
    private static byte[][] tutorialData;
    private static boolean loadingFinished;
    private static int challengeCount;
    private static byte[] challengeKinds;
    private static byte[] challengeGoals;
    private static byte[] challengeProgress;
    private static byte[] challengeLevels;
    private static byte[] challengeRewards;
    private static int tutorialNumber;
    private static int challengeSet;
    private static int challengeIndex;
    private static int retryCount;
    private static boolean hideMessages;
    private static int animationTimer;
    private static int flashTimer;
    private static int shakeTimer;
    private static int fadeTimer;
    private static int selectedSlot;
    private static int score;
    private static int highScore;
    private static int bonusScore;
    private static boolean blockNewMessages;
    private static int soundVolume;
    private static int metaObjectCount;
    private static int[] metaObjectKeys;
    private static int[] metaObjectValues;
    private static int levelObjectCount;
    private static int[] levelObjectSlots;
    private static int levelNameId;
    private static int levelDelay;
    private static int backgroundImage;
    private static int backgroundOverlay;
    private static int weatherImage;
    private static int levelTheme;
    private static int levelWeather;
    private static int levelMusic;
    private static int levelGoal;
    private static int spawnCount;
    private static byte[] spawnTypes;
    private static byte[] spawnColumns;
    private static byte[] spawnRows;
    private static byte[] spawnFlags;
    private static byte bonusCount;
    private static byte hazardCount;
    private static byte[] bonuses;
    private static byte[] hazards;
    private static byte blockerCount;
    private static byte[] blockers;
    private static int skyTopColor;
    private static int skyBottomColor;
    private static int groundColor;
    private static int textColor;
    private static int highlightColor;
    private static int demonCount;
    private static byte[][] demonStats;
    private static byte[] demonRanks;
    private static byte[] demonElements;
    private static int[] summonedDemons;
    private static int[] summonTimers;
    private static int[] summonStates;
    private static int[] summonLevels;
    private static int recipeCount;
    private static int[] recipeData;
    private static int[] slotDemons;
    private static int[][] slotSpent;
    private static boolean[] flagArray;
    private static int gameState;
    private static int doMode;
    static int currentLevel;
    private static GameTimer timer;
    private static boolean cheatB;
    private static int minSpeed;
    private static String[] labels3;
    private static int[] messageStarts;
    private static int[] messageDurations;
    private static boolean[] messageRedraw;
    private static boolean needsRedraw;
    private static int slotWidth;
    private static boolean repaintRequested;
    private static String gameLinkName;
    private static String gameLinkUrl;
    private static boolean gameLinkEnabled;
    private static String freeContentMenuItem;
    private static String freeContentUrl;
    private static boolean freeContentEnabled;
    private static int freeContentId;
    private static int pendingLoadEvents;

    private static void drawSlot(Graphics graphics, int slot, int x, int y, int height) {
        int iconSpacing = clamp(2, 1, 999);
        int width = slotWidth;
        int demon;
        if ((demon = slotDemons[slot]) != -1) {
            int borderColor = Palette.darkColors[getType(demon)];
            // slide the slot in, or out while it is flashing
            if (minSpeed < 1024) {
                if (minSpeed > 768) {
                    x -= scaleValue(width + 2, 0, minSpeed - 768, 128);
                } else {
                    // At or below 768 the slot sits fully off its left edge, width plus the
                    // 2-pixel border.
                    x -= width + 2;
                }
            } else if (flagArray[slot] && flashTimer < 1024) {
                // The offset shrinks as flashTimer rises. For example, width 40 and flashTimer 512
                // move the slot 40 * 512 >> 10 = 20 pixels left; at 1024 it is back in place.
                x -= width * (1024 - flashTimer) >> 10;
                // Keeps frames coming until the flash slide ends.
                repaintRequested = true;
            }
            graphics.setColor(borderColor);
            // The dark 2-pixel strip along the bottom is drawn first, then height drops by 2 so
            // the light body sits above it.
            fillRectSafe(graphics, x, y + height - 1 - 2, width, 2);
            drawVLine(graphics, x + width, y + height - 1 - 2, y + height - 3);
            height -= 2;
            int fillColor = Palette.lightColors[getType(demon)];
            graphics.setColor(fillColor);
            fillRectSafe(graphics, x, y, width, height);
            drawVLine(graphics, x + width, y + 1, y + height - 2);
            graphics.setColor(borderColor);
            drawHLine(graphics, x, y + 1, x + width - 2);
            drawHLine(graphics, x, y + height - 2, x + width - 2);
            drawVLine(graphics, x + width - 1, y + 2, y + height - 3);
            int iconY = y - (iconSpacing >> 1);
            for (int stat = 0; stat < 7; stat++) {
                int value;
                if ((value = getStat(demon, stat)) > 0) {
                    // Stats already spent down to zero switch to a second frame set, (type + 1) *
                    // 7 frames on, and show no number.
                    int remaining = clamp(value - slotSpent[slot][stat], 0, 999);
                    int frameOffset = 0;
                    if (remaining == 0) {
                        frameOffset = (getType(demon) + 1) * 7;
                    }
                    drawSprite(graphics, 22, x + width - getSpriteWidth(22), iconY, stat + frameOffset);
                    if (remaining > 0) {
                        drawStringOn(2, graphics, String.valueOf(remaining), x + width - (getSpriteWidth(22) + 2), iconY + (getSpriteHeight(22) >> 1), 10);
                    }
                    // Each icon steps down two thirds of its height, so consecutive icons overlap.
                    iconY += (getSpriteHeight(22) << 1) / 3;
                }
            }
        }
    }

    private static void clearMessages2() {
        // Only the texts are cleared; the start and duration entries stay, and addMessage
        // overwrites them.
        for (int k = 0; k < 2; k++) {
            labels3[k] = null;
        }
    }

    private static void addMessage(String str, int slot, int duration, boolean redraw) {
        // When blocked, new messages are dropped except in doMode 5, and any message already
        // showing stays.
        if (doMode != 5 && blockNewMessages) {
            return;
        }
        labels3[slot] = str;
        messageStarts[slot] = timer.getElapsed();
        messageDurations[slot] = duration;
        messageRedraw[slot] = redraw;
    }

    private static void drawMessages() {
        if (doMode != 5 && hideMessages) {
            return;
        }
        Graphics graphics = screenGraphics;
        int elapsedTime = timer.getElapsed();
        // Reset every frame; drawMessage sets it again while any message is still showing.
        needsRedraw = false;
        for (int k = 0; k < 2; k++) {
            if (labels3[k] != null) {
                // Expired messages are dropped here rather than when the timer fires, so a message
                // lives only while this is called.
                if (messageStarts[k] + messageDurations[k] > elapsedTime) {
                    switch (k) {
                        case 0:
                            drawMessage(graphics, labels3[k], 0, 3, elapsedTime - messageStarts[k], messageDurations[k]);
                            break;
                        case 1:
                            drawMessage(graphics, labels3[k], 1, 1, elapsedTime - messageStarts[k], messageDurations[k]);
                            break;
                        default:
                            break;
                    }
                } else {
                    labels3[k] = null;
                }
            }
        }
        // The challenge header replaces marker 0 with the retry count and marker 1 with the
        // current challenge goal.
        if (doMode != 5 && isChallengeMode() && gameState == 1 && cheatB) {
            int textHeight = fontHeight(3);
            int width = screenWidth;
            setBuffer(getString(260));
            substituteMarkers(textBuffer, 0, String.valueOf(retryCount));
            substituteMarkers(textBuffer, 1, String.valueOf(challengeGoals[challengeIndex]));
            drawTextBox(graphics, 0, 0, width, textHeight, textBuffer.toString(), 3, 3, 3, true);
        }
    }

    private static void drawMessage(Graphics graphics, String str, int slot, int font, int elapsed, int duration) {
        // duration must be positive or the division throws. For example, 500 of 2000 ms elapsed
        // gives 256, which lies in the still middle stretch with offset 0.
        int scaleValue = clamp((elapsed << 10) / duration, 0, 1024);
        int width = screenWidth;
        int offset;
        // slide in during the first eighth and out during the last eighth
        if (scaleValue < 127) {
            offset = width - sinScale(scaleValue, screenWidth);
        } else if (scaleValue > 896) {
            offset = -sinScale(scaleValue - 896, screenWidth);
        } else {
            offset = 0;
        }
        int boxWidth = screenWidth * 5 / 6;
        // Centres the box. For example, a 240-wide screen gives boxWidth 200 and left 20.
        int left = screenWidth - boxWidth >> 1;
        int top;
        if (doMode == 5) {
            top = screenHeight / 3;
        } else {
            top = screenHeight >> 1;
        }
        switch (slot) {
            case 0:
                // Slot 0 is raised by its wrapped text height, so its text ends at the vertical
                // centre line.
                drawTextBox(graphics, left + offset, top - measureWrappedLines(boxWidth, 9999, str, font, font), boxWidth, screenHeight - top, str, font, font, 17, true);
                break;
            case 1:
                {
                    // The black backing fits the text plus 16 pixels, capped at boxWidth + 16, and
                    // is centred in the box with a 2-pixel margin above and below.
                    int backWidth = clamp(textWidth(font, str) + 16, 0, boxWidth + 16);
                    int margin = clamp(2, 1, 99);
                    graphics.setColor(0);
                    fillRectSafe(graphics, left - offset + (boxWidth >> 1) - (backWidth >> 1), top + 8 - margin, backWidth,
                            measureWrappedLines(boxWidth, 9999, str, font, font) + (margin << 1));
                    // Slot 1 uses -offset, so it slides in the opposite direction to slot 0.
                    drawTextBox(graphics, left - offset, top + 8, boxWidth, screenHeight - top, str, font, font, 17, true);
                    break;
                }
            default:
                break;
        }
        if (messageRedraw[slot]) {
            repaintRequested = true;
        }
        needsRedraw = true;
    }

    private static void drawSparkles(Graphics graphics, int colorIndex, int age, int scale, int x, int y, int mask) {
        sparkleOrigin = x + y;
        graphics.setColor(Palette.sparkleColors[colorIndex]);
        for (int n = 0; n < 8; n++) {
            int angle = randomBelow(160) + 256 + 48;
            // At scale 1024 the radius is 32 to 63 pixels; the vertical term uses twice the
            // radius, so sparkles spread taller than wide.
            int radius = (randomBelow(32) + 32) * scale >> 10;
            int dx = cosScale(angle, radius);
            int dy = sinScale(angle, radius << 1) - sinScale(age >> 2, randomBelow(16));
            // With mask 0, or once age passes 800, every particle is a 1- or 2-pixel dot whose
            // size comes from bits of its angle.
            if ((n & mask) != 0 && age <= 800) {
                drawSprite(graphics, colorIndex + 15 - 1, x + dx, y + dy, 0);
            } else {
                fillRectSafe(graphics, x + dx, y + dy, (angle >> 2 & 1) + 1, (angle >> 4 & 1) + 1);
            }
        }
    }

    private static void loadGameLink() {
        String enabled;
        // Only the exact string "TRUE" enables the link. gameLinkName keeps its old value when the
        // localized name is missing, and gameLinkUrl may end up null.
        if ((enabled = readAppProperty("GameLinkEnabled")) != null && "TRUE".equals(enabled)) {
            gameLinkEnabled = true;
            String locale = localeCode;
            gameLinkUrl = readAppProperty(new StringBuffer().append("GameUrl-").append(locale).toString());
            String linkName;
            if ((linkName = readAppProperty(new StringBuffer().append("GameLinkName-").append(locale).toString())) != null) {
                gameLinkName = replaceUnicodeEscapes(linkName, "\\u");
            }
            return;
        }
        gameLinkEnabled = false;
    }

    private static void loadFreeContentLink() {
        String enabled;
        // The same rules as the game link apply: exact "TRUE", locale-suffixed keys, and the old
        // menu item kept when none is given.
        if ((enabled = readAppProperty("FreeContentLink-Enabled")) != null && "TRUE".equals(enabled)) {
            freeContentEnabled = true;
            String locale = localeCode;
            freeContentUrl = readAppProperty(new StringBuffer().append("FreeContentLink-Url-").append(locale).toString());
            String menuItem;
            if ((menuItem = readAppProperty(new StringBuffer().append("FreeContentLink-MenuItem-").append(locale).toString())) != null) {
                freeContentMenuItem = replaceUnicodeEscapes(menuItem, "\\u");
            }
            return;
        }
        freeContentEnabled = false;
    }

    private static void loadFreeContent() {
        try {
            // If parsing throws, freeContentId keeps its previous value.
            freeContentId = parseLinkId(freeContentUrl);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void runTick() {
        tick();
    }

    private void runStartup() {
        startup();
    }

    // handles at most one pending load step per call
    private boolean processLoadEvents() {
        int bit = 0;
        while (bit < 32) {
            int event = 1 << bit;
            boolean pending = (pendingLoadEvents & event) != 0;
            if (pending) {
                pendingLoadEvents &= ~event;
                loadProgress[1]++;
            }
            if (!pending) {
                bit++;
                continue;
            }
            AppTHQsusi app = this;
            switch (event) {
                case 1:
                    loadRecordStore("gd");
                    break;
                case 2:
                    {
                        // Each recipe is 16 ints of 4 bytes. For example, a 1024-byte file gives
                        // 256 ints, 16 blocks, and a recipeCount of 13 after the final
                        // subtraction.
                        int recipeInts = loadResource("/recipedata") >> 2;
                        recipeCount = recipeInts / 16;
                        recipeData = new int[recipeInts];
                        for (int n = 0; n < recipeInts; n++) {
                            recipeData[n] = readInt(resourceData, n << 2);
                        }
                        recipeCount -= 3;
                        break;
                    }
                case 4:
                    {
                        loadResource("/demondata");
                        int pos = 2;
                        // Byte 1 holds the demon count and entries start at byte 2, five bytes
                        // each: three stats, rank, element. Byte 0 is not read here.
                        demonStats = new byte[demonCount = resourceData[1]][3];
                        demonRanks = new byte[demonCount];
                        demonElements = new byte[demonCount];
                        for (int n = 0; n < demonCount; n++) {
                            for (int s = 0; s < 3; s++) {
                                demonStats[n][s] = resourceData[pos++];
                            }
                            demonRanks[n] = resourceData[pos];
                            demonElements[n] = resourceData[pos + 1];
                            pos += 2;
                        }
                        summonedDemons = new int[3];
                        summonTimers = new int[3];
                        summonStates = new int[3];
                        summonLevels = new int[3];
                        break;
                    }
                case 8:
                    {
                        int pos = 0;
                        int entryInts = loadResource("/metaobjectdata") >> 2;
                        // Entries are 8 bytes, a key int then a value int. A trailing odd int is
                        // ignored by the halving.
                        metaObjectKeys = new int[metaObjectCount = entryInts >> 1];
                        metaObjectValues = new int[metaObjectCount];
                        for (int n = 0; n < metaObjectCount; n++) {
                            metaObjectKeys[n] = readInt(resourceData, pos);
                            metaObjectValues[n] = readInt(resourceData, pos + 4);
                            pos += 8;
                        }
                        break;
                    }
                case 16:
                    {
                        // tutorialNumber is 1-based, while records are 0-based. tutorialData must
                        // already hold at least size / 49 rows of 49 bytes.
                        int record = tutorialNumber - 1;
                        tutorialCount = 0;
                        int pos = 0;
                        int size = findResourceRecord("/tutorialdata", record, false);
                        tutorialCount = size / 49;
                        for (int n = 0; n < tutorialCount; n++) {
                            for (int m = 0; m < 49; m++) {
                                tutorialData[n][m] = resourceData[pos++];
                            }
                        }
                        break;
                    }
                case 32:
                    {
                        int set = challengeSet;
                        int pos = 0;
                        int size = findResourceRecord("/challengedata", set, false);
                        // Only set 0 rebuilds the challenge arrays; any other set leaves the
                        // previous arrays in place. Each entry is kind, goal, level, reward;
                        // challengeProgress starts at all zeros.
                        if (set == 0) {
                            int count = size / 4;
                            challengeCount = count;
                            challengeKinds = new byte[count];
                            challengeGoals = new byte[challengeCount];
                            challengeProgress = new byte[challengeCount];
                            challengeLevels = new byte[challengeCount];
                            challengeRewards = new byte[challengeCount];
                            for (int n = 0; n < count; n++) {
                                challengeKinds[n] = resourceData[pos++];
                                challengeGoals[n] = resourceData[pos++];
                                challengeLevels[n] = resourceData[pos++];
                                challengeRewards[n] = resourceData[pos++];
                            }
                        }
                        break;
                    }
                case 64:
                    saveRecordStore("gd");
                    break;
                case 128:
                    loadRecordStore("susigf");
                    break;
                case 256:
                    // Resetting comes first, so loading "gd" starts from defaults rather than from
                    // values left by the last game.
                    resetGameData();
                    loadRecordStore("gd");
                    break;
                case 512:
                    saveRecordStore("susigf");
                    break;
                case 1024:
                    {
                        // The record is read strictly in order: theme, weather, music, five RGB
                        // triples, goal, spawn count, four spawn blocks, then blocker, bonus and
                        // hazard lists, each led by its count. Reordering any read shifts every
                        // later field.
                        int level = currentLevel;
                        int pos = 0;
                        levelObjectCount = 0;
                        // All 128 slots go back to -1 before the new level is parsed, so no object
                        // from the previous level survives.
                        for (int n = 0; n < 128; n++) {
                            levelObjectSlots[n] = -1;
                        }
                        findResourceRecord("/metaleveldata", level, false);
                        levelNameId = level + 472;
                        levelTheme = resourceData[pos++];
                        levelWeather = resourceData[pos++];
                        levelMusic = resourceData[pos++];
                        for (int n = 0; n < 5; n++) {
                            // Masking with 0xff keeps channels above 127 from turning negative.
                            // The counts below are read signed, so a count byte above 127 yields a
                            // negative count and its loop does not run.
                            int red = resourceData[pos++] & 0xff;
                            int green = resourceData[pos++] & 0xff;
                            int blue = resourceData[pos++] & 0xff;
                            switch (n) {
                                case 0:
                                    skyTopColor = packRgb(red, green, blue);
                                    break;
                                case 1:
                                    skyBottomColor = packRgb(red, green, blue);
                                    break;
                                case 2:
                                    groundColor = packRgb(red, green, blue);
                                    break;
                                case 3:
                                    textColor = packRgb(red, green, blue);
                                    break;
                                case 4:
                                    highlightColor = packRgb(red, green, blue);
                                    break;
                                default:
                                    break;
                            }
                        }
                        levelGoal = resourceData[pos++];
                        spawnCount = resourceData[pos++];
                        // Spawn data is stored as four column blocks, each spawnCount bytes long
                        // (all types, then all columns, rows, flags), not one record per spawn.
                        for (int n = 0; n < spawnCount; n++) {
                            byte value = resourceData[pos++];
                            putByte(spawnTypes, n, value);
                        }
                        for (int n = 0; n < spawnCount; n++) {
                            byte value = resourceData[pos++];
                            putByte(spawnColumns, n, value);
                        }
                        for (int n = 0; n < spawnCount; n++) {
                            byte value = resourceData[pos++];
                            putByte(spawnRows, n, value);
                        }
                        for (int n = 0; n < spawnCount; n++) {
                            byte value = resourceData[pos++];
                            spawnFlags[n] = value;
                        }
                        blockerCount = resourceData[pos++];
                        for (int n = 0; n < blockerCount; n++) {
                            byte value = resourceData[pos++];
                            putByte(blockers, n, value);
                        }
                        bonusCount = resourceData[pos++];
                        for (int n = 0; n < bonusCount; n++) {
                            byte value = resourceData[pos++];
                            putByte(bonuses, n, value);
                        }
                        hazardCount = resourceData[pos++];
                        for (int n = 0; n < hazardCount; n++) {
                            byte value = resourceData[pos++];
                            putByte(hazards, n, value);
                        }
                        // An unlisted theme keeps the previous level's background images, while an
                        // unlisted weather sets weatherImage to -1.
                        switch (levelTheme) {
                            case 0:
                                backgroundImage = 69;
                                backgroundOverlay = 70;
                                break;
                            case 1:
                                backgroundImage = 67;
                                backgroundOverlay = 68;
                                break;
                            case 2:
                                backgroundImage = 74;
                                backgroundOverlay = 75;
                                break;
                            case 3:
                                backgroundImage = 65;
                                backgroundOverlay = 66;
                                break;
                            default:
                                break;
                        }
                        switch (levelWeather) {
                            case 1:
                                weatherImage = 71;
                                break;
                            case 2:
                                weatherImage = 72;
                                break;
                            case 3:
                                weatherImage = 73;
                                break;
                            default:
                                weatherImage = -1;
                                break;
                        }
                        levelDelay = 35;
                        drawBackground(backgroundImage);
                        drawBackground(backgroundOverlay);
                        drawBackground(weatherImage);
                        break;
                    }
                case 2048:
                    resetGameData();
                    loadRecordStore("gd");
                    break;
                case 4096:
                    // The link loaders build their property keys from localeCode, which is why
                    // they run after the locale switch.
                    app.switchLocale(languageIndex);
                    loadGameLink();
                    loadFreeContentLink();
                    break;
                default:
                    break;
            }
            break;
        }
        if (pendingLoadEvents == 0) {
            return true;
        }
        return false;
    }

    private static void resetCounters() {
        // loadProgress[1] counts finished load steps, and processLoadEvents increments it once per
        // handled bit.
        loadProgress[1] = 0;
        loadProgress[0] = 100;
        beginLoading(1000);
    }
}
