import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
    private static boolean initialized = false;
    static int frameRate = 60;
    private static GameCanvas canvas;
    private static Display display;
    private static AppTHQsusi instance;
    private static Object lock = new Object();
    private static byte[] resourceData;
    private static int resourceSize;
    protected static Graphics graphics;
    protected static int clipWidth;
    protected static int clipHeight;
    private static int originX;
    private static int originY;
    /**
     * This holds 12 nested frames of six ints each. pushState does no bounds check, so a 13th open
     * push writes index 72 and throws.
     */
    private static int[] clipStack = new int[72];
    private static int clipStackTop;
    private static final int[] keyBuffer = new int[16];
    private static int keyBufferCount;
    protected static final Object[] soundData = new Object[27];
    private static TrackDescriptor[] tracks = new TrackDescriptor[27];
    private static TrackPlayer[] players = new TrackPlayer[1];
    private static boolean[] channelEnabled = {false, true, false};
    private static boolean soundPaused;
    private static boolean soundInterrupted;
    private static int[] channelVolume = {0, 3, 0};
    private static int[] pendingVolume = {0, 3, 0};
    private static boolean[] volumeChanged = new boolean[3];
    private static int[] channelTrack = {-1, -1, -1};
    private static String[] texts = new String[514];
    private static final int[] textOffsets = new int[514];
    private static String languageCode;
    private static int[] sineTable = (int[]) new int[129];
    private static int[] seedPair;
    private static byte[] screenBytes;
    private static DataInputStream dataInput;
    private static int readPosition;
    private static int readLength;
    private static int readIndex;
    private static int readLimit;
    private static int[] readOffsets;
    private static boolean keyPressed;
    private static boolean keyReleased;
    private static boolean keyRepeated;
    private static boolean paused;
    private static long pauseTime;
    private static boolean hidden;
    private static boolean exitRequested;
    private static byte[][] imageData;
    private static byte[][] frameData;
    private static byte[][] frameOffsets;
    private static byte[][] frameSizes;
    private static Image[] images;
    private static byte[] paletteData;
    private static int paletteCount;
    private static boolean paletteLoaded;
    private static byte[] mapData;
    private static int mapWidth;
    private static int mapHeight;
    private static boolean mapLoaded;
    private static byte[][] animFrames;
    private static short[][] animOffsets;
    private static byte[][] animDurations;
    private static short[][] animPositions;
    private static byte[][] fontData;
    private static byte[][] fontWidths;
    private static short[][] fontOffsets;
    private static Font[] fonts;
    private static char[] fontChars;
    private static String fontCharset;
    private static int currentFont;
    private static int currentColor;
    private static int currentStyle;
    private static long frameStart;
    private static long lastFrame;
    private static long elapsedTime;
    private static byte[] inputQueue;
    private static byte[] inputTypes;
    private static byte[] inputTimes;
    private static int inputHead;
    private static int inputTail;
    private static int lastKey;
    private static int keyHoldTime;
    private static byte[][] layerTiles;
    private static byte[][] layerFlags;
    private static short[] tileMap;
    private static int[] screenPixels;
    private static int transparentColor;
    private static int bufferWidth;
    private static String statusText;
    private static int selectedIndex;
    private static String urlText;
    private static int urlLength;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static final Actor[] actors;
    private static short[] actorFrames;
    private static char inputChar;
    private static int cursorX;
    private static int cursorY;
    private static int cursorBlink;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static Thread[] threads;
    private static String[] threadNames;
    private static Image[] threadImages;
    private static int threadCount;
    private static int activeThread;
    static int loadStep;
    private static volatile int loadProgress;
    private static volatile boolean loading;
    private static byte[][] itemData;
    private static int[] itemValues;
    private static final ElapsedTimer gameTimer;
    private static int timerTicks;
    private static int timerMark;
    private static int[] scoreDigits;
    private static int[] scoreTable;
    private static int score;
    private static int highScore;
    private static int bestTime;
    private static int currentTime;
    private static boolean timeRunning;
    private static boolean timeExpired;
    private static boolean timeWarning;
    private static Actor player;
    private static int playerX;
    private static int playerY;
    private static boolean playerVisible;
    private static boolean playerMoving;
    private static boolean playerHit;
    private static boolean playerDead;
    private static int playerAngle;
    private static int[] itemStates;
    private static boolean firstRun;
    private static boolean tutorialShown;
    private static boolean tutorialActive;
    private static int tutorialStep;
    private static byte[] objectTypes;
    private static byte[] objectStates;
    private static int[] objectX;
    private static int[] objectY;
    static int[] objectVx;
    static int[] objectVy;
    static int[] objectWidth;
    static int[] objectHeight;
    static int[] objectTimer;
    private static int[] objectFrame;
    private static int[] objectScore;
    private static int[] objectDelay;
    private static boolean[] objectActive;
    private static boolean[] objectVisible;
    private static boolean[] objectFlipped;
    private static int objectCount;
    private static int objectLimit;
    private static int objectSpawnTimer;
    private static int[] spawnX;
    private static int[] spawnY;
    private static int spawnIndex;
    private static boolean bufferReady;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    static StringBuffer textBuffer;
    private static boolean demoMode;
    private static String demoGameUrl;
    private static int demoCounter;
    private static byte[][] boardLayouts;
    private static boolean boardReady;
    private static boolean boardChanged;
    private static boolean boardCleared;
    private static boolean boardLocked;
    private static boolean boardShaking;
    private static boolean boardFlashing;
    private static int boardX;
    private static int boardY;
    private static int cellSize;
    private static int selectedCell;
    private static int hoverCell;
    private static int comboCount;
    private static int comboTimer;
    private static int matchCount;
    private static byte[] cellColors;
    private static byte[] cellStates;
    private static byte[] cellTimers;
    private static byte[] cellOffsets;
    private static byte[] cellMarks;
    private static int fallSpeed;
    private static byte[] levelTargets;
    private static byte[] levelLimits;
    private static boolean levelComplete;
    private static int levelIndex;
    private static int levelTime;
    private static int levelScore;
    private static int levelGoal;
    private static int stageIndex;
    private static int stageCount;
    private static int stageTimer;
    private static int rowCount;
    private static int columnCount;
    private static int dropX;
    private static int dropY;
    private static int dropSpeed;
    private static int dropDelay;
    private static int dropTimer;
    private static int dropCount;
    private static boolean dropping;
    private static boolean swapping;
    private static boolean swapValid;
    private static boolean swapBack;
    private static boolean matching;
    private static boolean refilling;
    private static boolean settling;
    private static int swapFrom;
    private static int swapTo;
    private static int swapTimer;
    private static int swapProgress;
    private static int matchTimer;
    private static int matchScore;
    private static int matchBonus;
    private static int chainCount;
    private static int chainBonus;
    private static int refillTimer;
    private static int settleTimer;
    private static int hintTimer;
    private static int hintCell;
    private static int hintTarget;
    private static int bonusX;
    private static int bonusY;
    private static int bonusValue;
    private static int bonusTimer;
    private static int shakeTimer;
    private static int shakeAmount;
    private static int flashTimer;
    private static int flashColor;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeTarget;
    private static int transitionTimer;
    private static int transitionType;
    private static int nextState;
    private static int gameState;
    private static int previousState;
    private static int stateTimer;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int menuOffset;
    private static int[] cellX;
    private static int[] cellY;
    private static int effectCount;
    private static int effectTimer;
    private static boolean[] effectActive;
    private static byte[] effectType;
    private static byte[] effectX;
    private static byte[] effectY;
    private static byte[] effectFrame;
    private static int effectIndex;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean musicOn;
    private static boolean optionsChanged;
    private static int highlightColor;
    static boolean debugEnabled;
    private static boolean helpShown;
    private static boolean creditsShown;
    private static boolean confirmExit;
    private static boolean confirmReset;
    private static int confirmChoice;
    private static int dialogTimer;
    private static boolean dialogOpen;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogLines;
    private static int dialogScroll;
    private static int textX;
    private static int textY;
    private static int textWidthLimit;
    private static int[] lineStarts;
    private static int[] lineEnds;
    private static int lineCount;
    private static int[] objectOrder;
    private static int spriteIndex;
    private static int spriteFrame;
    private static int spriteX;
    private static int spriteY;
    private static int spriteWidth;
    private static int spriteHeight;
    private static int spriteAnchor;
    private static int spriteTimer;
    private static int animIndex;
    private static int animFrame;
    private static int animTimer;
    private static int animSpeed;
    private static int animLoop;
    private static int targetX;
    private static int targetY;
    private static int moveX;
    private static int moveY;
    private static int moveSpeed;
    private static int moveTimer;
    private static int moveStep;
    private static byte[] pieceType;
    private static byte[] pieceState;
    private static byte[] pieceX;
    private static byte[] pieceY;
    static boolean[] pieceActive;
    private static byte pieceCount;
    private static byte pieceNext;
    private static byte[] pieceFrame;
    private static byte[] pieceTimer;
    private static byte pieceIndex;
    private static byte[] pieceColor;
    private static int pieceSpeed;
    private static int pieceDelay;
    static int orderCount;
    private static int orderIndex;
    private static int orderTimer;
    static int orderX;
    static int orderY;
    private static int customerIndex;
    private static int customerCount;
    private static int customerTimer;
    static int customerX;
    private static int customerY;
    private static int customerMood;
    static int customerPatience;
    private static int servedCount;
    private static int missedCount;
    private static int tipTotal;
    private static int tipBonus;
    private static int plateIndex;
    private static int plateCount;
    private static int plateX;
    private static int plateY;
    private static int plateTimer;
    private static byte[] idleFrames;
    private static byte[] walkFrames;
    private static byte[] blinkFrames;
    private static byte[] turnLeftFrames;
    private static byte[] turnRightFrames;
    private static byte[] pickFrames;
    private static byte[] dropFrames;
    private static byte[] serveFrames;
    private static byte[] celebrateFrames;
    private static byte[] failFrames;
    private static byte[] runFrames;
    static int animLength;
    private static byte[] cheerFrames;
    static int animStep;
    private static int animDelay;
    private static boolean animFlipped;
    private static boolean animFinished;
    static int chefX;
    private static int chefY;
    static int chefTargetX;
    static int chefTargetY;
    private static boolean chefMoving;
    static int chefState;
    private static int chefTimer;
    private static int chefFrame;
    private static int chefDirection;
    static int carriedItem;
    private static int carryTimer;
    static int counterX;
    static int counterY;
    static int counterWidth;
    private static int beltX;
    private static int beltSpeed;
    private static int beltOffset;
    private static boolean beltRunning;
    private static boolean beltPaused;
    private static int beltLength;
    static int beltItemCount;
    static int beltItemSpacing;
    static int beltTimer;
    private static int[] rankThresholds;
    private static int[] rankValues;
    private static int rankIndex;
    private static int rankScore;
    private static int rankTimer;
    private static int resultScore;
    private static int resultBonus;
    private static int resultTotal;
    static int resultStars;
    static int totalServed;
    static int totalMissed;
    static int totalCombos;
    static int totalTips;
    private static int statIndex;
    private static int statTimer;
    private static int statCount;
    private static int statValue;
    static boolean statsShown;
    private static int unlockIndex;
    private static boolean unlockShown;
    private static int unlockTimer;
    private static byte[] dishType;
    private static byte[] dishState;
    private static byte[] dishX;
    private static byte[] dishY;
    private static byte[] dishTimer;
    private static int[] dishValue;
    private static int[] dishDelay;
    private static int dishCount;
    private static byte[][] recipeIngredients;
    private static byte[] recipeSteps;
    private static byte[] recipeTimes;
    private static int[] ingredientX;
    private static int[] ingredientY;
    private static int[] ingredientTargetX;
    private static int[] ingredientTargetY;
    private static int slotCount;
    private static int slotIndex;
    private static int[] slotItems;
    private static int[] slotTimers;
    private static int[][] slotContents;
    private static boolean[] slotReady;
    private static int slotX;
    private static int slotY;
    private static boolean cheatsEnabled;
    private static boolean cheatUsed;
    private static boolean invincible;
    private static int cheatCode;
    private static boolean cheatInput;
    private static int cheatIndex;
    private static int cheatTimer;
    private static int cheatLevel;
    static int bonusLevel;
    private static int bonusTime;
    static int bonusRound;
    private static ElapsedTimer levelTimer;
    private static boolean levelTimerStarted;
    private static boolean timeBonusGiven;
    private static boolean perfectLevel;
    private static boolean levelFailed;
    private static int failCount;
    private static int retryCount;
    private static boolean rushMode;
    private static boolean rushStarted;
    private static boolean rushEnded;
    private static boolean rushBonus;
    private static int rushTimer;
    private static int rushCount;
    private static int rushX;
    private static int rushY;
    private static boolean tutorialHintShown;
    private static boolean tutorialDone;
    private static int[] tutorialSequence;
    private static boolean hintVisible;
    private static boolean hintBlink;
    private static int hintIndex;
    private static boolean pauseMenuOpen;
    private int startCount;
    private static boolean exitConfirmed;
    private static int lastSoftKey;
    private static String leftSoftLabel;
    private static int lastSoftKeyRight;
    private static String rightSoftLabel;
    private static int softKeyHeight;
    private static int softKeyWidth;
    private static int gridColumns;
    private static int gridMargin;
    private static int gridRow;
    private static int gridRows;
    private static int gridIndex;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image titleImage;
    private static Image menuImage;
    private static Image cursorImage;
    private static Image frameImage;
    private static Image arrowImage;
    private static Image iconImage;
    private static Image digitsImage;
    private static Image fontImage;
    private static Image buttonImage;
    private static Image panelImage;
    private static Image barImage;
    private static Image starImage;
    private static Image heartImage;
    private static Image clockImage;
    private static Image chefImage;
    private static Image customerImage;
    private static Image plateImage;
    private static Image beltImage;
    private static Image counterImage;
    private static Image dishImage;
    private static Image effectImage;
    private static Image bubbleImage;
    private static Image popupImage;
    private static Image resultImage;
    private static Image splashImage;
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollTimer;
    private static int scrollLimit;
    private static byte[] starType;
    private static int[] starX;
    private static int[] starY;
    static int volumeLevel;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupX;
    private static int bottomY;
    private static int popupTimer;
    private static int popupState;
    private static int popupScroll;
    private static int popupLines;
    private static int messageIndex;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static String[] softKeyLabels;
    private static int[] softKeyX;
    private static int[] softKeyY;
    private static boolean[] softKeyPressed;
    private static boolean softKeysVisible;
    private static int digitBoxWidth;
    private static int titleX;
    private static int titleY;
    private static int titleTimer;
    private static int subtitleX;
    private static int subtitleY;
    private static int subtitleTimer;
    private static boolean splashDone;
    private static int[] waveX;
    private static int[] waveY;
    private static int[] waveAmplitude;
    private static int[] wavePhase;
    private static int[] waveSpeed;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static int barValue;
    private static int barMax;
    private static int gaugeX;
    private static int gaugeY;
    private static int gaugeValue;
    private static int gaugeTarget;
    private static int meterX;
    private static int meterY;
    private static int meterValue;
    private static int meterMax;
    private static int iconX;
    private static int iconY;
    private static int iconFrame;
    private static int iconTimer;
    private static int badgeX;
    private static int badgeY;
    private static int badgeValue;
    private static int primaryColor;
    private static int secondaryColor;
    private static int borderColor;
    private static int shadowColor;
    private static int textColor;
    private static int highlightX;
    private static int highlightY;
    private static boolean urlPending;
    private static String gameUrl;
    private static String freeContentUrl;
    private static boolean linkAvailable;
    private static int linkIndex;
    private static String linkTitle;
    private static String linkText;
    private static boolean linkOpened;
    private static int linkX;
    private static int linkY;
    private static int linkTimer;

    static {
        // Quarter sine wave (0..pi/2) scaled by 65536, generated by a rotating oscillator.
        long sine = 0L;
        // The values are fixed point with 24 fraction bits, so 16777216 is 1.0. The oscillator
        // starts at angle 0, with cosine 1 and sine 0.
        long cosine = 16777216L;
        long damping = 1263L;
        long step = 205882L;
        // 205882 / 2^24 is about 0.01227 radians, close to pi/256, so 128 rotations end near a
        // quarter turn. sineTable[k] then holds about sin(k * pi / 256) * 65536, and sineTable[0]
        // stays 0.
        for (int i = 0; i < 128; i++) {
            // The sine update must use the cosine from before this step. Using the already-updated
            // cosine would change every later entry in the table.
            long previousCosine = cosine;
            cosine -= (damping * cosine >> 24) + (step * sine >> 24);
            sine += (step * previousCosine >> 24) - (damping * sine >> 24);
            // Shifting right by 8 turns 24 fraction bits into the 16 the table uses, where 65536
            // is 1.0.
            sineTable[i + 1] = (int) (sine >> 8);
        }
        seedPair = new int[2];
        screenBytes = new byte[31104];
        hidden = false;
        imageData = new byte[171][];
        fontData = new byte[6][];
        fonts = new Font[6];
        currentFont = -1;
        currentColor = 0;
        currentStyle = -1;
        inputQueue = new byte[64];
        inputTypes = new byte[64];
        inputTimes = new byte[64];
        char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        // Each code is the character code of the keyChars entry at the same index, for example '*'
        // is 42 and '#' is 35.
        int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        screenPixels = new int[31104];
        // This is 0xFF00FF.
        transparentColor = 16711935;
        actors = new Actor[5];
        actorFrames = new short[20];
        threads = new Thread[5];
        threadNames = new String[5];
        loadProgress = 0;
        itemData = new byte[118][9];
        itemValues = new int[118];
        gameTimer = new ElapsedTimer(null);
        timerTicks = 0;
        timerMark = -1;
        scoreDigits = new int[6];
        scoreTable = new int[16];
        bestTime = Integer.MAX_VALUE;
        playerDead = false;
        playerAngle = -128;
        itemStates = new int[118];
        firstRun = true;
        tutorialShown = false;
        tutorialActive = false;
        tutorialStep = 0;
        objectTypes = new byte[75];
        objectStates = new byte[75];
        objectX = new int[75];
        objectY = new int[75];
        objectVx = new int[75];
        objectVy = new int[75];
        objectWidth = new int[75];
        objectHeight = new int[75];
        objectTimer = new int[75];
        objectFrame = new int[75];
        textBuffer = new StringBuffer(1000);
        demoCounter = 0;
        boardLayouts = new byte[6][49];
        int size = 16;
        // 16 << 12 is 65536, and the right shift halves it to 32768.
        fallSpeed = 16 << 12 >> 1;
        levelTargets = new byte[]{12, 12, 12, 12, 16, 12, 10, 12, 2};
        levelLimits = new byte[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        swapping = false;
        cellX = new int[49];
        cellY = new int[49];
        effectActive = new boolean[28];
        effectType = new byte[28];
        effectX = new byte[28];
        effectY = new byte[28];
        effectFrame = new byte[28];
        highlightColor = 65280;
        confirmExit = false;
        totalServed = 0;
        totalMissed = 0;
        totalCombos = 0;
        totalTips = 0;
        statsShown = false;
        dishType = new byte[50];
        dishState = new byte[50];
        dishX = new byte[50];
        dishY = new byte[50];
        dishTimer = new byte[50];
        dishValue = new int[50];
        dishDelay = new int[50];
        slotCount = 3;
        slotTimers = new int[3];
        slotContents = new int[3][7];
        slotReady = new boolean[3];
        invincible = false;
        levelTimer = new ElapsedTimer(gameTimer);
        timeBonusGiven = false;
        perfectLevel = false;
        failCount = 0;
        retryCount = 0;
        rushMode = false;
        rushStarted = false;
        rushEnded = false;
        rushBonus = false;
        tutorialHintShown = false;
        tutorialDone = false;
        tutorialSequence = new int[]{3, 1, 4, 1, 3, 5, 1, 5, 1, 6, 1, 4, 5, 1, 6};
        hintVisible = false;
        hintBlink = false;
        pauseMenuOpen = false;
        exitConfirmed = false;
        lastSoftKey = -1;
        lastSoftKeyRight = -1;
        gridColumns = 6;
        // (124 - 6 * 19) / 2 = 5, the margin that centres six 19-wide columns in 124.
        gridMargin = (124 - gridColumns * 19) / 2;
        gridRows = 8;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        scrollTargetX = 0;
        scrollTargetY = 0;
        starType = new byte[12];
        starX = new int[12];
        starY = new int[12];
        volumeLevel = clamp(5, 1, 99);
        popupWidth = 140;
        softKeyLabels = new String[2];
        softKeyX = new int[2];
        softKeyY = new int[2];
        softKeyPressed = new boolean[2];
        splashDone = false;
        primaryColor = 2450563;
        secondaryColor = 7782605;
    }

    private static void handleCommand(String command) {
        if (command.equals("la")) {
            // Setting -1 clears the selection.
            selectedIndex = -1;
            return;
        }
        if (command.equals("gd")) {
            handleGdCommand();
            return;
        }
        // The result of this comparison is discarded, so "susigf" has no effect, just like any
        // unrecognised command. A null command throws NullPointerException at the first equals.
        command.equals("susigf");
    }

    private void startUp() {
        // initialized is set just before the test, so the branch below always runs and
        // digitBoxWidth is always computed.
        initialized = true;
        bottomY = 147;
        if (initialized) {
            // The box width is the width of two digits in font 1 plus 9 and 3 of fixed padding.
            // Example: if "00" measures 10, the box is 22 wide.
            digitBoxWidth = 9 + textWidth(1, (Object) "00") + 3;
        }
        String cheatsValue;
        // Only the exact text TRUE, after trimming, turns this on. A missing property or any other
        // spelling, lowercase included, leaves it off.
        cheatsEnabled = (cheatsValue = readAppProperty("Enable-Cheats")) != null && "TRUE".equals(cheatsValue.trim());
        String demoValue;
        // The same exact-TRUE rule as for Enable-Cheats applies here.
        demoMode = (demoValue = readAppProperty("Demo-Mode")) != null && "TRUE".equals(demoValue.trim());
        demoGameUrl = readAppProperty("Demo-Mode-Game-Url");
        initResources();
        initState();
        setupCells(false, false, false);
        objectOrder = new int[128];
        pieceType = new byte[64];
        pieceState = new byte[64];
        pieceX = new byte[64];
        pieceY = new byte[64];
        pieceActive = new boolean[64];
        pieceFrame = new byte[64];
        pieceTimer = new byte[64];
        pieceColor = new byte[64];
        // Each frame sequence holds frame indices, one entry per step; repeating an index holds
        // that frame for longer, as in blinkFrames.
        idleFrames = new byte[]{0, 1, 0, 2, 1, 0, 1, 0, 1};
        walkFrames = new byte[]{12, 13, 14, 15, 16, 11};
        blinkFrames = new byte[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4};
        turnLeftFrames = new byte[]{7, 6, 5};
        turnRightFrames = new byte[]{5, 6, 7};
        pickFrames = new byte[]{8};
        dropFrames = new byte[]{9};
        serveFrames = new byte[]{10};
        celebrateFrames = new byte[]{25, 26, 27, 28, 29, 30, 31, 30, 31, 30, 31, 30, 31, 30};
        failFrames = new byte[]{32, 32};
        runFrames = new byte[]{17, 18, 19, 20, 21, 22, 23, 24};
        cheerFrames = new byte[]{25, 25, 32, 25, 32, 25, 32};
        // rankThresholds and rankValues are parallel arrays of 22 entries each. An index used in
        // one must be valid in the other, so edit both together.
        rankThresholds = new int[]{512, 187, 152, 94, 126, 71, 63, 55, 48, 39, 33, 25, 21, 16, 13, 9, 7, 5, 0, -99, -99, -99};
        rankValues = new int[]{1, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 18, 3, 3, 3};
    }

    // Unpacks a rectangle made by packRect and pushes it relative to the current origin.
    static final void pushPacked(long packed, int offX, int offY) {
        int height = (int) packed & 0xffff;
        int width = (int) (packed >> 16) & 0xffff;
        // The packed position is absolute, so subtracting the current origin turns it into a shift
        // relative to the enclosing frame. Example: with origin (10, 20), packed x 30 and y 50
        // give dx 20 and dy 30.
        int dy = ((int) (packed >> 32) & 0xffff) - originY;
        int dx = ((int) (packed >> 48) & 0xffff) - originX;
        // offX and offY move only the drawing translation, while the origin advances by dx, dy
        // alone. Rectangles packed for nested frames therefore stay aligned whatever offset an
        // outer frame used.
        pushState(dx + offX, dy + offY, width, height, dx, dy);
    }

    /**
     * The translation and the origin shift are the same here, so the origin moves by exactly the
     * amount drawing is moved.
     */
    private static void pushStateAt(int x, int y, int width, int height) {
        pushState(x, y, width, height, x, y);
    }

    static final void popState() {
        // Each frame takes six ints, pushed as x, y, dx, dy, width, height. Stepping back 2 skips
        // this frame's width and height so that dy, dx, y and x can be popped in reverse push
        // order.
        clipStackTop -= 2;
        int dy = clipStack[--clipStackTop];
        int dx = clipStack[--clipStackTop];
        int y = clipStack[--clipStackTop];
        int x = clipStack[--clipStackTop];
        // The parent frame's height and width are read at top-1 and top-2 without popping them. A
        // pop therefore needs another frame below it; popping the only frame reads index -1 and
        // throws ArrayIndexOutOfBoundsException.
        int height = clipHeight = clipStack[clipStackTop - 1];
        int width = clipWidth = clipStack[clipStackTop - 2];
        // This undoes pushState's translate and sets the clip to the parent frame's full width and
        // height. Any clip change made inside the frame does not outlast it.
        graphics.translate(-x, -y);
        setClipRect(graphics, 0, 0, width, height);
        originX -= dx;
        originY -= dy;
    }

    /**
     * Fills the current clip area with the given color.
     */
    private static void fillWithColor(int color) {
        graphics.setColor(color);
        // Drawing starts at 0, 0 because pushState has already translated to the frame, so this
        // fills exactly the current frame.
        fillRectSafe(graphics, 0, 0, clipWidth, clipHeight);
    }

    /**
     * The third argument is ignored. Null text draws nothing and returns 0. Otherwise the text is
     * drawn at the centre of the current frame with anchor 3.
     */
    private static int drawTextCentered(int font, String text, int unused) {
        if (text == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        return drawText(font, text, x + (clipWidth >> 1), y + (clipHeight >> 1), 3);
    }

    // Packs x, y, width and height into one long, 16 bits each.
    private static long packRect(int x, int y, int width, int height) {
        // On unpacking, every field is read back as an unsigned 16-bit value, so x and y must lie
        // in 0..65535 to round-trip. Width and height are shifted as int before widening, so they
        // must stay in 0..32767; a negative value would set the upper bits. Example: packRect(3,
        // 5, 10, 20) is 0x0003_0005_000A_0014.
        return (long) x << 48 | (long) y << 32 | width << 16 | height;
    }

    /**
     * This reads the field exactly as packRect and pushPacked lay it out, as an unsigned 16-bit
     * value.
     */
    static final int unpackWidth(long packed) {
        return (int) (packed >> 16) & 0xffff;
    }

    static final int unpackHeight(long packed) {
        return (int) packed & 0xffff;
    }

    // Saves the frame on the clip stack, then translates and clips the graphics to it.
    private static final void pushState(int x, int y, int width, int height,
                                       int dx, int dy) {
        // The translation (x, y) and the origin shift (dx, dy) are stored separately because
        // pushPacked adds an offset to the translation only. popState reverses each one from these
        // saved values.
        clipStack[clipStackTop++] = x;
        clipStack[clipStackTop++] = y;
        clipStack[clipStackTop++] = dx;
        clipStack[clipStackTop++] = dy;
        clipStack[clipStackTop++] = width; clipWidth = width;
        clipStack[clipStackTop++] = height; clipHeight = height;
        graphics.translate(x, y);
        clipRect(graphics, 0, 0, width, height);
        // originX and originY add up the dx, dy of every open frame. This gives the absolute
        // position that pushPacked subtracts from packed rectangles.
        originX += dx;
        originY += dy;
    }

    private static void startEffect(int index, int arg, int volume) {
        // Only a loaded track with loopMode 1 queues an event. A null slot or any other loop mode
        // does nothing, and arg is never used.
        int looping = ((tracks[index] != null) && tracks[index].loopMode == 1) ? 1 : 0;

        if (looping != 0) {
            addEvent(2, index, 100, volume);
        }
    }

    private static void playSoundChannel(int volume) {
        addEvent(5, 63, 0, volume);
    }

    private static void resetSoundChannel() {
        addEvent(7, 63, 0, 0);
    }

    private static void setSoundFlag(int value) {
        int oldValue = channelVolume[1];

        // An unchanged level returns at once and leaves volumeChanged untouched.
        if (oldValue == value) {
            return;
        }

        // When dropping to 0, channel 1 is disabled first and only then is 0 recorded.
        if ((value == 0) && (oldValue != 0)) {
            setChannelEnabled(false, 1);
            channelVolume[1] = value;
        } else if ((value != 0) && (oldValue == 0)) {
            // When rising from 0, the new level goes to pendingVolume and channelVolume stays 0
            // here. The channel is then enabled with that level still waiting to be applied.
            pendingVolume[1] = value;
            setChannelEnabled(true, 1);
        } else {
            // Moving between two non-zero levels keeps the channel enabled and only flags the
            // change through volumeChanged.
            volumeChanged[1] = true;
            channelVolume[1] = value;
        }
    }

    /**
     * This reports whether channel 1 is enabled, not its volume. It starts true, from
     * channelEnabled's initial values.
     */
    static final boolean isSoundOn() {
        return channelEnabled[1];
    }
}
