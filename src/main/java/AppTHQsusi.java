import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet whose game state lives in static fields, shared between the MIDlet lifecycle callbacks and
 * the Runnable thread. Room, sprite and view coordinates are fixed point with 12 fraction bits, so
 * one pixel is 4096 units (x << 12 converts pixels, x >> 12 converts back). paintFrame draws one
 * frame per call and holds paintLock for the whole call. Several drawing routines use fixed 176 by
 * 208 coordinates rather than screenWidth and screenHeight. The incremental loader's state and the
 * asset references that it keeps or drops for each screen live here too.
 */
public class AppTHQsusi extends MIDlet implements Runnable {
    private static boolean initialized = false;
    static int frameRate = 60;
    private static GameCanvas canvas;
    private static Display display;
    private static AppTHQsusi instance;
    private static Object lock = new Object();
    private static int resourceSize;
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
    private static boolean[] volumeChanged = new boolean[3];
    private static int[] channelTrack = {-1, -1, -1};
    private static String[] texts = new String[514];
    private static final int[] textOffsets = new int[514];
    private static String languageCode;
    private static int[] sineTable = new int[129];
    private static int[] seedPair;
    private static byte[] screenBytes;
    private static DataInputStream dataInput;
    private static int readPosition;
    private static int readLength;
    private static int readIndex;
    private static int readLimit;
    private static int[] readOffsets;
    private static boolean keyRepeated;
    private static boolean loadEventsDone;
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
    private static short[] actorFrames;
    private static char inputChar;
    private static int cursorX;
    private static int cursorY;
    private static int cursorBlink;
    private static int scrollX;
    static int scrollY;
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
    static int[] objectX;
    static int[] objectY;
    static int[] objectVx;
    static int[] objectVy;
    static int[] objectWidth;
    static int[] objectHeight;
    static int[] objectTimer;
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
    private static int triangleKeyColor;
    private static int localeCount;
    private static int listItemCount;
    private static int selectedCell;
    private static int hoverCell;
    private static int trainingLevelIndex;
    private static int comboTimer;
    private static int matchCount;
    private static byte[] cellColors;
    private static byte[] cellStates;
    private static byte[] cellOffsets;
    private static byte[] cellMarks;
    private static int fallSpeed;
    private static byte[] levelLimits;
    private static boolean levelComplete;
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
    static int gameState;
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
    static int effectIndex;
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
    static int spriteFrame;
    private static int spriteWidth;
    private static int spriteHeight;
    private static int spriteAnchor;
    private static int spriteTimer;
    private static int animIndex;
    static int animFrame;
    private static int itemTotal;
    private static int animSpeed;
    private static int animLoop;
    private static int targetX;
    static int targetY;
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
    static int lockedItemBits;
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
    static int resultRevealStep;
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
    private static int opponentPool;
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
    private static int savedRandomCounter;
    private static int entrySequence;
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
    private static int panelIconFrame;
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
    private static byte[] byteBuffer;
    private static int frameTick;
    protected static Graphics screenGraphics;
    private static int displayWidth;
    private static int displayHeight;
    private static int[] tmpInts = new int[72];
    private static boolean soundsInitialized;
    private static boolean soundsLoaded;
    private static int[] savedVolume = {0, 3, 0};
    private static boolean[] channelPlaying = new boolean[3];
    private static String[] strings = new String[514];
    private static final int[] stringOffsets = new int[514];
    private static String checkReport;
    private static int[] loadProgress;
    private static DataInputStream resourceStream;
    private static int savedStringContext;
    private static int loadIndex;
    private static int streamPos;
    private static byte[][] byteTables;
    private static short[][] shortTables;
    private static String languageSuffix;
    static int currentLevel;
    private static int bufferSize;

    //--- Data ---
    private static DataInputStream dataStream;
    private static int loadStateId;
    private static int jCounter;
    private static int imageLoadIndex;
    private static boolean stringsLoaded;
    private static boolean loaded;
    private static byte[][] spriteRecords;
    private static byte[][] imageRecords;
    private static byte[][] colors;
    private static byte[][] paletteAlphaTables;
    private static byte[] imageFlags;
    private static int imageRecordCount;
    private static short[][] glyphRanges;
    private static int scale;
    private static int cameraZ;
    private static int walkTargetX;
    private static Image overlayImage5;
    private static Image backgroundImage2;
    private static Image overlayImage10;
    private static Image backgroundImage3;
    private static Image backgroundImage4;
    private static Image fgImage;
    private static Image bulletImage;
    private static Image enemyImage;
    private static Image heroImage;
    private static Image itemImage;
    private static Image hudImage;
    private static Image digitImage;
    private static Image backImage;
    private static Image coinImage;
    private static Image doorImage;
    private static Image keyImage;
    private static Image overlayImage27;
    private static Image overlayImage28;
    private static Image gemImage;
    private static Image flagImage;
    private static Image overlayImage31;
   protected static int screenHeight;
   private static byte[] dataBlob = new byte[176 * 208];
   private static boolean hasPrevImage;
   private static byte[] cacheBytes;
   private static int imageWidth;
   private static int imageHeight;
   private static boolean pixelsCached;
   private static byte[][] accentGlyphs;
   private static byte[][] fontDescriptors;
   private static char[] charBuffer;
   private static int cheatCodeBuffer;

    /**
     * Synchronization object
     */
    private static Object keyLock = new Object();
    private static byte[] testData;
    protected static int sharedValue;
    private static int statusValue;
    private static final int[] workBuffer = new int[514];
    private static String currentText;
    private static int[] lookupTable = new int[129];
    private static int stepValue;
    private static int levelValue;
    private static long timestamp;
    private static boolean activeFlag;
    private static byte[][] rawBlocks;
    private static byte[][] blockData;
    private static int tempValue;
    private static int extraValue;
    private static byte[][] charIndexData;
    private static short[][] charRanges;
    private static byte[][] glyphWidths;
    private static short[][] glyphWidthRanges;
    private static String currentBundle;
    private static int pageIndex;
    private static int keyPressTime;
    private static int keyReleaseTime;
    private static String gameId;
    private static int savedLanguageIndex;
    private static int depth;
    private static int frameIndex;
    private static int totalCount;
    private static volatile int threadState;
    private static int[] screenSelections = new int[118];
    private static int currentScreen;
    private static int listCellCount;
    private static boolean optionFlag;
    private static boolean updateFlag;
    private static byte[] extraBytes;
    private static int ownedItemBits;
    private static byte[] challengeCounts;
    private static byte[] saveBytes;
    private static int currentPowerLevel;
    private static int atPosition;
    private static int moneyBonusLevel;
    private static boolean gameLoaded;
    private static boolean playerTurn;
    private static int playerPool;
    private static int playerTurnsLeft;
    private static int opponentTurnsLeft;
    private static int currentState;
    private static int previousBoardState;
    private static int selectedX;
    private static int selectedY;
    private static int auxIndex;
    static boolean[] boothsWon;
    private static int openedBoothOpponent;
    private static int openedBooth;
    private static int checksumSeed;
    private static int auxCount;
    private static int unitCount;
    private static int entryCount;
    private static int[] unitRecipes;
    private static int lockedCardBits;
    private static int ownedCardBits;
    private static boolean cheatsApplied;
    private static boolean cheatFlag;
    private static int selection;
    static int gameMode;
    static int storyChapter;
    private static boolean musicOn2;
    private static boolean autoPlay2;
    private static boolean hintsOn;
    private static int pendingTutorialChapter;
    private static int wonBoothUnlockStage;
    private static boolean cheatA;
    private static boolean showChallengeHeader;
    private static boolean cheatC;
    private static boolean cheatD;
    private static int playerMoney;
    private static int playerPoints;
    private static int playerLevel;
    private static int coinsD;
    private static boolean dirtyFlag2;
    private static boolean resumedDuringLoading;
    private static Image cachedImage;
    protected static int screenHeightMaybe;
    private static int musicVolume;
    private static int defaultFont;
    private static int[] transState;
    private static byte[] saveBuffer;
    private static int outIdx;
    private static int prevKeyFireCode;
    private static int retrace;
    private static int[] inputState;
    private static byte[][] spriteTable;
    private static byte[][] animTable;
    private static Image[] imgSlot;
    private static byte[] keySlot;
    private static int moveDirXError;
    private static int firstItemSlotPosX;
    private static short[][] playerS1;
    private static short[][] playerS2;
    private static Font[] fontA;
    private static char[] fontOrder;
    private static String levelCode;
    private static int musicStateMask;
    private static int enemyXSpeed;
    private static byte[][] tableData;
    private static byte[][] tableColumnWidths;
    private static short[] tableRowCounts;
    private static int[] rgbBuffer;
    private static int languageIndex;
    private static int clipX;
    private static int clipY;
    private static final Screen[] screens;
    private static short[] lineBreaks;
    private static char peekedChar;
    private static int maxLineWidth;
    private static String[] stringTable;
    private static int challengeCount;
    private static int savedTurn;
    private static int savedLevel;
    private static int savedScore;
    private static int bestScore;
    private static int savedRound;
    private static boolean settingsFlag;
    private static int savedBonus;
  /**
   * Target frame length in milliseconds for the loop in slot 4.
   */
  static int frameDelay = 60;

  private static int auxValue;

  static int frameCount;


  private static int eventCount;

  private static boolean playbackPaused;

  private static boolean sfxDone;

  private static boolean reloadRequested;

  private static long energy;



  // Alignment tag of the current line: 'l', 'c', 'i' or '\0'
  private static char alignMode;


  private static int itemIndex;

  private static int groupIndex;

  private static int fallTimer;

  private static int bonusCount;

  private static int itemCategory;

  static int frameLoopTicks;

  private static volatile boolean running;


  private static int[] listCells;

  private static boolean goFading;

  private static boolean menuVisible;

  private static int vSpeed;

  private static int hSpeed;

  private static int[] rowWidths;
    private static Object paintLock = new Object();
    /**
     * Time at which the test overlay was triggered. A value of 0 means it is off.
     */
    private static int testShownAt;
    protected static int screenWidth;
    private static int pendingScreen;
    private static int previousScreen;
    private static int screenStartTime;
    private static boolean interrupted;
    private static byte[][] dataBlocks;
    private static String errorMessage;
    private static int errorFont;
    private static int errorScroll;
    /**
     * Bit masks with one bit per key for 64 keys. The byte arrays below hold the same states per
     * key.
     */
    private static long keysHeld;
    private static long keysPressed;
    private static long keysReleased;
    private static byte[] keyDown = new byte[64];
    private static byte[] keyPressed = new byte[64];
    private static byte[] keyReleased = new byte[64];
    private static int musicTrack;
    private static int lastKeyCode;
    private static int repeatCount;
    private static int scrollPosition;
    private static int highlightIndex;
    private static int transactionType;
    private static int firstChoice;
    private static int secondChoice;
    private static Image[] splashImages;
    private static int splashIndex;
    private static int splashStartTime;
    private static volatile boolean threadActive;
    private static int lastPaintTime;
    private static boolean forceRedraw;
    private static boolean fullRedrawRequested;
    private static boolean fullRedraw;
    private static Screen popup;
    private static int transitionStep;
    private static boolean screenFlagsApplied;
    private static boolean trackStarted;
    private static boolean firstFramePainted;
    private static int selectedSlot;
    private static boolean autoAdvance;
    private static byte[] saveData;
    private static int[] sellPrices;
    private static int[] buyPrices;
    private static boolean advancePending;
    private static byte[][] levelData;
    private static boolean backgroundDirty;
    private static byte[] itemStats;
    private static byte[] categoryLimits;
    private static int backgroundFrame;
    private static int categoryIndex = -1;
    private static int categoryCount;
    private static int titleStringId;
    private static int gameViewMode;
    private static int rewardCount;
    private static int tutorialPhase;
    private static boolean showContinueHint;
    private static int messageStringId;
    private static int noticeStartTime;
    private static int[][] itemGridData;
    private static boolean secondaryMode;
    private static int loadingStyle;
    private static boolean darkLoading;
    private static boolean clearLoadingBackground;
    private static int shownFirstChoice;
    private static String firstChoiceText;
    private static int shownSecondChoice;
    private static String secondChoiceText;
    private static int lastHighlightIndex;
    /**
     * Reveal stage of the result screen: 1 starts it, 2 to 5 ramp the rewards, and 9 and above
     * allow the hint.
     */
    private static int revealStep;
    private static int nextRevealTime;
    private static int revealStartTime;
    private static int selectedItem;
    private static String infoTitle;
    private static String secondaryInfoTitle;

	private static int coins;

	private static boolean loadStarted;

	private static int cursorRow;

	private static int fixedCount;

	private static byte[][] bitmapMasks;

	// 1 while running, 2 while paused.
	private static volatile int loopPhase;

	private static byte[][] screenCellBits;

	private static int pendingKey;

	private static int screenEnterTime;

	private static int deadline;

	private static Screen currentMenu;


	private static boolean switchingScreen;

	private static int[] backLinks;

	private static byte[] cellTypes;

	static int[] cellScores;

	private static int[] savedSpriteY;

	private static int[] spriteDrawOrder;

	private static String saveStoreName;

	private static byte[] challengeValues;


	private static int wonCardIndex = -1;

	private static int wonItemIndex = -1;

	private static int stateReadyTime;

	private static int dirX;

	private static int clearedTileCount;

	private static String infoText;

	private static int listScroll;

	private static byte[] visibleIndices;

	private static String firstItemName;

	private static int firstItemState;

	private static String secondItemName;

	private static int secondItemState;
    protected static int screenMode;
    private static int keyRepeat;
    private static int screenTimer;
    private static boolean pauseRequested;
    private static boolean menuChanged;
    private static int menuTop;
    private static int menuHeight;
    private static int keyCode;
    private static long pausedTime;
    private static long lastFrameTime;
    private static byte[] settingsData;
    private static int framesPerSecond;
    private static String titleText;
    private static int confirmTarget;
    private static String messageText;
    private static int fontHeight;
    private static int fontWidth;
    private static int lineHeight;
    private static char lastKeyChar;
    private static int cardShadeColor;
    private static int textHeight;
    private static int softKeyLeft;
    private static int selectedCategory;
    private static int softKeyRight;
    private static int scrollOffset;
    private static int scrollMax;
    private static Image[] menuImages;
    private static int imageCount;
    static int displayState;
    private static int nextAction;
    private static int bannerTimer;
    private static int bannerIndex;
    private static boolean bannerVisible;
    private static boolean flashOn;
    private static boolean trackMatches;
    private static int boardMode;
    private static byte[] spriteStates;
    private static int[] spriteTimers;
    /**
     * Sprite positions and targets are fixed point with 12 fraction bits. A slot whose cellTypes
     * entry is -1 is free, and position shifts skip it.
     */
    static int[] spriteX;
    static int[] spriteY;
    static int[] spriteTargetX;
    static int[] spriteTargetY;
    private static int[] spriteSpeedX;
    private static int[] spriteSpeedY;
    private static int[] spriteDelays;
    private static boolean[] spriteVisible;
    private static boolean[] spriteFlipped;
    private static boolean[] spriteMatched;
    private static int spriteCount;
    private static int spriteFirst;
    private static int spriteLast;
    private static int[] animDelays;
    private static int animCount;
    private static boolean matchTracked;
    private static boolean levelLocked;
    private static int statusTimer;
    private static boolean bonusesEnabled;
    private static boolean hintActive;
    private static int pendingMessage;
    private static int tutorialTimer;
    private static int pendingPopup;
    private static int itemCount;
    private static int itemSelection;
    private static int itemScroll;
    /**
     * A value of -1 means the level has no recorded move count yet. Values are stored as bytes, so
     * a count above 127 wraps to a negative number.
     */
    private static byte[] levelStars;
    private static int levelCount;
    private static byte[] levelFlags;
    private static boolean blastActive;
    private static int blastTimer;
    private static int blastFrame;
    private static int unlockStage;
    private static int menuState;
    private static int moveCount;
    private static boolean shopOpen;
    private static boolean selectingBonus;
    private static boolean resultPending;
    private static boolean resultShown;
    private static int selectionTime;
    private static int turnTime;
    private static int turnCount;
    private static int enemyPlan;
    private static int attackPower;
    private static int defensePower;
    private static int bonusScore;
    private static int comboScore;
    private static int chainScore;
    private static int timeScore;
    private static int totalScore;
    private static int lastScore;
    private static int earnedReward;
    private static int levelPenalty;
    private static int selectedBonus;
    private static int runCount;
    /**
     * These are parallel arrays describing matched runs. Only indices below runCount are valid.
     * Each run starts at (runX, runY), spans runLength cells, and goes right when
     * runHorizontal is set, otherwise down.
     */
    private static boolean[] runHorizontal;
    private static int heldTile;
    private static boolean introPending;
    private static boolean introShown;
    private static boolean newRecord;
    private static int blastColor;
    static boolean clawActive;
    private static boolean canLeave;
    private static boolean prizeMenuPending;
    private static boolean unlockAnnounced;
    private static boolean exitHintShown;
    private static int walkPhase;
    private static int walkPhaseTime;
    private static boolean phaseStarted;
    private static int cameraX;
    private static int horizonColor;
    private static int walkMinX;
    private static int walkMaxX;
    private static int sideMarginWidth;
    private static int roomHeight;
    private static int roomNameId;
    private static int boothWidth;
    private static int roomLeft;
    private static int boothsWidth;
    private static int totalWidth;
    private static int sixthWidth;
    private static int quarterWidth;
    private static int halfWidth;
    private static int floorOffset;
    private static int parallaxFar;
    private static int parallaxMid;
    private static int parallaxNear;
    private static int defaultUnlockStage = 1;
    private static int boothCount;
    private static byte[] boothTypes;
    /**
     * Case 12 clears the first 64 entries, so this array needs at least 64 of them.
     */
    static boolean[] visitedFlags;
    private static byte inputMode;
    private static int viewTargetX;
    private static int viewSpeedX;
    static int viewSpeedY;
    static int scrollBaseY;
    static int scrollStartY;
    private static int viewTargetY;
    private static int floorShift;
    static int clawBottom;
    private static int entryX;
    private static int hoveredBooth;
    private static int roomTimer;
    private static int playerBooth;
    private static int activeState;
    private static int indexTable[];
    private static int textStart;
    private static int textEnd;
    private static long startTime;
    private static long lastTime;
    static int tickCount;
    private static int tickLimit;
    private static String localeList;
    private static int savedValue;
    private static int lineWidth;
    private static int pendingCount;
    private static int keySlotCells[] = {-128, -128, -128, -128, -128, -128};
    private static boolean suspended;
    private static boolean selectionFrozen;
    private static int lastSlot;
    private static boolean needsInit = true;
    private static boolean compactFlag;
    private static boolean useDrawOrder;
    private static int colorIndex;
    private static int entryStartTimes[];
    private static int entrySequenceNumbers[];
    private static int blinkTimers[];
    private static int colBuffer[];
    private static boolean slotActive[];
    private static boolean dirtyFlags[];
    private static boolean cellRevealed[];
    private static int randomCounter;
    private static int spriteSortKeys[];
    private static int activeCount;
    private static boolean dirty2;
    private static boolean lostFlag;
    private static boolean unitCardsShown;
    private static boolean rightLabelShown;
    private static boolean leftLabelShown;
    private static int leftLabelValue;
    private static int rightLabelValue;
    private static boolean menuSuppressed;
    private static boolean keyLocked;
    private static int opponentIndex;
    private static boolean blocked;
    static boolean busy;
    private static int screenBase;
    private static int leftPanelX;
    private static int stripSprite = -1;
    private static int themeSize;
    private static byte columnSprites[];
    static int pendingMode;
    private static int roomSkyTopColor;
    private static int roomSkyBottomColor;
    private static int roomUpperBandColor;
    private static int roomLowerBandColor;
    static int baseX;
    private static boolean shopMode;
    private static int menuPhase;
    private static int roomLocation;
    private static boolean continueAvailable;
    private static boolean boardWon;
    private static boolean counterShown;
    private static boolean animating;
    private static boolean progressUnlocked;
    private static boolean skipIdleCheck;
    private static boolean balanceChanged;
    private static int saveResult;
    private static int pageCount;
    static int rowHeight;
    private static int boardIntroProgress;
    private static int rayAngle;
    private static int shakeLevel;
    private static int shakeTime;
    private static boolean optionAvailable;
 //graphics buffer
   protected static int time;
   private static int cellWidthStd;
   private static int cellHeightStd;
   private static int colIndex;
   private static boolean isScrolling;
   private static byte[] cellFlags;
  private static int gameTick;
  protected static int displayMode;
  private static int scrollPos;
  private static byte[][] tileData;
  private static int soundVolume;
  private static int viewMode;
  private static byte[][] stageData;
  private static int[] scoreList;
  private static int canvasWidth;
  private static int canvasHeight;
  private static int marginX;
  private static int marginY;
  private static int bannerX;
  private static int bannerY;
  private static volatile int runState;
  private static boolean soundEnabled;
  private static boolean vibraEnabled;
  private static int[] highScores;
  private static boolean musicEnabled;
  private static int[] menuItems;
  private static boolean[] keyFlags;
  private static boolean showBonusRemaining;
  private static boolean showPowerRemaining;
  private static boolean bFlag;
  private static boolean cFlagTwo;
  private static boolean tutorialInputAllowed;
  private static int cashBalance;
  private static int tutorialStepStart;
  private static int scriptedSequence;
  private static int sequenceStep;
  private static int freeSlots;
  private static int usedSlots;
  private static byte[] levelResults;
  private static byte[] challengeStages;
  private static byte[] startValues;
  private static boolean bossActive;
  private static int velocityX;
  private static int opponentMultiplier;
  private static int currentStart;
  private static int targetStart;
  private static int startingTutorialChapter;
  private static int selectedLevel;
  private static int tutorialChapter;
  private static int challengeIndex;
  private static int messageOwner;
  private static boolean resumingSavedBoard;
  private static boolean dragging;
  private static boolean flagJ;
  private static boolean flagK;
  private static boolean flagL;
  private static int flashStart;
  private static int slideStart;
  private static int counterG;
  private static int slideOffset;
  private static int playerPoolCap;
  private static int opponentPoolCap;
  private static int playerStartPoolCap;
  private static int opponentStartPoolCap;
  private static int requirementCount;
  private static int opponentLevel;
  private static int slotRingAngle;
  private static int slotRingTargetAngle;
  private static int scaledSpeed;
  private static int dirY;
  private static int cursorIndex;
  private static int[] gridBackup;
  private static int grabbedSprite;
  private static byte[] runX;
  private static byte[] runY;
  private static byte[] runLength;
  private static byte[] runType;
  private static boolean easyMode;
  private static boolean boardOver;
  static boolean[] unlockFlags;
  private static int pendingMoves;
  private static boolean gridDirty;
  private static int candidateCount;
  private static byte[] levelPenalties;
  private static int optionCount;
  private static int optionMask;
  private static int optionDefaults;
  private static boolean roundFinished;
  private static int curEdit;
  private static int playMode;
  static int pendingPoints;
  private static boolean comboActive;
  private static boolean levelWon;
  private static int streak;
  private static boolean tutorialStarted;
  private static boolean secretFound;
  private static boolean bonusRemainingAllowed;
  private static int easyOpponentLevel;
  private static int totalMoves;
  private static boolean easyUnlocked;
  private static Image overlayImage;
  private static int centerX;
  private static int centerY;
  private static int horizon;
  private static int displayX;
  private static int displayY;
  private static int targetDisplayX;
  private static int targetDisplayY;
  private static int playerMeterFlash;
  private static int opponentMeterFlash;
  private static int cameraYaw;
  private static int cameraPitchShown;
  private static boolean meshReady;
  private static int cellWidth;
  private static int cellHeight;
  private static int gridLeft;
  private static int gridTop;
  private static int gridDepth;
  private static int drawX;
  private static int drawY;
  private static boolean markerMoving;
    private static int loopCounter;
    private static int cursorOffsetY;
    private static int secondaryTimer;
    private static byte[][] bitmapPlanes;
    private static int[] levelValues;
    private static int barLength;
    private static byte[] objectKind;
    static int[] objectDy;
    private static int[] objectAge;
    private static boolean actionChanged;
    private static byte[] unlockingOpponents;
    private static byte[] probabilities;
    private static byte[] bonusTable;
    private static int powerLevel;
    private static int powerRemaining;
    private static int bonusRemaining;
    private static boolean transitionActive;
    private static boolean transitionSuspended;
    private static int turnStartTime;
    private static int opponentStat;
    private static int baseBonusGain;
    private static int basePointsGain;
    private static int bonusGain;
    private static int lastGain;
    /**
     * The grid has 49 cells indexed by row * 7 + col. Each cell holds its type in the low byte and
     * its tag in the next byte.
     */
    private static int[] grid;
    private static boolean playerLevelRaised;
    private static byte modeByte;
    private static byte[] candX;
    private static byte[] candY;
    private static int cardCount;
    private static boolean[] newlyPlacedUnits;
    private static int roundProgress;
    private static boolean specialTilesEnabled;
    private static int gainTotal;
    private static int playerStat;
    private static Image alternateBackground;
    private static int messageDeadline;
    private static int nextActionArg;
	private static int menuSize;
	private static char[] textChars;
	private static int textLength;
	private static int widgetCount;
	private static int focusIndex;
	private static int stepDelay;
	private static int prevScreen;
	private static int transitionTime;
	private static int transitionMode;
	private static boolean needsRepaint;
	private static int scoreValue;
	private static boolean useBackBuffer;
	private static int[] tempValues;
	static int[] spriteFacing;
	static int[] spriteBoothIndex;
	private static boolean backBufferDirty;
	private static Image backBuffer;
	private static Graphics backBufferGraphics;
	private static byte[] recordData;
	static boolean ksIsPressed;
	private static int scheduledEvent;
	private static int scheduledTime;
	private static boolean eventScheduled;
	private static int slideGroundY;
	private static int focusRow;
	private static int lastValue;
	private static int loadedCount;
	private static int[] loadedSprites;
	private static int rowWidthBack;
	private static int rowWidthFront;
	static boolean[] boothUnlocked;
	private static byte backRowCount;
	private static byte[] backRow;
	private static byte frontRowCount;
	private static byte[] frontRow;
	private static int cameraOffsetY;
	private static int nearSpriteTargetY;
	static int restY;
	static int nearSpriteY;
	private static int nearSpriteX;
	private static int nearSpriteTargetX;
	private static int nearSpriteId;
	static int nearObject;
	private static int nearBooth;
	private static int elevatorState;
	private static int slideVy;
	private static int slideVx;
	private static int slidePhase;
	private static int slideTimer;
	private static int currPos;
	static int animId;
	static int frame;
	private static int frameTTL;
	private static boolean loopAnim;
	private static boolean animPlaying;
	static int currentFrame;
	private static int startPosition;
	static int playerIndex;
	static int slideMode;
	private static boolean timedEventPending;
	static int timedEvent;
	private static int timedEventTime;
	private static int ambientType;
	private static int ambientTime;
	private static boolean ambientScheduled;
	private static boolean ambientActive;
	private static int edgeFade;
	private static int skyColor;
	static int viewOffsetY;
	static int doorOffsetX;
	static int doorOffsetY;
	static int objRotX;
	private static int introMode;
	static int dsValue;
	private static boolean showExtra;
	private static boolean isAnimating;
	private static boolean moneyEnabled;
	private static String[] menuTexts;
	private static int titleBackdropColor;
	private static int titleRayColor;
	private static int titleAngle;
    private static int spanCount;
    private static boolean hudVisible;

	private static boolean aFlag;
    private static byte[] challengeKeys;
    private static int unitPlacedTime;
    private static byte[] qBytes;
    private static int activeSlotSel;
    
	private static int trackColumnSpacing;
    
	private static int boardPixels;
    private static int panelWidth;
    private static int midX;
    
	private static int columnWidth;
    private static int leftEdge;
    private static int midEdge;
    private static int minScroll;
    
	private static int bottomFrame;
    private static int trackOneSprite;
    private static int gridLength;
    
	private static byte[] trackOneRow;
    private static byte[] trackZeroRow;
    private static byte[] trackTwoRow;
    private static byte aByte;
    private static byte bByte;
    private static int baseY;
    private static int frameX;
    private static int penalty;
    private static byte[] candDirX;
    private static byte[] candDirY;
    private static byte[] candScore;
    
	private static int[] orderIndex;
    private static int[] orderScore;
    private static int[] recipeRecords;
    private static int[][] matchCounts;
    private static boolean aoFlag;
    private static String detailText;
    private static int cardTintColor;
    private static int animTimer2;
    private static int fadeIndex;
    private static int lastEventTime;
    private static int ammo;
    private static int cursorPos;
    static int[] cellTimers;
    private static int[] colorTable;
    private static int pendingAmount;
    private static int autoPlaySteps;
    private static int[] posX;
    private static int[] posY;
    private static int bonusIndexX;
    private static boolean canDraw;
    private static int homeRow;
    private static int homeKind;
    private static int homeCol;
    private static int regionWidth;
    private static int regionHeight;
    private static int demonCount;
    private static int pendingChallengeNumber;
    private static boolean resetPending;
    private static boolean dirtyFlag;
    private static byte[][] demonStats;
    private static int[][] gridValues;
    private static boolean agFlag;
    private static boolean dialogDone;
    private static boolean redrawPending;
    private static int lastMenuSlot;
    private static int[] pageTitles;
    private static int[] listValues;
    private static boolean[] keyState;

    private static int keyCodeNone;
    private static int panelColor1;
    private static int panelColor2;
    private static int[] channelStates = new int[72];
    private static int jumpCount;
    private static int[] noKeyFlags;
    private static int targetPosition;
    private static int actionParam;
    private static int actionTarget;
    private static int floatPhase;
    private static int paletteColor;
    private static int[] demonSpriteX;
    private static int[] demonSpriteY;
    private static int[] demonDrawOrder;
    private static int[] demonDepth;
    static int bobPhase;
    private static boolean counterVisible;
    private static boolean slotsDrawn;
    private static int firstVisibleRow;
    private static int smoothedOffset;
    private static int visibleRows = 124 / 19;
    private static int rowOffset;
    private static int rowGap;
    private static String gameLinkName;
    private static String[] labels = new String[514];
    private static int avValue;
    private static int ayValue;
    private static int resetMatrix;
    private static int phaseTen;

    private static boolean showBonusGain;

    private static boolean titleDrawn;
    private static int bonusStartTime;
    private static int cameraYawTarget;
    private static int cameraPitchTarget;
    private static int[] vertX;
    private static int[] vertY;
    private static int[] vertZ;
    private static int[] quadX;
    private static int[] quadY;

    private static int projectedX;
    private static int projectedY;
    private static int projectedZ;
    private static int cornerX;
    private static int cornerY;

    private static int matrix00;
    private static int matrix01;
    private static int matrix02;
    private static int matrix10;
    private static int matrix11;
    private static int matrix12;
    private static int matrix20;
    private static int matrix21;
    private static int matrix22;
    private static boolean animationsFrozen;
    private static boolean showFirstCounter;
    private static boolean showLeftPanel;
    private static boolean showRightPanel;
    private static int firstCounter;
    private static int secondCounter;
    private static boolean menuInFront;
    private static boolean pausedBanner;
    private static int panelValue;
    private static int menuTransition;
    private static int accentColor;
    static int bobCounter;
    private static int menuBaseY;
    private static int appState;
    private static String versionName;
    private static int keyStates;
    private static int tutorialCount;
    private static boolean loadingFinished;
    private static byte[] challengeKinds;
    private static byte[] challengeGoals;
    private static byte[] challengeProgress;
    private static byte[] challengeLevels;
    private static byte[] challengeRewards;
    private static int challengeSet;
    private static boolean hideMessages;
    private static int animationTimer;
    private static boolean blockNewMessages;
    private static int metaObjectCount;
    private static int[] metaObjectKeys;
    private static int[] metaObjectValues;
    private static int levelObjectCount;
    private static int[] levelObjectSlots;
    private static int levelNameId;
    private static int levelDelay;
    private static int backgroundImageId;
    private static int backgroundOverlay;
    private static int weatherImage;
    private static int levelTheme;
    private static int levelWeather;
    private static int levelMusic;
    private static int spawnCount;
    private static byte[] spawnTypes;
    private static byte[] spawnColumns;
    private static byte[] spawnRows;
    private static byte[] spawnFlags;
    private static byte hazardCount;
    private static byte[] bonuses;
    private static byte[] hazards;
    private static byte blockerCount;
    private static byte[] blockers;
    private static int skyTopColor;
    private static int skyBottomColor;
    private static int groundColor;
    private static byte[] demonRanks;
    private static byte[] demonElements;
    private static String[] messageTexts;
    private static int[] messageStarts;
    private static int[] messageDurations;
    private static boolean[] messageRedraw;
    private static boolean needsRedraw;
    private static int slotWidth;
    private static boolean repaintRequested;
    private static String gameLinkUrl;
    private static boolean gameLinkEnabled;
    private static String freeContentMenuItem;
    private static boolean freeContentEnabled;
    private static int freeContentId;
    private static int pendingLoadEvents;
    static final int EVENT_QUEUE_SIZE = 16;
    // Pending sound events, each packed by packSoundCommand
    private static final int[] eventQueue = new int[EVENT_QUEUE_SIZE];
    private static final int TRACK_PLAYER_COUNT = 1;
    private static long assetLoadStartTime;
    private static int resultCode;
    private static int phaseFour;
    private static int phaseFive;
    private static int[] levelSprites;
    private static int navState;
    private static int phase;
    private static boolean canContinue;
    private static boolean isLoaded;
    private static int eventMask;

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
        fontDescriptors = new byte[6][];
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
        actorFrames = new short[20];
        threads = new Thread[5];
        threadNames = new String[5];
        loadProgress = new int[2];
        itemData = new byte[118][9];
        itemValues = new int[118];
        gameTimer = new ElapsedTimer(null);
        // Height of the bands of drawScene's background gradient.
        rowHeight = 8;
        // Line lengths of a wrapped text: at most 20 lines and the -1 that ends them.
        lineBreaks = new short[21];
        // Staging buffer of saveRecordStore: 198 bytes for "susigf", 122 and one per item for "gd".
        saveBuffer = new byte[256];
        screens = new Screen[5];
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
        // One set of 75 sprite slots; type -1 marks a free slot.
        cellTypes = new byte[75];
        cellFlags = new byte[75];
        spriteX = new int[75];
        spriteY = new int[75];
        cellScores = new int[75];
        cellTimers = new int[75];
        spriteBoothIndex = new int[75];
        spriteFacing = new int[75];
        blinkTimers = new int[75];
        entryStartTimes = new int[75];
        entrySequenceNumbers = new int[75];
        colBuffer = new int[75];
        savedSpriteY = new int[75];
        slotActive = new boolean[75];
        dirtyFlags = new boolean[75];
        cellRevealed = new boolean[75];
        spriteMatched = new boolean[75];
        objectKind = new byte[75];
        objectAge = new int[75];
        // The board pieces name some of the same tables otherwise.
        objectX = spriteX;
        objectY = spriteY;
        spriteStates = cellFlags;
        spriteTargetX = cellScores;
        spriteTargetY = cellTimers;
        for (int i = 0; i < 75; i++) {
            cellTypes[i] = -1;
        }
        objectVx = new int[75];
        objectVy = new int[75];
        objectWidth = new int[75];
        objectHeight = new int[75];
        objectTimer = new int[75];
        textBuffer = new StringBuffer(1000);
        demoCounter = 0;
        boardLayouts = new byte[6][49];
        int size = 16;
        // 16 << 12 is 65536, and the right shift halves it to 32768.
        fallSpeed = 16 << 12 >> 1;
        probabilities = new byte[]{12, 12, 12, 12, 16, 12, 10, 12, 2};
        levelLimits = new byte[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        // Best move count of each puzzle level, -1 while unplayed.
        levelResults = new byte[levelLimits.length];
        // Points needed for each power or bonus level up to 9.
        bonusTable = new byte[]{10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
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
        // Two message slots: 0 slides in from the right, 1 from the left.
        messageTexts = new String[2];
        messageStarts = new int[2];
        messageDurations = new int[2];
        messageRedraw = new boolean[2];
        keyState = new boolean[2];
        visitedFlags = new boolean[64];
        unlockFlags = new boolean[64];
        // The item and card lists follow the owned bits of an int, so 32 entries at most.
        visibleIndices = new byte[32];
        pageTitles = new int[32];
        listValues = new int[32];
        splashDone = false;
        primaryColor = 2450563;
        secondaryColor = 7782605;
        // the puzzle results start unplayed (-1), with the other round state
        resetState();
    }


    private static void handleCommand(String command) {
        if (command.equals("la")) {
            // Setting -1 clears the selection.
            selectedIndex = -1;
            return;
        }
        if (command.equals("gd")) {
            resetGameData();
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
            digitBoxWidth = 9 + textWidth(1, "00") + 3;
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
        int height = screenHeight = clipStack[clipStackTop - 1];
        int width = screenWidth = clipStack[clipStackTop - 2];
        // This undoes pushState's translate and sets the clip to the parent frame's full width and
        // height. Any clip change made inside the frame does not outlast it.
        screenGraphics.translate(-x, -y);
        setClipRect(screenGraphics, 0, 0, width, height);
        originX -= dx;
        originY -= dy;
    }

    /**
     * Fills the current clip area with the given color.
     */
    private static void fillWithColor(int color) {
        screenGraphics.setColor(color);
        // Drawing starts at 0, 0 because pushState has already translated to the frame, so this
        // fills exactly the current frame.
        fillRectSafe(screenGraphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * The third argument is ignored. Null text draws nothing and returns 0. Otherwise the text is
     * drawn at the centre of the current frame with anchor 3.
     */
    private static int drawTextCentered(int font, String text, int unused) {
        if (text == null) {
            return 0;
        }
        return drawString(font, text, screenWidth >> 1, screenHeight >> 1, 3);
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
        clipStack[clipStackTop++] = width; screenWidth = width;
        clipStack[clipStackTop++] = height; screenHeight = height;
        screenGraphics.translate(x, y);
        clipRect(screenGraphics, 0, 0, width, height);
        // originX and originY add up the dx, dy of every open frame. This gives the absolute
        // position that pushPacked subtracts from packed rectangles.
        originX += dx;
        originY += dy;
    }

    private static void playLoopingTrack(int index, int arg, int fadeTime) {
        // Only a loaded looping track queues an event. A null slot or a track that plays once
        // does nothing, and arg is never used.
        if (tracks[index] != null && tracks[index].looping) {
            queueSound(2, index, 100, fadeTime);
        }
    }

    private static void stopMusic(int fadeTime) {
        queueSound(5, 63, 0, fadeTime);
    }

    private static void queueStopAllSounds() {
        queueSound(7, 63, 0, 0);
    }

    private static void setMusicVolume(int value) {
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
            // When rising from 0, the new level becomes the saved level, which enabling the
            // channel then restores.
            savedVolume[1] = value;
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
    static final boolean isSoundAllowed() {
        return channelEnabled[1];
    }

    private static final void queueSound(int type, int soundId, int playLevel, int fadeTime) {
        int command = packSoundCommand(type, soundId, playLevel, fadeTime);
        // Commands beyond 16 pending are dropped without notice.
        if (eventCount < EVENT_QUEUE_SIZE) {
            eventQueue[eventCount++] = command;
        }
    }

    // Layout: type in bits 28-31, sound id in bits 22-27, play level from bit 15, fade time in the low bits
    private static final int packSoundCommand(int type, int soundId, int playLevel, int fadeTime) {
        // No field is masked, so each must fit its slot or it spills into the next. Example:
        // packSoundCommand(5, 63, 0, 0) gives 0x50000000 | 0x0FC00000 = 0x5FC00000. Decoders use a
        // signed shift, so a type reads back unchanged only for 0 to 7.
        return type << 28 | soundId << 22 | playLevel << 15 | fadeTime;
    }

    /**
     * -1 matches any type or sound. Cleared slots become 0, and eventCount does not shrink.
     */
    private static final void clearSoundCommands(int count, int type, int soundId) {
        for (int n = 0; n < count; n++) {
            if ((type == -1 || (eventQueue[n] & 0xf0000000) >> 28 == type) && (soundId == -1 || (eventQueue[n] & 0xfc00000) >> 22 == soundId)) {
                eventQueue[n] = 0;
            }
        }
    }

    private static final void stopAllSounds() {
        for (int n = 0; n < TRACK_PLAYER_COUNT; n++) {
            if (players[n] != null && players[n].isActive(true)) {
                players[n].beginStop(0);
            }
        }
        channelTrack[1] = -1;
    }

    private static final void stopSound(int command) {
        int soundId = (command & 0xfc00000) >> 22;
        int param = command & 0x7fff;
        int type = (command & 0xf0000000) >> 28;
        // Types 4 to 6 stop channels 0 to 2. Sound id 63 matches any sound on the channel.
        int channel = type - 4;
        for (int n = 0; n < TRACK_PLAYER_COUNT; n++) {
            if (players[n] != null && players[n].isActive(true) && players[n].getTrack().soundChannel == channel
                    && (soundId == 63 || players[n].getTrack().trackIndex == soundId)) {
                players[n].beginStop(param);
            }
        }
        // Channel 0 keeps no current sound.
        if (channel != 0) {
            channelTrack[channel] = -1;
        }
    }

    static boolean isChannelPlaying(int channel) {
        return channelPlaying[channel];
    }

    private static void initSounds() {
        if (!soundsInitialized) {
            try {
                InputStream in = instance.getClass().getResourceAsStream("/audio");
                DataInputStream stream = new DataInputStream(in);
                stream.skipBytes(3);
                int count = stream.readUnsignedByte();
                // Three skipped bytes plus the count byte. Each entry adds one presence byte and
                // six field bytes. dataOffset points at the entry's length int. Example: a first
                // entry with 10 bytes of own data has dataOffset 11, and the next entry starts at
                // 25.
                int offset = 4;
                for (int n = 0; n < count; n++) {
                    offset++;
                    if (stream.readBoolean()) {
                        boolean loop = stream.readBoolean();
                        int type = stream.readUnsignedByte();
                        int channel = stream.readUnsignedByte();
                        int priority = stream.readUnsignedByte();
                        boolean preload = stream.readBoolean();
                        byte source = stream.readByte();
                        offset += 6;
                        // -1 means the sound carries its own data, otherwise it shares another sound's data
                        int dataIndex = source;
                        if (source == -1) {
                            dataIndex = n;
                        }
                        int dataOffset = offset;
                        if (dataIndex != n) {
                            // source must name an earlier entry that was present. Otherwise the
                            // exception ends parsing, and later sounds and the players stay null.
                            dataOffset = tracks[dataIndex].dataOffset;
                        }
                        tracks[n] = new TrackDescriptor(n, channel, type, priority, loop,
                                preload, dataIndex, dataOffset);
                        if (source == -1) {
                            int length = stream.readInt();
                            stream.skipBytes(length);
                            offset += length + 4;
                        }
                    }
                }
                stream.close();
                for (int n = 0; n < TRACK_PLAYER_COUNT; n++) {
                    players[n] = new MidiTrackPlayer();
                }
            } catch (Exception e) {}
            // Set even when reading failed, so a failed read is never retried.
            soundsInitialized = true;
        }
    }

    private static final byte[] loadSoundData(TrackDescriptor sound) {
        try {
            // Only forward moves work, so sounds must be read in increasing dataOffset order while
            // streamPos tracks the stream.
            resourceStream.skipBytes(sound.dataOffset - streamPos);
            int length = resourceStream.readInt();
            byte[] data = new byte[length];
            readBytes(resourceStream, data, 0, length);
            streamPos = sound.dataOffset + 4 + length;
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static final boolean sharesData(int source, int index) {
        if (soundData[index] == null && tracks[index] != null && tracks[index].dataSource == source) {
            return true;
        }
        return false;
    }

    /**
     * Handles one sound per call, so loading can be spread across frames. Shared data is read once
     * at the lowest index and handed to every later entry that uses it, even when the owner itself
     * is not needed. Returns true and closes the stream once all 27 are done.
     */
    private static boolean loadNextSound() {
        if (loadIndex < 27) {
            boolean needed = isSoundNeeded(loadIndex);
            boolean loadOwn = soundData[loadIndex] == null && needed;
            boolean shared = false;
            for (int n = loadIndex + 1; n < 27; n++) {
                if (sharesData(loadIndex, n)) {
                    shared = true;
                    break;
                }
            }
            if (loadOwn || shared) {
                Object data;
                // Data that is already loaded is reused, and it is read from the stream only when
                // still missing.
                if (!loadOwn && (!shared || soundData[loadIndex] != null)) {
                    data = soundData[loadIndex];
                } else {
                    data = loadSoundData(tracks[loadIndex]);
                }
                if (loadOwn) {
                    soundData[loadIndex] = data;
                }
                if (shared) {
                    for (int n = loadIndex + 1; n < 27; n++) {
                        if (sharesData(loadIndex, n)) {
                            soundData[n] = data;
                        }
                    }
                }
            }
            if (needed) {
                // Counts only needed sounds, so progress matches the needed total.
                loadProgress[1]++;
            }
            loadIndex++;
        }
        if (loadIndex == 27) {
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (Exception e) {}
                resourceStream = null;
            }
            return true;
        }
        return false;
    }

    /**
     * Only channels 1 and 2 restart. A stop command for the whole channel (type channel + 4) is
     * queued, then looping sounds are queued again as type channel + 1 at their current volume.
     * Example: channel 1 queues types 5 and 2. MidiTrackPlayer calls this when its player's device
     * is available again.
     */
    static final void onDeviceAvailable(int channel) {
        if (channel != 1 && channel != 2) {
            return;
        }
        int soundId = channelTrack[channel];
        if (soundId == -1) {
            return;
        }
        TrackDescriptor sound = tracks[soundId];
        if (sound == null) {
            return;
        }
        TrackPlayer player = findPlayer(soundId);
        if (player == null) {
            return;
        }
        int volume = player.getTargetLevel();
        queueSound(channel + 4, 63, 0, 0);
        if (sound.looping) {
            queueSound(channel + 1, soundId, volume, 0);
        }
    }

    private static boolean isSoundNeeded(int index) {
        if (tracks[index] != null && hasFlag(readTableCell(7, index, 0))) {
            return true;
        }
        return false;
    }

    private static final TrackPlayer findPlayer(int soundId) {
        for (int n = 0; n < TRACK_PLAYER_COUNT; n++) {
            TrackPlayer player = players[n];
            if (player != null && player.getTrack() != null && player.getTrack().trackIndex == soundId && player.isActive(true)) {
                return player;
            }
        }
        return null;
    }

    private static final void setChannelEnabled(boolean enabled, int channel) {
        // No-op when the state is unchanged. Disabling keeps the volume in savedVolume, and
        // enabling restores it, or 3 when it was 0.
        if (enabled != channelEnabled[channel]) {
            channelEnabled[channel] = enabled;
            if (enabled) {
                if (savedVolume[channel] != 0) {
                    channelVolume[channel] = savedVolume[channel];
                } else {
                    channelVolume[channel] = 3;
                }
                if (channel != 0) {
                    for (int n = 0; n < TRACK_PLAYER_COUNT; n++) {
                        if (players[n] != null && players[n].getTrack() != null && players[n].getTrack().soundChannel == channel) {
                            players[n].resumeTrack();
                            channelPlaying[channel] = true;
                        }
                    }
                    return;
                }
            } else {
                savedVolume[channel] = channelVolume[channel];
                channelVolume[channel] = 0;
                if (channel == 0) {
                    // Channel 0 is stopped through the queue rather than by halting the player.
                    queueSound(4, 63, 0, 0);
                    return;
                }
                for (int n = 0; n < TRACK_PLAYER_COUNT; n++) {
                    if (players[n] != null && players[n].getTrack() != null && players[n].getTrack().soundChannel == channel) {
                        players[n].stopTrack(false);
                        channelPlaying[channel] = false;
                    }
                }
            }
        }
    }

    static final int getChannelVolume(int channel) {
        return channelVolume[channel];
    }

    static final String getString(int stringIndex) {
        // Negative ids give null. Ids of 514 or more throw.
        if (stringIndex < 0) {
            return null;
        }
        return strings[stringIndex];
    }

    private static String getLabel(int index) {
        if (index >= 62) {
            // From 62 on, extra labels are numbered from 1, so index 62 gives getExtraLabel(1).
            // Lower indexes start at strings[24].
            return getExtraLabel(index + 1 - 62);
        }
        return strings[index + 24];
    }

    private static void readStringIndex() {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer().append("/susi").append(languageSuffix).toString()));
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            int count = stream.readUnsignedShort();
            // Three header bytes plus the count short. Each record is an id short, a length short
            // and the bytes. The stored offset points at the length short. Example: the first id
            // at 5 stores offset 7, and with length 3 the next record starts at 12.
            int offset = 5;
            for (int n = 0; n < count; n++) {
                int id = stream.readUnsignedShort();
                offset += 2;
                // Real offsets are at least 7, so 0 means the string is not in the file. An id of
                // 514 or more throws and leaves the remaining offsets at 0.
                stringOffsets[id] = offset;
                int length = stream.readUnsignedShort();
                stream.skipBytes(length);
                offset += length + 2;
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    // Drops strings that are no longer needed and counts the needed ones still to load
    private static int countMissingStrings() {
        int missing = 0;
        for (int n = 0; n < 514; n++) {
            if (hasFlag(readTableCell(5, n, 0))) {
                if (strings[n] == null && stringOffsets[n] != 0) {
                    missing++;
                }
            } else {
                strings[n] = null;
            }
        }
        return missing;
    }

    private static void openStringStream() {
        if (resourceStream == null) {
            // resourceStream, streamPos and loadIndex are also used by sound loading, so string
            // and sound loading cannot run at the same time.
            resourceStream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer().append("/susi").append(languageSuffix).toString()));
            streamPos = 0;
            loadIndex = -1;
            nextStringIndex();
        }
    }

    private static boolean loadNextString() {
        // Reads at most one new string per call. Strings already held are skipped. Returns true
        // and closes the stream at the end.
        boolean loaded = false;
        while (loadIndex < 514 && !loaded) {
            try {
                // skipBytes only moves forward, so strings must be read in increasing offset order
                // from the position held in streamPos.
                resourceStream.skipBytes(stringOffsets[loadIndex] - streamPos);
                int length = resourceStream.readUnsignedShort();
                if (strings[loadIndex] == null) {
                    strings[loadIndex] = resourceStream.readUTF();
                    loadProgress[1]++;
                    loaded = true;
                } else {
                    resourceStream.skipBytes(length);
                }
                // The next skip is measured from streamPos, so the outer length must cover
                // everything readUTF consumed, including its own two-byte length.
                streamPos = stringOffsets[loadIndex] + 2 + length;
                nextStringIndex();
            } catch (Exception e) {}
        }
        if (loadIndex == 514) {
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = null;
            return true;
        }
        return false;
    }

    // Checks every text against the size limits of the area it is shown in and builds a report
    // of the form "stringId=entry:code,...; ..."
    private static void runTextCheck() {
        // Works as a toggle: a second call clears the report and repaints instead of checking
        // again.
        if (checkReport != null) {
            checkReport = null;
            markDirty(true);
            return;
        }
        savedStringContext = loadStateId;
        // All strings are loaded with loadStateId at -1, then the set for the saved context is
        // restored and loaded again at the end.
        loadStateId = -1;
        countMissingStrings();
        openStringStream();
        while (!loadNextString()) {}
        StringBuffer report = new StringBuffer();
        StringBuffer entry = new StringBuffer();
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));
            for (short stringId = stream.readShort(); stringId != -1; stringId = stream.readShort()) {
                byte count = stream.readByte();
                entry.setLength(0);
                for (int n = 0; n < count; n++) {
                    byte mode = stream.readByte();
                    int area = stream.readUnsignedByte();
                    byte font = stream.readByte();
                    byte altFont = font;
                    // Modes 1 and 2 wrap text and carry a second font byte. Mode 0 is a single
                    // line.
                    if (mode != 0) {
                        altFont = stream.readByte();
                    }
                    String text = getString(stringId);
                    if (text != null) {
                        boolean multiLine = mode == 2;
                        boolean wrapped = mode != 0;
                        // Width in the upper 16 bits, height in the lower 16 bits
                        long limits;
                        switch (area) {
                            case 2:
                                limits = 47256174614L;
                                break;
                            case 3:
                                limits = 11534544L;
                                break;
                            case 6:
                                limits = 11534385L;
                                break;
                            case 10:
                                limits = 2533339225194576L;
                                break;
                            case 11:
                                limits = 6755605607743612L;
                                break;
                            case 12:
                                limits = 6755605607743507L;
                                break;
                            case 15:
                                limits = 1689683089293325L;
                                break;
                            case 19:
                                limits = 845107841073169L;
                                break;
                            default:
                                // Unknown areas get -1, so both limits become 65535 and never
                                // fail.
                                limits = -1L;
                                break;
                        }
                        int maxHeight = (int) limits & 0xffff;
                        int maxWidth = (int) (limits >> 16) & 0xffff;
                        int result;
                        check: {
                            if (wrapped) {
                                if (!multiLine) {
                                    if (measureWrappedLines(maxWidth, maxHeight, text, altFont, font) > maxHeight) {
                                        result = 5;
                                        break check;
                                    }
                                } else {
                                    // Text containing "{h}" is measured with altFont.
                                    if (fontHeight(text.indexOf("{h}") >= 0 ? altFont : font) > maxHeight && maxHeight > 0) {
                                        result = 5;
                                        break check;
                                    }
                                }
                                result = checkLines(text, maxWidth, altFont, font, multiLine);
                            } else if (fontDescriptors[font][0] == 1 && hasUnsupportedChar(text, 0, text.length(), font)) {
                                result = 2;
                            } else if (textWidth(font, text) > maxWidth && maxWidth > 0) {
                                result = 4;
                            } else if (fontHeight(font) > maxHeight && maxHeight > 0) {
                                result = 5;
                            } else {
                                result = 0;
                            }
                        }
                        // Codes: 2 missing glyph, 3 line broken after a character that allows no
                        // break, 4 too wide, 5 too tall, 6 too many lines. n is the entry's
                        // position for this string.
                        if (result != 0) {
                            if (entry.length() != 0) {
                                entry.append(",");
                            }
                            entry.append(n);
                            entry.append(":");
                            entry.append(result);
                        }
                    }
                }
                if (entry.length() != 0) {
                    if (report.length() != 0) {
                        report.append("; ");
                    }
                    report.append(stringId);
                    report.append("=");
                    report.append((Object) entry);
                }
            }
            stream.close();
            System.gc();
            try {
                Thread.sleep(50L);
            } catch (Exception e) {}
        } catch (Exception e) {}
        loadStateId = savedStringContext;
        countMissingStrings();
        openStringStream();
        while (!loadNextString()) {}
        checkReport = report.toString();
    }

    private static void paintCheckReport(Graphics graphics, int width, int height) {
        // An empty report means nothing failed and draws a band over the top half. Otherwise the
        // report is drawn as wrapped lines over the whole area.
        if (checkReport != null) {
            if (checkReport.length() > 0) {
                graphics.setColor(16711680);
                fillRectSafe(graphics, 0, 0, width, height);
                graphics.setColor(16777215);
                int length = checkReport.length();
                Font font = graphics.getFont();
                int pos = 0;
                int line = 0;
                int lineHeight = font.getHeight();
                while (pos < length) {
                    String text = checkReport;
                    int textLength = text.length();
                    int count = textLength - pos;
                    int lineLength;
                    // Break the line at the last space that still fits the width
                    measure: {
                        int space = text.indexOf(' ', pos);
                        if (space >= 0) {
                            while (font.substringWidth(text, pos, space - pos) < width && space < textLength) {
                                // Each line keeps its trailing space. Text with no space left goes
                                // on one line.
                                count = space - pos + 1;
                                if ((space = text.indexOf(' ', space + 1)) < 0) {
                                    space = textLength;
                                    if (font.substringWidth(text, pos, space - pos) < width) {
                                        lineLength = textLength - pos;
                                        break measure;
                                    }
                                }
                            }
                        }
                        lineLength = count;
                    }
                    graphics.drawSubstring(checkReport, pos, lineLength, 0, line * lineHeight, 0);
                    pos += lineLength;
                    line++;
                }
                return;
            }
            graphics.setColor(65280);
            fillRectSafe(graphics, 0, 0, width, height >> 1);
        }
    }

    private static void nextStringIndex() {
        loadIndex++;
        // Skips strings that are not wanted or not in the file. Stops at 514.
        while (loadIndex < 514 && (!hasFlag(readTableCell(5, loadIndex, 0)) || stringOffsets[loadIndex] == 0)) {
            loadIndex++;
        }
    }

    private static final int checkLines(String text, int width, int altFont, int font, boolean longText) {
        int length = text.length();
        int pos = 0;
        int lineFont = -1;
        int lines = 0;
        int lineLength;
        // A measured length of 0 ends the scan, so a line that cannot fit stops the loop rather
        // than repeating.
        while (pos < length && (lineLength = findLineBreak(lineFont = pickMarkerValue(lineFont, text, pos, altFont, font), width, text, pos)) != 0) {
            lines++;
            if (fontDescriptors[lineFont][0] == 1 && hasUnsupportedChar(text, pos, lineLength, lineFont)) {
                return 2;
            }
            if ((pos += lineLength) >= length) {
                break;
            }
            char last;
            // A wrapped line may end only after a space, hyphen, soft hyphen, zero-width space or
            // '|'.
            if ((last = text.charAt(pos - 1)) != ' ' && last != '-' && last != '\u00ad' && last != '\u200b'
                    && last != '|') {
                return 3;
            }
        }
        // Multi-line text allows up to 170 lines, other wrapped text 20.
        if (longText && lines > 170 || !longText && lines > 20) {
            return 6;
        }
        return 0;
    }

    // Replaces each marker followed by four hex digits with the character they encode
    private static String unescape(String escapedText, String marker) {
        StringBuffer buffer = new StringBuffer();
        if (escapedText != null) {
            int index = escapedText.indexOf(marker);
            // -2 means no marker was found, so the string is copied whole.
            int last = -2;
            int length = escapedText.length();
            for (; index < length && index >= 0; index = escapedText.indexOf(marker, index + 1)) {
                if (index > 0) {
                    buffer.append(escapedText.substring(last >= 0 ? last + 6 : 0, index));
                }
                buffer.append(String.valueOf((char) Integer.parseInt(escapedText.substring(index + 2,
                        index + 6).trim(), 16)));
                last = index;
            }
            if (last >= 0) {
                buffer.append(escapedText.substring(last + 6));
            } else if (last == -2) {
                buffer.append(escapedText);
            }
        }
        return buffer.toString();
    }

    private static int sign(int value) {
        if (value == 0) {
            return 0;
        }
        if (value < 0) {
            return -1;
        }
        return 1;
    }

    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    static final int max(int first, int second) {
        if (first > second) {
            return first;
        }
        return second;
    }

    static final int min(int first, int second) {
        if (first < second) {
            return first;
        }
        return second;
    }

    static final int clamp(int value, int low, int high) {
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }

    // Integer square root
    private static int sqrt(int value) {
        int result = 0;
        // Starts at 2^30, the highest even bit an int can hold, and gives the floor root, for
        // example sqrt(10) = 3. Negative input gives 0.
        for (int bit = 1073741824; bit != 0; bit >>= 2) {
            int trial = result + bit;
            result >>= 1;
            if (trial <= value) {
                value -= trial;
                result += bit;
            }
        }
        return result;
    }

    static final int cos(int angle, int radius) {
        // A quarter turn is 128 steps.
        return sin(angle + 128, radius);
    }

    // Angle in 512 steps per turn
    static final int sin(int angle, int radius) {
        // 512 steps per turn, so negative angles wrap as well, for example -128 acts as 384. Each
        // quarter is mirrored from the 129-entry table.
        int index = angle & 0x1ff;
        long value = 0L;
        switch (index >> 7) {
            case 0:
                value = sineTable[index];
                break;
            case 1:
                value = sineTable[256 - index];
                break;
            case 2:
                value = -sineTable[index - 256];
                break;
            case 3:
                value = -sineTable[512 - index];
                break;
            default:
                break;
        }
        // A long product keeps value times radius from overflowing before the 16.16 shift.
        return (int) (value * radius >> 16);
    }

    static final int random(int range) {
        // range must be nonzero, or the modulo throws ArithmeticException.
        return abs(ElapsedTimer.nextRandom()) % range;
    }

    // Replaces "{n}" with the given value, where n is the parameter number
    static final void substituteMarkers(StringBuffer buffer, int param, String value) {
        for (int n = 0; n < buffer.length(); n++) {
            if (buffer.charAt(n) == '{') {
                int number = 0;
                int end = n + 1;
                // Up to three digits are read. Example: "{1} of {2}" with param 2 and value "5"
                // becomes "{1} of 5".
                while (end < n + 4 && end < buffer.length()) {
                    int digit;
                    if ((digit = buffer.charAt(end) - '0') >= 0 && digit < 10) {
                        number = number * 10 + digit;
                        end++;
                        continue;
                    }
                    if (digit == '}' - '0' && number == param) {
                        end++;
                        buffer.delete(n, end);
                        buffer.insert(n, value);
                        // Skips past the inserted value so it is not scanned again.
                        n += value.length() - 1;
                    }
                    break;
                }
            }
        }
    }

    private static String splitField(String list, int index, char separator) {
        int length = list.length();
        int end;
        for (int start = 0; start < length; start = end + 1) {
            // Splits on commas. Example: ("a,b,c", 1) returns "b". null comes back when index runs
            // past the items.
            if ((end = list.indexOf(',', start)) == -1) {
                end = length;
            }
            if (index == 0) {
                return list.substring(start, end);
            }
            index--;
        }
        return null;
    }

    private static String readAppProperty(String key) {
        String value;
        if ((value = instance.getAppProperty(key)) != null) {
            value = unescape(value, "\\u");
        }
        return value;
    }

    private static int directionX(int keys) {
        // Bit 2 gives +1 and bit 8 gives -1. Both together cancel to 0.
        return ((keys & 2) >> 1) - ((keys & 8) >> 3);
    }

    private static int directionY(int keys) {
        // Bit 4 gives +1 and bit 1 gives -1.
        return ((keys & 4) >> 2) - (keys & 1);
    }

    private static boolean isClockwise(int x0, int y0, int x1, int y1, int x2, int y2) {
        // The cross product is taken in long to avoid overflow. Collinear points count as true.
        if ((long) (x1 - x0) * (y2 - y0) - (long) (x2 - x0) * (y1 - y0) <= 0L) {
            return true;
        }
        return false;
    }

    private static int readResource(String path) {
        int read = 0;
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
            // Returns the count from a single read call, or 0 when the resource cannot be opened.
            read = stream.read(dataBlob);
            stream.close();
        } catch (Exception e) {}
        return read;
    }

    // Reads the chunk with the given index of a file of length-prefixed chunks into dataBlob
    private static int readChunk(String path, int index, boolean unusedFlag) {
        int length = 0;
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
            // A chunk length of 0 ends the file, so an index past the last chunk returns 0. The
            // chunk must fit dataBlob.
            length = stream.readUnsignedShort();
            int chunk = 0;
            while (length > 0) {
                if (chunk == index) {
                    stream.readFully(dataBlob, 0, length);
                    break;
                }
                stream.skipBytes(length);
                length = stream.readUnsignedShort();
                chunk++;
            }
            stream.close();
            return length;
        } catch (Exception e) {}
        return length;
    }

    //--- I/O helpers ---
    private static int readBytes(DataInputStream stream, byte[] buffer, int offset, int length) throws IOException
    {
        // readFully throws EOFException rather than returning a short read, so the returned count
        // always equals length.
        stream.readFully(buffer, offset, length);
        return length;
    }

    /**
     * True when the value from readTableCell shares any set bit with loadStateId.
     */
    private static boolean hasFlag(int flag)
    {
        int current = loadStateId;
        if ((readTableCell(8, flag, 0) & current) != 0)
        {
            return true;
        }
        return false;
    }

    //--- Sprite rendering ---
    static final void drawSprite(Graphics graphics, int index, int x, int y)
    {
        // Draws frame 0, which selects the first frame entry.
        drawSprite(graphics, index, x, y, 0);
    }

    static final void drawSprite(Graphics graphics, int index, int spriteX, int spriteY, int frame)
    {
        byte[] data = spriteRecords[index];
        int frameIndex = frame;
        int posY = spriteY;
        int posX = spriteX;
        byte[] bytes = data;
        int sprite = index;
        Graphics g = graphics;
        // The signed shorts at bytes 4 and 6 shift the sprite from the given position before any
        // anchor or frame offset is applied.
        int left = posX + readShortAt(spriteRecords[sprite], 4);
        int top = posY + readShortAt(spriteRecords[sprite], 6);
        int spriteWidth = getSpriteWidth(sprite);
        int spriteHeight = getSpriteHeight(sprite);
        byte anchor = bytes[2];
        int frameTotal = getFrameCount(sprite);

        // A non-zero kind draws a framed box, a bevel or one of the fixed overlay images
        int kind;
        // Kinds are tested before any frame data is read. These shapes therefore ignore the
        // anchor, the frames and the cell tags, and any kind above 31 draws nothing.
        if ((kind = bytes[12] & 255) > 0)
        {
            int fIdx = frameIndex;
            int hgt = spriteHeight;
            int wid = spriteWidth;
            int topPos = top;
            int leftPos = left;
            Graphics g2 = g;

            switch (kind)
            {
                // Kinds 1 and 2 draw the same framed rectangle, and kinds 3 and 4 the same bevel;
                // the frame number is passed through.
                case 1:
                {
                    final AppTHQsusi instance1 = instance;
                    final int fr = fIdx;
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    final AppTHQsusi app = instance1;
                    drawFramedRect(15781321, gg, lp, tp, wi, hg, fr);
                    return;
                }

                case 2:
                {
                    final AppTHQsusi instance1 = instance;
                    final int fr = fIdx;
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    final AppTHQsusi app = instance1;
                    drawFramedRect(15781321, gg, lp, tp, wi, hg, fr);
                    return;
                }

                case 3:
                {
                    final AppTHQsusi instance1 = instance;
                    final int fr = fIdx;
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    final AppTHQsusi app = instance1;
                    drawBevel(gg, lp, tp, wi, hg, fr);
                    return;
                }

                case 4:
                {
                    final AppTHQsusi instance1 = instance;
                    final int fr = fIdx;
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    final AppTHQsusi app = instance1;
                    drawBevel(gg, lp, tp, wi, hg, fr);
                    return;
                }

                // Kinds 5 and 9 to 31 centre their image on half the sprite width and put its
                // bottom edge at top. Kinds 6 to 8 hang the image from top instead. Anchor 0 is
                // treated as TOP|LEFT.
                case 5:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(overlayImage5, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 6:
                {
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(iconImage, lp - (wi >> 1), tp, 0);
                    return;
                }

                case 7:
                {
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(backgroundImage, lp - (wi >> 1), tp, 0);
                    return;
                }

                case 8:
                {
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(backgroundImage2, lp - (wi >> 1), tp, 0);
                    return;
                }

                case 9:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(cursorImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 10:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(overlayImage10, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 11:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(backgroundImage3, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 12:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(enemyImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 13:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(heroImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 14:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(itemImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 15:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(hudImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 16:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(digitImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 17:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(fontImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 18:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(backImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 19:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(arrowImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 20:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(backgroundImage4, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 21:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(fgImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 22:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(bulletImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 23:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(coinImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 24:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(doorImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 25:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(keyImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 26:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(effectImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 27:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(overlayImage27, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 28:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(overlayImage28, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 29:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(gemImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 30:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(flagImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 31:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(overlayImage31, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                default:
                    return;
            }
        }

        byte sizeByte;
        int count;
        // With the high bit set, the low seven bits count tens: 0x83 gives 30 ticks per frame,
        // while 0x03 gives 3. The result must be non-zero whenever the sprite has frames, because
        // the frame lookup divides by it.
        if (((sizeByte = bytes[3]) & 128) != 0)
        {
            count = (sizeByte & 127) * 10;
        }
        else
        {
            count = sizeByte & 127;
        }

        int cell = frameIndex;
        byte cellTag = 0;
        if (frameTotal > 0)
        {
            // Frame entries are 7 bytes each and follow the 15-byte header
            int entry = 15 + frameIndex / count % frameTotal * 7;

            // A frame entry holds the cell at +0, a transform tag at +2, and signed x and y
            // offsets at +3 and +5. The frame number is divided by count and wrapped by the frame
            // total. For example, frame 25 with count 10 and 4 frames reads entry 2, at byte 29.
            cellTag = bytes[entry + 2];
            left += readShortAt(bytes, entry + 3);
            top += readShortAt(bytes, entry + 5);
            cell = readShortAt(bytes, entry + 0);
        }

        boolean clipNeeded = true;
        Image image = null;
        int pad1 = 0;
        int pad2 = 0;

        // The record ends with a two-byte sub count and two bytes per sub entry. So this holds
        // only when the sprite has at most one sub entry: a single image that may be a sheet of
        // cells. With more entries each cell has its own image and is drawn without clipping.
        if (bytes.length <= 15 + frameTotal * 7 + 2 + 3)
        {
            int width = (image = getImage(sprite, 0)).getWidth();
            int height = image.getHeight();

            // No clip is needed when the sprite has no size, or when the image already fits its
            // box, upright or turned a quarter. Then the whole image is drawn at the sprite's
            // anchor below.
            if (spriteWidth == 0 || spriteHeight == 0 || width <= spriteWidth && height <= spriteHeight || height <= spriteWidth && width <= spriteHeight)
            {
                clipNeeded = false;
            }
        }
        else
        {
            clipNeeded = false;
        }

        // The image is a sheet of cells: draw the wanted cell through a clip rectangle
        if (clipNeeded)
        {
            // Bits 8 and 32 are the Graphics RIGHT and BOTTOM anchors, and 1 and 2 are HCENTER and
            // VCENTER. They are folded into left and top here because the sheet is drawn with
            // TOP|LEFT (20).
            if ((anchor & 8) > 0)
            {
                left -= spriteWidth;
            }
            else if ((anchor & 1) > 0)
            {
                left -= spriteWidth >> 1;
            }

            if ((anchor & 32) > 0)
            {
                top -= spriteHeight;
            }
            else if ((anchor & 2) > 0)
            {
                top -= spriteHeight >> 1;
            }

            byte tag = cellTag;
            int cellIdx = cell;
            Image image1 = image;
            int sprH = spriteHeight;
            int sprW = spriteWidth;
            int dy = top;
            int dx = left;
            Graphics g3 = g;

            int clipX = g3.getClipX();
            int clipY = g3.getClipY();
            int clipWidth = g3.getClipWidth();
            int clipHeight = g3.getClipHeight();
            int _drawClipX = clipX;
            int _drawClipY = clipY;
            int _drawClipW = clipWidth;
            int _drawClipH = clipHeight;
            int cols = image1.getWidth();
            int rows = image1.getHeight();
            // Cells run left to right, then top to bottom. Example: a 64-pixel-wide sheet with
            // 16-pixel cells holds 4 per row, so cell 6 sits at x = 32, y = 16. The modulo by rows
            // wraps cells past the bottom back to the top.
            int x = cellIdx % (cols / sprW) * sprW;
            int y = cellIdx / (cols / sprW) * sprH % rows;
            int x0 = max(dx, _drawClipX);
            int y0 = max(dy, _drawClipY);
            // Narrows the clip to the part of the cell's box that lies inside the current clip, so
            // neighbouring cells of the sheet stay hidden.
            setClipRect(g3, x0, y0, min(dx + sprW, _drawClipX + _drawClipW) - x0, min(dy + sprH, _drawClipY + _drawClipH) - y0);
            int swapped = 0;

            // Moves the cell's top-left corner into the rotated sheet's coordinates. Swapped marks
            // the quarter turns, where width and height exchange.
            switch (tag & 3)
            {
                case 1:
                {
                    int tmp = y;
                    y = cols - x - sprW;
                    x = tmp;
                    swapped = 1;
                    break;
                }

                case 2:
                    x = cols - x - sprW;
                    y = rows - y - sprH;
                    break;

                case 3:
                {
                    int tmp = rows - y - sprH;
                    y = x;
                    x = tmp;
                    swapped = 1;
                    break;
                }
            }

            int dstX;
            int dstY;

            // The transformed sheet is drawn whole, offset so that the wanted cell lands on dx,
            // dy. Mirroring measures the cell from the far edge. After a quarter turn the sheet is
            // rows wide and cols high, which is why the lengths trade places when swapped is set.
            switch (tag & 12)
            {
                case 4:
                    dstX = dx - (swapped != 0 ? rows - (x + sprH) : cols - (x + sprW));
                    dstY = dy - y;
                    break;

                case 8:
                    dstX = dx - x;
                    dstY = dy - (swapped != 0 ? cols - (y + sprW) : rows - (y + sprH));
                    break;

                case 12:
                    dstX = dx - (swapped != 0 ? rows - (x + sprH) : cols - (x + sprW));
                    dstY = dy - (swapped != 0 ? cols - (y + sprW) : rows - (y + sprH));
                    break;

                default:
                    dstX = dx - x;
                    dstY = dy - y;
                    break;
            }

            // Low two bits give the rotation in quarter turns, bits 2 and 3 the mirroring
            int transform;

            // The transform ORs the angle from the low two bits (0, 90, 180 or 270) with bit 2
            // shifted to 8192 and bit 3 shifted to 16384. For example, tag 5 gives 90 | 8192 =
            // 8282. Zero means no rotation or mirroring, so the plain Graphics call is used.
            if ((transform = (tag & 3) * 90 | (tag & 12) << 11) == 0)
            {
                g3.drawImage(image1, dstX, dstY, 20);
            }
            else
            {
                drawImageDirect(g3, image1, dstX, dstY, 20, transform);
            }

            // Restores the caller's clip. Without this, every later draw on this Graphics would
            // stay clipped to the cell.
            setClipRect(g3, clipX, clipY, clipWidth, clipHeight);
            return;
        }

        Image image1 = getImage(sprite, cell);
        int rotation;

        // Uses the same tag encoding as the clip path. The sprite's own anchor byte is passed on,
        // so it must be a valid Graphics anchor or drawImage throws IllegalArgumentException.
        if ((rotation = (cellTag & 3) * 90 | (cellTag & 12) << 11) == 0)
        {
            g.drawImage(image1, left, top, anchor);
        }
        else
        {
            drawImageDirect(g, image1, left, top, anchor, rotation);
        }
    }

    static final int getFrameCount(int index)
    {
        // This is the big-endian count of 7-byte frame entries, which loadOutfits writes at bytes
        // 13 and 14.
        return readUnsignedShortAt(spriteRecords[index], 13);
    }

    private static int getSpriteWidth(int index)
    {
        return readUnsignedShortAt(spriteRecords[index], 8);
    }

    private static int getSpriteHeight(int index)
    {
        return readUnsignedShortAt(spriteRecords[index], 10);
    }

    private static Image getImage(int sprite, int cell)
    {
        // readOffsetEntry maps a sprite's cell to an index in images.
        int imageIndex = readOffsetEntry(sprite, cell);
        return images[imageIndex];
    }

    //--- Data loading ---
    private static void loadOutfits()
    {
        // Any failure, including a missing resource, is swallowed. The arrays then stay filled
        // only as far as reading got.
        try
        {
            Class cls = instance.getClass();
            Object placeholder = null;
            String path = "/outfits";
            String pathCopy = path;
            DataInputStream stream;
            (stream = new DataInputStream(cls.getResourceAsStream(path))).skipBytes(3);
            imageRecords = new byte[imageRecordCount = stream.readUnsignedShort()][];
            imageFlags = new byte[imageRecordCount];
            images = new Image[imageRecordCount];

            // Each image record keeps its three stored bytes at positions 2 to 4. Positions 0, 1
            // and 5 are filled later from the sprites that refer to it.
            for (int index = 0; index < imageRecordCount; ++index)
            {
                int pad = 0;
                byte[] buf = new byte[6];
                readBytes(stream, buf, 2, 3);
                imageRecords[index] = buf;
            }

            int spriteCount;
            spriteCount = stream.readUnsignedShort();
            // One byte between the sprite count and the sprite records is skipped.
            stream.readByte();

            for (int index = 0; index < spriteCount; ++index)
            {
                byte[] header = new byte[13];
                readBytes(stream, header, 0, 13);
                int stepCount = stream.readUnsignedShort();
                byte[] steps = new byte[stepCount * 7];
                readBytes(stream, steps, 0, stepCount * 7);
                int subCount;
                byte[] subs = new byte[(subCount = stream.readUnsignedShort()) << 1];
                readBytes(stream, subs, 0, subCount << 1);
                // Rebuilds the record in this layout: a 13-byte header, the step count at 13,
                // 7-byte steps from 15, then the sub count and 2-byte subs. For example, 2 steps
                // and 3 subs give 15 + 14 + 2 + 6 = 37 bytes.
                byte[] spriteData = new byte[15 + stepCount * 7 + 2 + (subCount << 1)];
                // spriteRecords is not allocated here, so it must already have at least spriteCount
                // slots. The record is stored before the calls to readBlockWord and
                // readOffsetEntry below, which read it through spriteRecords.
                spriteRecords[index] = spriteData;
                System.arraycopy(header, 0, spriteData, 0, 13);
                int stepCopy = stepCount;
                byte[] spriteAlias = spriteData;
                int stepValue = stepCopy;
                int pos = 15 - 2;
                byte[] spriteAlias2 = spriteAlias;
                spriteAlias[pos++] = (byte) (stepValue >> 8);
                spriteAlias2[pos++] = (byte) stepValue;
                int afterSteps = pos;
                System.arraycopy(steps, 0, spriteData, 15, stepCount * 7);
                spriteData[15 + stepCount * 7] = (byte) (subCount >> 8);
                spriteData[15 + stepCount * 7 + 1] = (byte) subCount;
                System.arraycopy(subs, 0, spriteData, 15 + stepCount * 7 + 0 + 2, subCount << 1);
                int count = readBlockWord(index);

                // Every image this sprite refers to receives header bytes 0, 1 and 12. An image
                // shared by several sprites keeps the values of the last sprite read.
                for (int n = 0; n < count; ++n)
                {
                    int off = readOffsetEntry(index, n);
                    imageRecords[off][0] = header[0];
                    imageRecords[off][1] = header[1];
                    imageRecords[off][5] = header[12];
                }
            }

            int colorCount = stream.readUnsignedShort();
            colors = new byte[colorCount][];
            paletteAlphaTables = new byte[colorCount][];

            for (int index = 0; index < colorCount; ++index)
            {
                int colorLen;
                // Each colour entry takes three bytes. A zero extra length leaves paletteAlphaTables[index]
                // null.
                byte[] color = new byte[colorLen = stream.readUnsignedShort() * 3];
                readBytes(stream, color, 0, colorLen);
                colors[index] = color;
                int extraLen;
                if ((extraLen = stream.readUnsignedShort()) > 0)
                {
                    byte[] extra = new byte[extraLen];
                    readBytes(stream, extra, 0, extraLen);
                    paletteAlphaTables[index] = extra;
                }
            }

            stream.close();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Loads images until loadNextImage returns true or imageLoadIndex reaches imageRecordCount. Returns true
     * only once every image is counted, after closing and dropping dataStream. A false result
     * means it must be called again.
     */
    private static boolean finishLoad()
    {
        boolean done = false;

        // loadNextImage must either advance imageLoadIndex or return true; otherwise this loop never
        // ends.
        while (imageLoadIndex < imageRecordCount && !done)
        {
            done = loadNextImage();
        }

        if (imageLoadIndex == imageRecordCount)
        {
            try
            {
                // If this is called again after completion, dataStream is already null. The
                // resulting exception is caught and true is returned again.
                dataStream.close();
            }
            catch (Exception _eat)
            {
            }

            dataStream = null;
            return true;
        }

        return false;
    }

   private static boolean loadNextImage() {
      boolean old = false;

      try {
         if(dataStream == null) {
            // The stream is opened once and then only read forward, so entries must be handled in
            // index order.
            dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
            // Skips the 5-byte lead of the resource before the first entry.
            dataStream.skipBytes(5);
         }

         int headerWord = readHeaderWord(imageLoadIndex);
         // A new header word means the previous run's pixel data is still unread in the stream. It
         // must be consumed before the next width and height can be read.
         if(imageLoadIndex != 0 && headerWord != readHeaderWord(imageLoadIndex - 1)) {
            pixelsCached = false;
            if(hasPrevImage) {
               // skip the pixel data of the previous, unused picture
               imageWidth = dataStream.readUnsignedShort();
               imageHeight = dataStream.readUnsignedShort();
               int skipLength = imageWidth * imageHeight;
               dataStream.skipBytes(skipLength);
            }

            hasPrevImage = true;
         }

         Image newImage = null;
         // This is true only while cacheBytes holds pixels read for this same header word and an
         // earlier entry of the unbroken run already has an image. In that case the stream is not
         // read again.
         boolean sameImage = hasEarlierSameImage(headerWord, imageLoadIndex);
         if(imageFlags[imageLoadIndex] == 1 && images[imageLoadIndex] == null) {
            hasPrevImage = false;
            Image[] imageList = images;
            int index = imageLoadIndex;
            byte[] desc = imageRecords[imageLoadIndex];
            // Bytes 0-1 form a big-endian index into colors and paletteAlphaTables, so 0x01,0x02 gives 258.
            // Byte 2 is the decode mode and byte 5 the image type.
            int colorIndex = (desc[0] & 255) * 256 + (desc[1] & 255);
            int mode = desc[2] & 255;
            if(!sameImage) {
               imageWidth = dataStream.readUnsignedShort();
               imageHeight = dataStream.readUnsignedShort();
               pixelsCached = true;
               cacheBytes = dataBlob;
               readBytes(dataStream, cacheBytes, 0, imageWidth * imageHeight);
            }

            byte[] colorBytes = colors[colorIndex];
            byte[] extraBytes = paletteAlphaTables[colorIndex];
            Image imageResult = null;
            int imageType;
            // Types 5 to 31 go to their own field and other nonzero types match no case. For every
            // nonzero type, imageResult stays null.
            if((imageType = desc[5] & 255) > 0) {
               int colorLen = colorBytes.length;
               int width = imageWidth;
               int height = imageHeight;
               byte[] cache = cacheBytes;
               int typeArg = imageType;
               switch(typeArg) {
               case 5:
                  overlayImage5 = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 6:
                  iconImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 7:
                  backgroundImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 8:
                  backgroundImage2 = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 9:
                  cursorImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 10:
                  overlayImage10 = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 11:
                  backgroundImage3 = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 12:
                  enemyImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 13:
                  heroImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 14:
                  itemImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 15:
                  hudImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 16:
                  digitImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 17:
                  fontImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 18:
                  backImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 19:
                  arrowImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 20:
                  backgroundImage4 = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 21:
                  fgImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 22:
                  bulletImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 23:
                  coinImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 24:
                  doorImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 25:
                  keyImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 26:
                  effectImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 27:
                  overlayImage27 = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 28:
                  overlayImage28 = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 29:
                  gemImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 30:
                  flagImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 31:
                  overlayImage31 = loadImage(colorBytes, extraBytes, width, height, cache);
               }
            } else {
               imageResult = decodeImage(cacheBytes, imageWidth, imageHeight, colorBytes, extraBytes, mode);
            }

            newImage = imageResult;
            // This counts each entry that reaches the decode branch.
            ++loadProgress[1];
            imageList[index] = newImage;
            old = true;
         }
      } catch (Exception e) {
      }

      // The index advances even when decoding throws, so each call handles exactly one entry and a
      // failing entry is never retried.
      ++imageLoadIndex;
      return old;
   }

   private static boolean hasEarlierSameImage(int headerWord, int index) {
      // This walks back only through consecutive entries with the same header word and stops at
      // the first one that holds an image.
      return !pixelsCached || index <= 0 || headerWord != readHeaderWord(index - 1)?false:(images[index - 1] != null?true:hasEarlierSameImage(headerWord, index - 1));
   }

   private static int readHeaderWord(int idx) {
      // Bytes 3-4 of the frame form a big-endian word, so 0x01,0x2C gives 300.
      return (imageRecords[idx][3] & 255) * 256 + (imageRecords[idx][4] & 255);
   }

   private static int readBlockWord(int idx) {
      byte[] chunk = spriteRecords[idx];
      // The word follows a 15-byte lead and 7 bytes per getFrameCount entry, so with 3 entries it
      // starts at byte 36.
      int off = 15 + getFrameCount(idx) * 7;
      return (chunk[off] & 255) * 256 + (chunk[off + 1] & 255);
   }

   private static int readOffsetEntry(int idx, int pos) {
      byte[] chunk = spriteRecords[idx];
      int off = 15 + getFrameCount(idx) * 7;
      // pos wraps modulo the stored entry count, and each entry is 2 bytes after the 2-byte count.
      // With count 4 and pos 6 the entry starts at off + 2 + 4. A count of 0 throws
      // ArithmeticException.
      off += 2 + (pos % ((chunk[off] & 255) * 256 + (chunk[off + 1] & 255)) << 1);
      return (chunk[off] & 255) * 256 + (chunk[off + 1] & 255);
   }

   private static int drawString(int fontIndex, String text, int x, int y, int flags) {
      return drawStringOn(fontIndex, screenGraphics, text, x, y, flags);
   }

   private static int drawText(int fontIndex, Graphics graphics, Object text, int offset, int length, int x, int y, int additionalFlags) {
      int fontMode = fontDescriptors[fontIndex][0];
      if(fontMode == 0) {
         if(length == 0) {
            return 0;
         } else {
            byte[] widths = fontDescriptors[fontIndex];
            int color = (widths[2] & 255) * 65536 | (widths[3] & 255) * 256 | widths[4] & 255;
            graphics.setColor(color);
            Font font = fonts[fontIndex];
            graphics.setFont(font);
            // MIDP text anchors reject VCENTER (2), so it is swapped for TOP (16) and y moves up
            // by half the font height.
            if((additionalFlags & 2) != 0) {
               additionalFlags = (additionalFlags ^ 2) | 16;
               y -= fontHeight(fontIndex) / 2;
            }

            y += widths[6];
            boolean isString = text instanceof String;
            byte spacing;
            if((spacing = widths[5]) != 0) {
               if((additionalFlags & 1) != 0) {
                  x -= measureText(fontIndex, text, offset, length) >> 1;
               } else if((additionalFlags & 8) != 0) {
                  x -= measureText(fontIndex, text, offset, length);
               }
               additionalFlags = additionalFlags & ~9 | 4;
               int startX = x;
               if(isString) {
                  while(length > 0) {
                     char ch2 = ((String)text).charAt(offset);
                     graphics.drawChar(ch2, x, y, additionalFlags);
                     x += font.charWidth(ch2) + spacing;
                     ++offset;
                     --length;
                  }
               } else {
                  while(length > 0) {
                     char ch3 = ((char[])text)[offset];
                     graphics.drawChar(ch3, x, y, additionalFlags);
                     x += font.charWidth(ch3) + spacing;
                     ++offset;
                     --length;
                  }
               }

               // The last character adds no trailing spacing, so three 5-pixel characters with
               // spacing 2 return 19, not 21.
               return x - startX - spacing;
            } else {
               int width;
               if(!isString) {
                  graphics.drawChars((char[])text, offset, length, x, y, additionalFlags);
                  return font.charsWidth((char[])text, offset, length);
               } else {
                  String textStr = (String)text;
                  // The whole string is copied from index 0 so that offset lines up in the buffer.
                  // The buffer only ever grows, and to at least 1000 chars.
                  if(charBuffer == null || charBuffer.length < textStr.length()) {
                     charBuffer = new char[max(1000, textStr.length())];
                  }

                  textStr.getChars(0, textStr.length(), charBuffer, 0);
                  graphics.drawChars(charBuffer, offset, length, x, y, additionalFlags);
                  return (width = font.substringWidth(textStr, offset, length));
               }
            }
         }
      } else if(fontMode == 1) {
         if(length == 0) {
            return 0;
         } else {
            byte[] fontData = fontDescriptors[fontIndex];
            boolean isString = text instanceof String;
            y += fontData[3];
            int baseline = readGlyphSpriteId(fontData);
            int lineHeight = readAccentSpriteId(fontData);
            boolean hasAccents = fontData[9] != 0;
            int lineWidth = measureLineHeight(fontIndex);
            int spriteWidth = getSpriteWidth(baseline);
            int letterSpacing = fontData[6];
            // Flags follow the Graphics anchors: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER, 64
            // BASELINE. LEFT and TOP need no shift.
            if((additionalFlags & 8) > 0) {
               x -= measureTextWidth(fontIndex, text, offset, length);
            } else if((additionalFlags & 1) > 0) {
               x -= measureTextWidth(fontIndex, text, offset, length) >> 1;
            }

            if((additionalFlags & 32) > 0) {
               y -= lineWidth;
            } else if((additionalFlags & 2) > 0) {
               y -= lineWidth >> 1;
            } else if((additionalFlags & 64) > 0) {
               // BASELINE lifts y by the line height less fontData[4].
               y -= lineWidth - fontData[4];
            }

            int xStart = x;
            int i = 0;

            for(int pos = offset; pos < offset + length; ++pos) {
               // The bearing from the previous character is applied to this character's x, so i
               // always lags one character behind.
               int x2 = x + i;
               char ch = isString?((String)text).charAt(pos):((char[])text)[pos];
               int glyph = lookupGlyphIndex(fontIndex, ch);
               i = glyphSpacingAfter(fontIndex, ch);
               if(glyph == -2) {
                  // missing glyph: draw a red box instead
                  graphics.setColor(16711680);
                  fillRectSafe(graphics, x2, y, spriteWidth, lineWidth);
               } else if(glyph != -1) {
                  drawSprite(graphics, baseline, x2, y, glyph);
                  if(hasAccents) {
                     byte tableIndex = fontDescriptors[fontIndex][13];
                     int rangeIndex = findRangeIndex(glyphRanges[tableIndex], ch);
                     // The matching range gives a data offset, and ch minus the range start picks
                     // the byte within it. A value of -1 means the character has no accent.
                     byte accent = rangeIndex >= 0?accentGlyphs[tableIndex][glyphRanges[tableIndex][rangeIndex * 3 + 2] + ch - glyphRanges[tableIndex][rangeIndex * 3]]:-1;
                     if(accent != -1) {
                        drawSprite(graphics, lineHeight, x2, y + letterSpacing, accent);
                     }
                  }
               }

               x = x2 + glyphXOffset(fontIndex, ch);
               // A final character with no glyph keeps its own bearing in the returned width.
               if(glyph == -1 && pos == offset + length - 1) {
                  x += i;
               }
            }

            int result;
            if(length == 0) {
               result = 0;
            } else {
               result = x - xStart;
            }

            return result;
         }
      } else {
         return 0;
      }
   }

   static int drawStringOn(int fontIndex, Graphics graphics, String text, int x, int y, int flags) {
      return drawText(fontIndex, graphics, text, 0, text.length(), x, y, flags);
   }

   private static int charAdvance(int fontIndex, char ch) {
      int mode = fontDescriptors[fontIndex][0];
      if(mode == 0) {
         return fonts[fontIndex].charWidth(ch);
      } else {
         // Font modes other than 0 and 1 have zero width.
         return mode == 1?glyphXOffset(fontIndex, ch):0;
      }
   }

   private static int textWidth(int fontIndex, Object text) {
      return text instanceof String?measureText(fontIndex, text, 0, ((String)text).length()):measureText(fontIndex, text, 0, ((char[])text).length);
   }

   private static int measureText(int fontIndex, Object text, int offset, int length) {
      int fontMode = fontDescriptors[fontIndex][0];
      char ch;
      if(fontMode == 0) {
         if(length == 0) {
            return 0;
         } else {
            boolean isString = text instanceof String;
            int end = offset + length;
            // leading "{...}" blocks are markup and take no width
            boolean skip = (ch = isString?((String)text).charAt(offset):((char[])text)[offset]) == 123;

            while(offset < end && skip) {
               ++offset;
               skip = (ch = isString?((String)text).charAt(offset):((char[])text)[offset]) != 125;
               if(!skip && ++offset < end) {
                  skip = (ch = isString?((String)text).charAt(offset):((char[])text)[offset]) == 123;
               }
            }

            length = end - offset;
            // A single trailing space is not counted in the width.
            if((ch = isString?((String)text).charAt(offset + length - 1):((char[])text)[offset + length - 1]) == 32) {
               --length;
            }

            byte spacing = fontDescriptors[fontIndex][5];
            int width;
            if(text instanceof String) {
               width = fonts[fontIndex].substringWidth((String)text, offset, length);
            } else {
               width = fonts[fontIndex].charsWidth((char[])text, offset, length);
            }

            // Spacing is added only between characters, so it is applied length - 1 times.
            return width + spacing * (length - 1);
         }
      } else if(fontMode == 1) {
         return measureTextWidth(fontIndex, text, offset, length);
      } else {
         return 0;
      }
   }

   static final int fontHeight(int fontIndex) {
      int fontMode = fontDescriptors[fontIndex][0];
      if(fontMode == 0) {
         return fonts[fontIndex].getHeight();
      } else {
         return fontMode == 1?measureLineHeight(fontIndex):0;
      }
   }

   private static boolean hasUnsupportedChar(String text, int offset, int length, int fontIndex) {
      for(int i = offset; i < offset + length; ++i) {
         char ch;
         // Braces, the bar, the soft hyphen (173) and the zero-width space (8203) are never
         // checked for glyphs.
         if((ch = text.charAt(i)) != 123 && ch != 125 && ch != 124 && ch != 173 && ch != 8203) {
            int idx = lookupGlyphIndex(fontIndex, ch);
            if(idx == -2) {
               return true;
            }
         }
      }

      return false;
   }

   // Reads ranged glyph data; the table keeps start, end and data offset per range,
   // then the range count, the first start and the last end.
   private static final int loadGlyphTable(int fontIndex, byte[][] data, short[][] ranges, int offset) {
      short total = readShortAt(dataBlob, offset);
      offset += 2;
      // When total is 0 or less, this font's arrays keep their old contents and only the 2-byte
      // total is consumed.
      if(total > 0) {
         // 27 shorts hold at most 8 ranges of 3 values plus the 3 summary values, so a count above
         // 8 runs past the table.
         short[] table = ranges[fontIndex] = new short[27];
         data[fontIndex] = new byte[total];
         int idx = 0;
         // The range count is read as a signed byte.
         int count = dataBlob[offset++];

         for(int i = 0; i < count; ++i) {
            short start = readShortAt(dataBlob, offset);
            offset += 2;
            short end = readShortAt(dataBlob, offset);
            offset += 2;
            // Ends are inclusive, so range 65 to 90 copies 26 bytes and the next range's data
            // starts at idx 26.
            int size = end - start + 1;
            System.arraycopy(dataBlob, offset, data[fontIndex], idx, size);
            offset += size;
            table[i * 3] = start;
            table[i * 3 + 1] = end;
            table[i * 3 + 2] = (short)idx;
            idx += size;
         }

         table[24] = (short)count;
         table[25] = table[0];
         table[26] = table[3 * (count - 1) + 1];
      }

      return offset;
   }

    /**
     * Loads the character tables and the font descriptors from the "/fnt" resource.
     */
    private static void loadFonts() {
        // Parsing starts at byte 4 and byte 3 holds the range count. Every read advances pos, so
        // the sections must be read in exactly this order.
        readResource("/fnt");
        int pos = 3;
        pos++;
        byte rangeCount = dataBlob[3];
        charRanges = new short[rangeCount][];
        charIndexData = new byte[rangeCount][];
        glyphRanges = new short[rangeCount][];
        accentGlyphs = new byte[rangeCount][];
        for (int rangeIdx = 0; rangeIdx < rangeCount; rangeIdx++) {
            // The two bytes before each pair of glyph tables are skipped unread.
            pos += 2;
            pos = loadGlyphTable(rangeIdx, charIndexData, charRanges, pos);
            pos = loadGlyphTable(rangeIdx, accentGlyphs, glyphRanges, pos);
            // Next come localeCount sections. Only the section whose index equals savedLanguageIndex is written
            // into the tables.
            int count = localeCount;
            for (int li = 0; li < count; li++) {
                // Each entry is 4 bytes: a big-endian char, an index byte and an advance byte.
                byte pairCount = dataBlob[pos++];
                for (int e = 0; e < pairCount; e++) {
                    // only the entries of the selected section are applied
                    if (li == savedLanguageIndex) {
                        char ch = (char) ((dataBlob[pos] << 8) | (dataBlob[pos + 1] & 0xff));
                        pos += 2;
                        byte indexValue = dataBlob[pos++];
                        byte advanceValue = dataBlob[pos++];
                        int charRangeIdx = findRangeIndex(charRanges[rangeIdx], ch);
                        // A range table stores triples (first, last, offset), and a character's
                        // slot is offset + ch - first. With triple (65, 90, 10), 'C' (67) lands at
                        // 12.
                        charIndexData[rangeIdx][charRanges[rangeIdx][charRangeIdx * 3 + 2] + ch - charRanges[rangeIdx][charRangeIdx * 3]] = indexValue;
                        int glyphRangeIdx = findRangeIndex(glyphRanges[rangeIdx], ch);
                        accentGlyphs[rangeIdx][glyphRanges[rangeIdx][glyphRangeIdx * 3 + 2] + ch - glyphRanges[rangeIdx][glyphRangeIdx * 3]] = advanceValue;
                    } else {
                        pos += 4;
                    }
                }
            }
        }

        // font descriptors
        byte tileCount = dataBlob[pos++];
        glyphWidthRanges = new short[tileCount][];
        glyphWidths = new byte[tileCount][];
        for (int rangeIdx = 0; rangeIdx < tileCount; rangeIdx++) {
            pos += 2;
            // Each descriptor is 2 skipped bytes, a 16-bit length, then that many bytes copied
            // into fontDescriptors.
            short len = readShortAt(dataBlob, pos);
            pos += 2;
            fontDescriptors[rangeIdx] = new byte[len];
            System.arraycopy(dataBlob, pos, fontDescriptors[rangeIdx], 0, len);
            pos += len;
            // Byte 0 is the descriptor type. A type-1 descriptor with byte 12 set also carries a
            // per-glyph table, which follows immediately.
            if (fontDescriptors[rangeIdx][0] == 1 && fontDescriptors[rangeIdx][12] == 1) {
                pos = loadGlyphTable(rangeIdx, glyphWidths, glyphWidthRanges, pos);
            }
        }

        // system fonts: face, style and size bits packed in one byte
        for (int rangeIdx = 0; rangeIdx < 6; rangeIdx++) {
            if (fontDescriptors[rangeIdx][0] == 0) {
                byte fontFlags = fontDescriptors[rangeIdx][1];
                // The masks line up with the MIDP Font constants (face 0/32/64, style bits 1/2/4,
                // size 0/8/16), so each field is passed without shifting.
                fonts[rangeIdx] = Font.getFont((fontFlags & 0x60), (fontFlags & 0x07), (fontFlags & 0x18));
            }
        }
    }

    /**
     * Reads the little-endian 16-bit value at bytes 10 and 11 of a font descriptor.
     *
     * @param descriptor font data
     * @return the value
     */
    private static final int readAccentSpriteId(byte[] descriptor) {
        // Masking the shifted high byte drops its sign extension. Bytes 0x34, 0x12 give 0x1234.
        return (descriptor[10] & 0xFF) | ((descriptor[11] << 8) & 0xFF00);
    }

    /**
     * Reads the little-endian 16-bit value at bytes 7 and 8 of a font descriptor.
     *
     * @param descriptor font data
     * @return the value
     */
    private static final int readGlyphSpriteId(byte[] descriptor) {
        return (descriptor[7] & 0xFF) | ((descriptor[8] << 8) & 0xFF00);
    }

    /**
     * Returns the index of the triple whose [first, last] holds ch, or -1. Element 24 holds the
     * triple count, and triples occupy elements 0..23, so the count must not exceed 8.
     */
    private static int findRangeIndex(short[] ranges, char ch) {
        for (int index = 0; index < ranges[24]; index = index + 1) {
            int base = index * 3;
            if (ch >= ranges[base] && ch <= ranges[base + 1]) {
                return index;
            }
        }
        return -1;
    }

    private static final int lookupGlyphIndex(int slot, char ch) {
        // Byte 13 of a descriptor selects which character table the slot uses.
        byte rangeIdx = fontDescriptors[slot][13];
        short[] ranges;
        int idx;
        // Returns -1 for characters outside every range. Callers also treat -2 as no glyph.
        if ((idx = findRangeIndex(ranges = charRanges[rangeIdx], ch)) >= 0) {
            return charIndexData[rangeIdx][ranges[idx * 3 + 2] + ch - ranges[idx * 3]];
        }
        return -1;
    }

    /**
     * Horizontal advance of ch in a slot. Characters outside the bounds at elements 25 and 26 of
     * the character table give 0. Inside those bounds the sprite width is used. When byte 12 is
     * set and ch has an entry, the per-glyph value minus byte 1 is added to it.
     */
    private static final int glyphXOffset(int slot, char ch) {
        byte[] info = fontDescriptors[slot];
        short[] charRange = charRanges[info[13]];
        short[] tileRange = glyphWidthRanges[slot];
        if (ch >= charRange[25] && ch <= charRange[26]) {
            int idx;
            return info[12] != 0 && (idx = findRangeIndex(tileRange, ch)) >= 0 ? glyphWidths[slot][tileRange[idx * 3 + 2] + ch - tileRange[idx * 3]] - info[1] + getSpriteWidth(readGlyphSpriteId(info)) : getSpriteWidth(readGlyphSpriteId(info));
        } else {
            return 0;
        }
    }

    /**
     * Spacing added after a character. Inside the table's bounds it is byte 1 minus the sprite
     * width. Outside, it is byte 2, or the sprite width when byte 2 is negative.
     */
    private static final int glyphSpacingAfter(int slot, char ch) {
        byte[] info = fontDescriptors[slot];
        short[] charRange = charRanges[info[13]];
        if (ch >= charRange[25] && ch <= charRange[26]) {
            return info[1] - getSpriteWidth(readGlyphSpriteId(info));
        } else {
            return (info[2] >= 0) ? info[2] : getSpriteWidth(readGlyphSpriteId(info));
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
            str = (String) text;
        } else {
            chars = (char[]) text;
        }
        int width = 0;
        int lastVisibleIndex = -1;
        for (int j = length - 1; j >= 0; j--) {
            char ch;
            // '|' characters add no width.
            if ((ch = str != null ? str.charAt(offset + j) : chars[offset + j]) == '|') {
                continue;
            }
            // Text between '{' and '}' is skipped and adds no width.
            if (ch == '}') {
                // skip back to the matching '{'
                do {
                    j--;
                } while ((str != null ? str.charAt(offset + j) : chars[offset + j]) != '{' && j >= 0);
            } else {
                if (ch != '\u00ad' && ch != '\u200B') {
                    // lastVisibleIndex marks the last visible character, which gets no trailing spacing.
                    // Every earlier character adds glyphSpacingAfter, so for "ab" only 'a' adds
                    // spacing.
                    if (lastVisibleIndex == -1) {
                        lastVisibleIndex = j;
                    }
                } else {
                    j--;
                }
                width += glyphXOffset(slot, ch);
                if (j < lastVisibleIndex) {
                    width += glyphSpacingAfter(slot, ch);
                }
            }
        }
        return width;
    }

    /**
     * Line height is the sprite height of the descriptor's image plus the spacing in bytes 3 and
     * 4.
     */
    private static final int measureLineHeight(int slot) {
        byte[] info;
        return getSpriteHeight(readGlyphSpriteId((info = fontDescriptors[slot])))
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
        if (pageIndex >= 6) {
            pageIndex = -1;
            currentBundle = null;
            markDirty(true);
            return;
        }
        if (fontDescriptors[pageIndex][0] == 1
                && getImage(readGlyphSpriteId(fontDescriptors[pageIndex]), 0) != null
                && getImage(readAccentSpriteId(fontDescriptors[pageIndex]), 0) != null) {
            short[] ranges = charRanges[fontDescriptors[pageIndex][13]];
            // Collects every code in the slot's ranges that maps to a glyph, meaning neither -1
            // nor -2.
            StringBuffer buffer = new StringBuffer();
            for (int k = 0; k < ranges[24]; k++) {
                for (int code = ranges[k * 3]; code <= ranges[k * 3 + 1]; code++) {
                    int glyph;
                    if ((glyph = lookupGlyphIndex(pageIndex, (char) code)) != -1 && glyph != -2) {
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
     * Only one direction is reported per call, in priority order up, down, left, right. Returns 0
     * when none is held.
     */
    static final int pollInputFlags() {
        if (isUpHeld(false)) {
            return 1;
        }
        if (isDownHeld(false)) {
            return 4;
        }
        if (isLeftHeld(false)) {
            return 8;
        }
        if (isRightHeld(false)) {
            return 2;
        }
        return 0;
    }

    /**
     * Checks if the key is currently held down
     *
     * @param rawKeyCode keycode
     * @return {@code true} when the key is held, {@code false} otherwise
     */
    private static boolean isKeyDown(int rawKeyCode) {
        // Keycodes -255..255 map to bit (key & 7) of byte ((key & 511) >> 3). Negative codes land
        // in the upper half: -6 gives 506, which is byte 63, bit 2.
        if (rawKeyCode >= -255 && rawKeyCode <= 255) {
            if (((keyDown[(rawKeyCode & 511) >> 3] & 0xFF) & (1 << (rawKeyCode & 7))) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Tests if the given game action is held right now
     *
     * @param actionIndex game action
     * @return {@code true} when the action is held, {@code false} otherwise
     */
    private static boolean isActionHeld(int actionIndex) {
        // Tests bit 1 << actionIndex of keysHeld, which onKeyPressed sets once per game action.
        if ((keysHeld & (1L << actionIndex)) > 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void clearHeldActions() {
        keysHeld = (long) 0;
    }

    private static void clearKeyStates() {
        // Clears all 64 bytes, the whole range isKeyDown can index.
        for (int i = 64; (--i) >= 0; ) {
            keyDown[i] = (byte) 0;
        }
    }

    /**
     * Gets the last key press time, negated when it equals the given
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
        int now = gameTimer.getElapsed();
        int start = keyPressTime;
        int release = keyReleaseTime;
        if (key == start && (start < release || now - start < 800)) {
            return -start;
        }
        return start;
    }

    /**
     * Handles pressed keys
     *
     * @param key keycode
     */
    static final void onKeyPressed(int key) {

        // Both key handlers update the shared key bitsets under keyLock, so a press and a release
        // cannot interleave.
        synchronized (keyLock) {

            // check input
            if (key == 0) {
                return;
            }

            int tmpKey = 0;

            // log key time
            keyPressTime = gameTimer.getElapsed();

            if (key >= -255 && key <= 255) {

                // Uses the same bit mapping as isKeyDown. A press sets the latch bit and the
                // held bit, and clears any pending release.
                final int byteIdx = (key & 511) >> 3;
                final int bitIdx = key & 7;
                keyPressed[byteIdx] |= (byte) (1 << bitIdx);
                keyDown[byteIdx] |= (byte) (1 << bitIdx);
                keyReleased[byteIdx] &= (byte) (~(1 << bitIdx));
            }

            boolean consumed = false;
            tmpKey = key;

            // While paused every key is consumed, and only -6 resumes.
            if (isPaused()) {
                if (tmpKey == -6) {
                    resume(false);
                    if (currentScreen == 103) {
                        resumedDuringLoading = true;
                    }
                }
                consumed = true;
            } else {
                if (tmpKey == -6) {
                    // Soft keys try one item first and fall back to a second. The first item that
                    // handles the key ends processing.
                    if (handleItem(0)) {
                        consumed = true;
                    } else if (handleItem(5)) {
                        consumed = true;
                    }
                } else if (tmpKey == -7) {
                    if (handleItem(1)) {
                        consumed = true;
                    } else if (handleItem(3)) {
                        consumed = true;
                    }
                } else if (tmpKey == 0) {
                    if (handleItem(3)) {
                        consumed = true;
                    }
                }
            }

            if (consumed) {
                return;
            }

            // Action 8 from getGameAction is discarded. Only a key accepted by isFireKey
            // yields action 8.
            int gameAction = getGameAction(key);
            if (gameAction == 8) {
                gameAction = 0;
            }

            if (isFireKey(key)) {
                gameAction = 8;
            }

            if (gameAction != 0) {
                keysPressed |= 1L << gameAction;
                keysHeld |= 1L << gameAction;
                keysReleased &= ~(1L << gameAction);
            }

            // ==========================================================================================
            // cheat codes
            // ==========================================================================================
            tmpKey = key;
            // '*' starts a code by zeroing the digit buffer. Without it the buffer stays at -1
            // after '#'. Digits shifted into -1 give negative values that match no code: -1 then
            // '1' gives -15.
            if (tmpKey == '*') {
                cheatCodeBuffer = 0;
            } else if (tmpKey == '#') {
                // '#' with no digits entered only resets the buffer.
                if (cheatCodeBuffer == 0) {
                    cheatCodeBuffer = -1;
                } else {
                    tmpKey = cheatCodeBuffer;
                    // Codes in the switch apply only while cheats are enabled (the Enable-Cheats
                    // property). The values compared below it are checked either way.
                    if (cheatsEnabled) {
                        boolean codeRecognized = true;
                        // The buffer packs one digit per hex nibble, so typing 1,1,1,1 gives
                        // 0x1111. Only the last eight digits fit.
                        switch (tmpKey) {
                            case 0x1111: {
                                applyCellType((byte) 127, (byte) 8, false, true, -1, false);
                                break;
                            }

                            case 0x2428: {
                                for (int idx = 0; idx < cardCount; idx++) {
                                    lockedCardBits = setBit(lockedCardBits, idx, false);
                                }
                                for (int idx = 0; idx < itemTotal; idx++) {
                                    lockedItemBits = setBit(lockedItemBits, idx, false);
                                }
                                break;
                            }

                            case 0x2664: {
                                cheatA = true;
                                break;
                            }

                            case 0x2892: {
                                for (int idx = 0; idx < cardCount; idx++) {
                                    ownedCardBits = setBit(ownedCardBits, idx, true);
                                }
                                for (int idx = 0; idx < itemTotal; idx++) {
                                    ownedItemBits = setBit(ownedItemBits, idx, true);
                                }
                                break;
                            }

                            case 0x3336: {
                                for (int idx = 0; idx < boothsWon.length; idx++) {
                                    boothsWon[idx] = true;
                                }
                                break;
                            }

                            case 0x3338: {
                                if (playMode == 5) {
                                    storyChapter = 14;
                                    nextAction = 67;
                                }
                                break;
                            }

                            case 0x3474: {
                                playerMoney += 9999;
                                break;
                            }

                            case 0x3673: {
                                cheatFlag = true;
                                selection = -1;
                                break;
                            }

                            case 0x4328: {
                                playerPool = playerPoolCap;
                                break;
                            }

                            case 0x4673: {
                                if (playMode != 0 && playMode != 5) {
                                    playerPool = 0;
                                    refreshStatus();
                                }
                                break;
                            }

                            case 0x4946: {
                                if (playMode != 0 && playMode != 5) {
                                    if (playMode != 4) {
                                        opponentPool = 0;
                                        refreshStatus();
                                        break;
                                    }
                                    endBoard();
                                }
                                break;
                            }

                            case 0x6398: {
                                if (playMode == 5) {
                                    storyChapter++;
                                    nextAction = 67;
                                }
                                break;
                            }

                            case 0x7333: {
                                for (int idx = 1; idx < 8; idx++) {
                                    addMatches(idx, 1);
                                }
                                break;
                            }

                            case 0x7866: {
                                unlockContent();
                                break;
                            }

                            case 0x8422: {
                                for (int idx = 1; idx < 8; idx++) {
                                    addMatches(idx, 999);
                                }
                                setState(12, 0);
                                break;
                            }

                            case 0x8634: {
                                moneyEnabled = true;
                                break;
                            }

                            case 0x8674: {
                                cheatC = true;
                                break;
                            }

                            default: {
                                // the last two digits select an index
                                if (playMode != 0 && playMode != 5) {
                                    if ((tmpKey & 0xff00) == 0x8700) {
                                        // The two trailing digits are read as a decimal number.
                                        // 0x8712 gives 12, which becomes entry 11 after the
                                        // decrement. Only bits 8..15 are tested, so any digits
                                        // typed earlier are ignored.
                                        int idx = (tmpKey >> 4 & 0xf) * 10 + (tmpKey & 0xf);
                                        if (--idx >= 0 && idx < cardCount) {
                                            applyRecipe(idx);
                                        }
                                        break;
                                    }
                                    if ((tmpKey & 0xff00) == 0x1000) {
                                        int idx;
                                        // Accepts 1..9 and places that item at the selected cell
                                        // after clearing it.
                                        if ((idx = (tmpKey >> 4 & 0xf) * 10 + (tmpKey & 0xf)) > 0 && idx < 10) {
                                            int col = cursorX;
                                            int row = cursorY;
                                            clearCell(col, row);
                                            placeTile((byte) idx, col, row, true);
                                        }
                                        break;
                                    }
                                }
                                if (playMode == 5 && (tmpKey & 0xff00) == 0x9900) {
                                    // Values 01..15 are accepted. 0x9903 gives 3, so idx is 2 and
                                    // storyChapter becomes 1.
                                    int idx = (tmpKey >> 4 & 0xf) * 10 + (tmpKey & 0xf);
                                    if (--idx >= 0 && idx < 15) {
                                        storyChapter = idx - 1;
                                        nextAction = 71;
                                    }
                                    break;
                                }
                                // Unrecognised codes leave cheatsApplied unchanged.
                                codeRecognized = false;
                                break;
                            }
                        }

                        cheatsApplied |= codeRecognized;
                    }

                    // These decimal values are compared with the nibble-packed buffer, so each one
                    // matches the digits of its own hexadecimal form.
                    if (cheatCodeBuffer == 2168) {
                        if (testData == null) {
                            testData = new byte[2048];
                        } else {
                            testData = null;
                        }
                        frameTick = gameTimer.getElapsed();
                        markDirty(true);
                    } else {
                        if (cheatCodeBuffer == 1927 && gameId != null) {
                            runTextCheck();
                        } else if (cheatCodeBuffer == 872) {
                            advancePage();
                        } else if (cheatCodeBuffer == 13954) {
                            menuCount++;
                        } else if (cheatCodeBuffer == 13960) {
                            menuCount--;
                        }
                    }
                    // The buffer is left at -1, so the next code needs a fresh '*'.
                    cheatCodeBuffer = -1;
                }
            } else if (tmpKey >= '0' && tmpKey <= '9') {
                // Each digit shifts in one nibble, and bits shifted past 32 are lost.
                cheatCodeBuffer <<= 4;
                cheatCodeBuffer |= tmpKey - '0';
            }

            if (handlePending()) {
                return;
            }
            boolean keyProcessed = false;
            // On the screens listed below, input moves the index stored in screenSelections. A changed
            // index is stored and consumes the key.
            if (listCellCount != 0) {
                int prevValue = tmpKey =
                        screenSelections[currentScreen];
                switch (currentScreen) {
                    default: {
                        break;
                    }

                    case 77:
                    case 48:
                    case 49:
                    case 1:
                    case 2: {
                        tmpKey = moveIndexHorizontally(screenSelections[currentScreen], listCellCount, true);
                        break;
                    }

                    case 38: {
                        tmpKey = moveIndexVertically(screenSelections[currentScreen], listCellCount, true);
                        break;
                    }

                    case 42: {
                        // left and right step the music volume of entry 40
                        stepMusicVolume();
                        break;
                    }
                }

                if (tmpKey != prevValue) {
                    storeEntry(tmpKey);
                    keyProcessed = true;
                }
            }

            tmpKey = gameAction;
            if (!keyProcessed && gameAction != 0) {
                // Actions no item takes are passed to handleKey negated.
                keyProcessed = (tmpKey == 8 && tryHandleItem(5))
                        || (tmpKey == -8 && tryHandleItem(4)) || handleKey(-tmpKey);
            }

            if (keyProcessed) {
                return;
            }

            // handle all other keys
            // If nothing took the key, handleKey(66) runs as a fallback.
            handleKey(66);
        }
    }

    /**
     * Handles released keys
     *
     * @param key keycode
     */
    static final void onKeyReleased(int key) {

        // Uses the same lock as onKeyPressed.
        synchronized (keyLock) {

            // check input
            if (key == 0) {
                return;
            }

            // log key time
            keyReleaseTime = gameTimer.getElapsed();

            if (key >= -255 && key <= 255) {
                int byteIdx = (key & 511) >> 3;
                int bitIdx = key & 7;
                // If the press latch in keyPressed is still set, the release is recorded in
                // keyReleased and the held bit stays set. Otherwise the held bit is cleared at
                // once.
                if (((keyPressed[byteIdx] & 0xFF) & (1 << bitIdx)) != 0) {
                    keyReleased[byteIdx] |= (byte) (1 << bitIdx);
                } else {
                    keyDown[byteIdx] &= (byte) (~(1 << bitIdx));
                }
            }

            int gameAction = getGameAction(key);
            if (gameAction == 8) {
                gameAction = 0;
            }

            if (isFireKey(key)) {
                gameAction = 8;
            }

            if (gameAction != 0) {
                // Game actions follow the same rule, using keysPressed and keysReleased.
                if ((keysPressed & (1L << gameAction)) != 0) {
                    keysReleased |= 1L << gameAction;
                } else {
                    keysHeld &= ~(1L << gameAction);
                }
            }
        }
    }

    /**
     * count-- turns the count into the last index, so with count 5, index 0 and delta -1 wrap to
     * 4. Any move also clears the pressed actions and the held keys.
     */
    private static int moveWrappedIndex(int index, int count, boolean wrap, int delta) {
        if (delta != 0) {
            index += delta;
            count--;
            if (index < 0) {
                index = wrap ? count : 0;
            }
            if (index > count) {
                index = wrap ? 0 : count;
            }
            keysHeld = 0L;
            clearKeyStates();
        }
        return index;
    }

    private static int moveIndexVertically(int index, int count, boolean wrap) {
        return moveWrappedIndex(index, count, true, directionY(pollInputFlags()));
    }

    private static int moveIndexHorizontally(int index, int count, boolean wrap) {
        return moveWrappedIndex(index, count, true, directionX(pollInputFlags()));
    }

    /**
     * Arrow codes -1, -2, -3, -4 give 1, 6, 2, 5, and '1', '3', '7', '9' give 11, 12, 9, 10. The
     * soft keys -6 and -7 give 0.
     */
    private static int getGameAction(int key) {
        if (key == 0) {
            return 8;
        } else if (key == -6) {
            return 0;
        } else if (key == -7) {
            return 0;
        } else if (key == '7') {
            return 9;
        } else if (key == '9') {
            return 10;
        } else if (key == '1') {
            return 11;
        } else if (key == '3') {
            return 12;
        } else if (key == -5) {
            return 8;
        } else if (key == -1) {
            return 1;
        } else if (key == -2) {
            return 6;
        } else if (key == -3) {
            return 2;
        } else if (key == -4) {
            return 5;
        } else {
            return 0;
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
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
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
                savedLanguageIndex = data[pos++];
            } else if (kind.equals("gd")) {
                // Fields are assigned as they are read, so a failure partway leaves the earlier
                // ones changed. The layout is six booleans, seven ints, itemTotal bytes, three
                // ints, a boolean, two ints, 64 booleans, two booleans and a sound byte: 122 +
                // itemTotal bytes.
                hintsOn = readBoolean(data, pos++);
                autoPlay2 = readBoolean(data, pos++);
                cheatA = readBoolean(data, pos++);
                cheatC = readBoolean(data, pos++);
                moneyEnabled = readBoolean(data, pos++);
                showChallengeHeader = readBoolean(data, pos++);
                playerMoney = readInt(data, pos);
                pos += 4;
                playerPoints = readInt(data, pos);
                pos += 4;
                playerLevel = readInt(data, pos);
                pos += 4;
                lockedCardBits = readInt(data, pos);
                pos += 4;
                ownedCardBits = readInt(data, pos);
                pos += 4;
                lockedItemBits = readInt(data, pos);
                pos += 4;
                ownedItemBits = readInt(data, pos);
                pos += 4;
                for (int idx = 0; idx < itemTotal; idx++) {
                    challengeCounts[idx] = data[pos++];
                }

                storyChapter = readInt(data, pos);
                pos += 4;
                pendingTutorialChapter = readInt(data, pos);
                pos += 4;
                wonBoothUnlockStage = readInt(data, pos);
                pos += 4;
                dirtyFlag2 = readBoolean(data, pos++);
                coinsD = readInt(data, pos);
                pos += 4;
                checksumSeed = readInt(data, pos);
                pos += 4;
                for (int idx = 0; idx < 64; idx++) {
                    boothsWon[idx] = readBoolean(data, pos++);
                }
                musicOn2 = readBoolean(data, pos++);
                cheatsApplied = readBoolean(data, pos++);
                setMusicVolume(data[pos++]);
            } else if (kind.equals("susigf")) {
                // The layout is 13 ints, a boolean, 49 cell bytes in row order, then three groups
                // of one int plus seven ints: 198 bytes in all.
                openedBoothOpponent = readInt(data, pos);
                pos += 4;
                openedBooth = readInt(data, pos);
                pos += 4;
                currentPowerLevel = readInt(data, pos);
                pos += 4;
                moneyBonusLevel = readInt(data, pos);
                pos += 4;
                powerRemaining = readInt(data, pos);
                pos += 4;
                bonusRemaining = readInt(data, pos);
                pos += 4;
                playerTurnsLeft = readInt(data, pos);
                pos += 4;
                opponentTurnsLeft = readInt(data, pos);
                pos += 4;
                playerPool = readInt(data, pos);
                pos += 4;
                opponentPool = readInt(data, pos);
                pos += 4;
                currentState = readInt(data, pos);
                pos += 4;
                previousBoardState = readInt(data, pos);
                pos += 4;
                unitCount = readInt(data, pos);
                pos += 4;
                playerTurn = readBoolean(data, pos++);
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        setCellType(data[pos++], col, row);
                    }
                }
                for (int idx = 0; idx < 3; idx++) {
                    unitRecipes[idx] = readInt(data, pos);
                    pos += 4;
                    for (int col = 0; col < 7; col++) {
                        matchCounts[idx][col] = readInt(data, pos);
                        pos += 4;
                    }
                }
                // Set only after the whole record has been parsed.
                gameLoaded = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            handleCommand(name);
        }
    }

    /**
     * Persists one settings group to the record store named "susi" plus the key, so "susigf" is
     * stored as "susisusigf". Bytes are staged in the shared saveBuffer, which must hold the largest
     * layout (198 bytes for "susigf"). Any exception is swallowed, leaving the previous record as
     * it was.
     */
    private static void saveRecordStore(String key) {
        String recordStoreName = new StringBuffer().append("susi").append(key).toString();
        try {
            int recordSize;
            byte[] bytes = saveBuffer;
            int pos;
            if (key.equals("la")) {
                pos = 0;
                bytes[pos++] = (byte) languageIndex;
                recordSize = pos;
            } else if (key.equals("gd")) {
                pos = 0;
                pos = writeBoolean(bytes, pos, hintsOn);
                pos = writeBoolean(bytes, pos, autoPlay2);
                pos = writeBoolean(bytes, pos, cheatA);
                pos = writeBoolean(bytes, pos, cheatC);
                pos = writeBoolean(bytes, pos, moneyEnabled);
                pos = writeBoolean(bytes, pos, showChallengeHeader);
                pos = writeInt(bytes, pos, playerMoney);
                pos = writeInt(bytes, pos, playerPoints);
                pos = writeInt(bytes, pos, playerLevel);
                pos = writeInt(bytes, pos, lockedCardBits);
                pos = writeInt(bytes, pos, ownedCardBits);
                pos = writeInt(bytes, pos, lockedItemBits);
                pos = writeInt(bytes, pos, ownedItemBits);
                for (int v = 0; v < itemTotal; v++) {
                    pos = writeByte(bytes, pos, challengeCounts[v]);
                }
                pos = writeInt(bytes, pos, storyChapter);
                pos = writeInt(bytes, pos, pendingTutorialChapter);
                pos = writeInt(bytes, pos, wonBoothUnlockStage);
                pos = writeBoolean(bytes, pos, dirtyFlag2);
                pos = writeInt(bytes, pos, coinsD);
                pos = writeInt(bytes, pos, checksumSeed);
                for (int w = 0; w < 64; w++) {
                    pos = writeBoolean(bytes, pos, boothsWon[w]);
                }
                pos = writeBoolean(bytes, pos, musicOn2);
                pos = writeBoolean(bytes, pos, cheatsApplied);
                // The sound level that setMusicVolume restores, as a single byte.
                pos = writeByte(bytes, pos, (byte) channelVolume[1]);
                recordSize = pos;
            } else if (key.equals("susigf")) {
                pos = 0;
                pos = writeInt(bytes, pos, openedBoothOpponent);
                pos = writeInt(bytes, pos, openedBooth);
                pos = writeInt(bytes, pos, currentPowerLevel);
                pos = writeInt(bytes, pos, moneyBonusLevel);
                pos = writeInt(bytes, pos, powerRemaining);
                pos = writeInt(bytes, pos, bonusRemaining);
                pos = writeInt(bytes, pos, playerTurnsLeft);
                pos = writeInt(bytes, pos, opponentTurnsLeft);
                pos = writeInt(bytes, pos, playerPool);
                pos = writeInt(bytes, pos, opponentPool);
                pos = writeInt(bytes, pos, currentState);
                pos = writeInt(bytes, pos, previousBoardState);
                pos = writeInt(bytes, pos, unitCount);
                pos = writeBoolean(bytes, pos, playerTurn);
                // Grid cells are written row by row, 49 bytes for the 7x7 board.
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        pos = writeByte(bytes, pos, (byte) getCellType(col, row));
                    }
                }
                for (int m = 0; m < 3; m++) {
                    pos = writeInt(bytes, pos, unitRecipes[m]);
                    for (int col = 0; col < 7; col++) {
                        pos = writeInt(bytes, pos, matchCounts[m][col]);
                    }
                }
                recordSize = pos;
            } else {
                recordSize = 0;
            }
            RecordStore recordStore;
            // The store holds a single record, created on the first save and overwritten as record
            // 1 afterwards.
            if ((recordStore = RecordStore.openRecordStore(recordStoreName, true)).getNumRecords() == 0) {
                recordStore.addRecord(saveBuffer, 0, recordSize);
            } else {
                recordStore.setRecord(1, saveBuffer, 0, recordSize);
            }
            recordStore.closeRecordStore();
        } catch (Exception saveError) {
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
    private static short readShortAt(byte[] buffer, int position) {
        return (short) ((buffer[position] << 8) | (buffer[position + 1] & 255));
    }

    /**
     * Unsigned 16-bit big-endian value, 0..65535.
     */
    private static int readUnsignedShortAt(byte[] buffer, int position) {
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
        buffer[position++] = (byte) i;
        return position;
    }

    // Reads one cell of a packed table stored column by column; the first byte is sign-extended.
    private static int readTableCell(int table, int row, int column) {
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
        return Image.createRGBImage(rgb, outWidth, outHeight, true);
    }

    static final void fillTriangleColored(Graphics g, int x, int y, int x2,
            int y2, int x3, int y3) {
        // Colors are drawn opaque, except the one matching triangleKeyColor's RGB, which takes triangleKeyColor's own
        // alpha.
        int col = g.getColor() | 0xff000000;
        if ((col & 16777215) == (triangleKeyColor & 16777215)) {
            col = triangleKeyColor;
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
        saveRecordStore("la");
        if (!firstRun) {
            loadFonts();
            readStringIndex();
            // Cached strings belong to the old language and are dropped so they are fetched again.
            for (int i = 0; i < strings.length; i++) {
                strings[i] = null;
            }
            System.gc();
            stringsLoaded = countMissingStrings() == 0;
        }
    }

    private static String getLocalizedName(int index) {
        int localeIndex = languageCode == null ? 0 : indexOfLocale(
                "en,de,es,fr,it", languageCode);
        // Each stringTable entry holds one comma-separated field per language, in the order
        // en,de,es,fr,it.
        return splitField(stringTable[index], localeIndex, ',');
    }

    private static String getLocaleLabel(int index) {
        return splitField("English,Deutsch,Español,Français,Italiano",
                indexOfLocale("en,de,es,fr,it", splitField(localeList, index, ',')),
                ',');
    }

    private void advanceLocale() {
        int dir = directionY(pollInputFlags());
        if (dir != 0) {
            setLocaleIndex(languageIndex + dir);
            clearKeyStates();
            keysHeld = 0;
            markDirty(true);
        }
    }

    private static int indexOfLocale(String list, String code) {
        int fieldCount = countFields(list);
        for (int i = 0; i < fieldCount; i++) {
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
    private static int countFields(String str) {
        int offset = -1;
        int count = 0;
        do {
            if ((offset = str.indexOf(",", offset + 1)) != 0) {
                count++;
            }
        } while (offset != -1);
        return count;
    }

    private static void restoreLocale() {
        String deviceLanguageCode = detectDeviceLocale();
        if (deviceLanguageCode != null) {
            for (int i = 0; i < localeCount; i++) {
                if (splitField(localeList, i, ',').equals(deviceLanguageCode)) {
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
        } catch (Exception propertyError) {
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
     * Wraps by one step only: -1 becomes the last language and localeCount becomes 0.
     */
    private static void setLocaleIndex(int newIndex) {
        if (newIndex < 0) {
            newIndex = localeCount - 1;
        }
        if (newIndex >= localeCount) {
            newIndex = 0;
        }
        languageIndex = newIndex;
        languageCode = splitField(localeList, languageIndex, ',');
        languageSuffix = "_" + languageCode;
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

    static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static final void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    private static void drawLineSegment(Graphics g, int x1, int y1, int x2, int y2) {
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

    private static Screen getActivePanel() {
        // Low byte 1 marks a row that owns a screen and the next byte is its slot, so 0x0301
        // selects screens[3].
        int screenEntry = readTableCell(0, currentScreen, 2);
        if ((screenEntry & 255) != 1) {
            return null;
        }
        return screens[screenEntry >> 8 & 255];
    }

    private static void registerPanel(Screen screen, int slot, long panelRect, int panelFont, int unusedArgument,
            int panelActionKey) {
        // The screen is started before it is stored in screens.
        screen.start(panelRect, panelFont, 0, panelActionKey);
        screens[slot] = screen;
    }

    private static void drawTextAligned(Graphics g, int x, int y, int w, int h,
                                        String str, int headingFont, int textFont, int anchorFlags) {
        drawTextLines(g, x, y, w, h, str, headingFont, textFont, anchorFlags, true);
    }

    static final void drawTextLines(Graphics g, int x, int y, int w, int h,
            String str, int headingFont, int textFont, int anchorFlags, boolean parse) {
        boolean delimit = false;
        if (parse) {
            delimit = hasSoftHyphen(str);
        }
        // Fills lineBreaks with per-line character counts, ended by -1, for at most 20 lines.
        int blockHeight = measureWrappedLines(w, h, str, headingFont, textFont);
        int first = 0;
        int lineFont = -1;
        short lineCharCount;
        for (int lineIndex = 0; lineIndex < 20 && (lineCharCount = lineBreaks[lineIndex]) >= 0; lineIndex++) {
            // The font can change from line to line, so each line's height is taken separately.
            int lineFontHeight = fontHeight(lineFont = pickMarkerValue(lineFont, str, first, headingFont, textFont));
            if (lineIndex == 0) {
                // Bit 2 centres the block vertically within h; bit 32 aligns it to the bottom of
                // h, measured from 0 rather than from y.
                if ((anchorFlags & 2) != 0) {
                    y = y + (h >> 1) - (blockHeight >> 1) + (lineFontHeight >> 1);
                } else if ((anchorFlags & 32) != 0) {
                    y = h - blockHeight + lineFontHeight;
                }
            }
            drawWrappedText(g, lineFont, str, first, lineCharCount, -1, x, y, anchorFlags, delimit, w);
            y += lineFontHeight;
            first += lineCharCount;
        }
    }

    /**
     * The second parameter is compared against summed font heights, so it limits pixel height, not
     * a count. Returns that limit plus one when all 20 lines are used, which callers can read as
     * overflow.
     */
    static final int measureWrappedLines(int width, int maxPixelHeight, String str,
            int headingFont, int textFont) {
        int heightSoFar = 0;
        int scanIndex = 0;
        int lineIndex = 0;
        int lineFont = -1;
        int len = str.length();
        while (lineIndex < 20 && scanIndex < len && heightSoFar < maxPixelHeight) {
            int lineFontHeight = fontHeight(lineFont = pickMarkerValue(lineFont, str, scanIndex, headingFont, textFont));
            lineBreaks[lineIndex] = (short) findLineBreak(lineFont, width, str, scanIndex);
            heightSoFar += lineFontHeight;
            scanIndex += lineBreaks[lineIndex];
            lineIndex++;
        }
        if (lineIndex >= 20) {
            return maxPixelHeight + 1;
        }
        for (; lineIndex < 20; lineIndex++) {
            lineBreaks[lineIndex] = -1;
        }
        return heightSoFar;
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
        int lastBreakIndex = -1;
        boolean forcedBreak = false;
        int scanIndex = offset;
        int pad = 0;
        // Sets peekedChar to the character two before offset, used just below to detect a line
        // continuing after a marker.
        peekChar(text, offset - 2);
        // a line continuing after an 'i' marker starts at the first 17 px tab stop
        int widthSoFar = 'i' == peekedChar ? 17 : 0;
        while (!forcedBreak && widthSoFar < width && scanIndex < len) {
            char curChar;
            if ((curChar = text.charAt(scanIndex)) == '{') {
                scanIndex++;
                // skip the markup; a 't' inside it moves to the next tab stop
                for (; curChar != '}' && scanIndex < len; scanIndex++) {
                    if ((curChar = text.charAt(scanIndex)) == 't') {
                        widthSoFar = ((widthSoFar / 17) + 1) * 17;
                    }
                }
                continue;
            }
            widthSoFar += pad;
            // This glyph's bearing (a system font's spacing, as drawText adds it) is added before
            // the next one, so the last glyph on a line carries none.
            pad = fontDescriptors[font][0] == 1 ? glyphSpacingAfter(font, curChar)
                    : fontDescriptors[font][0] == 0 ? fontDescriptors[font][5] : 0;
            widthSoFar += charAdvance(font, curChar);
            if (curChar != ' ' && curChar != '\t') {
                // A hyphen is a break point unless it follows a space or closing markup.
                if (scanIndex > 0 && curChar == '-' && widthSoFar < width) {
                    char prevChar;
                    if ((prevChar = text.charAt(scanIndex - 1)) != ' ' && prevChar != '}') {
                        lastBreakIndex = scanIndex;
                        if (widthSoFar > maxLineWidth) {
                            maxLineWidth = widthSoFar;
                        }
                    }
                    scanIndex++;
                    continue;
                }
                if ((curChar == '\u00ad' || curChar == '\u200b') && widthSoFar < width) {
                    // soft hyphen and zero-width space are break points of no width
                    lastBreakIndex = scanIndex;
                    if (widthSoFar > maxLineWidth) {
                        maxLineWidth = widthSoFar;
                    }
                    scanIndex++;
                    widthSoFar -= charAdvance(font, curChar) + pad;
                    continue;
                }
                // A '|' forces a line break and is consumed with the line.
                if (curChar == '|') {
                    forcedBreak = true;
                    scanIndex++;
                    continue;
                }
                // A glyph that crosses width is not consumed; the loop ends and the line breaks
                // before it.
                if (widthSoFar > 0 && widthSoFar < width) {
                    scanIndex++;
                }
                continue;
            }
            if (scanIndex < len - 1) {
                char nextChar;
                // A space before a digit breaks only if the previous character is not a digit,
                // which keeps "1 000" together. A space before ':', '?' or '!' never breaks.
                if ((nextChar = text.charAt(scanIndex + 1)) >= '0' && nextChar <= '9') {
                    char prevChar;
                    if (scanIndex > 0
                            && ((prevChar = text.charAt(scanIndex - 1)) < '0' || prevChar > '9')) {
                        lastBreakIndex = scanIndex;
                        if (widthSoFar > maxLineWidth) {
                            maxLineWidth = widthSoFar;
                        }
                    }
                } else if (nextChar != ':' && nextChar != '?' && nextChar != '!') {
                    lastBreakIndex = scanIndex;
                    if (widthSoFar > maxLineWidth) {
                        maxLineWidth = widthSoFar;
                    }
                }
            } else {
                lastBreakIndex = scanIndex;
                if (widthSoFar > maxLineWidth) {
                    maxLineWidth = widthSoFar;
                }
            }
            scanIndex++;
        }
        if (!forcedBreak && scanIndex < len) {
            char curChar;
            if ((curChar = text.charAt(scanIndex)) == ' ' || curChar == '\t') {
                while ((curChar == ' ' || curChar == '\t') && ++scanIndex < len) {
                    curChar = text.charAt(scanIndex);
                }
            } else if (lastBreakIndex > -1) {
                scanIndex = lastBreakIndex + 1;
            }
        }
        if (widthSoFar < width && widthSoFar > maxLineWidth) {
            maxLineWidth = widthSoFar;
        }
        return scanIndex - offset;
    }

  static final void drawLines(Graphics graphics, int x, int y, String text, int startIndex, short[] lineLengths, int lengthOverride, int widthStart, int count, int headingFont, int textFont, int anchorFlags, boolean wrap) {
    int pos = startIndex;
    int marker = -1;
    for (int i = 0; i < count; i++) {
      int lineCharCount = lineLengths[widthStart + i];
      // The alignment tag is looked up backwards from near the end of this line, so a tag earlier
      // in the same '|'-delimited paragraph still applies.
      scanAlignMarker(text, pos + lineCharCount - 2);
      marker = pickMarkerValue(marker, text, pos, headingFont, textFont);
      int cursor;
      // Without a pushed clip rectangle the full 176x208 screen is used
      drawWrappedText(graphics, marker, text, pos, lineCharCount, lengthOverride, x, y, anchorFlags, wrap,
              unpackWidth((cursor = clipStackTop) < 6 ? packRect(0, 0, 176, 208)
                : packRect(clipStack[cursor - 6], clipStack[cursor - 5], clipStack[cursor - 2], clipStack[cursor - 1])));
      y += fontHeight(marker);
      pos += lineCharCount;
    }
  }

  static final int pickMarkerValue(int current, String text, int index, int onMatch, int onOther) {
    int length = text.length();
    // With no current value, this scans back to the start of the enclosing segment and matches
    // only "{h}" at the very start of that segment, either at index 0 or right after '|'.
    if (current < 0) {
      if (length - index > 2) {
        char followingChar = text.charAt(index + 1);
        char secondFollowingChar = text.charAt(index + 2);
        for (int i = index; i >= 0; i--) {
          char scannedChar;
          if ((scannedChar = text.charAt(i)) == '{' && followingChar == 'h' && secondFollowingChar == '}'
                  && (i == 0 || text.charAt(i - 1) == '|')) {
            return onMatch;
          }
          if (scannedChar == '|') {
            return onOther;
          }
          secondFollowingChar = followingChar;
          followingChar = scannedChar;
        }
      }
      return onOther;
    }
    // Inside a segment the previous value is kept. It is re-evaluated only where a new segment
    // begins.
    if (index > 0 && text.charAt(index - 1) != '|') {
      return current;
    }
    if (length - index > 2 && text.charAt(index) == '{' && text.charAt(index + 1) == 'h' && text.charAt(index + 2) == '}') {
      return onMatch;
    }
    return onOther;
  }

  static final int findTag(String text, char tag, int from, int to) {
    // A tag counts only if its closing '}' lies before to. It returns -1 when no such tag exists.
    for (int bracePos = text.indexOf('{', from); bracePos >= from && bracePos < to - 2; bracePos = text.indexOf('{', bracePos + 3)) {
      if (text.charAt(bracePos + 1) == tag && text.charAt(bracePos + 2) == '}') {
        return bracePos;
      }
    }
    return -1;
  }

  static final boolean hasSoftHyphen(String text) {
    // True if the text holds a soft hyphen (U+00AD) or a zero-width space (U+200B).
    if (text.indexOf('\u00ad') < 0 && text.indexOf('\u200b') < 0) {
      return false;
    }
    return true;
  }

  private static final void drawWrappedText(Graphics graphics, int font, String text, int start, int length, int lengthOverride, int penX, int penY, int anchorFlags, boolean wrap, int availableWidth) {
    int end;
    char lastMeasuredChar;
    // end is the extent used for measuring, and length is the extent drawn. Both lose trailing
    // spaces, tabs and '|'.
    for (end = length; end > 0 && ((lastMeasuredChar = text.charAt(start + end - 1)) == ' ' || lastMeasuredChar == '\t' || lastMeasuredChar == '|'); end--) {
    }
    // A non-negative width replaces the given length before trimming.
    if (lengthOverride >= 0)
      length = lengthOverride;
    char lastDrawnChar;
    for (; length > 0 && ((lastDrawnChar = text.charAt(start + length - 1)) == ' ' || lastDrawnChar == '\t' || lastDrawnChar == '|'); length--) {
    }
    if (wrap) {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < length; i++) {
        char textChar;
        // Soft hyphens (U+00AD) and zero-width spaces (U+200B) are dropped, except as the last
        // character of the line. There a soft hyphen shows as '-' and a zero-width space as ' '.
        if ((textChar = text.charAt(start + i)) != '\u00ad' && textChar != '\u200b') {
          buffer.append(textChar);
        } else if (i == length - 1) {
          if (textChar == '\u00ad') {
            buffer.append('-');
          } else {
            buffer.append(' ');
          }
        }
      }
      text = buffer.toString();
      start = 0;
      end = length = text.length();
    }
    int stop = start + length;
    int tag;
    // Text after a "{r}" tag is cut from this pass and drawn by the recursive call at the end,
    // right-aligned on the same row.
    if ((tag = findTag(text, 'r', start, stop)) >= start) {
      stop = tag + 3;
    }
    if (alignMode != '\0') {
      if (alignMode == 'c') {
        // c holds Graphics anchor bits: 'c' sets HCENTER (1) and clears LEFT (4) and RIGHT (8);
        // the other tags set LEFT and clear HCENTER and RIGHT.
        anchorFlags = (anchorFlags | 0x1) & 0xFFFFFFF3;
      } else {
        anchorFlags = (anchorFlags | 0x4) & 0xFFFFFFF6;
        if (alignMode == 'i') {
          int indentTagPos = text.indexOf("{i}", start);
          // An 'i' line is indented 17 pixels unless "{i}" sits inside the line and directly after
          // ordinary text rather than after another tag's '}'.
          if ((start < indentTagPos && indentTagPos < start + length ? text.charAt(indentTagPos - 1) != '}' ? 1 : 0 : 0) == 0)
            penX += 17;
        }
      }
    }
    if ((anchorFlags & 0x1) != 0) {
      // Centring is turned into an explicit left offset. For example, an available width of 176
      // and a measured text of 100 move a by 38, and drawing then continues LEFT-anchored.
      penX += (availableWidth - measureText(font, text, start, end) >> 1);
      anchorFlags = (anchorFlags & 0xFFFFFFFE) | 0x4;
    } else if ((anchorFlags & 0x8) != 0) {
      penX += availableWidth;
    }
    int pos = start;
    // Text between tags is drawn piece by piece, with each call's return added to a. If a tag is
    // unterminated before stop, the text from its '{' to stop is not drawn.
    for (int tagStart = text.indexOf('{', pos); tagStart >= 0 && tagStart < stop; tagStart = text.indexOf('{', pos)) {
      penX += drawText(font, graphics, text, pos, tagStart - pos, penX, penY, anchorFlags);
      if ((pos = text.indexOf('}', pos)) < 0 || pos >= stop) {
        pos = stop;
        break;
      }
      if (text.charAt(pos - 1) == 't') {
        // A "{t}" tag jumps to the next multiple of 17 and always moves forward: 40 becomes 51,
        // and 34 also becomes 51.
        penX = (penX / 17 + 1) * 17;
      }
      pos++;
    }
    drawText(font, graphics, text, pos, stop - pos, penX, penY, anchorFlags);
    if (stop < start + length) {
      char keep = alignMode;
      alignMode = '\0';
      // The remainder is drawn with anchor 24 (TOP | RIGHT) and no alignment tag, so it ends at
      // the right edge of the available width.
      drawWrappedText(graphics, font, text, stop, length + start - stop, lengthOverride, 0, penY, 24, wrap, availableWidth);
      alignMode = keep;
    }
  }

  private static final void scanAlignMarker(String text, int index) {
    // The nearest '|' or "{l}", "{c}", "{i}" tag before index wins, and '|' means no alignment. A
    // tag counts only if its '}' is at or before index.
    for (int i = index; i >= 0; i--) {
      char scannedChar;
      if ((scannedChar = text.charAt(i)) == '|') {
        alignMode = '\0';
        return;
      }
      char tagChar;
      if (scannedChar == '}' && i > 1 && text.charAt(i - 2) == '{'
              && ((tagChar = text.charAt(i - 1)) == 'l' || tagChar == 'c' || tagChar == 'i')) {
        alignMode = tagChar;
        return;
      }
    }
    alignMode = '\0';
  }

  private static Screen createPanel() {
    return new Screen(2);
  }

  private static int readCurrentSlot() {
    switch (currentScreen) {
      case 44:
        return languageIndex;
      case 50:
        return groupIndex;
      case 51:
        return itemIndex;
      case 57:
        return currentLevel;
      case 63:
        return fallTimer;
      case 72:
        return trainingLevelIndex;
      case 74:
        return bonusCount;
      case 93:
        return itemCategory;
      default:
        // Screens without a dedicated field read screenSelections indexed by the screen number itself.
        return screenSelections[currentScreen];
    }
  }

  private static void writeCurrentSlot(int value) {
    int currentValue = readCurrentSlot();
    switch (currentScreen) {
      case 44:
        languageIndex = value;
        break;
      case 50:
        groupIndex = value;
        break;
      case 51:
        itemIndex = value;
        // the picked opponent's slots and box are drawn again (drawMenu's consumePending)
        redrawPending = true;
        break;
      case 57:
        currentLevel = value;
        buildCardList();
        break;
      case 63:
        fallTimer = value;
        break;
      case 72:
        trainingLevelIndex = value;
        break;
      case 74:
        bonusCount = value;
        break;
      case 93:
        itemCategory = value;
        break;
      default:
        storeEntry(value);
        break;
    }
    // The cells are checked again only when the value actually changes.
    if (value != currentValue)
      checkMatches();
  }

  private static int getSlotLimit() {
    switch (currentScreen) {
      case 44:
        return localeCount;
      case 50:
        // On screen 50 there is one more choice than storyChapter.
        return storyChapter + 1;
      case 51:
        {
          return rowWidths[groupIndex];
        }
      case 57:
        return 3;
      case 63:
        return 2;
      case 72:
        return 8;
      case 74:
        return 8;
      case 93:
        return 3;
    }
    return listCellCount;
  }

  private static String getSlotText(int index) {
    switch (currentScreen) {
      case 44:
        {
          String[] labels = new String[localeCount];
          for (int i = 0; i < localeCount; i++)
            labels[i] = getLocaleLabel(i);
          return labels[index];
        }
      case 50:
        return getString(index + 472);
      case 51:
        {
          // The item index within the group becomes a global index by adding the summed widths of
          // the rows for groupIndex.
          return buildDescription(index + sumRowWidths(groupIndex));
        }
      case 57:
        return getString(index + 117);
      case 63:
        return getString(index + 346);
      case 72:
        // Screens 72 and 74 share the same string base, 104.
        return getString(index + 104);
      case 74:
        return getString(index + 104);
      case 93:
        return getString(index + 114);
    }
    return lookupString(listCells[index]);
  }

  public final void run() {
    if (threads == null)
      return;
    int slot;
    // Each thread finds its role by its index in threads (0 to 4). A thread not registered there
    // exits at once.
    synchronized (threads) {
      Thread thread = Thread.currentThread();
      int i = 0;
      int found;
      while (true) {
        if (i >= 5) {
          found = -1;
          break;
        }
        if (threads[i] == thread) {
          found = i;
          break;
        }
        i++;
      }
      slot = found;
      if (found == -1)
        return;
    }
    try {
      switch (slot) {
        case 1:
          {
            try {
              sleepFor(500);
            } catch (Exception e) {
            }
            loadFonts();
            // Start-up measures text, so it runs once the fonts are there.
            runStartup();
            loadTables();
            loadOutfits();
            Screen first;
            (first = new Screen(0)).alignTop = true;
            registerPanel(first, 0, 6755605607743612L, 4, 0, 12);
            registerPanel(new Screen(0), 1, 6755605607743612L, 1, 0, 12);
            registerPanel(createPanel(), 2, 4785766103842844L, 1, 0, 12);
            Screen second;
            (second = new Screen(1)).setShared(true);
            second.buffered = true;
            second.persistent = true;
            registerPanel(second, 3, 6755605607743612L, 1, 0, -128);
            registerPanel(createPanel(), 4, 2533339225194576L, 1, 0, 12);
            initSounds();
            readStringIndex();
            // Keep loading until at least about 9 seconds have passed
            for (int wait = 9000 - elapsedMillis(); wait >= 100; wait = 9000 - elapsedMillis()) {
              try {
                sleepFor(wait);
              } catch (Exception e) {
              }
            }
            // The first key event and the running flag are set under lock, so the frame loop never
            // sees a half-finished start.
            synchronized (lock) {
              handleKey(74);
              running = true;
              break;
            }
          }
        case 4:
          // The loop runs only while slot 4 holds this thread. destroyApp clears that slot to end
          // it.
          while (!isThreadNotCurrent(4)) {
            long startTime = ElapsedTimer.currentTime();
            synchronized (lock) {
              frameLoopTicks++;
              if (eventCount != 0) {
                // Event layout: bits 28-31 type, 22-27 track (63 = any), 15-21 and 0-14 parameters
                for (int i = eventCount - 1; i >= 0; i--) {
                  int soundId;
                  if ((soundId = (eventQueue[i] & 0xFC00000) >> 22) == 63)
                    soundId = -1;
                  switch ((eventQueue[i] & 0xF0000000) >> 28) {
                    case 2:
                      clearSoundCommands(i, 2, soundId);
                      break;
                    case 5:
                      clearSoundCommands(i, 2, -1);
                      clearSoundCommands(i, 5, soundId);
                      break;
                    case 7:
                      clearSoundCommands(i, -1, -1);
                      break;
                  }
                }
                int count = eventCount;
                for (int i = 0; i < count; i++) {
                  switch ((eventQueue[i] & 0xF0000000) >> 28) {
                    case 2:
                      {
                        int event;
                        int soundId = ((event = eventQueue[i]) & 0xFC00000) >> 22;
                        int playLevel = (event & 0x3F8000) >> 15;
                        int fadeTime = event & 0x7FFF;
                        int type;
                        // For a type 2 event, channel is 1, and this indexes the per-channel arrays
                        // channelEnabled, channelVolume and channelTrack.
                        int channel = (type = (event & 0xF0000000) >> 28) - 1;
                        int finished;
                        l5:
                        {
                          // finished != 0 means the event is finished and is dropped. Events for missing
                          // track descriptors are always dropped.
                          if (tracks[soundId] == null) {
                            finished = 1;
                          } else {
                            l6:
                            {
                              if (type != 1) {
                                if (soundId != channelTrack[1] && soundId != channelTrack[2]) {
                                  int trackPlayerIndex = 0;
                                  while (true) {
                                    if (trackPlayerIndex >= TRACK_PLAYER_COUNT)
                                      break l6;
                                    if (players[trackPlayerIndex] != null && players[trackPlayerIndex].isActive(true)) {
                                      if (players[trackPlayerIndex].getTrack().trackIndex == soundId) {
                                        findPlayer(soundId).fadeTo(fadeTime, playLevel);
                                        channelTrack[channel] = soundId;
                                        finished = 1;
                                        break l5;
                                      }
                                    }
                                    trackPlayerIndex++;
                                  }
                                }
                                if (!playbackPaused) {
                                  TrackPlayer player;
                                  if ((player = findPlayer(soundId)) != null) {
                                    player.fadeTo(fadeTime, playLevel);
                                    finished = 1;
                                    break l5;
                                  }
                                  finished = 0;
                                  break l5;
                                }
                                finished = 0;
                                break l5;
                              }
                              if (playbackPaused) {
                                finished = 1;
                                break l5;
                              }
                            }
                            if (!playbackPaused) {
                              // When the channel is off or its level is 0, non-looping requests
                              // are dropped, while looping ones stay queued to be tried again next
                              // frame.
                              if ((channelEnabled[channel] && channelVolume[channel] != 0)) {
                                if (channel != 0 && channelTrack[channel] != -1
                                        && findPlayer(channelTrack[channel]).getPriority() > tracks[soundId].playPriority) {
                                  finished = 1;
                                } else {
                                  TrackPlayer player = null;
                                  for (int trackPlayerIndex = 0; trackPlayerIndex < TRACK_PLAYER_COUNT; trackPlayerIndex++) {
                                    TrackPlayer candidate;
                                    if ((candidate = players[trackPlayerIndex]) != null && !candidate.isActive(true)) {
                                      if (candidate.getTrack() == tracks[soundId]) {
                                        if (candidate.play(fadeTime, playLevel)) {
                                          if (channel != 0)
                                            channelTrack[channel] = soundId;
                                          finished = 1;
                                          break l5;
                                        }
                                        finished = 0;
                                        break l5;
                                      }
                                      player = candidate;
                                    }
                                  }
                                  if (player == null) {
                                    TrackDescriptor lc2 = tracks[soundId];
                                    int newPriority = lc2.playPriority;
                                    int newChannel = lc2.soundChannel;
                                    int takeoverIndex = -1;
                                    int priorityLimit = Integer.MAX_VALUE;
                                    for (int trackPlayerIndex = 0; trackPlayerIndex < TRACK_PLAYER_COUNT; trackPlayerIndex++) {
                                      if (players[trackPlayerIndex] != null && players[trackPlayerIndex].isActive(true)) {
                                        int priority = players[trackPlayerIndex].getPriority();
                                        int playingChannel;
                                        // The busy player is taken over only when its priority does
                                        // not exceed the new track's. When the new track is on
                                        // channel 0 and the old one is not, the new priority must
                                        // be strictly higher.
                                        if ((playingChannel = players[trackPlayerIndex].getTrack().soundChannel) == 0 && priority <= newPriority && priority <= priorityLimit || (playingChannel != 0 && newChannel == 0 && priority < newPriority && priority < priorityLimit) || (playingChannel != 0 && newChannel != 0 && priority <= newPriority && priority < priorityLimit))
                                          takeoverIndex = trackPlayerIndex;
                                      }
                                    }
                                    if (takeoverIndex != -1) {
                                      boolean looping = players[takeoverIndex].getTrack().looping;
                                      int playingSoundId = players[takeoverIndex].getTrack().trackIndex;
                                      int playingChannel = players[takeoverIndex].getTrack().soundChannel;
                                      int resumeLevel = players[takeoverIndex].getTargetLevel();
                                      stopSound(packSoundCommand(playingChannel + 4, playingSoundId, 0, 0));
                                      // A preempted looping track of another channel is queued
                                      // to resume at its target level. This is skipped if a
                                      // stop-all, a stop for it or a resume for it is already
                                      // queued.
                                      if (looping && playingChannel != newChannel) {
                                        int resumeNeeded = 1;
                                        for (int queuedIndex = 0; queuedIndex < eventCount; queuedIndex++) {
                                          int queuedType = (eventQueue[queuedIndex] & 0xF0000000) >> 28;
                                          int queuedSoundId = (eventQueue[queuedIndex] & 0xFC00000) >> 22;
                                          if (queuedType == 7 || (queuedType == playingChannel + 4 && (queuedSoundId == 63 || queuedSoundId == playingSoundId)) || (queuedType == playingChannel + 1 && queuedSoundId == playingSoundId)) {
                                            resumeNeeded = 0;
                                            break;
                                          }
                                        }
                                        if (resumeNeeded != 0)
                                          queueSound(playingChannel + 1, playingSoundId, resumeLevel, 0);
                                      }
                                      player = players[takeoverIndex];
                                    } else {
                                      player = null;
                                    }
                                  }
                                  if (player != null) {
                                    player.setTrack(tracks[soundId]);
                                    if (player.play(fadeTime, playLevel)) {
                                      if (channel != 0)
                                        channelTrack[channel] = soundId;
                                      finished = 1;
                                    } else {finished = 0;}
                                  } else {finished = 0;}
                                }
                              } else {
                                finished = !tracks[soundId].looping ? 1 : 0;
                              }
                            } else {
                              finished = !tracks[soundId].looping ? 1 : 0;
                            }
                          }
                        }
                        if (finished != 0)
                          eventQueue[i] = 0;
                        break;
                      }
                    case 5:
                      stopSound(eventQueue[i]);
                      eventQueue[i] = 0;
                      break;
                    case 7:
                      stopAllSounds();
                      eventQueue[i] = 0;
                      break;
                  }
                }
                // Drop handled events and close the gaps
                int remainingEvents = eventCount;
                eventCount = 0;
                for (int i = 0; i < remainingEvents; i++) {
                  if (eventQueue[i] == 0) {
                    for (int laterIndex = i + 1; laterIndex < remainingEvents; laterIndex++)
                      eventQueue[laterIndex - 1] = eventQueue[laterIndex];
                    eventQueue[remainingEvents - 1] = 0;
                    remainingEvents--;
                    i--;
                    continue;
                  }
                  eventCount++;
                }
              }
              for (int i = 0; i < TRACK_PLAYER_COUNT; i++) {
                TrackPlayer player;
                // A player that exists and reports playing but has position -1 pauses the app.
                if ((player = players[i]) != null && player.getPlayer() != null && player.isActive(false) && player.getPosition() == -1L) {
                  pause();
                  break;
                }
                if (player != null && player.isActive(true))
                  player.update();
              }
              for (int i = 0; i < 3; i++)
                volumeChanged[i] = false;
            }
            int elapsed = (int) (ElapsedTimer.currentTime() - startTime);
            canvas.repaint();
            // The frame sleeps for the rest of frameDelay but never less than 10 ms. With 60 ms
            // and 25 ms of work it sleeps 35 ms.
            int sleepTime = max(10, frameDelay - elapsed);
            try {
              Thread.sleep(sleepTime);
            } catch (Exception e) {
            }
          }
          break;
      }
    } catch (Exception e) {
    }
    if (threads == null)
      return;
    synchronized (threads) {
      // The slot is cleared only if it still holds this thread, so a thread started later in the
      // same slot is left alone.
      if (!isThreadNotCurrent(slot))
        clearThreadSlot(slot);
    }
  }

  private static boolean isThreadNotCurrent(int index) {
    // Without a thread table every loop treats itself as no longer current and stops.
    if (threads == null)
      return true;
    boolean notCurrent;
    synchronized (threads) {
      notCurrent = (threads[index] != Thread.currentThread());
    }
    return notCurrent;
  }

  private static void clearThreadSlot(int index) {
    synchronized (threads) {
      threads[index] = null;
    }
  }

  private static void startThread(int index) {
    Thread thread;
    (thread = new Thread(instance)).setPriority(1);
    synchronized (threads) {
      // The slot is filled before start(), so run() can always find the new thread.
      threads[index] = thread;
    }
    thread.start();
  }

  private static void sleepFor(int millis) {
    int callTime;
    // Sleeps until millis after the call, retrying after early wake-ups. The loop exits only once
    // the target has passed.
    for (int remaining = (callTime = (int) ElapsedTimer.currentTime()) + millis - (int) ElapsedTimer.currentTime(); remaining >= 0; remaining = callTime + millis - (int) ElapsedTimer.currentTime()) {
      try {
        Thread.sleep(remaining);
      } catch (Exception e) {
      }
    }
  }

  public void startApp() {
    // The first start shows the canvas and starts the loader (slot 1), which sets the game up, and
    // the frame loop (slot 4).
    // A start after pauseApp leaves the game paused until the player resumes it.
    if (instance == null) {
      instance = this;
      display = Display.getDisplay(this);
      canvas = new GameCanvas();
      display.setCurrent(canvas);
      startThread(1);
      loopPhase = 2;
      resume(false);
    }
  }

  public void pauseApp() {
    pause();
  }

  static void onHide() {
    pause();
  }

  static void onShow() {
    markDirty(true);
  }

  static void paintScreen(Graphics g, int width, int height) {
    // Nothing is painted before the loader has read the screen tables that paintFrame reads.
    if (tableData != null) {
      paintFrame(g, width, height);
    }
  }

  public void destroyApp(boolean unconditional) {
    synchronized (lock) {
      gameTimer.stop();
      // Clearing slot 4 ends the frame loop.
      clearThreadSlot(4);
      // Sound teardown happens only once loading has finished and set running.
      if (!running)
        return;
      stopAllSounds();
      queueStopAllSounds();
      return;
    }
  }

    static final void paintFrame(Graphics graphics, int width, int height) {
        synchronized (paintLock) {
            if (!isPaused()) {
                gameTimer.updateElapsed();
                // lastPaintTime still holds the previous frame's time here, because it is updated
                // after this check. The timeout therefore fires on the first frame painted after
                // deadline was reached.
                if (lastPaintTime >= deadline) {
                    handleKey(65);
                }
                if (nextAction != 0) {
                    int action = nextAction;
                    nextAction = 0;
                    dispatchAction(action);
                    handleKey(action);
                }
                int screenFlags;
                // The low byte of property 0 is applied on every frame. The top byte is applied
                // only once, and not before firstFramePainted has been set at the end of a painted
                // frame.
                processAction((screenFlags = readTableCell(0, currentScreen, 0)) & 0xff);
                if (firstFramePainted) {
                    if (!screenFlagsApplied) {
                        screenFlagsApplied = true;
                        processAction(screenFlags >>> 24);
                    }
                    if (!trackStarted) {
                        trackStarted = true;
                        int track;
                        // Bits 8 to 15 of property 1 select the music track. A value of 255 means
                        // the screen starts no track.
                        if ((track = readTableCell(0, currentScreen, 1) >> 8 & 0xff) != 255) {
                            playLoopingTrack(track, 100, 1000);
                        }
                    }
                }
                // The popup is updated before the key edges are cleared below, so it still sees
                // this frame's presses and releases.
                if (popup != null) {
                    popup.update();
                    finishPopupUpdate();
                }
                // Clear the key edges of the last frame
                keysHeld &= ~keysReleased;
                keysReleased = 0L;
                keysPressed = 0L;
                // The byte arrays mirror the 64-bit masks with one entry per key, so each must
                // hold at least 64 entries. Pressed and released flags last exactly one frame.
                int key = 64;
                while (--key >= 0) {
                    keyDown[key] &= ~keyReleased[key];
                    keyReleased[key] = 0;
                    keyPressed[key] = 0;
                }
            }
            // The clip is reset to the whole area on every frame, even when nothing is redrawn.
            setClipRect(graphics, 0, 0, width, height);
            lastPaintTime = gameTimer.getElapsed();
            // A non-zero low byte of property 1 makes the screen repaint on every frame. Otherwise
            // only forced repaints and suspended frames draw.
            boolean screenRedraw = (readTableCell(0, currentScreen, 1) & 0xff) != 0;
            if (forceRedraw || screenRedraw || isPaused()) {
                forceRedraw = false;
                // fullRedraw holds the request for this frame only and is cleared again after
                // painting.
                fullRedraw = fullRedrawRequested;
                fullRedrawRequested = false;
                screenGraphics = graphics;
                clipStackTop = 0;
                originX = 0;
                originY = 0;
                // The clip stack starts with the full 176 x 208 screen as its base entry.
                // Viewports pushed during painting stack above it.
                clipStack[clipStackTop++] = 176;
                screenWidth = 176;
                clipStack[clipStackTop++] = 208;
                screenHeight = 208;
                // While suspended, the screen is cleared to black first, and the suspend bar is
                // drawn over it after flushFrame.
                if (isPaused()) {
                    screenGraphics.setColor(0);
                    fillRectSafe(screenGraphics, 0, 0, 176, 208);
                }
                switch (currentScreen) {
                    case 1:
                        drawMenu(null, false);
                        break;
                    case 2:
                        drawMenu(getString(63), false);
                        break;
                    case 3:
                        drawDialog(getString(70));
                        break;
                    case 4:
                        showPanel(getString(11), true);
                        break;
                    case 5:
                        showPanel(getString(11), true);
                        break;
                    case 6:
                        drawDialog(null);
                        break;
                    case 7:
                        loadProgress[0] = 128;
                        // The loading bar counts out of 128 and is clamped at the screen duration,
                        // so 750 ms of 1500 gives 64. getTotalTime() must not be zero here.
                        loadProgress[1] = 128 * min(getTimeOnScreen(), getTotalTime()) / getTotalTime();
                        showPanel(getString(11), true);
                        break;
                    case 8:
                        showMessage(infoTitle, null, false);
                        break;
                    case 9:
                        // Progress is in 1/1024 units and is not clamped. For example, 500 ms of
                        // 2000 gives 256, and the value passes 1024 once the duration is over. The
                        // shift overflows once elapsed time goes beyond about 2^21 ms.
                        boardIntroProgress = (getTimeOnScreen() << 10) / getTotalTime();
                        if (autoAdvance) {
                            advancePending = true;
                        }
                        drawPlayModeScreen();
                        break;
                    case 10:
                        resetMenu();
                        break;
                    case 11:
                        resetMenu();
                        break;
                    case 12:
                        resetMenu();
                        break;
                    case 13:
                        {
                            resetMenu();
                            // This bar shrinks as time runs out, while the bar in case 14 fills as
                            // time passes.
                            int progress = (getTimeLeft() << 10) / getTotalTime();
                            drawFadeOverlay(screenGraphics, progress);
                            break;
                        }
                    case 14:
                        {
                            drawPlayModeScreen();
                            int progress = (getTimeOnScreen() << 10) / getTotalTime();
                            drawFadeOverlay(screenGraphics, progress);
                            break;
                        }
                    case 15:
                        drawScreen(getString(100));
                        drawSoftKeyLabels(screenGraphics, -1);
                        break;
                    case 16:
                        drawTitleIfReady();
                        showDialog(null, null);
                        drawSoftKeyLabels(screenGraphics, -1);
                        if (!Screen.isOpen()) {
                            menuTop = 80;
                        }
                        break;
                    case 17:
                        if (needsFullRedraw()) {
                            resetMenu();
                        }
                        drawCounter();
                        break;
                    case 18:
                        resetMenu();
                        break;
                    case 19:
                        showMenuPage(currentHeaderText());
                        break;
                    case 20:
                        showMenuPage(currentHeaderText());
                        break;
                    case 21:
                        showMenuPage(currentHeaderText());
                        break;
                    case 22:
                        if (messageStringId != -1) {
                            drawDialog(getString(messageStringId));
                            break;
                        }
                        drawDialog(null);
                        break;
                    case 23:
                        resetMenu();
                        break;
                    case 24:
                        showMenuPage(currentHeaderText());
                        break;
                    case 25:
                        resetMenu();
                        break;
                    case 26:
                        drawTitleScreen();
                        break;
                    case 27:
                        if (needsFullRedraw()) {
                            resetMenu();
                        }
                        drawCounter();
                        break;
                    case 28:
                        resetMenu();
                        // The notice is dismissed once, 5.5 s after it was shown. Both -1 and 0
                        // mean no notice is pending.
                        if (noticeStartTime > 0 && gameTimer.getElapsed() - noticeStartTime > 5500) {
                            noticeStartTime = -1;
                            dismissNotice();
                        }
                        break;
                    case 29:
                        resetMenu();
                        break;
                    case 30:
                        resetMenu();
                        break;
                    case 31:
                        showMenuPage(getString(276));
                        break;
                    case 32:
                        drawOptions(null);
                        break;
                    case 33:
                        drawOptions(null);
                        break;
                    case 34:
                        resetMenu();
                        break;
                    case 35:
                        showPanel(getString(11), true);
                        break;
                    case 36:
                        if (consumePending()) {
                            drawTitleIfReady();
                            showMessage(null, false, false);
                            drawSoftKeyLabels(screenGraphics, -1);
                        }
                        break;
                    case 37:
                        showPanel(getString(11), true);
                        break;
                    case 38:
                        showBanner(getString(10));
                        break;
                    case 40:
                        {
                            int now = getTimeOnScreen();
                            int frame = splashIndex;
                            // Each splash image stays for at least 3 s. Index 2 is the last, so
                            // three images are used.
                            if (now - splashStartTime > 3000 && frame < 2) {
                                frame++;
                            }
                            // Nothing is drawn when the image is unchanged and no full repaint is
                            // needed, so the last frame stays on screen.
                            if (!needsFullRedraw() && frame == splashIndex) {
                                break;
                            }
                            setClipRect(screenGraphics, 0, 0, 176, 208);
                            screenGraphics.setColor(16777215);
                            fillRectSafe(screenGraphics, 0, 0, 176, 208);
                            // Anchor 3 (HCENTER | VCENTER) centres the image on the 176 x 208
                            // screen.
                            screenGraphics.drawImage(splashImages[frame], 88, 104, 3);
                            if (splashIndex != frame) {
                                splashIndex = frame;
                                splashStartTime = now;
                                if (splashIndex > 0) {
                                    // The previous splash image is no longer needed
                                    splashImages[splashIndex - 1] = null;
                                }
                            }
                            break;
                        }
                    case 42:
                        {
                            drawMenu(getString(64), true);
                            int volume = channelVolume[1];
                            Graphics g = screenGraphics;
                            // Volume runs from 0 to 4 over a 32-pixel bar, 8 pixels per step, so
                            // volume 3 fills 24 pixels.
                            int filledWidth = (volume << 5) / 4;
                            pushPacked(47256174614L, 0, 0);
                            int barX = (screenWidth >> 1) - 16;
                            int barY = (screenHeight >> 1) - 2;
                            g.setColor(7618968);
                            fillRectSafe(g, barX, barY, 32, 5);
                            g.setColor(16777215);
                            fillRectSafe(g, barX, barY, filledWidth, 5);
                            g.setColor(0);
                            // Dividers at 8, 16, 24 and 32 pixels split the bar into four steps,
                            // with the last divider on its right edge.
                            for (int step = 0; step < 4; step++) {
                                drawVLine(g, barX + (step + 1 << 3), barY, barY + 5);
                            }
                            g.setColor(16777215);
                            // The arrows sit 8 pixels outside each end of the bar.
                            int leftArrowX = barX - 8;
                            int leftArrowY = barY + 2;
                            int rightArrowX = barX + 32 + 8;
                            int rightArrowY = barY + 2;
                            drawWedge(g, leftArrowX, leftArrowY, true);
                            drawWedge(g, rightArrowX, rightArrowY, false);
                            popState();
                            drawSprite(g, 45, screenWidth >> 1, screenHeight >> 1, volume);
                            break;
                        }
                    case 44:
                        drawMenu(getString(69), false);
                        break;
                    case 45:
                        showPanelAt(getString(11), true, 0, 50);
                        break;
                    case 46:
                        showPanelAt(getString(11), true, 50, 100);
                        break;
                    case 47:
                        {
                            Graphics g = screenGraphics;
                            setClipRect(g, 0, 0, 176, 208);
                            g.setColor(16777215);
                            fillRectSafe(g, 0, 0, 176, 208);
                            Font font;
                            int lineHeight = (font = Font.getFont(0, 0, 0)).getHeight() + 2;
                            // One line at the bottom is kept free for the soft key labels.
                            int listHeight = 208 - lineHeight;
                            // Rows shrink below one font line only when the items don't fit, and
                            // the divisor is kept at 1 for an empty menu. With a 16-pixel line,
                            // listHeight is 192, so 20 items get 9-pixel rows.
                            int rowHeight = min(lineHeight, listHeight / (listItemCount == 0 ? 1 : listItemCount));
                            g.setFont(font);
                            // The rows are centred vertically within listHeight.
                            int rowY = (listHeight >> 1) - (listItemCount * rowHeight >> 1);
                            for (int item = 0; item < listItemCount; item++) {
                                String label = getSlotText(item);
                                if (selectedItem == item) {
                                    g.setColor(4473924);
                                    fillRectSafe(g, 0, rowY, 176, rowHeight);
                                    g.setColor(16777215);
                                } else {
                                    g.setColor(4473924);
                                }
                                g.drawString(label, 88, rowY + 1, 17);
                                rowY += rowHeight;
                            }
                            // While suspended, the suspend bar draws its own soft key label, so
                            // these labels are left out.
                            if (!isPaused()) {
                                g.setColor(4473924);
                                String leftLabel = softKeyLabel(1);
                                String rightLabel = softKeyLabel(2);
                                g.drawString(leftLabel, 2, 206, 36);
                                g.drawString(rightLabel, 174, 206, 40);
                            }
                            break;
                        }
                    case 48:
                        drawMenu(getString(19), false);
                        break;
                    case 49:
                        drawMenu(getString(19), false);
                        break;
                    case 50:
                        drawMenu(getString(77), false);
                        break;
                    case 51:
                        if (highlightIndex != lastHighlightIndex) {
                            lastHighlightIndex = highlightIndex;
                            // The highlight has moved since the last paint, so another repaint is
                            // requested.
                            markDirty(true);
                        }
                        drawMenu(getString(77), false);
                        break;
                    case 52:
                        drawMessages();
                        break;
                    case 53:
                        drawDialog(getString(60));
                        break;
                    case 54:
                        drawDialog(getString(75));
                        break;
                    case 55:
                        drawMessages();
                        break;
                    case 56:
                        drawDialog(getString(68));
                        break;
                    case 57:
                        {
                            boolean secondary;
                            drawMenu(!(secondary = secondaryMode) ? getString(79) : getString(278), false);
                            if (pageCount > 0) {
                                drawList(listScroll, pageCount, pageTitles, listValues, true);
                                break;
                            }
                            Graphics g = screenGraphics;
                            pushPacked(3659337915695249L, 0, 0);
                            g.setColor(0);
                            drawRectOutline(g, 1, 1, screenWidth - 2, screenHeight - 2);
                            popState();
                            pushPacked(6755605607743612L, 0, 0);
                            drawTextLines(g, 0, 0, screenWidth, screenHeight, !secondary ? getString(254) : getString(255), 1, 1, 3, true);
                            popState();
                            break;
                        }
                    case 58:
                        {
                            Graphics g = screenGraphics;
                            if (consumePending()) {
                                drawTitleScreen();
                            }
                            boolean secondary;
                            drawHeader(!(secondary = secondaryMode) ? getString(79) : getString(278));
                            // Two viewports are nested here, and both are popped at the end in
                            // reverse order.
                            pushPacked(3659337915695249L, 0, 0);
                            g.setColor(0);
                            drawRectOutline(g, 1, 1, screenWidth - 2, screenHeight - 2);
                            pushPacked(6755605607743612L, 0, 0);
                            byte itemType = visibleIndices[listScroll];
                            // Stats with a value above zero are counted first so that the icon row
                            // can be centred.
                            int statCount = 0;
                            int centerX = screenWidth >> 1;
                            int statY = fontHeight(1) * 5 / 7;
                            for (int stat = 0; stat < 7; stat++) {
                                if (getRequired(itemType, stat) > 0) {
                                    statCount++;
                                }
                            }
                            // Each stat takes 13 pixels, and the row starts at centerX minus half
                            // of count × 27 / 2. With three stats, 81 / 2 = 40 and half of that is
                            // 20, so the row starts 20 pixels left of centre.
                            int statX = centerX - (statCount * 9 * 3 / 2 >> 1);
                            for (int stat = 0; stat < 7; stat++) {
                                int statValue;
                                if ((statValue = getRequired(itemType, stat)) > 0) {
                                    drawSprite(g, 22, statX, statY - 6, stat);
                                    drawString(1, String.valueOf(statValue), statX + 4, statY + 6, 17);
                                    statX += 13;
                                }
                            }
                            // The description starts four times statY down, below the stat row.
                            int textTop = statY << 2;
                            int textHeight = screenHeight - (statY << 2);
                            drawTextLines(g, 0, textTop, screenWidth, textHeight, getDescription(itemType), 1, 1, 17, true);
                            int priceY = textTop + 6 + measureWrappedLines(screenWidth, textHeight, getDescription(itemType), 1, 1);
                            // Primary mode shows the buy price and secondary mode the sell price.
                            // The coin icon is drawn to the left of the centred price text.
                            int priceWidth = drawString(1, String.valueOf(!secondary ? buyPrice(itemType) : sellPrice(itemType)), (screenWidth >> 1) + 4, priceY, 17);
                            drawSprite(g, 22, (screenWidth >> 1) - (priceWidth >> 1) - 9, priceY, 5);
                            popState();
                            popState();
                            break;
                        }
                    case 59:
                        drawDialog(null);
                        // transactionType 0 uses the primary header, and any other value uses the
                        // secondary one.
                        if (transactionType == 0) {
                            drawHeader(getString(278));
                            break;
                        }
                        drawFooter(getString(279));
                        break;
                    case 60:
                        drawDialog(null);
                        drawHeader(getString(79));
                        break;
                    case 61:
                        drawDialog(null);
                        drawHeader(getString(79));
                        break;
                    case 62:
                        drawDialog(null);
                        drawHeader(getString(278));
                        break;
                    case 63:
                        {
                            drawMenu(getString(80), false);
                            Graphics g = screenGraphics;
                            pushPacked(3659337915695249L, 0, 0);
                            g.setColor(0);
                            drawRectOutline(g, 1, 1, screenWidth - 2, screenHeight - 2);
                            popState();
                            pushPacked(6755605607743612L, 0, 0);
                            drawTextLines(g, 0, 0, screenWidth, screenHeight, transactionType == 0 ? getString(258) : getString(259), 1, 1, 3, true);
                            popState();
                            break;
                        }
                    case 64:
                        drawPlayModeScreen();
                        break;
                    case 65:
                        if (titleStringId != -1) {
                            drawDialog(getString(titleStringId));
                            break;
                        }
                        drawDialog(null);
                        break;
                    case 66:
                        drawPlayModeScreen();
                        break;
                    case 67:
                        drawScoreScreen(false);
                        break;
                    case 68:
                        if (isResultReady()) {
                            Graphics g = screenGraphics;
                            if (consumePending()) {
                                drawTitleScreen();
                                drawSoftKeyLabels(screenGraphics, -1);
                            }
                            // revealStep advances by at most one step every 300 ms. The steps
                            // drive the reward animation and the continue hint below.
                            if (gameTimer.getElapsed() > nextRevealTime) {
                                nextRevealTime = gameTimer.getElapsed() + 300;
                                revealStep++;
                            }
                            drawPanel(g, getString(248));
                            pushPacked(6755605607743612L, 0, 0);
                            int headerHeight = fontHeight(0) << 1;
                            drawString(1, getString(348 + categoryIndex), screenWidth >> 1, 0, 17);
                            setBuffer(getString(261));
                            // Placeholder 0 gets the current count and placeholder 1 gets the
                            // limit for this category.
                            substituteMarkers(textBuffer, 0, String.valueOf(categoryCount));
                            substituteMarkers(textBuffer, 1, String.valueOf(categoryLimits[categoryIndex]));
                            drawString(1, textBuffer.toString(), screenWidth >> 1, fontHeight(0), 17);
                            if (revealStep > 0) {
                                if (rewardCount > 0) {
                                    int revealProgress;
                                    if (revealStep >= 2) {
                                        if (revealStep < 5) {
                                            // While revealStep stays at 2, the start time is reset
                                            // on every frame, so the ramp really begins when step
                                            // 3 starts. It reaches 1024 about 600 ms later, near
                                            // step 5. For example, 300 ms into the ramp gives (300
                                            // << 10) / 600 = 512.
                                            if (revealStep == 2) {
                                                revealStartTime = gameTimer.getElapsed();
                                            }
                                            revealProgress = clamp((gameTimer.getElapsed() - revealStartTime << 10) / 600, 0, 1024);
                                        } else {
                                            revealProgress = 1024;
                                        }
                                    } else {
                                        revealProgress = 0;
                                    }
                                    drawScoreLine(g, revealProgress, headerHeight, true);
                                } else {
                                    // When there are no rewards, the animation is skipped and the
                                    // step jumps straight to 9.
                                    revealStep = 9;
                                }
                            }
                            // Steps 6 to 8 have nothing to show and are skipped. The hint then
                            // follows one 300 ms tick after the animation ends.
                            if (revealStep > 5 && revealStep < 9) {
                                revealStep = 9;
                            }
                            // The continue hint appears only after the step passes 9, which is one
                            // tick after the jump to 9.
                            if (revealStep > 9) {
                                int hintY = headerHeight + 16 + 12;
                                if (showContinueHint) {
                                    drawTextLines(g, 0, hintY, screenWidth, screenHeight, getString(249), 3, 3, 17, true);
                                }
                            }
                            popState();
                            break;
                        }
                        drawScoreScreen(true);
                        break;
                    case 69:
                        drawDialog(getString(506));
                        break;
                    case 70:
                        drawDialog(getString(262));
                        break;
                    case 71:
                        drawDialog(null);
                        break;
                    case 72:
                        drawMenu(getString(67), false);
                        break;
                    case 73:
                        // the level picked on 72 (its slot, trainingLevelIndex) gives the title
                        if (trainingLevelIndex != shownFirstChoice || firstChoiceText == null) {
                            setBuffer("");
                            textBuffer.append(getString(trainingLevelIndex + 104));
                            firstChoiceText = textBuffer.toString();
                            shownFirstChoice = trainingLevelIndex;
                        }
                        showTextWithDetail(firstChoiceText, getString(67));
                        break;
                    case 74:
                        showBanner(getString(67));
                        break;
                    case 75:
                        if (secondChoice != shownSecondChoice) {
                            setBuffer("");
                            textBuffer.append(getString(secondChoice + 104));
                            secondChoiceText = textBuffer.toString();
                        }
                        showTextWithDetail(secondChoiceText, getString(67));
                        break;
                    case 76:
                        showTextWithDetail(getString(104), getString(67));
                        break;
                    case 77:
                        drawMenu(getString(71), false);
                        break;
                    case 78:
                        drawOptions(getString(84));
                        break;
                    case 79:
                        drawOptions(getString(85));
                        break;
                    case 80:
                        drawDialog(null);
                        break;
                    case 81:
                        drawDialog(null);
                        break;
                    case 82:
                        drawDialog(null);
                        break;
                    case 83:
                        drawDialog(null);
                        break;
                    case 85:
                        showMessage(getString(62), null, false);
                        break;
                    case 86:
                        drawScreen(getString(99));
                        drawSoftKeyLabels(screenGraphics, -1);
                        break;
                    case 87:
                        drawDialog(null);
                        break;
                    case 88:
                        drawDialog(null);
                        break;
                    case 89:
                        drawDialog(getString(81));
                        break;
                    case 90:
                        drawDialog(null);
                        break;
                    case 91:
                        loadProgress[0] = 128;
                        loadProgress[1] = 128 * min(getTimeOnScreen(), getTotalTime()) / getTotalTime();
                        showPanel(getString(11), true);
                        break;
                    case 92:
                        showMessage(secondaryInfoTitle, null, false);
                        break;
                    case 93:
                        {
                            boolean secondary;
                            drawMenu(!(secondary = secondaryMode) ? getString(78) : getString(279), false);
                            if (pageCount > 0) {
                                drawList(listScroll, pageCount, pageTitles, listValues, true);
                                break;
                            }
                            Graphics g = screenGraphics;
                            pushPacked(3659337915695249L, 0, 0);
                            g.setColor(0);
                            drawRectOutline(g, 1, 1, screenWidth - 2, screenHeight - 2);
                            popState();
                            pushPacked(6755605607743612L, 0, 0);
                            drawTextLines(g, 0, 0, screenWidth, screenHeight, !secondary ? getString(256) : getString(257), 1, 1, 3, true);
                            popState();
                            break;
                        }
                    case 94:
                        if (consumePending()) {
                            drawTitleScreen();
                        }
                        drawFooter(!secondaryMode ? getString(78) : getString(279));
                        showMessage(null, true, false);
                        break;
                    case 95:
                        drawTitleScreen();
                        break;
                    case 96:
                        drawDialog(null);
                        drawFooter(getString(279));
                        break;
                    case 97:
                        drawTitleIfReady();
                        drawSoftKeyLabels(screenGraphics, -1);
                        break;
                    case 98:
                        showPanel(getString(11), true);
                        break;
                    case 99:
                        pushPacked(11534544L, 0, 0);
                        drawTitleIfReady();
                        popState();
                        drawSoftKeyLabels(screenGraphics, -1);
                        break;
                    case 100:
                        showPanel(getString(11), true);
                        break;
                    case 101:
                        showPanel(getString(11), false);
                        break;
                    case 102:
                        showPanel(getString(11), true);
                        break;
                    case 103:
                        {
                            // The background is cleared only while suspended or when requested
                            // once, and that flag is reset right after.
                            if (isPaused() || clearLoadingBackground) {
                                Graphics background = screenGraphics;
                                // The background is white only for loading style 2 when not dark,
                                // and black otherwise.
                                if (!darkLoading && loadingStyle == 2) {
                                    background.setColor(16777215);
                                    fillRectSafe(background, 0, 0, 176, 208);
                                } else {
                                    background.setColor(0);
                                    fillRectSafe(background, 0, 0, 176, 208);
                                }
                            }
                            clearLoadingBackground = false;
                            Graphics g = screenGraphics;
                            getString(11);
                            drawBar(g, 0, 100);
                            break;
                        }
                    case 104:
                        showPanel(getString(11), false);
                        break;
                    case 105:
                        showPanel(getString(11), true);
                        break;
                    case 106:
                        showPanel(getString(11), true);
                        break;
                    case 107:
                        showPanel(getString(11), true);
                        break;
                    case 108:
                        showPanel(getString(11), true);
                        break;
                    case 109:
                        showPanel(getString(11), true);
                        break;
                    case 110:
                        showPanel(getString(11), true);
                        break;
                    case 111:
                        showPanel(getString(11), true);
                        break;
                    case 112:
                        showPanel(getString(11), true);
                        break;
                    case 113:
                        {
                            if (consumePending()) {
                                drawTitleScreen();
                            }
                            Graphics g = screenGraphics;
                            getString(11);
                            drawBar(g, 0, 100);
                            break;
                        }
                    case 114:
                        {
                            if (consumePending()) {
                                drawTitleScreen();
                            }
                            Graphics g = screenGraphics;
                            getString(11);
                            drawBar(g, 0, 100);
                            break;
                        }
                    case 115:
                        {
                            if (consumePending()) {
                                resetMenu();
                            }
                            Graphics g = screenGraphics;
                            getString(11);
                            drawBar(g, 0, 100);
                            break;
                        }
                    case 116:
                        showPanel2(getString(11), false);
                        break;
                    case 117:
                        showPanel2(getString(11), true);
                        break;
                    default:
                        break;
                }
                // Debug overlay, shown for a short time after it was triggered
                if (testShownAt > 0) {
                    // The overlay stays for 2500 ms after testShownAt and keeps requesting
                    // repaints so it is drawn on every frame until then. After that it is switched
                    // off.
                    if (testShownAt >= gameTimer.getElapsed() - 2500) {
                        screenGraphics.setColor(16777215);
                        screenGraphics.fillRect(0, 0, 176, 208);
                        screenGraphics.setColor(0);
                        screenGraphics.drawString(new StringBuffer().append("TST ").append(testData != null).toString(), 88,
                                104, 17);
                        markDirty(true);
                    } else {
                        testShownAt = 0;
                    }
                }
                // screenGraphics is set only while a frame's screen content is being painted.
                screenGraphics = null;
                fullRedraw = false;
                // From the next frame on, the one-time screen flags and the music track above are
                // allowed to start.
                firstFramePainted = true;
            }
            // Everything below draws straight onto graphics after flushFrame, on top of the screen
            // content.
            flushFrame();
            if (isPaused()) {
                // The suspend bar is 69 pixels high along the bottom edge, with its label 6 pixels
                // below its top.
                int barHeight = max(44, 69);
                graphics.setFont(Font.getFont(0, 0, 0));
                graphics.setColor(0);
                fillRectSafe(graphics, 0, 208 - barHeight, 176, barHeight);
                graphics.setColor(13421772);
                drawLineSegment(graphics, 1, 208 - barHeight + 2, 174, 208 - barHeight + 2);
                graphics.drawString(softKeyLabel(0), 88, 208 - barHeight + 6, 17);
                graphics.drawString(softKeyLabel(3), 2, 206, 36);
            }
            // An error message covers the whole area. Each errorScroll step moves the text up by
            // half of 208, which is 104 pixels, inside a box 20 lines high.
            if (errorMessage != null) {
                graphics.setColor(6710886);
                fillRectSafe(graphics, 0, 0, width, height);
                int textHeight = fontHeight(errorFont) * 20;
                drawTextAligned(graphics, 0, -errorScroll * 208 / 2, width, textHeight, errorMessage, errorFont, errorFont, 6);
            }
            // The system overlay is drawn last, above everything else, including an error message.
            paintCheckReport(graphics, width, height);
        }
    }

	private static boolean isPaused() {
		return loopPhase == 2;
	}

	private static void resume(final boolean b) {
		keysHeld = 0;
		// Keys held across the pause are dropped. The loopPhase check makes a repeated resume a
		// no-op.
		clearKeyStates();
		if (loopPhase == 2) {
			loopPhase = 1;
			// The clock restarts before the worker thread so the first tick sees a running clock.
			gameTimer.start();
			startThread(4);
			playbackPaused = false;
			for (int i = 0; i < TRACK_PLAYER_COUNT; i++) {
				if (players[i] != null) {
					players[i].resumeTrack();
				}
			}
			markDirty(true);
			canvas.repaint();
		}
	}

	private static void pause() {
		// This only acts while running, so pausing twice has no further effect.
		if (loopPhase == 1) {
			loopPhase = 2;
			keysHeld = 0;
			clearKeyStates();
			playbackPaused = true;
			for (int i = 0; i < TRACK_PLAYER_COUNT; i++) {
				if (players[i] != null) {
					players[i].stopTrack(true);
				}
			}
			markDirty(true);
			// The clock is paused after playback and the redraw request, and before the worker
			// slot is cleared.
			gameTimer.pauseTimer();
			clearThreadSlot(4);
			canvas.repaint();
		}
	}

	static final int getElapsed() {
		return gameTimer.getElapsed();
	}

	private static boolean handleItem(final int slot) {
		final int entry = keySlotCells[slot];
		// -128 marks an empty slot, and it is the same value getEntry returns past listCellCount.
		if (entry != -128) {
			handleKey(entry);
			return true;
		} else {
			return false;
		}
	}

	static final int getTimeOnScreen() {
		// This is time since entering the screen, capped at the total. With a start of 1000, a
		// deadline of 4000 and 6000 elapsed, the result is 3000.
		return min(gameTimer.getElapsed() - screenEnterTime, deadline - screenEnterTime);
	}

	private static void storeEntry(final int value) {
		screenSelections[currentScreen] = value;
		markDirty(false);
	}

	private static int getEntry(final int index) {
		if (listCellCount <= index) {
			return -128;
		} else {
			return listCells[index];
		}
	}

	static final int getTimeLeft() {
		if (deadline == Integer.MAX_VALUE) {
			return deadline;
		} else {
			// The result is clamped at 0, so a deadline of 5000 with 6200 elapsed gives 0.
			return max(deadline - gameTimer.getElapsed(), 0);
		}
	}

	/**
	 * Total time.
	 */
	static final int getTotalTime() {
		if (deadline == Integer.MAX_VALUE) {
			return deadline;
		} else {
			return deadline - screenEnterTime;
		}
	}

	static final void markDirty(final boolean full) {
		forceRedraw = true;
		// The full-redraw flag is sticky. A later markDirty(false) does not clear it.
		fullRedrawRequested = fullRedrawRequested || full;
	}

	static final boolean needsFullRedraw() {
		return fullRedraw || isPaused();
	}

	private static final void switchScreen(final int newCurrentIndex, final boolean goingBack) {
		final int oldCurrentIndex = currentScreen;
		if (!goingBack) {
			if (backLinks[newCurrentIndex] != 0) {
				// When the target already has a back link, the chain is walked from the old index
				// and cleared until it reaches the target or 0, so returning to an earlier screen
				// discards the screens stacked after it. Otherwise the old index becomes the
				// target's back link.
				for (int i = oldCurrentIndex; (i != newCurrentIndex) && (i != 0);) {
					final int backLink = backLinks[i];
					backLinks[i] = 0;
					i = backLink;
				}
			} else {
				backLinks[newCurrentIndex] = oldCurrentIndex;
			}
		} else {
			// Going back, the screen left gets no back link.
			backLinks[oldCurrentIndex] = 0;
		}

		// switchingScreen is true only while the screen switch is in progress.
		switchingScreen = true;
		{
			{
				// The leave actions are read while currentScreen still names the old screen. The top
				// byte runs at most once until screenFlagsApplied is reset below, and bits 8 to 15
				// run on every leave.
				final int oldScreenActions = readTableCell(0, currentScreen, 0);

				if (!screenFlagsApplied) {
					processAction(oldScreenActions >>> 24);
					screenFlagsApplied = true;
				}
				processAction((oldScreenActions >> 8) & 0xFF);
			}

			if (currentMenu != null) {
				Screen.closeCurrent();
			}
			currentMenu = null;
			listItemCount = 0;
			selectedItem = 0;
			clearSlots();
			scale = 0;
			cursorRow = 0;

			// Everything from here on reads the new screen's data. Bits 16 to 23 of field 0 are
			// its enter action.
			currentScreen = newCurrentIndex;
			screenFlagsApplied = false;
			trackStarted = false;
			firstFramePainted = false;

			{
				final int newScreenActions = readTableCell(0, currentScreen, 0);
				processAction((newScreenActions >> 16) & 0xFF);
			}

			// Content type 1 shows a text, 2 a selectable list.
			// The low byte of field 2 selects the content. For a text screen, bits 16 to 23 pick a
			// fixed string (fixedText + 85), and 0 builds the line per screen below.
			switch (readTableCell(0, currentScreen, 2) & 0xFF) {

			case 1: {
				final Screen panel = getActivePanel();
				currentMenu = panel;

				final int fixedText = ((readTableCell(0, currentScreen, 2) >> 16) & 0xFF);
				String text;
				if (fixedText == 0) {
					switch (currentScreen) {
					case 3:
						text = getString(21);
						break;
					case 6:
						text = getString(511);
						break;
					case 8:
						setBuffer(null);
						if (firstItemState == 1) {
							textBuffer.append(getString(113));
						} else {
							textBuffer.append(getString(112));
						}
						substituteMarkers(textBuffer, 0, firstItemName);
						text = textBuffer.toString();
						break;
					case 16:
						text = getString(101);
						break;
					case 17:
						text = getString(324);
						break;
					case 19:
						text = getString(hashBelow(11, openedBoothOpponent) + 487);
						break;
					case 20:
						switch (openedBoothOpponent) {
						case 3:
							text = getString(498);
							break;
						case 8:
							text = getString(499);
							break;
						case 11:
							text = getString(500);
							break;
						case 17:
							text = getString(501);
							break;
						case 30:
							text = getString(502);
							break;
						default:
							text = null;
						}
						break;
					case 21:
						text = getString(nextRandomBelow(3) + 503);
						break;
					case 22:
						text = getString(bonusValue);
						break;
					case 24:
						text = getString(425 + openedBoothOpponent);
						break;
					case 27:
						text = getString(324 + storyChapter + 1);
						break;
					case 31:
						text = getString(277);
						break;
					case 32:
						text = getString(97);
						break;
					case 33:
						text = getString(98);
						break;
					case 54:
						text = getString(20);
						break;
					case 56: {
						String version;
						// Missing application attributes come back as null and are shown as "Not
						// available".
						if ((version = readAppProperty("MIDlet-Version")) == null) {
							version = "Not available";
						}
						String name;
						if ((name = readAppProperty("MIDlet-Name")) == null) {
							name = "Not available";
						}
						setBuffer(getString(103));
						substituteMarkers(textBuffer, 0, version);
						substituteMarkers(textBuffer, 1, name);
						text = textBuffer.toString();
						break;
					}
					case 58:
						text = "";
						break;
					case 59:
						text = getString(281);
						break;
					case 60:
						text = atMostOneChosen() ? getString(268) : getString(267);
						break;
					case 61: {
						final byte cardToSell = visibleIndices[listScroll];
						setBuffer(getString(251));
						substituteMarkers(textBuffer, 0, String.valueOf(getHalfRecipePoints(cardToSell)));
						text = textBuffer.toString();
						break;
					}
					case 62: {
						final byte cardToBuy = visibleIndices[listScroll];
						setBuffer(getString(252));
						substituteMarkers(textBuffer, 0, String.valueOf(getRecipePoints(cardToBuy)));
						text = textBuffer.toString();
						break;
					}
					case 65:
						text = getString(pendingMessage);
						break;
					case 67:
						text = getString(250);
						break;
					case 68:
						text = "";
						break;
					case 69:
						setBuffer("");
						if (wonCardIndex != -1) {
							textBuffer.append(getString(507));
							substituteMarkers(textBuffer, 0, getTitle(wonCardIndex));
						}
						if (wonItemIndex != -1) {
							textBuffer.append(getString(508));
							substituteMarkers(textBuffer, 0, getString(348 + wonItemIndex));
						}
						text = textBuffer.toString();
						break;
					case 70:
						text = buildStatsText();
						break;
					case 71:
						text = getString(250);
						break;
					case 73:
						text = trainingLevelIndex == 0 ? buildTitle() : getString(89 + trainingLevelIndex);
						break;
					case 75:
						text = bonusCount == 0 ? buildTitle() : getString(89 + bonusCount);
						break;
					case 76:
						text = buildTitle();
						break;
					case 78:
						text = getString(97);
						break;
					case 79:
						text = getString(98);
						break;
					case 80:
						text = getString(509);
						break;
					case 81:
						text = getString(510);
						break;
					case 82:
						text = getString(512);
						break;
					case 83:
						text = getString(511);
						break;
					case 85:
						setBuffer(null);
						textBuffer.append(getString(112));
						substituteMarkers(textBuffer, 0, saveStoreName);
						text = textBuffer.toString();
						break;
					case 87:
						text = getString(274);
						break;
					case 88:
						text = getString(275);
						break;
					case 89:
						text = buildStatsText();
						break;
					case 90:
						text = getString(511);
						break;
					case 92:
						setBuffer(null);
						if (secondItemState == 1) {
							textBuffer.append(getString(113));
						} else {
							textBuffer.append(getString(112));
						}
						substituteMarkers(textBuffer, 0, secondItemName);
						text = textBuffer.toString();
						break;
					case 94: {
						setBuffer(getString(242));
						final byte pickedItem = visibleIndices[listScroll];
						substituteMarkers(textBuffer, 1, String.valueOf(getItemCost(pickedItem)));
						substituteMarkers(textBuffer, 2, String.valueOf(challengeRewards[pickedItem]));
						// A count of -1 is shown as "--" instead of a number.
						if (challengeCounts[pickedItem] == -1) {
							substituteMarkers(textBuffer, 3, "--");
						} else {
							substituteMarkers(textBuffer, 3, String.valueOf(challengeCounts[pickedItem]));
						}
						text = textBuffer.toString();
						break;
					}
					case 96: {
						final byte itemToBuy = visibleIndices[listScroll];
						setBuffer(getString(253));
						// The value is 50 + 25 per entry index, so index 2 shows 100.
						substituteMarkers(textBuffer, 0, String.valueOf(50 + itemToBuy * 25));
						text = textBuffer.toString();
						break;
					}
					default:
						text = null;
					}
				} else {
					text = getString(fixedText + 85);
				}
				panel.setText(text);
				break;
			}

			case 2: {
				listItemCount = getSlotLimit();
				// The saved selection is clamped to the last entry when the list is now shorter,
				// and the clamped value is stored back.
				if ((selectedItem = readCurrentSlot()) >= listItemCount) {
					writeCurrentSlot(selectedItem = listItemCount - 1);
				}
				break;
			}
			}
		}
		{
			checkMatches();
			gameTimer.updateElapsed();
			// The elapsed time at entry becomes the start point that getTimeOnScreen and getTotalTime
			// measure from.
			screenEnterTime = gameTimer.getElapsed();

			// The deadline changes only when this condition holds. Otherwise the previous deadline
			// stays in force.
			if (checkCondition(getKeyBinding(65) & 0xFF)) {
				final int timeout;
				// The timeout is the unsigned top 16 bits of field 1. A timeout of 0 means no
				// limit, which is stored as Integer.MAX_VALUE and passed through unchanged by
				// getTimeLeft and getTotalTime.
				if ((timeout = (readTableCell(0, currentScreen, 1) >>> 16)) > 0) {
					deadline = screenEnterTime + timeout;
				} else {
					deadline = Integer.MAX_VALUE;
				}
			}
		}
		switchingScreen = false;
		// A full redraw is requested only when the screen actually changed.
		markDirty(oldCurrentIndex != newCurrentIndex);
	}

	private static final boolean tryHandleItem(final int slot) {
		if (keySlotCells[slot] != -128) {
			handleItem(slot);
			// Key states are cleared after the action so the same press is not handled again.
			keysHeld = 0;
			clearKeyStates();
			return true;
		} else {
			return false;
		}
	}

	private static boolean handlePending() {
		if (pendingKey != -1) {
			return handleKey(pendingKey);
		}
		return false;
	}

	private static boolean handleKey(final int key) {
		// The pending key is cleared first so handlePending never replays a key already being
		// handled.
		pendingKey = -1;

		if (listItemCount > 0) {
			final int oldIndex = selectedItem;

			switch (currentScreen) {
			case 44:
			case 50:
			case 51:
			case 57:
			case 63:
			case 72:
			case 93:
				selectedItem = moveIndexHorizontally(selectedItem, listItemCount, true);
				break;
			case 74:
				selectedItem = moveIndexVertically(selectedItem, listItemCount, true);
				break;
			default:
				break;
			}

			if (selectedItem != oldIndex) {
				markDirty(false);
				writeCurrentSlot(selectedItem);
			}
		}

		if (currentMenu != null && currentMenu.getActionKey() == key) {
			currentMenu.performAction();
			updateSelection();
			return true;
		}

		final int oldCurrentIndex = currentScreen;

		final int binding;
		// Keys whose mapping condition fails on this screen are not consumed.
		if (!checkCondition((binding = getKeyBinding(key)) & 0xFF)) {
			return false;
		}
		processAction((binding >> 8) & 0xFF);
		// When the action switched screens the key reports unconsumed. Otherwise bits 16 and up of
		// the mapping decide.
		if (oldCurrentIndex == currentScreen) {
			return isBitmaskOn((binding >> 16));
		}

		return false;
	}

    // Runs one numbered action: menu commands, the room walk, the claw machine and the board game.
    private static final void dispatchAction(int action) {
        // Each action number selects one command. Several numbers are deliberately empty, so an
        // action can be queued through nextAction without any effect here.
        switch (action) {
            case 1:
                menuOpening = false;
                menuClosing = false;
                // The main menu is only shown when loadAssets reports success. The game data
                // (events 2, 4, 8, 32) comes first: 2048 resets the progress and reads "gd", both
                // sized by the demon count.
                if (loadAssets(currentScreen, 2048 | 46, null)) {
                    showMainMenu();
                }
                return;
            case 2:
                loadAssets(currentScreen, 1, null);
                return;
            case 3:
                instance.musicVolume = channelVolume[1];
                return;
            case 4:
                try {
                    linkContent = readResource(linkResource);
                } catch (Exception e) {
                    // keep the previous content when the resource cannot be read
                }
                return;
            case 5:
                pause();
                return;
            case 6:
                showMainMenu();
                return;
            case 7:
                if (playerX != 0) {
                    updateLeaving();
                } else {
                    updateSprites();
                }
                updateView();
                return;
            case 8:
                transitionState = 2;
                return;
            case 9: {
                // set up the room and place the player
                playMode = 5;
                walkPhase = -1;
                canLeave = false;
                clawActive = false;
                pendingPopup = -1;
                reset(false, false, false);
                resetRoom();
                roomLeft = 0;
                hoveredBooth = -1;
                // roomLeft was zeroed on the previous line, so oldLeft is always 0 here. Any later
                // shift in x therefore equals the new roomLeft, which is 640 pixels.
                int oldLeft = roomLeft;
                int oldGroundY = groundY;
                sideMarginWidth = 640;
                roomHeight = 480;
                boothsWidth = boothWidth * boothCount;
                roomLeft = sideMarginWidth;
                // The walkable strip has one room width of margin on each side of the booths. For
                // example, 5 booths of 100 pixels give 500 + 1280 = 1780 pixels in total.
                totalWidth = boothsWidth + (sideMarginWidth << 1);
                sixthWidth = totalWidth / 6;
                quarterWidth = totalWidth / 4;
                halfWidth = totalWidth / 2;
                parallaxNear = 200;
                parallaxMid = 400;
                parallaxFar = 800;
                floorOffset = 19;
                floorShift = -9;
                // 151 - 9 - 2 gives a ground line at y = 140. That puts clawBottom at 197 and the
                // scroll start at (140 - 73 - 16) = 51 pixels, or 51 << 12 = 208896 units.
                groundY = 151 + floorShift - 2;
                clawBottom = groundY + 57;
                entryX = 160;
                int scrollStart = (groundY - 73 - 16) << 12;
                scrollBaseY = scrollStart;
                scrollStartY = scrollStart;
                scrollY = scrollStart;
                // Walking is limited from the centre of the first booth to 46 pixels past the
                // centre of the last. With booths 100 pixels wide starting at 640, that is 690 to
                // 690 + 4 * 100 + 46 = 1136 when there are 5 booths.
                walkMinX = roomLeft + (boothWidth >> 1);
                walkMaxX = walkMinX + (boothCount - 1) * boothWidth + 46;
                // A non-zero old ground line means a room was set up before. The camera and every
                // live sprite are moved by the change in origin so that they keep their place
                // relative to the new layout.
                if (oldGroundY != 0) {
                    int shiftX = (roomLeft - oldLeft) << 12;
                    int shiftY = (groundY - oldGroundY) << 12;
                    cameraX += shiftX;
                    horizonColor += shiftY;
                    for (int sprite = 0; sprite < 75; sprite++) {
                        if (cellTypes[sprite] != -1) {
                            spriteX[sprite] += shiftX;
                            spriteY[sprite] += shiftY;
                        }
                    }
                }
                placeBooths();
                int boothX = roomLeft + (boothWidth >> 1);
                for (int booth = 0; booth < boothCount; booth++) {
                    // A booth type of 0 leaves the booth empty. Any other type spawns a booth
                    // sprite whose frame is the type minus 1.
                    if (boothTypes[booth] > 0) {
                        addEntry((byte) 5, boothX << 12, groundY << 12, boothTypes[booth] - 1, 1, booth, 0, (byte) 1);
                    }
                    boothX += boothWidth;
                }
                // A position left of the walk area counts as no position. The player then enters
                // fresh through the entrance sequence instead of being restored.
                if (playerX < walkMinX) {
                    playerX = 0;
                }
                boolean clampPlayer = false;
                // A fresh entry starts the entrance walk (walk phase 1) after 500 ms, and uses the
                // default unlock stage. A restored entry skips straight to free walking with no
                // pending unlock.
                if (playerX == 0) {
                    unlockStage = defaultUnlockStage;
                    startAnimation(0, true);
                    setWalkPhase(1, 500);
                } else {
                    unlockStage = 0;
                    setWalkPhase(0, 0);
                    if (!hasSavedPosition()) {
                        clampPlayer = true;
                    }
                }
                int startX = playerX == 0 ? entryX : playerX;
                playerIndex = addEntry((byte) 4, startX << 12, groundY << 12, 0, 0, 0, 0, (byte) 1);
                playerFacing = 1;
                startAnimation(0, true);
                // Only a restored position without a saved one is clamped into the walk limits. A
                // fresh entry always starts at entryX.
                if (clampPlayer) {
                    if (playerX < walkMinX) {
                        spriteX[playerIndex] = walkMinX << 12;
                    }
                    if (playerX > walkMaxX) {
                        spriteX[playerIndex] = walkMaxX << 12;
                    }
                }
                // The camera starts 88 pixels to the left of the player and 176 pixels above the
                // origin, at rest.
                velocityX = targetX = spriteX[playerIndex] - (88 << 12);
                viewTargetY = viewY = -(176 << 12);
                viewSpeedX = 0;
                viewSpeedY = 0;
                shakeX = 0;
                shakeY = 0;
                exitHintShown = false;
                setRoomLocation(0);
                return;
            }
            case 10: {
                // walking through the room
                gameTimer.updateElapsed();
                tickCount++;
                // The vertical view is forced back to its base every tick while walking, so
                // leftover vertical motion from the claw scene cannot persist.
                viewSpeedY = 0;
                scrollY = scrollBaseY;
                viewTargetY = -(176 << 12);
                int oldStatusVersion = statusVersion;
                setRoomLocation(0);
                // Walk phases only advance once the clock passes walkPhaseTime. This lets
                // setWalkPhase delay the next phase.
                if (gameTimer.getElapsed() > walkPhaseTime) {
                    switch (walkPhase) {
                        case 0: {
                            if (phaseStarted) {
                                spriteY[playerIndex] = groundY << 12;
                                phaseStarted = false;
                            }
                            if (!dialogOpen) {
                                // The exit hint appears once per room setup, and only when leaving
                                // is allowed and no message, unlock or prize menu is waiting.
                                if (canLeave && !exitHintShown && pendingMessage == -1 && unlockStage == 0 && queuedUnlockStage == 0 && !prizeMenuPending) {
                                    addMessage(getString(269), 0, 3000, false);
                                    addMessage(getString(270), 1, 3000, false);
                                    exitHintShown = true;
                                }
                                if (pendingPopup != -1) {
                                    showPopup();
                                }
                                if (pendingMessage != -1) {
                                    showDialog(-1, pendingMessage);
                                    pendingMessage = -1;
                                }
                                // Each unlock stage from 1 to 5 takes two ticks. The first tick
                                // shows its dialog (stage n shows dialog 2n - 2) and marks it
                                // announced. The next tick clears the mark and queues action 68.
                                if (unlockStage > 0) {
                                    if (!unlockAnnounced) {
                                        int dialog;
                                        switch (unlockStage) {
                                            case 1:
                                                dialog = 0;
                                                break;
                                            case 2:
                                                dialog = 2;
                                                break;
                                            case 3:
                                                dialog = 4;
                                                break;
                                            case 4:
                                                dialog = 6;
                                                break;
                                            case 5:
                                                dialog = 8;
                                                break;
                                            default:
                                                dialog = -1;
                                                break;
                                        }
                                        if (dialog != -1) {
                                            showDialog(-1, dialog);
                                        }
                                        unlockAnnounced = true;
                                    } else {
                                        unlockAnnounced = false;
                                        nextAction = 68;
                                        pendingTutorialChapter = unlockStage;
                                        defaultUnlockStage = 0;
                                    }
                                }
                                // A queued unlock stage is only taken over once no unlock is in
                                // progress. Two stages therefore never overlap.
                                if (queuedUnlockStage > 0 && unlockStage == 0) {
                                    unlockStage = queuedUnlockStage;
                                    unlockAnnounced = false;
                                }
                                if (prizeMenuPending) {
                                    nextAction = 70;
                                    prizeMenuPending = false;
                                }
                            }
                            int direction = directionX(getKeyFlags(false));
                            if (direction != 0) {
                                playerFacing = direction;
                                // clamp(16, 14, 999) is 16, so one tick moves 16384 / 19 = 862
                                // units times 16 = 13792 units, about 3.4 pixels. Java division
                                // truncates toward zero, so the left step is exactly the negative
                                // of the right step.
                                spriteX[playerIndex] += (direction << 14) / 19 * clamp(16, 14, 999);
                                if (animId != 1) {
                                    startAnimation(1, true);
                                }
                            } else if (animId == 1 || !animPlaying) {
                                startAnimation(0, true);
                            }
                            // playerX takes the unclamped pixel position of this tick. Only the
                            // sprite is pushed back inside the walk limits.
                            if ((playerX = spriteX[playerIndex] >> 12) < walkMinX) {
                                spriteX[playerIndex] = walkMinX << 12;
                                if (animId == 1) {
                                    startAnimation(0, true);
                                }
                            }
                            if (playerX > walkMaxX) {
                                spriteX[playerIndex] = walkMaxX << 12;
                                if (animId == 1) {
                                    startAnimation(0, true);
                                }
                            }
                            // The booth index counts from roomLeft in whole booth widths. Index 0
                            // and index boothCount (past the last booth) select the two edge arrow
                            // states.
                            if ((playerBooth = (playerX - roomLeft) / boothWidth) == 0) {
                                setRoomLocation(3);
                            }
                            if (playerBooth == boothCount) {
                                setRoomLocation(4);
                            }
                            break;
                        }
                        // Phases 1 to 3 form the entrance: a fade, a walk to 53 pixels left of the
                        // booths, a second fade, and then the room name. The entrance sound only
                        // plays on the first visit, while visitCount is still 0.
                        case 1:
                            if (phaseStarted) {
                                if (visitCount == 0) {
                                    stopMusic(0);
                                    playLoopingTrack(1, 100, 1000);
                                }
                                startFade(true);
                                phaseStarted = false;
                            }
                            if (fadeFinished()) {
                                setWalkPhase(2, 0);
                            }
                            break;
                        case 2:
                            if (phaseStarted) {
                                walkTo(roomLeft - 53);
                                phaseStarted = false;
                            }
                            if (moveToward()) {
                                setWalkPhase(3, 0);
                            }
                            break;
                        case 3:
                            if (phaseStarted) {
                                startFade(false);
                                phaseStarted = false;
                            }
                            if (fadeFinished()) {
                                startAnimation(9, false);
                                addMessage(getString(roomNameId), 0, 3000, false);
                                setWalkPhase(0, 0);
                            }
                            break;
                        // Phases 4 to 7 form the exit. The player walks toward the far end, the
                        // camera jumps to 70 pixels past that target, and action 67 is queued 1500
                        // ms after phase 7 begins.
                        case 4:
                            if (phaseStarted) {
                                startFade(true);
                                phaseStarted = false;
                            }
                            if (fadeFinished()) {
                                setWalkPhase(5, 0);
                            }
                            break;
                        case 5:
                            roomTimer = -2;
                            if (phaseStarted) {
                                walkTo(totalWidth - entryX - 70);
                                phaseStarted = false;
                            }
                            if (moveToward()) {
                                setWalkPhase(6, 0);
                            }
                            break;
                        case 6:
                            if (phaseStarted) {
                                cameraX = (totalWidth - entryX) << 12;
                                startFade(false);
                                phaseStarted = false;
                            }
                            if (fadeFinished()) {
                                spriteX[playerIndex] = cameraX;
                                startAnimation(9, false);
                                stopMusic(0);
                                playLoopingTrack(6, 100, 0);
                                setWalkPhase(7, 0);
                            }
                            break;
                        case 7:
                            if (gameTimer.getElapsed() - walkPhaseTime > 1500) {
                                nextAction = 67;
                            }
                            updateLeaving();
                            break;
                        default:
                            break;
                    }
                }
                updateSprites();
                scanForCollision();
                updateView();
                // A redraw is only requested when something during this tick changed
                // statusVersion.
                if (oldStatusVersion != statusVersion) {
                    markDirty(true);
                }
                return;
            }
            case 11:
                // Leaving a locked level opens the level intro (action 72) instead of the exit
                // walk. When leaving is not allowed at all, dialog 340 is shown.
                if (canLeave) {
                    if (levelLocked) {
                        nextAction = 72;
                        return;
                    }
                    startAnimation(0, true);
                    setWalkPhase(4, 500);
                    return;
                }
                showDialog(-1, 340);
                return;
            case 12:
                roomTimer = -3;
                visitCount++;
                for (int flag = 0; flag < 64; flag++) {
                    visitedFlags[flag] = false;
                }
                // A zero position makes the next room setup treat the player as a fresh entry.
                playerX = 0;
                return;
            case 13:
                return;
            case 14:
                // start the claw machine
                clawActive = true;
                playerFacing = -1;
                startAnimation(3, true);
                setClawPhase(1, 250);
                clawGlow = 0;
                prizeIndex = -1;
                lastPrizeIndex = -1;
                // The drop depth is measured from 38 pixels above the player's feet down to
                // clawBottom, plus 16. A player standing at y = 140 gives 197 - 102 + 16 = 111
                // pixels.
                clawDepth = clawBottom - ((spriteY[playerIndex] >> 12) - 38) + 16;
                clawTop = 8;
                clawY = 8;
                clawSpeed = 0;
                return;
            case 15:
                gameTimer.updateElapsed();
                tickCount++;
                updateSprites();
                scanForCollision();
                if (gameTimer.getElapsed() > clawPhaseTime) {
                    switch (clawPhase) {
                        case 1:
                            // clamp(2, 1, 99) is 2, so the claw accelerates by 2 each tick. From y
                            // = 8 it goes 10, 14, 20, 28 and so on until it passes clawDepth and
                            // is pinned there.
                            clawSpeed += clamp(2, 1, 99);
                            if ((clawY += clawSpeed) > clawDepth) {
                                clawGlow = 1024;
                                clawY = clawDepth;
                                startAnimation(2, true);
                                // The claw's x position is 66 pixels in front of the player, on
                                // the side the player faces.
                                setClawX(spriteX[playerIndex] + (66 << 12) * playerFacing);
                                addEntry((byte) 68, 0, 0, 0, 0, 0, 0, (byte) 0);
                                setClawPhase(2, 250);
                            }
                            break;
                        case 2:
                            // Starting at 1024, the glow loses 64 per tick and only goes negative
                            // on the 17th tick, so this phase lasts 17 ticks after its delay.
                            if ((clawGlow -= 64) < 0) {
                                clawGlow = 0;
                                setClawPhase(3, 250);
                            }
                            break;
                        case 3:
                            if (clawRedraw) {
                                refreshClaw();
                                markDirty(true);
                                clawRedraw = false;
                            }
                            // While flickering, each flicker sets the glow to 255 and it then
                            // decays by 128 per tick. Once flickerCount goes below zero, the claw
                            // switches to settling after a further 250 to 500 ms.
                            if (clawFlickering) {
                                if ((clawGlow -= 128) < 0) {
                                    clawGlow = 0;
                                }
                                if (gameTimer.getElapsed() > flickerTime) {
                                    flickerTime = gameTimer.getElapsed() + random(5000);
                                    flickerCount--;
                                    clawGlow = 255;
                                }
                                if (flickerCount < 0) {
                                    clawFlickering = false;
                                    clawSettling = true;
                                    settleTimer = gameTimer.getElapsed() + 250 + random(250);
                                }
                            }
                            // While settling, the glow climbs by 200 per tick up to a cap of 1024.
                            if (clawSettling) {
                                if (gameTimer.getElapsed() > settleTimer) {
                                    refreshClaw();
                                    break;
                                }
                                if ((clawGlow += 200) > 1024) {
                                    clawGlow = 1024;
                                }
                            }
                            break;
                        case 4: {
                            if (clawY == clawDepth) {
                                startAnimation(4, true);
                            }
                            // The claw rises 4 pixels per tick. Its x position is recomputed once,
                            // at the tick where it crosses the midpoint between depth and top.
                            boolean wasLow = clawY < ((clawDepth + clawTop) >> 1);
                            clawY -= 4;
                            if (wasLow != (clawY < ((clawDepth + clawTop) >> 1))) {
                                setClawX(spriteX[playerIndex] + (66 << 12) * playerFacing);
                            }
                            if (clawY < clawTop) {
                                clawY = clawTop;
                                setClawPhase(5, 250);
                            }
                            break;
                        }
                        case 5:
                            // A prizeValue of -99 means nothing was caught. In that case the win
                            // animation is skipped and the claw moves straight to phase 7.
                            if (prizeValue != -99) {
                                startAnimation(5, false);
                                setClawPhase(6, 1000);
                                break;
                            }
                            startAnimation(2, true);
                            setClawPhase(7, 250);
                            break;
                        case 6:
                            setClawPhase(7, 1000);
                            break;
                        case 7:
                            // The money for a positive prize is added together with the redraw
                            // that clawRedraw guards. This ties the payout to a single redraw
                            // request.
                            if (clawRedraw) {
                                markDirty(true);
                                if (prizeValue > 0) {
                                    playerMoney += prizeValue;
                                }
                                clawRedraw = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 16:
                // pick the prize of the claw machine
                setClawPhase(4, 1000);
                prizeNameId = -1;
                if (demoMode) {
                    clawSettling = true;
                }
                // Something is only caught while the claw is settling, or while it is flickering
                // with a glow above 512. Demo mode forces settling, so it always catches.
                if (!clawSettling && (!clawFlickering || clawGlow <= 512)) {
                    prizeIndex = -1;
                    prizeValue = -99;
                } else {
                    int prize;
                    if (!demoMode) {
                        // Prize weights are added up until the running sum passes the roll. With
                        // weights 50, 30 and 20, a roll of 65 passes the sum only at 80, which
                        // selects slot 1.
                        int roll = random(100);
                        int weightSum = 0;
                        int slot = 0;
                        while (true) {
                            if (slot >= prizeWeights.length) {
                                prize = -1;
                                break;
                            }
                            weightSum += prizeWeights[slot];
                            if (roll < weightSum) {
                                prize = slot;
                                break;
                            }
                            slot++;
                        }
                    } else {
                        // Demo mode cycles through the prize slots in order and wraps to slot 0.
                        if (++demoPrizeIndex >= prizeWeights.length) {
                            demoPrizeIndex = 0;
                        }
                        prize = demoPrizeIndex;
                    }
                    prizeIndex = prize;
                    prizeValue = prizeValues[prizeIndex];
                    lastPrizeIndex = prizeIndex;
                }
                clawGlow = 1024;
                if (prizeValue > 0) {
                    if (prizeValue > bestPrize) {
                        bestPrize = prizeValue;
                    }
                } else if (prizeValue == 0) {
                    if (random(1000) < 500) {
                        int card;
                        // Cards are drawn at random, at most cardCount times, until one is
                        // still locked.
                        int tries = cardCount;
                        do {
                            card = random(cardCount);
                        } while (isFree(card) && --tries > 0);
                        if (!isFree(card) && !getBoolean(ownedCardBits, card) && typeSupply(getType(card)) > 0) {
                            unlockCard(card, true);
                            wonCardIndex = card;
                            prizeMenuPending = true;
                            prizeNameId = getNameId(card);
                            prizeValue = -1;
                        } else {
                            prizeValue = -99;
                            lastPrizeIndex++;
                        }
                    } else {
                        int item;
                        // Items are drawn the same way. Items can only be won after more
                        // than 3 visits.
                        int tries = itemTotal;
                        do {
                            item = random(itemTotal);
                        } while (isItemUnlocked(item) && --tries > 0);
                        if (!isItemUnlocked(item) && !getBoolean(ownedItemBits, item) && visitCount > 3) {
                            unlockItem(item, true);
                            wonItemIndex = item;
                            prizeMenuPending = true;
                            prizeNameId = item + 348;
                            prizeValue = -2;
                        } else {
                            prizeValue = -99;
                            lastPrizeIndex++;
                        }
                    }
                }
                markDirty(true);
                return;
            case 17:
                clawActive = false;
                startAnimation(0, true);
                return;
            case 18:
                dancing = false;
                stopMusic(0);
                playLoopingTrack(2, 100, 0);
                startAnimation(6, false);
                return;
            case 19:
                dancing = true;
                startAnimation(10, true);
                danceFrame = 0;
                return;
            case 20:
                gameTimer.updateElapsed();
                tickCount++;
                updateLeaving();
                return;
            case 21:
                return;
            case 22:
                switch (opponentIndex) {
                    // Selected upgrades 3, 11 and 17 set unlock stages 2, 4 and 5, and upgrade 8
                    // unlocks item 1.
                    case 3:
                        unlockStage = 2;
                        break;
                    case 8:
                        unlockItem(1, false);
                        break;
                    case 11:
                        unlockStage = 4;
                        break;
                    case 17:
                        unlockStage = 5;
                        break;
                    default:
                        break;
                }
                return;
            case 23:
                roomTimer = gameTimer.getElapsed();
                return;
            case 24:
                menuState = 0;
                pendingMessage = -1;
                loadAssets(1, 110, null);
                return;
            case 25:
                loadAssets(3, 0, null);
                return;
            case 26:
                setChannelEnabled(true, 1);
                return;
            case 27:
                setChannelEnabled(false, 1);
                return;
            case 28:
                processAction(-2);
                return;
            case 29:
                menuImages = null;
                return;
            case 30:
                changeMenuPage(1);
                return;
            case 31:
                // true is only passed when all three channelEnabled flags are false. The settings
                // are then saved.
                setChannelEnabled(!channelEnabled[1] && !channelEnabled[2] && !channelEnabled[0], 1);
                saveRecordStore("gd");
                return;
            case 32:
                loadAssets(currentScreen, 4096, null);
                return;
            case 33:
                loadAssets(currentScreen, 0, null);
                return;
            case 34:
                pause();
                pauseRequested = true;
                return;
            case 35:
                openConfirm(confirmTarget);
                return;
            case 36:
                showMainMenu();
                return;
            case 37:
                playMode = 0;
                showMainMenu();
                return;
            case 38:
                helpVisible = true;
                return;
            case 39:
                helpVisible = false;
                return;
            case 40:
                optionsMenuOpen = true;
                return;
            case 41:
                optionsMenuOpen = false;
                return;
            case 42:
                buildItemList();
                return;
            case 43:
                refreshItemList();
                return;
            case 44: {
                byte item = visibleIndices[listScroll];
                int price = sellPrice(item);
                ownedItemBits = setBit(ownedItemBits, item, false);
                playerMoney += price;
                balanceChanged = true;
                return;
            }
            case 45: {
                buyItem();
                return;
            }
            case 46:
                balanceChanged = false;
                return;
            case 47:
                gameTimer.pauseTimer();
                gameState = 2;
                return;
            case 48:
                gameTimer.start();
                // Resuming clears the stored pause time and any held input, so a key held during
                // the pause does not act at once.
                pausedTime = 0L;
                clearKeyStates();
                gameState = 1;
                return;
            case 49:
                // board game
                gameTimer.updateElapsed();
                tickCount++;
                if (!introShown && introPending) {
                    showMessage(-1, 280);
                    introShown = true;
                }
                if (!selectingBonus) {
                    // In the tutorial, board input is only read while tutorialInputAllowed is set. Phase 0
                    // takes normal moves, and phase 19 takes aiming for the player's blast.
                    if (!isTutorialMode() || isTutorialMode() && tutorialInputAllowed) {
                        if (currentState == 0) {
                            processInput(false);
                        } else if (currentState == 19) {
                            blastActive = true;
                            processInput(true);
                        }
                    }
                } else {
                    // Bonus selection moves against the vertical direction and wraps at both ends.
                    // An empty current slot forces a step of 1. Empty slots are skipped, and after
                    // more than 3 tries the selection is closed, which ends the search when no
                    // slot is filled.
                    int step = directionY(getKeyFlags(false));
                    int oldBonus = selectedBonus;
                    boolean slotEmpty = unitRecipes[selectedBonus] == -1;
                    if (step != 0 || slotEmpty) {
                        if (slotEmpty) {
                            step = 1;
                        }
                        int tries = 0;
                        while (true) {
                            tries++;
                            if ((selectedBonus -= step) < 0) {
                                selectedBonus = unitCount - 1;
                            }
                            if (selectedBonus > unitCount - 1) {
                                selectedBonus = 0;
                            }
                            if (tries > 3) {
                                setBonusSelection(false);
                            } else if (unitRecipes[selectedBonus] == -1) {
                                continue;
                            }
                            if (oldBonus != selectedBonus) {
                                selectionTime = getElapsed();
                                refreshBonusInfo();
                                clearKeyStates();
                            }
                            break;
                        }
                    }
                }
                if (currentState == 0 || currentState == 19) {
                    updateBoardSprites();
                }
                // statusDelay counts ticks. The status line is cleared on the tick it reaches
                // zero, and a value of zero or less never clears it.
                if (statusDelay > 0 && --statusDelay == 0) {
                    setStatus(0, 0);
                }
                // Board phases only advance after stateReadyTime has passed and while the board is not
                // paused. setState's delay therefore spaces the steps apart.
                if (getElapsed() >= stateReadyTime && !boardPaused) {
                    if (pendingPopup != -1) {
                        showPopup();
                    }
                    switch (currentState) {
                        case 1: {
                            // lift the tile under the cursor
                            int sprite = getCellTag(cursorX, cursorY);
                            int column = cursorX;
                            int row = cursorY;
                            // The board is 7 by 7 with indices 0 to 6. The lifted tile is aimed
                            // one cell off the board, on the side it leaves in the move direction:
                            // column 7 or -1, row 7 or -1.
                            if (dirX > 0) {
                                column = 7;
                            }
                            if (dirX < 0) {
                                column = -1;
                            }
                            if (dirY > 0) {
                                row = 7;
                            }
                            if (dirY < 0) {
                                row = -1;
                            }
                            transformPoint(gridLeft + column * cellWidth + (cellWidth >> 1), gridTop + row * cellHeight + (cellHeight >> 1), gridDepth);
                            projectPoint();
                            updateProjection();
                            int tileTargetX = pointX + (cornerX >> 2);
                            int tileTargetY = pointY + (cornerY >> 2);
                            spriteTargetX[sprite] = toFixed(tileTargetX);
                            spriteTargetY[sprite] = toFixed(tileTargetY);
                            // The tile is lifted from the grid before the row or column shifts in
                            // phase 2. heldTile keeps it until moveCell places it back.
                            if (trackMatches) {
                                spriteMatched[sprite] = true;
                            }
                            spriteStates[sprite] = 0;
                            heldTile = getCell(cursorX, cursorY);
                            clearCell(cursorX, cursorY);
                            setState(2, 100);
                            break;
                        }
                        case 2: {
                            grabbedSprite = -1;
                            if (dirX != 0) {
                                shiftRow(cursorY, dirX);
                            }
                            if (dirY != 0) {
                                shiftColumn(cursorX, dirY);
                            }
                            moveCell(heldTile, cursorX, cursorY, dirX, dirY);
                            setState(4, 100);
                            break;
                        }
                        // This phase tries the move on the grid to count the matches it makes. A
                        // move without matches is undone and shows a notice. A move with
                        // matches is undone and then replayed through the lift animation in
                        // phase 1.
                        case 3: {
                            heldTile = getCell(cursorX, cursorY);
                            clearCell(cursorX, cursorY);
                            if (dirX != 0) {
                                shiftRow(cursorY, dirX);
                            }
                            if (dirY != 0) {
                                shiftColumn(cursorX, dirY);
                            }
                            moveCell(heldTile, cursorX, cursorY, dirX, dirY);
                            if (countMatchesInLine(cursorX, cursorY, dirX, dirY) == 0) {
                                restoreGrid();
                                addMessage(getString(223), 0, 3000, false);
                                addMessage(getString(222), 1, 3000, false);
                                setState(0, 0);
                                break;
                            }
                            restoreGrid();
                            setState(1, 0);
                            break;
                        }
                        case 4:
                            if (isTrainingMode()) {
                                countAllMatches();
                                // the puzzle is solved when every cell is empty or lies on a run
                                boolean solved = true;
                                checkCells:
                                for (int row = 0; row < 7; row++) {
                                    for (int column = 0; column < 7; column++) {
                                        if (getCellType(column, row) == 8) {
                                            continue;
                                        }
                                        boolean covered = false;
                                        for (int run = 0; run < runCount && !covered; run++) {
                                            byte runColumn = runX[run];
                                            byte runRow = runY[run];
                                            byte runSpan = runLength[run];
                                            for (int offset = 0; offset < runSpan; offset++) {
                                                if (runHorizontal[run]) {
                                                    if (column == runColumn + offset && row == runRow) {
                                                        covered = true;
                                                        break;
                                                    }
                                                } else if (column == runColumn && row == runRow + offset) {
                                                    covered = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!covered) {
                                            solved = false;
                                            break checkCells;
                                        }
                                    }
                                }
                                // moveCount is only increased after this check, so moveCount + 1
                                // is the number of moves including the current one.
                                if (solved) {
                                    boolean completedBefore = isLevelReady(challengeIndex);
                                    if (moveCount + 1 < levelResults[challengeIndex] || levelResults[challengeIndex] == -1) {
                                        levelResults[challengeIndex] = (byte) (moveCount + 1);
                                    }
                                    // The level counts as passed at or under its target move
                                    // count. The reward is only paid on the first completion, and
                                    // a repeat pass earns 0.
                                    if (moveCount + 1 <= levelLimits[challengeIndex]) {
                                        if (!completedBefore) {
                                            earnedReward = getItemCost(challengeIndex);
                                            totalEarned += earnedReward;
                                        } else {
                                            earnedReward = 0;
                                        }
                                        newRecord = checkAllLevels();
                                        boardWon = true;
                                    } else {
                                        boardWon = false;
                                    }
                                    resultRevealStep = 0;
                                    messageDeadline = getElapsed() + 300;
                                    addMessage(getString(boardWon ? 245 : 246), 0, 3000, true);
                                    endBoard();
                                }
                                moveCount++;
                            } else {
                                // Any removed match sends the board to the clearing phase 12
                                // before the turn changes. Refill only happens outside the
                                // tutorial and puzzle mode, and only once nothing more was
                                // removed.
                                if (countAllMatches() > 0) {
                                    applyMatches();
                                    setState(12, 100);
                                    break;
                                }
                                if (!isTutorialMode() && !isTrainingMode()) {
                                    refillBoard(false);
                                }
                                if (!playerTurn) {
                                    setState(7, 0);
                                    break;
                                }
                            }
                            setState(8, 0);
                            break;
                        case 5:
                            shiftBoard(dirX, dirY);
                            setState(6, 0);
                            break;
                        case 6:
                            if (!isTutorialMode()) {
                                refillCells(true, true, false);
                            } else {
                                markCellsSimple((byte) 0, (byte) 8, false, false);
                            }
                            setState(4, 100);
                            break;
                        case 7: {
                            // enemy turn
                            checkLevelComplete();
                            // The number of turns left is decremented first. The notice therefore
                            // shows the value plus 1, the turn now starting.
                            opponentTurnsLeft--;
                            updateBoardSprites();
                            int lastPhase = previousBoardState;
                            if (opponentTurnsLeft >= 0) {
                                generateMoves(false);
                                sortCandidates();
                                // The enemy picks at random from the front of orderIndex. The
                                // pool grows with enemySkill: 10 moves at skill 50 give a bound of
                                // 9 * 50 / 100 + 1 = 5, and skill 0 always takes the first move.
                                int choice = random((candidateCount - 1) * enemySkill / 100 + 1);
                                int move = orderIndex[choice];
                                cursorX = candX[move];
                                cursorY = candY[move];
                                dirX = candDirX[move];
                                dirY = candDirY[move];
                                grabbedSprite = -1;
                                setState(9, 100);
                                // Coming from phase 11 suppresses the turn notice, as it does in
                                // the tutorial.
                                if (lastPhase != 11 && !isTutorialMode()) {
                                    addMessage(getString(272), 0, 1500, true);
                                    addMessage(numberToString(opponentTurnsLeft + 1), 1, 1500, true);
                                }
                            }
                            // The battle round ends (phase 10) when the turns run out or no move
                            // is left.
                            if (opponentTurnsLeft >= 0 && candidateCount != 0) {
                                break;
                            }
                            setState(10, 100);
                            break;
                        }
                        case 8: {
                            // player turn
                            checkLevelComplete();
                            playerTurnsLeft--;
                            updateBoardSprites();
                            int lastPhase = previousBoardState;
                            if (playerTurnsLeft >= 0) {
                                if (!isTrainingMode()) {
                                    generateMoves(true);
                                    sortCandidates();
                                    enemyPlan = pickEnemyPlan();
                                }
                                setState(0, 100);
                                if (lastPhase != 11 && !isTutorialMode()) {
                                    addMessage(getString(271), 0, 1500, true);
                                    addMessage(numberToString(playerTurnsLeft + 1), 1, 1500, true);
                                }
                            }
                            // In the tutorial and in puzzle mode, running out of moves does not
                            // end the round. Only running out of turns ends it, by clamping the
                            // count to 0 and going to phase 11.
                            if (!isTutorialMode() && !isTrainingMode()) {
                                if (playerTurnsLeft >= 0 && candidateCount != 0) {
                                    break;
                                }
                                setState(10, 100);
                                break;
                            }
                            if (playerTurnsLeft < 0) {
                                playerTurnsLeft = 0;
                                setState(11, 0);
                            }
                            break;
                        }
                        case 9:
                            grabbedSprite = getCellTag(cursorX, cursorY);
                            setState(1, 100);
                            break;
                        case 10:
                            if (hasNextRound()) {
                                setState(13, 0);
                                break;
                            }
                            setState(11, 0);
                            break;
                        case 11:
                            toggleSide(false);
                            break;
                        case 12:
                            checkLevelComplete();
                            if (!boardOver) {
                                if (bonusesEnabled) {
                                    // use the last bonus slot that can be applied
                                    boolean applied;
                                    // Slots are tried from the highest down, and one bonus is
                                    // applied per pass. Phase 12 repeats while a bonus was
                                    // applied, and phase 5 follows once none applies.
                                    int slot = unitCount - 1;
                                    while (true) {
                                        if (slot < 0) {
                                            applied = false;
                                            break;
                                        }
                                        if (unitRecipes[slot] == -1 || !isSatisfied(slot)) {
                                            slot--;
                                            continue;
                                        }
                                        int bonus = unitRecipes[slot];
                                        unitRecipes[slot] = -1;
                                        applyRecipe(bonus);
                                        if (trackMatches) {
                                            matchTracked = true;
                                        }
                                        applied = true;
                                        break;
                                    }
                                    // The currentState check matters because applyRecipe may itself
                                    // have set a different phase, which must not be overwritten
                                    // here.
                                    if (currentState == 12) {
                                        if (applied) {
                                            setState(12, 100);
                                            break;
                                        }
                                        setState(5, 100);
                                    }
                                    break;
                                }
                                setState(5, 100);
                                break;
                            }
                            setState(5, 100);
                            break;
                        case 13:
                            addMessage(getString(218), 0, 3000, true);
                            if (isFinalRound()) {
                                addMessage(getString(219), 1, 3000, true);
                            }
                            if (hasNextRound()) {
                                setState(14, 0);
                                break;
                            }
                            setState(11, 0);
                            break;
                        case 14:
                            startBossAttack();
                            setState(15, 0);
                            break;
                        case 15:
                            setBoardEffect(2);
                            dirX = 0;
                            dirY = 1;
                            applyCellType((byte) 127, (byte) 127, true, false, 8, false);
                            setState(11, 0);
                            break;
                        case 16:
                            // Coming back from phase 12 starts another boss attack. Otherwise
                            // tiles are filled downward and the board returns to clearing.
                            if (previousBoardState == 12) {
                                startBossAttack();
                                setState(16, 0);
                                break;
                            }
                            setBoardEffect(2);
                            dirX = 0;
                            dirY = 1;
                            applyCellType((byte) 127, (byte) 127, true, false, 8, false);
                            setState(12, 0);
                            break;
                        case 17:
                            shiftBoard(dirX, dirY);
                            setState(18, 0);
                            break;
                        case 18:
                            if (!isTutorialMode()) {
                                refillCells(true, true, false);
                            } else {
                                markCellsSimple((byte) 0, (byte) 8, false, false);
                            }
                            if (playerTurn) {
                                generateMoves(true);
                                setState(19, 100);
                                break;
                            }
                            // The enemy's blast aims at a random cell of the 7 by 7 board.
                            cursorX = random(7);
                            cursorY = random(7);
                            setState(20, 100);
                            break;
                        case 20:
                            blastActive = true;
                            blastColor = 65280;
                            setState(21, 800);
                            break;
                        case 21: {
                            // Phase 21 is entered twice. From 19 or 20 it blasts the area. On the
                            // next entry, from 21 itself, it ends the blast, refills the board and
                            // goes to clearing.
                            if (previousBoardState != 19 && previousBoardState != 20) {
                                blastActive = false;
                                dirX = 0;
                                dirY = 0;
                                if (!isTutorialMode()) {
                                    applyCellType((byte) 0, (byte) 127, true, true, -1, true);
                                } else {
                                    markCellsSimple((byte) 0, (byte) 8, false, true);
                                }
                                setState(12, 100);
                                break;
                            }
                            // blast the area around the cursor
                            int left = cursorX - (regionWidth - 1 >> 1);
                            int top = cursorY - (regionHeight - 1 >> 1);
                            int startColumn = clamp(left, 0, 7);
                            int startRow = clamp(top, 0, 7);
                            int endColumn = startColumn + regionWidth;
                            int endRow = startRow + regionHeight;
                            int overColumns = endColumn - 7;
                            int overRows = endRow - 7;
                            if (overColumns > 0) {
                                endColumn -= overColumns;
                                startColumn -= overColumns;
                            }
                            if (overRows > 0) {
                                endRow -= overRows;
                                startRow -= overRows;
                            }
                            int totalDamage = 0;
                            for (int row = startRow; row < endRow; row++) {
                                for (int column = startColumn; column < endColumn; column++) {
                                    int sprite;
                                    if ((sprite = getCellTag(column, row)) != -1) {
                                        spawnEffect(getCellType(column, row), spriteX[sprite], spriteY[sprite]);
                                    }
                                    int type = getCellType(column, row);
                                    int damage = 0;
                                    // Only tile types 1 to 7 add to the tile counts.
                                    if (type > 0 && type < 8) {
                                        addMatches(type, 1);
                                    }
                                    // Type 5 tiles deal one unit of damage and type 9 tiles deal
                                    // five. The damage hits the enemy on the player's turn and the
                                    // player otherwise, and both health values stay within 0 and
                                    // their maximum.
                                    if (type == 5 || type == 9) {
                                        int amount = (type == 9 ? 5 : 1) * getScoreMultiplier(playerTurn);
                                        if (playerTurn) {
                                            opponentPool -= amount;
                                        } else {
                                            playerPool -= amount;
                                        }
                                        playerPool = clamp(playerPool, 0, playerPoolCap);
                                        opponentPool = clamp(opponentPool, 0, opponentPoolCap);
                                        damage = amount;
                                    }
                                    updateLevelCounters(type, 1, false);
                                    totalDamage += damage;
                                    removeTile(column, row);
                                }
                            }
                            // Score is added per destroyed cell without finishing, and this final
                            // call closes the tally for the whole blast.
                            updateLevelCounters(0, 0, true);
                            // The damage number is shown at the centre cell of the blasted area,
                            // and only when some damage was dealt.
                            if (totalDamage > 0) {
                                loadVertexPoint(startColumn + (endColumn - startColumn >> 1), startRow + (endRow - startRow >> 1));
                                spawnMarker(toFixed(drawX), toFixed(drawY), totalDamage);
                            }
                            setState(21, 800);
                            break;
                        }
                        case 22:
                            if (countAllMatches() > 0) {
                                applyMatches();
                            }
                            setState(12, 100);
                            break;
                        default:
                            break;
                    }
                }
                updateBoardEffects();
                // Tutorial steps only advance while no dialog is open and the board is not paused.
                // In most steps a text is shown and the step advances on the next tick.
                if (isTutorialMode() && !dialogOpen && !boardPaused) {
                    switch (tutorialChapter) {
                        case 1:
                            switch (tutorialPhase) {
                                case 0:
                                    showMessage(-1, 283);
                                    setTutorialPhase(1);
                                    break;
                                case 1:
                                    showMessage(-1, 284);
                                    generateMoves(true);
                                    setTutorialPhase(2);
                                    break;
                                case 2:
                                    // When the tutorial turns run out, the board is reset and the
                                    // same instruction is shown again. A step is completed once
                                    // candidateCount reaches 0.
                                    if (isTimedOut()) {
                                        markTime();
                                        showMessage(-1, 284);
                                    }
                                    if (candidateCount == 0) {
                                        loadLevel(1);
                                        generateMoves(true);
                                        setTutorialPhase(6);
                                        break;
                                    }
                                    // This step only counts as done once the tile at column 3,
                                    // row 5 is taken up.
                                    if (dragging && cursorX == 3 && cursorY == 5) {
                                        setTutorialPhase(3);
                                    }
                                    break;
                                case 3:
                                    showMessage(-1, 285);
                                    setTutorialPhase(4);
                                    break;
                                case 4:
                                    showMessage(-1, 286);
                                    setTutorialPhase(5);
                                    break;
                                case 5:
                                    if (isTimedOut()) {
                                        markTime();
                                        showMessage(-1, 286);
                                    }
                                    if (candidateCount == 0) {
                                        loadLevel(1);
                                        generateMoves(true);
                                        setTutorialPhase(6);
                                    }
                                    break;
                                case 6:
                                    showMessage(-1, 287);
                                    setTutorialPhase(7);
                                    break;
                                case 7:
                                    showMessage(-1, 288);
                                    setTutorialPhase(8);
                                    break;
                                case 8:
                                    if (isTimedOut()) {
                                        markTime();
                                        showMessage(-1, 288);
                                    }
                                    if (candidateCount == 0) {
                                        loadLevel(2);
                                        generateMoves(true);
                                        setTutorialPhase(9);
                                    }
                                    break;
                                case 9:
                                    showMessage(-1, 289);
                                    setTutorialPhase(11);
                                    break;
                                case 11:
                                    if (isTimedOut()) {
                                        markTime();
                                        showMessage(-1, 289);
                                    }
                                    if (candidateCount == 0) {
                                        boolean cleared = true;
                                        // The board only counts as cleared when every cell holds
                                        // type 8. Otherwise board 2 is loaded again and the
                                        // instruction is repeated.
                                        checkBoard:
                                        for (int row = 0; row < 7; row++) {
                                            for (int column = 0; column < 7; column++) {
                                                if (getCellType(column, row) != 8) {
                                                    cleared = false;
                                                    break checkBoard;
                                                }
                                            }
                                        }
                                        if (cleared) {
                                            loadLevel(3);
                                            generateMoves(true);
                                            sortCandidates();
                                            setTutorialPhase(12);
                                            break;
                                        }
                                        loadLevel(2);
                                        generateMoves(true);
                                        sortCandidates();
                                        showMessage(-1, 289);
                                    }
                                    break;
                                case 12:
                                    showMessage(-1, 290);
                                    setTutorialPhase(14);
                                    break;
                                case 14:
                                    if (isTimedOut()) {
                                        markTime();
                                        showMessage(-1, 290);
                                    }
                                    if (candidateCount == 0) {
                                        loadLevel(4);
                                        generateMoves(true);
                                        hintActive = true;
                                        setTutorialPhase(15);
                                        break;
                                    }
                                    // The move heading the enemy order must be of type 2. If it is
                                    // not, board 3 is reloaded and replanned.
                                    if (candScore[orderIndex[0]] != 2) {
                                        loadLevel(3);
                                        generateMoves(true);
                                        sortCandidates();
                                        showMessage(-1, 290);
                                    }
                                    break;
                                case 15:
                                    showMessage(-1, 291);
                                    setTutorialPhase(16);
                                    break;
                                case 16:
                                    showMessage(-1, 292);
                                    setTutorialPhase(17);
                                    break;
                                case 17:
                                    showMessage(-1, 293);
                                    setTutorialPhase(18);
                                    break;
                                case 18:
                                    if (isTimedOut()) {
                                        markTime();
                                        showMessage(-1, 293);
                                    }
                                    if (candidateCount == 0) {
                                        loadLevel(5);
                                        generateMoves(true);
                                        bonusesEnabled = true;
                                        hintActive = false;
                                        setTutorialPhase(19);
                                    }
                                    break;
                                case 19:
                                    showMessage(-1, 294);
                                    setTutorialPhase(20);
                                    break;
                                case 20:
                                    showMessage(-1, 295);
                                    setTutorialPhase(21);
                                    break;
                                case 21:
                                    showMessage(-1, 296);
                                    setTutorialPhase(22);
                                    break;
                                case 22:
                                    if (isTimedOut()) {
                                        markTime();
                                        showMessage(-1, 296);
                                    }
                                    if (candidateCount == 0) {
                                        setTutorialPhase(23);
                                    }
                                    break;
                                case 23:
                                    showMessage(-1, 297);
                                    setTutorialPhase(24);
                                    break;
                                case 24:
                                    showMessage(-1, 298);
                                    setTutorialPhase(25);
                                    break;
                                case 25:
                                    endBoard();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (tutorialPhase) {
                                case 0:
                                    showMessage(-1, 299);
                                    setTutorialPhase(1);
                                    break;
                                case 1:
                                    showMessage(-1, 300);
                                    setTutorialPhase(2);
                                    break;
                                case 2:
                                    showMessage(-1, 301);
                                    setTutorialPhase(3);
                                    break;
                                case 3:
                                    if (isTimedOut()) {
                                        markTime();
                                        showMessage(-1, 301);
                                    }
                                    if (candidateCount == 0) {
                                        loadLevel(1);
                                        generateMoves(true);
                                        setTutorialPhase(4);
                                    }
                                    break;
                                case 4:
                                    showMessage(-1, 302);
                                    setTutorialPhase(5);
                                    break;
                                case 5:
                                    showMessage(-1, 303);
                                    setTutorialPhase(6);
                                    break;
                                case 6:
                                    if (candidateCount == 0) {
                                        setTutorialPhase(7);
                                    }
                                    break;
                                case 7:
                                    showMessage(-1, 304);
                                    setTutorialPhase(8);
                                    break;
                                case 8:
                                    showMessage(-1, 305);
                                    setTutorialPhase(9);
                                    break;
                                case 9:
                                    showMessage(-1, 306);
                                    setTutorialPhase(10);
                                    break;
                                case 10:
                                    endBoard();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (tutorialPhase) {
                                case 0:
                                    showMessage(-1, 307);
                                    setTutorialPhase(1);
                                    break;
                                case 1:
                                    if (isTimedOut()) {
                                        markTime();
                                        showMessage(-1, 308);
                                    }
                                    if (candidateCount == 0) {
                                        setTutorialPhase(2);
                                    }
                                    break;
                                case 2:
                                    showMessage(-1, 309);
                                    setTutorialPhase(3);
                                    break;
                                default:
                                    endBoard();
                                    break;
                            }
                            break;
                        case 4:
                            updateTutorialChapterFour();
                            break;
                        case 5:
                            updateTutorialChapterFive();
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 50:
                if (boardOver) {
                    // Starting 1000 ms after the end, pointBaseY drops by a step that grows with
                    // time. At 1800 ms the step is 16 pixels per tick, and it is capped at 16 *
                    // 99999 / 800 = 1999.
                    pointY = pointBaseY += 16 * clamp((gameTimer.getElapsed() - messageDeadline) - 1000, 0, 99999) / 800;
                }
                gameTimer.updateElapsed();
                tickCount++;
                return;
            case 51:
                updateGameOver();
                return;
            case 52:
                // Bonus selection can only be toggled while bonuses are enabled.
                if (bonusesEnabled) {
                    setBonusSelection(!selectingBonus);
                }
                return;
            case 53:
                // The result is only revealed once, when it is still pending.
                if (resultPending) {
                    resultPending = false;
                    resultShown = true;
                    markDirty(true);
                }
                return;
            case 54:
                resetAnimation();
                return;
            case 55:
                instance.returnToTitle();
                return;
            case 56:
                shopOpen = false;
                return;
            case 57:
                showTitleScreen();
                return;
            case 58:
                showLoadingScreen();
                return;
            case 59:
                instance.openRecordsScreen();
                return;
            case 60:
                instance.openOptionsScreen();
                return;
            case 61:
                instance.openHelpScreen();
                return;
            case 62:
                openAboutScreen();
                return;
            case 63:
                openShopScreen();
                return;
            case 64:
                openLevelSelect();
                return;
            case 65:
                // The game link; a true platformRequest means the MIDlet exits before it is served.
                if (openPlatformUrl(gameLinkUrl) == 1) processAction(-1);
                return;
            case 66:
                parseFreeContentId();
                if (openPlatformUrl(freeContentUrl) == 1) processAction(-1);
                return;
            case 67:
                startDemo();
                return;
            case 68:
                return;
            case 69:
                return;
            case 70:
                return;
            case 71:
                restartGame();
                return;
            case 72:
                showLevelScreen();
                return;
            case 73:
                playModeMusic();
                return;
            case 74:
                playResultMusic();
                return;
            case 75:
                openStoryScreen();
                return;
            case 76:
                closeStoryScreen();
                return;
            case 77:
                openInventory();
                return;
            case 78:
                instance.closeInventory();
                return;
            case 79:
                openCardAlbum();
                return;
            case 80:
                closeCardAlbum();
                return;
            case 81:
                processAction(-1);
                return;
            case 82:
                showCredits();
                return;
            case 83:
                openMapScreen();
                return;
            case 84:
                selectPreviousRoom();
                return;
            case 85:
                selectNextRoom();
                return;
            case 86:
                enterSelectedRoom();
                return;
            case 87:
                instance.openPrizeScreen();
                return;
            case 88:
                instance.closePrizeScreen();
                return;
            case 89:
                openBoothScreen();
                return;
            case 90:
                closeBoothScreen();
                return;
            case 91:
                openTradeScreen();
                return;
            case 92:
                confirmTrade();
                return;
            case 93:
                cancelTrade();
                return;
            case 94:
                openSaveScreen();
                return;
            case 95:
                saveGame();
                return;
            case 96:
                loadGame();
                return;
            case 97:
                startNewGame();
                break;
            case 98:
                // The board game loads its data (the tutorial's boards when one is pending)
                // once the room's music has stopped, then starts (phase 2 from a booth of the
                // room, 0 from the free battle list) and opens the board's intro.
                stopMusic(0);
                if (playMode == 5) {
                    startingTutorialChapter = pendingTutorialChapter;
                }
                if (instance.showPanel()) {
                    if (pendingChallengeNumber == 0) menuPhase = playMode == 5 ? 2 : 0;   // a training level keeps its phase
                    startGame();
                    switchScreen(9, false);
                }
                return;
            case 99:
                // a won booth is marked and may unlock more
                rewardWonBooth();
                return;
            case 100:
                // the level picked on the list (72) is loaded from /challengedata by the board's load
                pendingChallengeNumber = trainingLevelIndex + 1;
                setPhaseOne();
                return;
            case 101:
                // the challenge of the item picked on the list (93), as the second training phase
                updateSelectedSlot();
                setPhaseThree();
                return;
            case 102:
                // a training level's retry from the pause: the same level is loaded again
                instance.stopAndCheck();
                return;
            default:
                break;
        }
    }

    // Runs a menu action; codes from 118 up select the first entry of a rule list whose condition holds.
    private static final boolean processAction(int action) {
        // The action bytes 252 to 255 of the tables stand for -4 to -1.
        if (action >= 252 && action <= 255) {
            action -= 256;
        }
        if (action == 0) {
            return false;
        }
        if (action == -3) {
            return true;
        }
        if (action == -2) {
            int slot = screenSelections[currentScreen];
            handleKey(listCells[slot]);
            return true;
        }
        if (action == -1) {
            currentScreen = 0;
            clearSlots();
            // The screen and slots are cleared before the MIDlet is destroyed and notifyDestroyed
            // is called.
            instance.destroyApp(true);
            instance.notifyDestroyed();
            return true;
        }
        if (action == -4) {
            switchScreen(backLinks[currentScreen], true);
        } else if (action >= 118) {
            // Table 2 maps action-118 to the first rule index in table 3; each rule packs the
            // condition in bits 0-7, the dispatch code in bits 8-15 and a follow-up action in bits
            // 16-31.
            int rule = readTableCell(2, action - 118, 0);
            int entry;
            // The scan stops only at a rule whose condition holds and has no upper bound, so every
            // rule list in table 3 must end with a condition that always holds, such as 19 or 23.
            while (!checkCondition((entry = readTableCell(3, rule, 0)) & 0xff)) {
                rule++;
            }
            dispatchAction(entry >> 8 & 0xff);
            // The follow-up runs recursively; a zero upper half ends the chain because action 0
            // returns false at once. Example: rule 0x00050213 checks condition 0x13, dispatches 2,
            // then runs action 5.
            processAction(entry >>> 16);
        } else {
            switchScreen(action, false);
        }
        return true;
    }

    // The low seven bits pick the condition; values above 127 ask for its negation.
    private static final boolean checkCondition(int condition) {
        boolean holds = true;
        switch (condition & 0x7F) {
            case 1:
                holds = musicVolume != channelVolume[1];
                break;

            case 2:
                holds = optionAvailable;
                break;

            case 4:
                holds = playMode == 2;
                break;

            case 28:
                holds = shopMode;
                break;

            case 39:
                holds = wonCardIndex != -1 || wonItemIndex != -1;
                break;

            case 59:
                if (shopMode && listScroll != -1 && pageCount != 0) {
                    // The price grows by 25 for each step of the visible index: index 3 costs
                    // 50+75 = 125.
                    int cost = 50 + visibleIndices[listScroll] * 25;
                    holds = playerMoney >= cost;
                } else {
                    holds = false;
                }
                break;

            case 31:
                holds = pageCount > 0;
                break;

            case 25:
                holds = !shopMode && moneyEnabled && !atMostOneChosen();
                break;

            case 13:
                holds = roomLocation == 1;
                break;

            case 8:
                holds = storyChapter >= 14;
                break;

            case 53:
                holds = counterShown && isModeFive();
                break;

            case 26:
                holds = shopMode;
                break;

            case 21:
                holds = readCurrentSlot() != savedLanguageIndex;
                break;

            case 16:
                holds = roomLocation == 4;
                break;

            case 6:
                holds = autoPlay2;
                break;

            case 22:
                holds = continueAvailable && !lostFlag;
                break;

            case 27:
                holds = false;
                if (pageCount != 0) {
                    // Only evaluated when the list has entries; the price comes from
                    // getRecipePoints rather than the fixed formula in case 59.
                    int price = getRecipePoints(visibleIndices[listScroll]);
                    holds = shopMode && playerMoney >= price;
                }
                break;

            case 3:
                holds = false;
                break;

            case 24:
                holds = lostFlag;
                break;

            case 48:
                holds = playMode == 0;
                break;

            case 34:
                holds = isTutorialMode();
                break;

            case 50:
                holds = playMode == 5 && !busy;
                break;

            case 45:
                holds = menuPhase == 3;
                break;

            case 5:
                // an idle check that fails may be skipped once through skipIdleCheck
                if (isIdle()) {
                    holds = false;
                } else if (!skipIdleCheck) {
                    holds = true;
                } else {
                    skipIdleCheck = false;
                    holds = false;
                }
                break;

            case 60:
                holds = getActivePanel().isDone();
                break;

            case 41:
                holds = saveResult != 1;
                break;

            case 9:
                holds = playMode == 3;
                break;

            case 29:
                holds = false;
                break;

            case 30:
                holds = pageCount > 0 && shopMode;
                break;

            case 32:
                holds = pendingCount == 0;
                break;

            case 37:
                holds = dialogOpen;
                break;

            case 44:
                holds = menuPhase == 1;
                break;

            case 51:
                holds = counterShown;
                break;

            case 57:
                holds = freeContentEnabled;
                break;

            case 62:
                holds = gameLinkEnabled;
                break;

            case 55:
                holds = Screen.isOpen();
                break;

            case 36:
                holds = boardWon;
                break;

            case 10:
                holds = playMode == 7;
                break;

            case 14:
                holds = roomLocation == 2 || roomLocation == 1;
                break;

            case 20:
                holds = localeCount > 1;
                break;

            case 52:
                holds = animating;
                break;

            case 35:
                holds = isTrainingMode();
                break;

            case 47:
                holds = isModeFive();
                break;

            case 46:
                holds = isPhaseTwo();
                break;

            case 54:
                holds = (menuPhase == 2 || menuPhase == 3) && playMode != 5 && !isTutorialMode() && !blocked;
                break;

            case 11:
                holds = isIdle();
                break;

            case 19:
                holds = true;
                break;

            case 7:
                holds = pendingMode != -99;
                break;

            case 56:
                holds = true;
                break;

            case 38:
                holds = unitCardsShown && !allUnassigned();
                break;

            case 17:
                holds = loadStateId == -1;
                break;

            case 58:
                holds = pageCount > 0 && !shopMode;
                break;

            case 23:
                holds = true;
                break;

            case 40:
                holds = keyLocked;
                break;

            case 49:
                holds = playMode == 5 && busy;
                break;

            case 12:
                switch (opponentIndex) {
                    case 3:
                    case 8:
                    case 11:
                    case 17:
                    case 30:
                        holds = true;
                        break;

                    default:
                        holds = false;
                        break;
                }
                break;

            case 42:
                holds = true;
                break;

            case 15:
                holds = roomLocation == 3 && moneyEnabled;
                break;

            case 18:
                holds = isReady();
                break;

            case 43:
                // keeps only the supported languages from the JAD list
                String languages;
                // Unlike the other cases, this one changes state: it sets localeList, localeCount,
                // savedLanguageIndex and the active locale.
                if ((languages = instance.getAppProperty("Multi-Language-Options")) == null) {
                    localeList = "en,de,es,fr,it";
                } else {
                    languages = languages.trim();
                    StringBuffer supportedLanguages = new StringBuffer();
                    // The value from countFields is used as the number of comma-separated fields;
                    // fields not in the supported list are dropped while the original order is
                    // kept.
                    int fieldCount = countFields(languages);
                    for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                        String language = splitField(languages, fieldIndex, ',');
                        if (indexOfLocale("en,de,es,fr,it", language) != -1) {
                            if (supportedLanguages.length() != 0) {
                                supportedLanguages.append(",");
                            }
                            supportedLanguages.append(language);
                        }
                    }
                    languages = supportedLanguages.toString();
                    localeList = languages;
                }
                // localeCount is reused as the number of offered locales; condition 20 reads it, and a
                // single locale is applied without asking.
                localeCount = countFields(localeList);
                savedLanguageIndex = -1;
                if (localeCount == 1) {
                    setLocaleIndex(0);
                    holds = false;
                } else {
                    // savedLanguageIndex was set to -1 beforehand, so a load that stores no index falls into
                    // the out-of-range branch and the user is asked to pick a language, with index
                    // 0 as the default.
                    loadRecordStore("la");
                    if (savedLanguageIndex < 0 || savedLanguageIndex >= localeCount) {
                        restoreLocale();
                        if (savedLanguageIndex == -1) {
                            setLocaleIndex(0);
                        }
                        holds = true;
                    } else {
                        setLocaleIndex(savedLanguageIndex);
                        holds = false;
                    }
                }
                break;

            case 33:
                holds = balanceChanged;
                break;

            case 61:
                holds = boardOver;
                break;

            default:
                break;
        }
        // Codes above 127 invert the result: 0x85 tests condition 5 and returns its negation.
        // Unlisted codes, including 0, leave holds true, so they always hold, or never hold when
        // negated.
        return condition <= 127 ? holds : !holds;
    }

    private static void updateSelection() {
        if (currentMenu != null) {
            int selected = currentMenu.getSelectedIndex();
            if (lastSlot != selected) {
                releaseSlot(keySlotCells[0]);
                releaseSlot(keySlotCells[5]);
                // -128 marks "no slot" here, in keySlotCells and in lastSlot; keys 0 and 5 are
                // released before the new cell takes its kind's key.
                if (selected != -128) {
                    lastSlot = selected;
                    assignSlot(selected);
                } else {
                    lastSlot = -128;
                    checkMatches();
                }
                markDirty(true);
            }
        }
    }

    // Rebuilds the slots when any visible cell's condition no longer matches its assignment.
    static final void checkMatches() {
        if (selectionFrozen) {
            return;
        }
        // Each screen row holds 9 bytes of cell bits, so cell ids run 0-71 as byteIndex*8+bit;
        // byte 2 bit 3 is cell 19.
        byte cellBits[] = screenCellBits[currentScreen];
        boolean mismatch = false;
        int byteIndex = 0;
        scan:
        do {
            if (byteIndex >= 9) {
                break;
            }
            byte bits = cellBits[byteIndex];
            int cell = byteIndex << 3;
            for (int bit = 0; bit < 8; bit++) {
                if ((bits & 1 << bit) != 0) {
                    if (checkCondition(getKeyBinding(cell) & 0xff)) {
                        if (!isSlotUsed(cell)) {
                            mismatch = true;
                            break scan;
                        }
                    } else if (isSlotUsed(cell)) {
                        mismatch = true;
                        break scan;
                    }
                }
                cell++;
            }

            byteIndex++;
        } while (true);
        // Any single mismatch rebuilds every slot from scratch instead of patching that cell.
        if (!mismatch) {
            return;
        } else {
            clearSlots();
            settleCells();
            markDirty(true);
            return;
        }
    }

    private static final int getKeyBinding(int key) {
        // The lookup key packs the screen into the low 16 bits and the cell into the high bits. A
        // cell with no entry returns 0, which checkCondition treats as always true.
        int searchKey = currentScreen | key << 16;
        int found = -1;
        int count = tableRowCounts[4] & 0xffff;
        for (int row = 0; row < count; row++) {
            if (readTableCell(4, row, 0) == searchKey) {
                found = row;
                break;
            }
        }

        if (found == -1) {
            return 0;
        } else {
            return readTableCell(4, found, 1);
        }
    }

    // First pass assigns list entries (kind 2), second pass the single slots.
    private static final void settleCells() {
        byte cellBits[];
        // listPass starts at 1 so list cells (kind 2) are assigned in the first pass and single-key cells
        // in the second; the selection clamp runs between the two passes.
        int listPass = 1;
        while (true) {
            cellBits = screenCellBits[currentScreen];
            for (int byteIndex = 0; byteIndex < 9; byteIndex++) {
                byte bits = cellBits[byteIndex];
                int cell = byteIndex << 3;
                for (int bit = 0; bit < 8; bit++) {
                    if ((bits & 1 << bit) != 0) {
                        int listCell = readTableCell(1, cell, 0) == 2 ? 1 : 0;
                        if ((listPass != 0 && listCell != 0 || listPass == 0 && listCell == 0) && checkCondition(getKeyBinding(cell) & 0xff)) {
                            assignSlot(cell);
                        }
                    }
                    cell++;
                }

            }
            if (listPass == 0) {
                // Resetting lastSlot to -128 makes updateSelection treat the current menu index as
                // a change and reassign it, unless the menu itself reports -128.
                lastSlot = -128;
                updateSelection();
                return;
            }
            int selected;
            // The selection is clamped to the last list entry: with 3 entries a selection of 5
            // becomes 2.
            if ((selected = screenSelections[currentScreen]) > 0 && selected > listCellCount - 1) {
                screenSelections[currentScreen] = listCellCount - 1;
            }
            listPass = 0;
        }
    }

    private static void assignSlot(int cell) {
        int kind;
        // Kind 2 cells are appended to the list; every other kind owns exactly one keySlotCells entry,
        // so assigning a cell replaces any earlier cell of the same kind.
        if ((kind = readTableCell(1, cell, 0)) == 2) {
            listCells[listCellCount++] = cell;
        } else {
            keySlotCells[kind] = cell;
        }
    }

    private static void releaseSlot(int cell) {
        if (cell == -128) {
            return;
        }
        int kind;
        if ((kind = readTableCell(1, cell, 0)) == 2) {
            for (int k = 0; k < listCellCount; k++) {
                if (listCells[k] == cell) {
                    // Shifting the tail left removes only the first match; the stale last element
                    // lies beyond listCellCount and is never read.
                    System.arraycopy(listCells, k + 1, listCells, k, listCells.length - (k + 1));
                    listCellCount--;
                    return;
                }
            }

        } else {
            keySlotCells[kind] = -128;
        }
    }

    private static final boolean isSlotUsed(int cell) {
        int kind;
        if ((kind = readTableCell(1, cell, 0)) == 2) {
            for (int k = 0; k < listCellCount; k++) {
                if (listCells[k] == cell) {
                    return true;
                }
            }
        } else if (keySlotCells[kind] == cell) {
            return true;
        }
        return false;
    }

    private static final void clearSlots() {
        // The list contents are left as they are; resetting the count is enough because readers
        // stop at listCellCount.
        listCellCount = 0;
        for (int i = 0; i < keySlotCells.length; i++) {
            keySlotCells[i] = -128;
        }
    }

    private static int openPlatformUrl(String url) {
        try {
            // In MIDP a true result means the MIDlet has to exit before the request is served; 1
            // reports that, 0 a plain request, and 3 a thrown exception.
            if (instance.platformRequest(url)) {
                return 1;
            }
        }
        catch (Exception e) {
            return 3;
        }
        return 0;
    }

    private static void spawnEffect(int kind, int x, int y) {
        if (kind == 5) {
            // Type 31 counts against the 20-entry cap, so effects can be dropped and return no
            // slot.
            addEntry((byte) 31, x, y, 3000 + nextRandomBelow(2000), kind, playerTurn ? 1 : 0, 0, (byte) 0);
        } else {
            addEntry((byte) 31, x, y, 1000 + nextRandomBelow(800), kind, 0, 0, (byte) 0);
        }
    }

    private static void spawnMarker(int x, int y, int k) {
        addEntry((byte) 3, x, y, k, 0, 0, 0, (byte) 0);
    }

    static void startBurst(int x, int y) {
        addEntry((byte) 65, x, y, 0, 0, 0, 0, (byte) 0);
    }

    static void startFlash(int x, int y) {
        addEntry((byte) 66, x, y, 0, 0, 0, 0, (byte) 2);
    }

    static void queueSignal(int i) {
        addEntry((byte) 69, i, 0, 0, 0, 0, 0, (byte) 2);
    }

    private static void reset(boolean flag, boolean flag1, boolean withDrawOrder) {
        resetEntries();
        activeCount = 0;
        compactFlag = false;
        useDrawOrder = withDrawOrder;
        // The sprite arrays are allocated only on the first reset, because needsInit is cleared right
        // after.
        if (needsInit) {
            spriteDrawOrder = new int[75];
            spriteSortKeys = new int[75];
            resetSlots();
        }
        needsInit = false;
    }

    private static void paintFrame(Graphics g) {
        if (compactFlag) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(splashImage, 0, colorIndex, 20);
            return;
        } else {
            drawScene(g);
            return;
        }
    }

    private static void drawScene(Graphics g) {
        if (playMode != 5) {
            if (menuSuppressed && allUnassigned()) {
                menuSuppressed = false;
            }
            int edgeColor = cameraX;
            int centerColor = horizonColor;

            if (gameState == 1 && !isPaused()) {
                if (shakeTime > 0 || shakeLevel > 0) {
                    // shakeTime moves 40/256 of the way toward shakeLevel, then drops by one: from
                    // 0 toward 100 it gains 15 and ends at 14, while shakeLevel falls by 4 each
                    // frame.
                    shakeTime += (shakeLevel - shakeTime) * 40 >> 8;
                    shakeLevel -= 4;
                    if (--shakeTime <= 0) {
                        shakeTime = 0;
                    } else {
                        edgeColor  = blendColor(edgeColor, targetX, 20);
                        centerColor = blendColor(centerColor, targetY, 20);
                    }
                    if (shakeLevel <= 0) {
                        shakeLevel = 0;
                    }
                }

                edgeColor  = blendColor(edgeColor,  2450563, 20);
                centerColor = blendColor(centerColor, 7782605, 20);
                cameraX = edgeColor;
                horizonColor = centerColor;
                rayAngle += (shakeTime << 3) + 40;
            }


            int bandHeight = rowHeight;
            int ringCenterX = screenWidth >> 1;
            // The horizon sits at 150/256 of the height: 187 on a 320-pixel screen.
            int horizonY = 150 * screenHeight >> 8;
            int horizonRowColor = blendColor(centerColor, edgeColor, 40);

            // vertical gradient, brightest around the horizon row horizonY
            for (int bandY = 0; bandY < screenHeight; bandY += bandHeight) {
                // The distance to the horizon is scaled so that a row horizonY pixels away maps to 128
                // before cos is applied.
                int bandColor = blendColor(horizonRowColor, edgeColor, 255 - cos((abs(bandY - horizonY) << 7) / horizonY, 256));
                g.setColor(bandColor);
                fillRectSafe(g, 0, bandY, screenWidth, bandHeight);
                drawHLine(g, 0, bandY - (bandHeight >> 1), screenWidth);
            }

            g.setColor(horizonColor);
            // The radius is the distance from the horizon centre to the top corner plus 10, so the
            // rings reach past the corner.
            drawRings(g, ringCenterX, horizonY, sqrt(ringCenterX * ringCenterX + horizonY * horizonY) + 10, rayAngle, 20);
            int introSpriteY = screenHeight;
            if (boardIntroProgress < 1024) {
                introSpriteY += scaleValue(102, 0, boardIntroProgress - 128, 192);
            }
            drawSprite(g, 25, screenWidth >> 1, introSpriteY);

            if (compactFlag) {
                if (leftLabelShown) {
                    drawLabel(g, String.valueOf(leftLabelValue), 2, true);
                }
                if (rightLabelShown) {
                    drawLabel(g, String.valueOf(rightLabelValue), 2, false);
                }
                if (!menuSuppressed && unitCardsShown) {
                    drawMenu(g);
                }
                drawMeters(g);
            }

            return;
        } else {
            int topColor = roomSkyTopColor;
            int bottomColor = roomSkyBottomColor;
            int fadeAmount;
            if ((fadeAmount = fadeLevel) > 0) {
                topColor = blendColor(roomSkyTopColor, 1056047, fadeAmount >> 2);
                bottomColor = blendColor(roomSkyBottomColor, 2847115, fadeAmount >> 2);
            }
            drawBackground(g, fadeAmount, topColor, bottomColor, false);
            pushPacked(11534544L, 0, baseX);
            fadeAmount = fadeLevel;
            if (fadeAmount < 0) {
                fadeAmount = 0;
            }
            // fadeLevel 0..1024 maps to a 0..5 step; at 512 it is 2, so each band shrinks to 3
            // pixels and the first one moves down by 4.
            int bandShrink = 5 * fadeAmount >> 10;
            g.setColor(roomUpperBandColor);
            fillRectSafe(g, 0, 97 + (bandShrink << 1), 176, 5 - bandShrink);
            g.setColor(roomLowerBandColor);
            fillRectSafe(g, 0, 102 + bandShrink, 176, 5 - bandShrink);
            if (fadeLevel > 0) {
                SceneRenderer.drawSparkleRow(topColor, bottomColor, fadeLevel, loadStateId, true);
            }
            if (themeSize == 1) {
                drawRows(g, 6);
                drawRows(g, 5);
                drawRows(g, 4);
            } else if (themeSize == 2) {
                int sparkleFade = clamp(fadeAmount << 1, 0, 1024);
                if (sparkleFade <= 1000) {
                    int layerX = getScreenCoord(1);
                    randomCounter = layerX;
                    int glow = blendColor(topColor, blendColor(0xffffff, topColor, sparkleFade >> 2), 128);
                    // scattered sparkles, seeded by the scroll position
                    for (int sparkleX = 0; sparkleX < screenWidth; sparkleX++) {
                        // randomCounter is set to the scroll coordinate just above, so a given scroll
                        // position always yields the same sparkles, and each column keeps a fixed
                        // row in 0..91.
                        if (nextRandomBelow(1000) < 105) {
                            int sparkleY = hashBelow(92, layerX + sparkleX);
                            g.setColor(blendColor(glow, bottomColor, (sparkleY << 8) / 92));
                            fillRectSafe(g, sparkleX, sparkleY, 1, 1);
                        }
                    }
                }
            }
            popState();
            int layerX = getScreenCoord(1);
            int baselineY = 97 + baseX;
            // Columns are spread evenly across leftPanelX, so at least two columns are required.
            int columnSpacing = leftPanelX / (columnCount - 1);
            int columnX = screenBase - layerX;
            saveClip(g);
            clipRect(g, 0, 0, screenWidth, baselineY);
            for (int column = 0; column < columnCount; column++) {
                byte columnSprite;
                if ((columnSprite = columnSprites[column]) != -1) {
                    drawSprite2(g, metaObjectValues[columnSprite], columnX, baselineY, 0);
                }
                columnX += columnSpacing;
            }

            restoreClip(g);
            if (stripSprite != -1) {
                int tileWidth = getSpriteWidth(stripSprite);
                int spriteHeight = getSpriteHeight(stripSprite);
                // Tiles are drawn from the one covering the scroll position to one past the right
                // edge of the 176-pixel view; the frame of each tile comes from its index, so it
                // stays put while scrolling.
                int tile = layerX / tileWidth;
                int rightEdge = layerX + 176;
                int lastTile = rightEdge / tileWidth + 1;
                int frames = getFrameCount(stripSprite);

                int fade;
                int sink;
                if ((fade = fadeLevel) > 0) {
                    // The strip sinks by spriteHeight*fade/1024 and is skipped once it is fully
                    // sunk.
                    sink = spriteHeight * fade >> 10;
                } else {
                    sink = 0;
                    fade = 0;
                }
                int bandStep = 5 * fade >> 10;
                if (sink < spriteHeight) {
                    saveClip(g);
                    clipRect(g, 0, 0, screenWidth, baselineY + (bandStep << 1));
                    do {
                        int tileFrame = hashBelow(frames, tile + 10);
                        drawSprite2(g, stripSprite, tile * tileWidth - layerX, baselineY + sink + (bandStep << 1), tileFrame);
                    } while (++tile <= lastTile);
                    restoreClip(g);
                }
            }

            return;
        }
    }

    static final void setRngCounter(int counter) {
        randomCounter = counter;
    }

    /**
     * The counter advances before each draw, so restoring the same counter through setRngCounter
     * replays the same sequence.
     */
    static final int nextRandomBelow(int range) {
        int j = (randomCounter = randomCounter + 1);
        // The int multiply wraps modulo 2^32 as Java defines it, and the mask clears the sign bit
        // so the modulo result lies in 0..range-1 for a positive range.
        j = (j ^ 0xdeece66d) * -554899859 + 11;
        j &= 0x7fffffff;
        return j % range;
    }

    static final void advanceRng() {
        randomCounter++;
    }

    /**
     * Same mix as nextRandomBelow but stateless: the same value always gives the same result.
     */
    private static int hashBelow(int range, int value) {
        int j = (value ^ 0xdeece66d) * -554899859 + 11;
        j &= 0x7fffffff;
        return j % range;
    }

    // Types from 30 up are limited to 20 live entries; returns the slot or -1.
    private static int addEntry(byte type, int x, int y, int animDelay, int flags, int spriteId, int angle, byte layer) {
        // Only types from 30 up count toward the cap of 20; lower types are limited only by the 75
        // cells.
        if (type >= 30) {
            if (activeCount == 20) {
                return -1;
            }
            activeCount++;
        }
        int slot = -1;
        for (int j = 0; j < 75; j++) {
            if (cellTypes[j] != -1) {
                continue;
            }
            slot = j;
            break;
        }

        if (slot == -1) {
            if (type >= 30) {
                activeCount--;
            }
            return slot;
        }
        // entrySequence is a running sequence number stored per entry; resetEntries sets it back to 0.
        entrySequence++;
        cellTypes[slot] = type;
        cellFlags[slot] = layer;
        spriteX[slot] = x;
        spriteY[slot] = y;
        cellScores[slot] = animDelay;
        cellTimers[slot] = flags;
        spriteBoothIndex[slot] = spriteId;
        blinkTimers[slot] = 0;
        entryStartTimes[slot] = gameTimer.getElapsed();
        entrySequenceNumbers[slot] = entrySequence;
        // In compact mode a new entry starts active and revealed, with its saved position equal to
        // its spawn position.
        if (compactFlag) {
            slotActive[slot] = true;
            dirtyFlags[slot] = false;
            cellRevealed[slot] = true;
            colBuffer[slot] = spriteX[slot];
            savedSpriteY[slot] = spriteY[slot];
        }
        if (useDrawOrder) {
            // The entry goes into the first free spriteDrawOrder row (-1 marks free); when all 75 rows are
            // taken it is not recorded there.
            for (int k = 0; k < 75; k++) {
                if (spriteDrawOrder[k] != -1) continue;
                spriteDrawOrder[k] = slot;
                spriteSortKeys[k] = 0;
                break;
            }

        }
        return slot;
    }

    private static void resetEntries() {
        entrySequence = 0;
        dirty2 = true;
        if (useDrawOrder) {
            resetSlots();
        }
        for (int i = 0; i < 75; i++) {
            removeSlot(i);
        }

    }

static final void removeSlot(int id)
  {
    // activeCount counts only cells whose type is 30 or above.
    if (cellTypes[id] >= 30)
      activeCount -= 1;
    if (isScrolling)
    {
      boolean markerOrEffect = false;
      switch (cellTypes[id])
      {
      case 3: 
      case 31: 
        markerOrEffect = true;
      }
      // While scrolling, removing any type other than 3 or 31 sets dirty2.
      if (markerOrEffect == false) {
        dirty2 = true;
      }
    }
    cellTypes[id] = -1;
    if (useDrawOrder)
    {
      int[] drawOrder = spriteDrawOrder;
      // Only the first spriteDrawOrder entry for this cell is cleared, back to the values resetSlots
      // uses.
      for (int row = 0; row < 75; row++) {
        if (drawOrder[row] == id)
        {
          drawOrder[row] = -1;
          spriteSortKeys[row] = 999999;
          break;
        }
      }
    }
  }
  
  private static void removeMarkedSlots(int paramInt)
  {
    for (int i = 0; i < 75; i++) {
      if (cellTypes[i] == 2) {
        removeSlot(i);
      }
    }
  }
  
  private static void resetSlots()
  {
    for (int i = 0; i < 75; i++)
    {
      spriteSortKeys[i] = 999999;
      spriteDrawOrder[i] = -1;
    }
  }
  
  private static void drawSpriteLayer(byte layer)
  {
    int sprite = 0;
    Graphics graphics = screenGraphics;
    int now = gameTimer.getElapsed();
    for (int k = 0; k < 75; k++)
    {
      if (useDrawOrder)
      {
        // With useDrawOrder set, spriteDrawOrder gives the draw order; a -1 row (free, or freed this frame) is
        // skipped.
        if ((sprite = spriteDrawOrder[k]) == -1) {
          continue;
        }
      }
      else
      {
        sprite = k;
      }
      if (cellTypes[sprite] != -1) {
        if (cellFlags[sprite] == layer) {
          // While scrolling, only cells marked in slotActive are drawn.
          if ((isScrolling) && (slotActive[sprite]) || (!isScrolling))
          {
            // animation length per cell type; -1 means the cell is drawn without a timed animation
            int duration;
            durationFound:
            {
              // Types of 30 or above not listed here fall through to the next switch and end with
              // -1; type 31 takes its duration from cellScores.
              if (cellTypes[sprite] >= 30)
                switch (cellTypes[sprite])
                {
                case 65: 
                case 67: 
                  duration = 1400; break durationFound;
                
                case 66: 
                  duration = 2000; break durationFound;
                
                case 68: 
                  duration = 400; break durationFound;
                
                case 69: 
                  duration = 1500; break durationFound;
                
                case 70: 
                  duration = 500; break durationFound;
                
                case 31: 
                  duration = cellScores[sprite]; break durationFound;
                }
              switch (cellTypes[sprite])
              {
              case 3:  duration = 1600; break;
              default:  duration = -1;
              }
            }
            if (duration != -1)
            {
              // Subtraction binds tighter than the shift, so this is (elapsed - start) * 1024;
              // dividing by duration gives progress on a 0..1023 scale, e.g. 700 ms into a 1400 ms
              // animation gives 512.
              int scaledElapsed = now - entryStartTimes[sprite] << 10;
              int progress;
              // Progress outside 0..1023, whether finished or started in the future, removes the
              // cell instead of drawing it.
              if (((progress = scaledElapsed / duration) < 1024) && (progress >= 0))
              {
               drawSprite(graphics, sprite, progress);
              }
              else
              {
                removeSlot(sprite);
              }
            }
            else
            {
              drawSprite(graphics, sprite, 0);
            }
          }
        }
      }
    }
  }

  /**
   * Reuses the one shared buffer. A null string leaves it empty.
   */
  static final void setBuffer(String s)
  {
    textBuffer.setLength(0);
    if (s != null)
    {
      textBuffer.append(s);
    }
  }
  
  /**
   * Direction bits: up 1, right 2, down 4, left 8. Each is held either as a game action or as its
   * keypad digit.
   */
  private static final int getKeyFlags(boolean paramBoolean)
  {
    int flags = 0;
    if (isUpHeld(false)) {
      flags = 1;
    }
    if (isDownHeld(false)) {
      flags |= 0x4;
    }
    if (isLeftHeld(false)) {
      flags |= 0x8;
    }
    if (isRightHeld(false)) {
      flags |= 0x2;
    }
    return flags;
  }
  
  private static final boolean isDownHeld(boolean paramBoolean)
  {
    // 56 is the key code of keypad '8'. The other checks use '2' (50), '4' (52), '6' (54) and '5'
    // (53) the same way.
    return (isActionHeld(6)) || (isKeyDown(56));
  }
  
  private static final boolean isUpHeld(boolean paramBoolean)
  {
    return (isActionHeld(1)) || (isKeyDown(50));
  }
  
  private static final boolean isLeftHeld(boolean paramBoolean)
  {
    return (isActionHeld(2)) || (isKeyDown(52));
  }
  
  private static final boolean isRightHeld(boolean paramBoolean)
  {
    return (isActionHeld(5)) || (isKeyDown(54));
  }
  
  private static final boolean isFireHeld()
  {
    return (isActionHeld(8)) || (isKeyDown(53));
  }
  
  /**
   * True for the FIRE game action or for keypad '5' (code 53).
   */
  private static final boolean isFireKey(int key)
  {
    return (getGameAction(key) == 8) || (key == 53);
  }
  
  private static final void showLevelScreen()
  {
	  playLoopingTrack(0, 100, 1000);
  }

  /**
   * Plays channel 0, then picks one effect. Modes 3 and 4 use effect 7. In mode 5 there is no
   * effect when curEdit is 2; otherwise effect 6 plays when nothing is pending and effect 1 when
   * something is. Mode 0 uses effect 0. Other modes use effect 4 for the listed icon ids, then
   * effect 5 in easy mode, else effect 3.
   */
  private static final void playModeMusic()
  {
	  stopMusic(0);
	  if(playMode == 3 || playMode == 4){
		  playLoopingTrack(7, 100, 1000);
		  return;
	  }
	  else if(playMode == 5){
		if (curEdit != 2)
        {
          if ((pendingMoves == 0) && (pendingPoints == 0)){
			  playLoopingTrack(6, 100, 1000);
			  return;
		  }
			  playLoopingTrack(1, 100, 1000);
      }
	  return;
	  }
	  if(playMode == 0)
	  {
			playLoopingTrack(0, 100, 1000);
			return;
	  }
	  boolean isSpecial;
	  switch(opponentIndex){
		case 3:
		case 8:
		case 17:
		case 23:
		case 30:
		case 40:
			isSpecial = true;
			break;
		default:
			isSpecial = false;
			break;
		}
		if(isSpecial){
			playLoopingTrack(4, 100, 1000);
			return;
		}
		if(easyMode){
			playLoopingTrack(5, 100, 1000);
			return;
		}
	  playLoopingTrack(3, 100, 1000);
  }

  private static final void playResultMusic()
  {
	  stopMusic(0);
	  playLoopingTrack(boardWon ? 9 : 8, 100, 0);
  }

  private static final void stepMusicVolume()
  {
	  int direction;
	  if ((direction = directionX(pollInputFlags())) != 0)
        {
          int entry;
          // Only menu entry 40 reacts to left and right.
          if ((entry = getEntry(screenSelections[currentScreen])) == 40)
          {
			int newVolume;
            // cycle the option through 0..4
            if ((newVolume = channelVolume[1] + direction) >= 5) {
              newVolume = 0;
            }
            if (newVolume < 0) {
              newVolume = 4;
            }
            setMusicVolume(newVolume);
            // Event 73 plays the mode's music again at the new level, and the screen is marked so
            // the changed option is drawn.
            nextAction = 73;
			keysHeld = 0L;
			markDirty(false);
          }
        }
  }
  
  private static final void resetState()
  {
    levelWon = false;
    levelFailed = false;
    tutorialStarted = false;
    secretFound = false;
    bonusRemainingAllowed = false;
    tutorialDone = false;
    bonusCount = 0;
    trainingLevelIndex = 0;
    chainCount = 0;
    easyOpponentLevel = 1;
    optionMask = 0;
    optionDefaults = 0;
    freeSlots = 0;
    usedSlots = 0;
    for (int i = 0; i < optionCount; i++)
    {
      optionMask = setBit(optionMask, i, true);
      optionDefaults = setBit(optionDefaults, i, false);
    }
    for (int i = 0; i < slotCount; i++)
    {
      freeSlots = setBit(freeSlots, i, true);
      usedSlots = setBit(usedSlots, i, false);
    }
    for (int i = 0; i < levelResults.length; i++)
    {
      // -1 marks each slot as unplayed, which keeps isLevelReady false until a result is stored.
      levelResults[i] = -1;
    }
    pendingPoints = 0;
    totalMoves = 0;
    pendingMoves = 0;
    streak = 0;
    easyUnlocked = false;
    // unlockFlags is always reset as 64 entries, whatever slotCount is.
    for (int i = 0; i < 64; i++)
    {
      unlockFlags[i] = false;
    }
    comboActive = false;
    roundFinished = false;
  }
  
  /**
   * True when the lockedItemBits (locked) bit is clear. resetGameData sets the bit for every item and
   * unlockItem clears it.
   */
  private static final boolean isItemUnlocked(int item)
  {
    return !getBoolean(lockedItemBits, item);
  }
  
  /**
   * Always clears the lockedItemBits (locked) bit. The ownedItemBits (owned) bit is set only when take is
   * true.
   */
  private static final void unlockItem(int index, boolean take)
  {
    lockedItemBits = setBit(lockedItemBits, index, false);
    if (take) {
      ownedItemBits = setBit(ownedItemBits, index, true);
    }
  }
  
  /**
   * A result of -1 means not played yet, as set by resetState. A level is ready only when it has a
   * result at or under its limit.
   */
  private static final boolean isLevelReady(int index)
  {
	  byte limit = levelLimits[index];
	  byte result;
	  if((result = levelResults[index]) <= limit && result != -1)
      return true;
	  return false;
  }

  private static final void loadLevel(int level)
  {
    // The whole grid is marked first. Only cells with a positive block value are replaced, after
    // their old tile is removed.
    markCellsSimple((byte)127, (byte)8, false, true);
	int row = 0;
    for(; row < 7; row++)
	{
		int col = 0;
		for(; col < 7; col ++){
		byte type;
			if ((type = boardLayouts[level][row * 7 + col]) > 0)
          {
            removeTile(col, row);
            placeTile(type, col, row, true);
          }
		}
	}
  }
  
  /**
   * 50 per challenge stage, so stage 3 costs 150.
   */
  private static final int getItemCost(int level)
  {
    return 50 * challengeLevels[level];
  }
  
  /**
   * Each phase change restarts the timeout clock.
   */
  private static final void setTutorialPhase(int stage)
  {
    tutorialStepStart = gameTimer.getElapsed();
    tutorialPhase = stage;
  }
  
  private static final void markTime()
  {
    tutorialStepStart = gameTimer.getElapsed();
  }
  
  /**
   * True 15 s after the last setTutorialPhase or markTime, unless markerMoving is set. Callers then call
   * markTime and show the prompt again, which starts a new 15 s wait.
   */
  private static final boolean isTimedOut()
  {
    return (gameTimer.getElapsed() > tutorialStepStart + 15000) && (!markerMoving);
  }
  
  private static final void startScriptedSequence(int sequence)
  {
    scriptedSequence = sequence;
    sequenceStep = 0;
  }
  
  /**
   * Each call moves one step through a scripted sequence. scriptedSequence -1 ends it.
   */
  private static final void advanceScriptedSequence()
  {
	switch(scriptedSequence){
		case 1:
			switch(sequenceStep){
				case 0:
					setState2(-1, 320);
					sequenceStep = 1;
					break;
				case 1:
					setState2(-1, 321);
					scriptedSequence = -1;
					break;
			}
			break;
		case 2:
			switch(sequenceStep){
				case 0:
					showMessage(-1, 322);
					sequenceStep = 1;
					break;
				case 1:
					showMessage(-1, 323);
					sequenceStep = 2;
					break;
				case 2:
					// Stage 2 sets tutorialDone only on the third call, after both messages.
					scriptedSequence = -1;
					tutorialDone = true;
					break;
			}
			break;
	}
  }
  
  private static final void updateTutorialChapterFour()
  {
	  switch(tutorialPhase){
		case 0:
			showMessage(-1, 310);
			setTutorialPhase(1);
			break;
		case 1:
			playerPool = playerPoolCap;
			showMessage(-1, 311);
			setTutorialPhase(2);
			break;
		case 2:
			// Phase 2 goes back to phase 1 only if playerPool has fallen below playerPoolCap since
			// phase 1 set them equal. Otherwise the side is switched and the round moves on.
			if (isTimedOut())
            {
              markTime();
              showMessage(-1, 311);
            }
            if (candidateCount < 2)
            {
              if (playerPool < playerPoolCap)
              {
                loadLevel(0);
                generateMoves(true);
                unitCount = 1;
                initFirstUnit(findByNameId(151), 0);
                setTutorialPhase(1);
              }
			  else{
					toggleSide(true);
				  setTutorialPhase(3);
			  }
			}
			break;
		case 3:
			if(candidateCount == 0){
				toggleSide(false);
				setTutorialPhase(4);
			}
			break;
		case 4:
			showMessage(-1, 312);
			setTutorialPhase(5);
			break;
		case 5:
			showMessage(-1, 313);
			setTutorialPhase(6);
			break;
		// Any phase past 5 calls endBoard on every update.
		default:
			endBoard();
			break;
	  }
  }
  
  private static final void updateTutorialChapterFive()
  {
	switch(tutorialPhase){
		case 0:
			showMessage(-1, 314);
			setTutorialPhase(1);
			break;
		case 1:
			showMessage(-1, 315);
			setTutorialPhase(2);
			break;
		case 2:
			if (isTimedOut())
            {
              markTime();
              showMessage(-1, 315);
            }
            if (candidateCount == 0)
            {
              tutorialInputAllowed = false;
              setTutorialPhase(3);
            }
			break;
		case 3:
			showMessage(-1, 316);
			setTutorialPhase(4);
			break;
		case 4:
			showMessage(-1, 317);
			setTutorialPhase(5);
			break;
		case 5:
			tutorialInputAllowed = true;
            if (isTimedOut())
            {
              markTime();
              showMessage(-1, 317);
            }
            // If cell (0, 3) is not type 8 when the state reaches 0, level 1 is reloaded and phase
            // 4 runs again, so message 317 is shown again.
            if (currentState == 0)
            {
              if (getCellType(0, 3) != 8)
              {
                loadLevel(1);
                setState(19, 0);
                tutorialInputAllowed = false;
                setTutorialPhase(4);
              }
              else
              {
                setTutorialPhase(6);
              }
            }
			break;
		case 6:
			showMessage(-1, 318);
			setTutorialPhase(7);
			break;
		case 7:
			showMessage(-1, 319);
			setTutorialPhase(8);
			break;
		// Any phase past 7 calls endBoard on every update.
		default:
			endBoard();
	  }
  }
  
  private static final void setPaused(boolean paramBoolean)
  {
    // Both progress values restart from 0 at the same instant.
    slideStart = gameTimer.getElapsed();
    menuOffset = slideStart;
    flagJ = paramBoolean;
    if (compactFlag) {
      dirty2 = true;
    }
  }
  
  private static final void startGame()
  {
    easyMode = false;
    musicOn = false;
    // menuPhase 0 starts mode 1, phases 1 and 3 start training (mode 3), and phase 2 starts a
    // tutorial chapter (mode 4) when an action is pending or mode 2 otherwise. easyMode can only be set
    // in mode 2.
    switch (menuPhase)
    {
    case 0: 
      easyMode = false;
      playMode = 1;
      break;
    case 1: 
    case 3: 
      easyMode = false;
      challengeIndex = (pendingChallengeNumber - 1);
      // Training layouts are copied from the first 49 bytes of dataBlob, one per cell, in
      // row-major order (row * 7 + col).
      for (int cell = 0; cell < 49; cell++)
      {
        gridBackup[cell] = dataBlob[cell];
      }
      playMode = 3;
      break;
    case 2: 
      if (startingTutorialChapter > 0)
      {
        playMode = 4;
        tutorialChapter = startingTutorialChapter;
        pendingTutorialChapter = 0;
      }
      else
      {
        easyMode = easyUnlocked;
        playMode = 2;
      }
      break;
    }
    slideOffset = 1024;
    counterG = 1024;
    startingTutorialChapter = 0;
    selectedLevel = 0;
    pendingChallengeNumber = challengeSet = 0;
    updateTimers();
    reset(false, true, true);
    cameraX = 2450563;
    horizonColor = 7782605;
    cameraZ = 0;
    dragging = false;
    flagJ = false;
    clearedTileCount = 0;
    cursorX = 3;
    cursorY = 3;
    cursorIndex = 0;
    dirX = 0;
    dirY = 0;
    grabbedSprite = -1;
    playerPoolCap = playerLevelPoolCap();
    slotRingAngle = 0;
    slotRingTargetAngle = 512;
    flagK = true;
    flagL = false;
    retryCount = 0;
    moveCount = 0;
    velocityX = 1;
    opponentMultiplier = 1;
    wonCardIndex = -1;
    wonItemIndex = -1;
    bossActive = false;
    unitCardsShown = true;
    showBonusRemaining = true;
    showPowerRemaining = true;
    bFlag = true;
    cFlagTwo = true;
    if (!meshReady)
    {
      // Room for 61 vertices: 12 frame corners plus 49 grid cells.
      vertX = new int[61];
      vertY = new int[61];
      vertZ = new int[61];
      quadX = new int[61];
      quadY = new int[61];
      // board corners, raised outer frame, inner frame, then one vertex per grid cell
      int halfW = 35617;
      int halfH = 37236;
      setVertex(0, -halfW, -halfH, 0);
      setVertex(1, halfW, -halfH, 0);
      setVertex(2, -halfW, halfH, 0);
      setVertex(3, halfW, halfH, 0);

      // The raised frame is 8% wider than the board, and 5% narrower for the inner frame; 35617 *
      // 108 / 100 gives 38466.
      int outerW = halfW * 108 / 100;
      int outerH = halfH * 108 / 100;
      setVertex(4, -outerW, -outerH, 16384);
      setVertex(5, outerW, -outerH, 16384);
      setVertex(6, -outerW, outerH, 16384);
      setVertex(7, outerW, outerH, 16384);

      int innerW = halfW * 95 / 100;
      int innerH = halfH * 95 / 100;
      setVertex(8, -innerW, -innerH, 0);
      setVertex(9, innerW, -innerH, 0);
      setVertex(10, -innerW, innerH, 0);
      setVertex(11, innerW, innerH, 0);

      gridLeft = -31165;
      gridTop = -32582;
      cellWidth = 8904;
      cellHeight = 9309;
      gridDepth = -8192;
      int vertex = 12;
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          // The added half cell puts each vertex at a cell centre. 4654 is 9309 / 2 rounded down.
          setVertex(vertex, gridLeft + (col * 8904 + 4452), gridTop + (row * 9309 + 4654), gridDepth);
          vertex++;
        }
      }
	  // The mesh never changes, so it is built only on the first game.
	  meshReady = true;
    }
    centerX = 88;
    horizon = 135;
    centerY = 135;
    loadVertexPoint(cursorX, cursorY);
    displayX = drawX;
    displayY = drawY;
    targetDisplayX = displayX;
    targetDisplayY = displayY;
    cameraYaw = 0;
    cameraPitchShown = 0;
    updateCamera();
    updateLayout();
    runCount = 0;
	int runIndex = 0;
      while(runIndex < 28){
		  runHorizontal[runIndex] = false;
          runX[runIndex] = 0;
          runY[runIndex] = 0;
          runLength[runIndex] = 0;
          runType[runIndex] = 0;
			runIndex++;
	  }
    clearMessages();
    boardOver = false;
    gridDirty = true;
    if (isTrainingMode())
    {
      resetCells();
      markCellsSimple((byte)0, (byte)8, false, true);
      int row = 0;
      for(; row < 7; row++)
		{
			int col = 0;
			for(; col < 7; col ++){
			byte tileType;
				if ((tileType = (byte)gridBackup[row * 7 + col]) > 0)
			  {
				removeTile(col, row);
				placeTile(tileType, col, row, true);
			  }
			}
		}
      playerTurnsLeft = 0;
      unitCardsShown = false;
      showBonusRemaining = false;
      showPowerRemaining = false;
      bFlag = false;
      cFlagTwo = false;
      unitCount = 0;
      setState(11, 0);
      if (!tutorialDone) {
        startScriptedSequence(2);
      }
    }
    else if ((resumingSavedBoard) && (!isTutorialMode()))
    {
      int row = 0;
		int col = 0;
      for(; row < 7; row++)
	  {
		  col = 0;
			for(; col < 7; col ++){
				int picked;
			  if ((picked = pickCell(getCellType(col, row), col, row, true)) != -1) {
				setCellTag((byte)picked, col, row);
			  }
			}
		}
      // setState would overwrite previousBoardState here, so it is kept and restored. This re-enters the
      // current state without losing the earlier mode.
      int savedPreviousState = previousBoardState;
      setState(currentState, 0);
      previousBoardState = savedPreviousState;
      generateMoves(false);
    }
    else
    {
      resetCells();
      if (!isTutorialMode()) {
        refillCells(false, true, true);
      } else {
        loadLevel(0);
      }
      playerTurnsLeft = 0;
      opponentTurnsLeft = 0;
      playerPool = playerPoolCap;
      currentPowerLevel = 0;
      moneyBonusLevel = 0;
      powerRemaining = bonusTable[0];
      bonusRemaining = bonusTable[0];
      if (!isTutorialMode())
      {
        unitCount = 0;
        // One unit for each of kinds 0 to 2 that has at least one matching cell, so unitCount ends
        // between 0 and 3.
        if (countChosenOfType(0) > 0) {
          unitCount += 1;
        }
        if (countChosenOfType(1) > 0) {
          unitCount += 1;
        }
        if (countChosenOfType(2) > 0) {
          unitCount += 1;
        }
        placeUnits(true);
        setState(10, 0);
      }
      else
      {
        setState(11, 0);
      }
    }
    // These overrides run before the bonus switch below, which sets its own flags afterwards.
    if (unitCount == 0) {
      unitCardsShown = false;
    }
    if (!bonusRemainingAllowed) {
      showBonusRemaining = false;
    }
    if (!isTrainingMode())
    {
      if (playMode == 1) {
        opponentIndex = (itemIndex + sumRowWidths(groupIndex));
      } else {
        opponentIndex = openedBoothOpponent;
      }
      if (isTutorialMode()) {
        opponentIndex = 0;
      }
	  int positiveSlots;
	  int levelId;
	  // Counts how many of the level's three requirement slots are positive. Levels with id 0 or
	  // below count as one requirement.
	  if ((levelId = opponentIndex) > 0) {
		  int slot = 0;
		  int count = 0;
		  for(; slot < 3; slot ++){
			 if (demonStats[levelId][slot] > 0) {
             count ++;
			 }
		  }
		  positiveSlots = count;
        } else {
		  positiveSlots = 1;
		}
      requirementCount = positiveSlots;
      if (easyMode) {
        opponentLevel = easyOpponentLevel;
      } else {
        opponentLevel = demonRanks[opponentIndex];
      }
    }
    basePointsGain = scoreOfLevel(opponentLevel);
    // Equal to opponentLevel * 8.
    baseBonusGain = opponentLevel << 3;
    if (isTutorialMode())
    {
      // Each tutorial chapter has a fixed cashBalance (1, 3, 5, 7, 9) and a fixed flag set. Chapters 2, 4
      // and 5 start with one unit from a fixed id.
      tutorialPhase = 0;
      cashBalance = -1;
      tutorialInputAllowed = true;
      opponentIndex = 0;
      unitCount = 3;
      switch (tutorialChapter)
      {
      case 1: 
        cashBalance = 1;
        unitCardsShown = false;
        showBonusRemaining = false;
        showPowerRemaining = false;
        bFlag = false;
        cFlagTwo = false;
        break;
      case 2: 
        cashBalance = 3;
        unitCardsShown = true;
        showBonusRemaining = false;
        showPowerRemaining = false;
        bFlag = true;
        playerPool = 100;
        playerPoolCap = 200;
        cFlagTwo = false;
        unitCount = 1;
        initFirstUnit(findByNameId(150), 0);
        break;
      case 3: 
        handleAction(2);
        cashBalance = 5;
        unitCardsShown = false;
        showBonusRemaining = true;
        showPowerRemaining = false;
        bFlag = false;
        cFlagTwo = false;
        break;
      case 4: 
        cashBalance = 7;
        unitCardsShown = true;
        showBonusRemaining = false;
        showPowerRemaining = false;
        bFlag = true;
        cFlagTwo = true;
        opponentPool = 300;
        opponentPoolCap = 400;
        unitCount = 1;
        initFirstUnit(findByNameId(151), 0);
        break;
      case 5: 
        cashBalance = 9;
        unitCardsShown = true;
        showBonusRemaining = false;
        showPowerRemaining = false;
        bFlag = true;
        cFlagTwo = true;
        unitCount = 1;
        initFirstUnit(findByNameId(152), 0);
        break;
      }
    }
    if (!isTrainingMode())
    {
      if (easyMode) {
        setPenalty(100, poolCapOfLevel(opponentLevel));
      } else {
        setPenalty(levelPenalties[opponentIndex], poolCapOfLevel(opponentLevel));
      }
    }
    if ((!isTrainingMode()) && (!isTutorialMode()))
    {
      if (!resumingSavedBoard)
      {
        // nextRandomBelow(1000) < 500 picks each orientation about half the time.
        if (nextRandomBelow(1000) < 500) {
          playerTurn = false;
        } else {
          playerTurn = true;
        }
        if (easyMode) {
          tutorialShown = false;
        }
        addMessage(playerTurn ? getString(215) : getString(216), 0, 4500, true);
        addMessage(getString(217), 1, 4500, true);
      }
    }
    resumingSavedBoard = false;
    playerMeterFlash = 0;
    opponentMeterFlash = 0;
    textX = 0;
    textY = 0;
    playerStartPoolCap = playerPoolCap;
    opponentStartPoolCap = opponentPoolCap;
    // Only mode 2 lets the speed drop to 0.
    if (playMode == 2) {
      boardIntroProgress = 0;
    } else {
      boardIntroProgress = 1024;
    }
  }
  
  private static final boolean isTutorialMode()
  {
    return playMode == 4;
  }
  
  private static final boolean isTrainingMode()
  {
    return playMode == 3;
  }
  
  private static final String getLevelName()
  {
    // Level names are consecutive strings starting at id 378.
    return getString(378 + openedBoothOpponent);
  }
  
  /**
   * Queues the message for state 78 with no owner.
   */
  private static final void showMessage(int level, int messageId)
  {
    messageOwner = -1;
    pendingMessage = messageId;
    musicOn = true;
    dialogOpen = true;
    switchScreen(65, false);
  }
  
  /**
   * Runs once per flagL: it clears the flag and sets flagK before moving to state 77.
   */
  private static final void checkPending()
  {
    if (flagL)
    {
      nextState = 77;
      flagL = false;
      flagK = true;
      markDirty(true);
    }
  }
  
  // each progress value runs from 0 to 1024 over 250 ms after its start time
  private static final void updateTimers()
  {
    // Shift binds looser than minus, so this is (elapsed - start) * 1024 / 250; at 125 ms after
    // the start it gives 512. A start time in the future makes the value negative, so the start is
    // moved to 250 ms ago and the value pinned to 1024.
    counterG = (gameTimer.getElapsed() - menuOffset << 10) / 250;
    if (counterG < 0)
    {
      menuOffset = (gameTimer.getElapsed() - 250);
      counterG = 1024;
    }
    counterG = clamp(counterG, 0, 1024);
    flashTimer = (gameTimer.getElapsed() - flashStart << 10) / 250;
    if (flashTimer < 0)
    {
      flashStart = (gameTimer.getElapsed() - 250);
      flashTimer = 1024;
    }
    flashTimer = clamp(flashTimer, 0, 1024);
    slideOffset = (gameTimer.getElapsed() - slideStart << 10) / 250;
    if (slideOffset < 0)
    {
      slideStart = (gameTimer.getElapsed() - 250);
      slideOffset = 1024;
    }
    slideOffset = clamp(slideOffset, 0, 1024);
    // Eases slotRingAngle toward slotRingTargetAngle by an eighth of the gap on each call, so from 0
    // toward 512 the first step adds 64.
    slotRingAngle += (slotRingTargetAngle - slotRingAngle >> 3);
  }

    private static void processInput(boolean aimingBlast) {
        int keyFlags;
        int stepX = directionX(keyFlags = getKeyFlags(false));
        int stepY = directionY(keyFlags);
        if (dragging) {
            if (grabbedSprite == -1 && getCellTag(cursorX, cursorY) != -1) {
                // Grabbing the tile under the cursor sets its objectKind to 0, and letting go
                // restores 1. An empty cell grabs nothing.
                grabbedSprite = getCellTag(cursorX, cursorY);
                objectKind[grabbedSprite] = 0;
                if (isScrolling) {
                    cellRevealed[grabbedSprite] = true;
                }
            }
        } else if (grabbedSprite != -1) {
            objectKind[grabbedSprite] = 1;
            if (isScrolling) {
                cellRevealed[grabbedSprite] = true;
            }
            grabbedSprite = -1;
        }
        if (!aimingBlast) {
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
                    if (isTutorialMode()) {
                        markTime();
                    }
                    if (!isTrainingMode()) {
                        setState(3, 0);
                    } else {
                        setState(1, 0);
                    }
                    dragging = false;
                }
                keysHeld = 0L;
                clearKeyStates();
            }
            if (isFireHeld()) {
                dragging = !dragging;
                keysHeld = 0L;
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
                keysHeld = 0L;
                clearKeyStates();
            }
            if (isFireHeld()) {
                // In hold mode, key 8 switches to state 21 instead of toggling drag.
                setState(21, 0);
            }
        }
        // The idle hint runs only in normal play with no grabbed tile, once 10000 ms have passed
        // since turnStartTime, and then on every 30th tick. It picks a random candidate and starts its age
        // at 10 unless an age is already running.
        if (turnStartTime + 10000 < gameTimer.getElapsed() && !aimingBlast && !isTrainingMode() && grabbedSprite == -1
                && candidateCount > 0 && !dragging && tickCount % 30 == 0) {
            int slot = nextRandomBelow(candidateCount);
            int tile;
            if ((tile = getCellTag(candX[slot], candY[slot])) != -1 && objectAge[tile] == 0) {
                objectAge[tile] = 10;
                if (isScrolling) {
                    cellRevealed[tile] = true;
                }
            }
        }
    }

    private static void setState(int state, int delay) {
        previousBoardState = AppTHQsusi.currentState;
        AppTHQsusi.currentState = state;
        // stateReadyTime is the current clock reading plus delay.
        stateReadyTime = gameTimer.getElapsed() + delay;
        // A transition that is already running or suspended is not restarted. Only the target
        // state and stateReadyTime change.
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
            playerTurn = !playerTurn;
        } else if (!isTutorialMode() && !isTrainingMode()) {
            // In normal play, a negative counter forces play to the other side and resets that
            // counter to 0. The two checks run in order, so the second can switch back.
            if (playerTurn && playerTurnsLeft < 0) {
                playerTurnsLeft = 0;
                playerTurn = false;
            }
            if (!playerTurn && opponentTurnsLeft < 0) {
                opponentTurnsLeft = 0;
                playerTurn = true;
            }
        } else {
            playerTurn = true;
        }
        // turnStartTime marks the time of the side change. processInput waits 10000 ms after it before
        // giving a hint.
        turnStartTime = gameTimer.getElapsed();
        if (playerTurn) {
            playerTurnsLeft++;
            setState(8, 100);
            return;
        }
        opponentTurnsLeft++;
        // This evaluates as (512 / requirementCount) % 512; requirementCount is 1 to 3. Example:
        // 2 slots advance slotRingTargetAngle by 256. slotRingTargetAngle itself is not wrapped here.
        slotRingTargetAngle += 512 / requirementCount % 512;
        setState(7, 100);
    }

    private static void checkLevelComplete() {
        // This runs only in normal play, and only once playerPool or opponentPool reaches 0. playerPool
        // is tested first, so it decides boardWon when both are 0.
        if (!isTutorialMode() && !isTrainingMode() && (playerPool <= 0 || opponentPool <= 0)) {
            // boardOver is set below, so the gains are applied at most once while boardOver stays
            // true.
            if (!boardOver) {
                if (playerPool <= 0) {
                    boardWon = false;
                } else {
                    boardWon = true;
                    // The gain grows by 10% per level. Example: baseBonusGain 50 at moneyBonusLevel 3
                    // gives 50 * 130 / 100 = 65.
                    bonusGain = baseBonusGain * (100 + 10 * moneyBonusLevel) / 100;
                    lastGain = basePointsGain * (100 + 10 * currentPowerLevel) / 100;
                    if (playMode == 2) {
                        int card = 0;
                        int foundCard;
                        // This finds the first index whose getRecipeRank value is opponentIndex + 1 and
                        // that is not free, or -1 if there is none.
                        while (true) {
                            if (card >= cardCount) {
                                foundCard = -1;
                                break;
                            }
                            if (getRecipeRank(card) - 1 == opponentIndex && !isFree(card)) {
                                foundCard = card;
                                break;
                            }
                            card++;
                        }
                        wonCardIndex = foundCard;
                        int item = 0;
                        int foundItem;
                        while (true) {
                            if (item >= itemTotal) {
                                foundItem = -1;
                                break;
                            }
                            if (unlockingOpponents[item] - 1 == opponentIndex && !isItemUnlocked(item)) {
                                foundItem = item;
                                break;
                            }
                            item++;
                        }
                        wonItemIndex = foundItem;
                        if (wonCardIndex >= 0) {
                            unlockCard(wonCardIndex, false);
                        }
                        if (wonItemIndex >= 0) {
                            unlockItem(wonItemIndex, false);
                        }
                    }
                    if (moneyEnabled) {
                        playerMoney += bonusGain;
                    }
                    playerPoints += lastGain;
                    // a won card or item is shown on the prize screen (69) back in the room
                    prizeMenuPending = wonCardIndex >= 0 || wonItemIndex >= 0;
                    playerLevelRaised = raisePlayerLevel();
                    resultRevealStep = 0;
                    messageDeadline = gameTimer.getElapsed() + 300;
                    if (!easyMode) {
                        queueAction(3, 0);
                    }
                }
            }
            addMessage(getString(boardWon ? 243 : 244), 0, 3000, true);
            boardOver = true;
            endBoard();
        }
    }

    private static boolean hasNoMoves() {
        generateMoves(true);
        // This returns true only when generateMoves finds no candidate moves.
        if (candidateCount > 0) {
            return false;
        }
        return true;
    }

    private static int countMatchesInLine(int col, int row, int dx, int dy) {
        runCount = 0;
        if (dx != 0) {
            scanRow(row);
            // The row is scanned once, then each column from col to the edge in dx's
            // direction. runCount starts at 0, so the total covers this call only.
            for (int pos = col; dx > 0 ? pos < 7 : pos >= 0; pos += dx > 0 ? 1 : -1) {
                scanColumn(pos);
            }
        }
        if (dy != 0) {
            scanColumn(col);
            for (int pos = row; dy > 0 ? pos < 7 : pos >= 0; pos += dy > 0 ? 1 : -1) {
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
            int messageShown = 0;
            for (int idx = 0; idx < runCount; idx++) {
                // The start and length are captured here because the removal loop below uses them.
                // It does not use px and py, which the spawn loop advances.
                byte startX = runX[idx];
                byte startY = runY[idx];
                byte length = runLength[idx];
                byte kind = runType[idx];
                int damage = 0;
                if (kind > 0 && kind < 8) {
                    addMatches(kind, length);
                }
                if (kind == 5) {
                    int runCellX = runX[idx];
                    int runCellY = runY[idx];
                    byte span = runLength[idx];
                    boolean horizontal = runHorizontal[idx];
                    int hits = 0;
                    for (int step = 0; step < span; step++) {
                        if (getCellType(runCellX, runCellY) == 9) {
                            hits += 4;
                        }
                        if (horizontal) {
                            runCellX++;
                        } else {
                            runCellY++;
                        }
                    }
                    // Each type-9 cell inside a kind-5 run adds 4 to the run length before
                    // scaling. Example: a run of 3 with one type-9 cell and multiplier 2 gives (3
                    // + 4) * 2 = 14.
                    damage = (length + hits) * getScoreMultiplier(playerTurn);
                    if (playerTurn) {
                        opponentPool -= damage;
                        queueAction(2, 18);
                    } else {
                        playerPool -= damage;
                        queueAction(1, 18);
                    }
                    // Both pools are clamped every time, so neither goes below 0 or above its
                    // maximum.
                    playerPool = clamp(playerPool, 0, playerPoolCap);
                    opponentPool = clamp(opponentPool, 0, opponentPoolCap);
                }
                updateLevelCounters(kind, length, true);
                int px = runX[idx];
                int py = runY[idx];
                if (damage > 0) {
                    int middleX = px;
                    int middleY = py;
                    if (runHorizontal[idx]) {
                        // This offsets to the middle cell of the run: length 5 gives +2 and length
                        // 4 gives +1.
                        middleX += runLength[idx] - 1 >> 1;
                    } else {
                        middleY += runLength[idx] - 1 >> 1;
                    }
                    loadVertexPoint(middleX, middleY);
                    spawnMarker(drawX << 12, drawY << 12, damage);
                }
                for (int step = 0; step < runLength[idx]; step++) {
                    int tile;
                    if ((tile = getCellTag(px, py)) != -1) {
                        spawnEffect(kind, objectX[tile], objectY[tile]);
                    }
                    if (runHorizontal[idx]) {
                        px++;
                    } else {
                        py++;
                    }
                }
                // Only the first run of length 4 or more in a call shows a message. Length 4
                // selects kind 0 and longer runs select kind 1.
                if (length > 3 && messageShown == 0) {
                    showMessage(length == 4 ? 0 : 1);
                    messageShown = 1;
                }
                if (runHorizontal[idx]) {
                    for (int step = 0; step < length; step++) {
                        removeTile(startX + step, startY);
                    }
                } else {
                    for (int step = 0; step < length; step++) {
                        removeTile(startX, startY + step);
                    }
                }
                clearedTileCount += length;
            }
            // If there are several runs and none is longer than 3, kind 2 is shown instead.
            if (runCount > 1 && messageShown == 0) {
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
        if (playerTurn) {
            playerTurnsLeft += count;
            return;
        }
        opponentTurnsLeft += count;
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
        AppTHQsusi.panelIconFrame = action;
        AppTHQsusi.nextActionArg = arg;
        if (isScrolling) {
            actionChanged = true;
        }
    }

    private static void updateLevelCounters(int kind, int amount, boolean checkLevelUp) {
        // These counters change only while playerTurn is set. Kind 7 feeds power and kind 6
        // feeds bonus.
        if (playerTurn) {
            if (kind == 7) {
                powerRemaining -= amount;
            }
            if (kind == 6) {
                bonusRemaining -= amount;
            }
            if (checkLevelUp) {
                // When a counter drops below 1, its level rises by one, up to 10, and the
                // overshoot carries into the next threshold. Example: powerRemaining -2 at level 3
                // becomes level 4 with bonusTable[4] - 2 left. Only one level is gained per call.
                // At level 10 the counter stays 0. bonusTable needs entries up through index 9.
                if (powerRemaining < 1) {
                    if ((currentPowerLevel = clamp(currentPowerLevel + 1, 0, 10)) < 10) {
                        powerRemaining = bonusTable[currentPowerLevel] + powerRemaining;
                    } else {
                        powerRemaining = 0;
                    }
                }
                if (bonusRemaining < 1) {
                    if ((moneyBonusLevel = clamp(moneyBonusLevel + 1, 0, 10)) < 10) {
                        bonusRemaining = bonusTable[moneyBonusLevel] + bonusRemaining;
                        return;
                    }
                    bonusRemaining = 0;
                }
            }
        }
    }

    private static int getScoreMultiplier(boolean forPlayer) {
        // For playMode 5 and 0, both factors are reset to 1, and that change stays in the fields.
        if (playMode == 5 || playMode == 0) {
            velocityX = 1;
            opponentMultiplier = 1;
        }
        int mult;
        if (forPlayer) {
            mult = levelStrength(playerLevel) * velocityX;
        } else {
            mult = levelStrength(opponentLevel) * opponentMultiplier;
        }
        return mult;
    }

    private static void endBoard() {
        // roundProgress is reset only in playMode 4.
        if (playMode == 4) {
            roundProgress = 0;
        }
        barLength = 79;
        boardOver = true;
    }

    private static void scanRow(int row) {
        int run = 1;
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

    private static boolean replaceType8Cells() {
        // Every type-8 cell is replaced with a random tile that is never type 8. The result is
        // true if any cell was replaced.
        if (applyCellType((byte) 8, (byte) 127, true, true, 8, true) > 0) {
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

    private static void refillCells(boolean emptyOnly, boolean extra, boolean excludeType9) {
        boolean animateRefill = false;
        boolean drawRefillOverlay = false;
        // With no pending swap direction, emptyOnly refills are animated and draw overlays.
        if (dirX == 0 && dirY == 0) {
            animateRefill = true;
            drawRefillOverlay = true;
        }
        if (excludeType9) {
            // Every cell is replaced with a random tile that is not type 9, without overlay.
            applyCellType((byte) 127, (byte) 127, true, true, 9, false);
            return;
        }
        if (emptyOnly) {
            // Only empty cells are refilled.
            applyCellType((byte) 0, (byte) 127, true, animateRefill, -1, drawRefillOverlay);
            return;
        }
        markCellsSimple((byte) 127, (byte) 127, true, true);
    }

    private static void markCellsSimple(byte srcType, byte dstType, boolean avoidMatches, boolean animate) {
        applyCellType(srcType, dstType, avoidMatches, animate, -1, false);
    }

    private static int applyCellType(byte srcType, byte dstType, boolean avoidMatches, boolean animate, int skipType,
            boolean drawOverlay) {
        int count = 0;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                // With srcType 127 the board is not read, so every cell counts as a match.
                int cellType = srcType == 127 ? 0 : getCellType(col, row);
                if (srcType == 125 && cellType < 5) {
                    cellType = srcType;
                }
                if (srcType == 126 && cellType >= 5) {
                    cellType = srcType;
                }
                // srcType 127 matches every cell, 125 matches types below 5, and 126 matches types
                // 5 and up. Any other value matches only that exact type.
                if (srcType == 127 || cellType == srcType) {
                    // If the cell has a tile, the overlay spawns a piece from it. If not, it
                    // spawns a type-8 piece at the cell's vertex point in fixed point with 12
                    // fraction bits.
                    if (drawOverlay) {
                        int tile;
                        if ((tile = getCellTag(col, row)) != -1) {
                            spawnEffect(getCellType(col, row), objectX[tile], objectY[tile]);
                        } else {
                            loadVertexPoint(col, row);
                            spawnEffect(8, drawX << 12, drawY << 12);
                        }
                    }
                    if (getCellType(col, row) != 0) {
                        removeTile(col, row);
                    }
                    while (true) {
                        byte nextType;
                        if (avoidMatches) {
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
                                // The reroll ends only when all four two-cell checks and both
                                // one-cell pair checks come back false.
                                if (!(isLineOpen(col, row, 2, true) | isColumnOpen(col, row, 2, true)
                                        | isLineOpen(col, row, 2, false)
                                        | isColumnOpen(col, row, 2, false))) {
                                    if ((isLineOpen(col, row, 1, true) && isLineOpen(col, row, 1, false)
                                            ? 1 : 0) == 0) {
                                        if ((isColumnOpen(col, row, 1, true)
                                                && isColumnOpen(col, row, 1, false) ? 1 : 0) == 0) {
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
                        if (!moneyEnabled && nextType == 6) {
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
        // first whose running sum exceeds roll, which is 0..99. Example: weights {30, 30, 40} with roll
        // = 45 give type 2. If the weights sum below 100, a high roll returns 127.
        int roll = nextRandomBelow(100);
        int sum = 0;
        for (int idx = 0; idx < probabilities.length; idx++) {
            sum += probabilities[idx];
            if (roll < sum) {
                return (byte) (idx + 1);
            }
        }
        return 127;
    }

    private static byte randomTileTypeLow() {
        byte tileType;
        // This loops until a type below 5 comes up, so the weights must give some type from 1 to 4
        // a nonzero share.
        while ((tileType = randomTileType()) >= 5) {
        }
        return tileType;
    }

    private static byte randomTileTypeHigh() {
        byte tileType;
        // Any draw of 5 or more is kept, including the fallback 127.
        while ((tileType = randomTileType()) < 5) {
        }
        return tileType;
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
                int col = fwdX != 0 ? 0 : 6;
                while (true) {
                    int curCol = col;
                    if (fwdX != 0 ? curCol >= 7 : curCol < 0) {
                        break;
                    }
                    slideCell(curCol, curRow, dx, dy);
                    col = curCol + (fwdX != 0 ? 1 : -1);
                }
                row = curRow + (fwdY != 0 ? 1 : -1);
            }
        }
    }

    private static void shiftRow(int row, int step) {
        int forward;
        int idx = (forward = step >= 0 ? 1 : 0) != 0 ? 0 : 6;
        while (true) {
            int cur = idx;
            if (forward != 0 ? cur >= 7 : cur < 0) {
                return;
            }
            slideCell(cur, row, step, 0);
            idx = cur + (forward != 0 ? 1 : -1);
        }
    }

    private static void shiftColumn(int col, int step) {
        int forward;
        int idx = (forward = step >= 0 ? 1 : 0) != 0 ? 0 : 6;
        while (true) {
            int cur = idx;
            if (forward != 0 ? cur >= 7 : cur < 0) {
                return;
            }
            slideCell(col, cur, 0, step);
            idx = cur + (forward != 0 ? 1 : -1);
        }
    }

    private static void slideCell(int col, int row, int dx, int dy) {
        if (getCellType(col, row) == 0) {
            int found = 0;
            int x = col;
            int y = row;
            int nextType;
            do {
                x += dx;
                y += dy;
                // Stepping off the board sets nextType to 127, which ends the search with nothing
                // found.
                if ((x >= 0 && y >= 0 && x < 7 && y < 7 ? 1 : 0) != 0) {
                    if ((nextType = getCellType(x, y)) != 0) {
                        found = 1;
                    }
                } else {
                    nextType = 127;
                }
            } while (nextType == 0);
            if (found != 0) {
                int emptyValue = getCell(col, row);
                // Whole cell values are swapped, so the tag moves with the type.
                setCell(getCell(x, y), col, row);
                setCell(emptyValue, x, y);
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
        if ((tile = getCellTag(col, row)) != -1) {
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

	private static int highByte(int value) {
		// Bits 8 to 15 are sign-extended, so 0x1280 gives 18 and 0xFF00 gives -1.
		return (byte)(value >> 8);
	}
	
	private static int getCellTag(int col, int row) {
		// grid is read in rows of 7 entries, one row per table, with the same sign extension as
		// highByte.
		return (byte)(grid[row*7 + col] >> 8);
	}

	private static int setBit(int bits, int bit, boolean isSet) {
		if (isSet) bits |= (1<<bit); else bits &= (~(1<<bit));
		return bits;
	}

	private static boolean getBoolean(int bits, int bit) {
		// The unsigned shift lets bit 31 read correctly.
		if (((bits>>>bit)&1) == 1) return true;
		return false;
	}

	private static boolean isLineOpen(int col, int row, int minCount, boolean leftward) {

		int thisPiece = getCellType(col, row);

        int step;
        int otherCol;
        for(step = 0;  step < minCount; step++) {

            // This checks minCount cells from col toward lower indices when leftward is true,
            // higher otherwise. Leaving the 7-wide grid fails, and a minCount of 0 is always open.
            otherCol = col + (leftward ? -1 : 1) * (step + 1);

            if (otherCol < 0 || otherCol >= 7) {
                return false;
            }

            int otherPiece = getCellType(otherCol, row);
            if (!isSameOrCompatible(otherPiece, thisPiece)) {
                return false;
            }
        }
        return true;
	}

	private static boolean isColumnOpen(int col, int row, int minCount, boolean upward) {

        int checkedPiece = getCellType(col, row);
        int step;
        int otherRow;

        for(step = 0;  step < minCount; step++) {

            otherRow = row + (upward ? -1 : 1) * (step + 1);

            if (otherRow < 0 || otherRow >= 7) {
                return false;
            }

            int otherPiece = getCellType(col, otherRow);
            if (!isSameOrCompatible(otherPiece, checkedPiece)) {
                return false;
            }
        }
        return true;
	}
	
	   private static boolean isSameOrCompatible(int p1, int p2)
	    {
	        // Empty cell 0 matches nothing. Types 5 and 9 match each other, and type 8 matches
	        // nothing, not even itself.
	        if(p1 == 0 || p2 == 0)
	            return false;
	        if(p1 == 5 && p2 == 9 || p2 == 5 && p1 == 9)
	            return true;
	        if(p1 == 8 && p2 == 8)
	            return false;
	        if(p1 == p2)
	            return true;
	        else
	            return false;
	    }

	private static byte remapTile(int type) {
		// Type 9 is stored as 5, consistent with the two matching in isSameOrCompatible.
		if (type == 9) return 5;
		return (byte)type;
	}

	    private static void setState2(int stateId, int arg) {
	    	focusRow = -1;
	    	lastValue = arg;
	    	stepDelay = 78;
	    }
	    
	   
	    private static void handleAction(int actionNo) {
	    	
	    	 switch(actionNo)
	    	 {
	    	 case 1:
	    		 showExtra = true;
	    		 unlockCard(findByNameId(120), true);
	    		 unlockCard(findByNameId(121), true);
	    		 break;

	    	 case 2:
	    		 isAnimating = true;
	    		 moneyEnabled = true;
	    		 break;

	    	 case 3:
	    		 unlockItem(0, true);
	    		 unlockItem(1, true);
	    		 break;
	    		 
	    	 case 5:
	    		 unlockCard(findByNameId(130), true);
	    		 break;

	    	 case 4:
	    		 unlockCard(findByNameId(140), true);
	    		 break;

	    	 default:
	    		 break;
	    	 }

	    }

	private static void scheduleEvent(int event, int sleepTime)
	   {
	    scheduledEvent = event;
	    // The deadline is stored as an absolute time on timer.
	    scheduledTime = gameTimer.getElapsed() + sleepTime;
	    eventScheduled = true;
	   }
	   
	    private static void setRoomLocation(int location) {
	    	if (location != roomLocation) {
	    		roomLocation = location;
	    	}
	    }
	   
	    // Animation:
	    private static void startAnimation(int animation, boolean loop) {
	    	animId = animation;
	    	frame = 0;
	    	loopAnim = loop;
	    	animPlaying = true;
	    	frameTTL = 0;
	    }
	    
	    private static void advanceAnimation() {
	    	byte data[];
	    	int length;
	    	int ticksPerFrame = 1;
	    	// animId must be 0 to 12, because any other value leaves data null before it is
	    	// indexed. Case 5 keeps ticksPerFrame 1, and case 12 reuses runFrames with 3 ticks per frame.
	    	switch (animId) {
	    	case 0: 
	    		data = idleFrames;
	    		length = idleFrames.length;
	    		ticksPerFrame = 8;
	    		break;
	    	case 1:
	    		data = walkFrames;
	    		length = walkFrames.length;
	    		ticksPerFrame = 2;
	    		break;
	    	case 2:
	    		data = pickFrames;
	    		length = pickFrames.length;
	    		ticksPerFrame = 4;
	    		break;
	    	case 3:
	    		data = turnLeftFrames;
	    		length = turnLeftFrames.length;
	    		ticksPerFrame = 3;
	    		break;
	    	
	    	case 4:
	    		data = dropFrames;
	    		length = dropFrames.length;
	    		ticksPerFrame = 3;
	    		break;
	    	
	    	case 5:
	    		data = serveFrames;
	    		length = serveFrames.length;
	    		break;
	    		
	    	case 6:
	    		data = failFrames;
	    		length = failFrames.length;
	    		ticksPerFrame = 3;
	    		break;
	    		
	    	case 7:
	    		data = runFrames;
	    		length = runFrames.length;
	    		ticksPerFrame = 2;
	    		break;
	    	
	    	case 8:
	    		data = turnRightFrames;
	    		length = turnRightFrames.length;
	    		ticksPerFrame = 2;
	    		break;
	    		
	    	case 9:
	    		data = cheerFrames;
	    		length = cheerFrames.length;
	    		ticksPerFrame = 5;
	    		break;
	    		
	    	case 10:
	    		data = celebrateFrames;
	    		length = celebrateFrames.length;
	    		ticksPerFrame = 7;
	    		break;
	    		
	    	case 11:
	    		data = blinkFrames;
	    		length = blinkFrames.length;
	    		ticksPerFrame = 3;
	    		break;

	    	case 12:
	    		data = runFrames;
	    		length = runFrames.length;
	    		ticksPerFrame = 3;
	    		break;

	    	default:
	    		data = null;
	    		length = 0;
	    		break;
	    	}
	    	
	    	// A larger ticksPerFrame is slower. frameTTL starts at 0,
	    	// so frame 0 is shown for one call only. After that, each frame lasts ticksPerFrame calls.
	    	frameTTL--;
	    	currentFrame = data[frame];
	    	if (frameTTL<=0) {
	    		frame++;
	    		if (frame>= length) {
	    			// A non-looping animation stays on its last index and clears animPlaying.
	    			// updateView then falls back to the idle loop unless animId is 6.
	    			if (loopAnim) frame = 0; else { frame--; animPlaying = false; }
	    		}
	    		frameTTL = ticksPerFrame;
	    	}
	    }
	    
	    // Positions are 20.12 fixed point.
	    private static void updateView() {
	   	 	if (!animPlaying && animId != 6) startAnimation(0, true);
	   	 	if (animId == 1) startAnimation(0, true);

	   	 	if (nearObject != -1) {
	            int nearObjectX = spriteX[nearObject];
	   	 		targetX = nearObjectX - (88 << 12);
	   	 		switch (currentScreen) {
	   	 		case 10:
	    	        nearSpriteX = nearSpriteTargetX = -(176 << 12);
	    	        break;
	   	 		case 11: 
	   	 			if (currentScreen == 11) {
	   	 				// settleTime is five sixths of the total time, so a total of 6000 gives 5000.
	   	 				// nearSpriteTargetY climbs back 208 pixels per 1000 elapsed units still left before
	   	 				// settleTime.
	   	 				int settleTime = getTotalTime() - getTotalTime()/6;
	   	 				if (getElapsed()<settleTime) {
	       	 				 // During the first half, targetY falls linearly to 32 pixels. With a
	       	 				 // total of 6000 and elapsed 0, it is 32 + 208 * 3 = 656 pixels.
	       	 				 if (getElapsed()<getTotalTime()>>1) targetY = (32 + 208*((getTotalTime()>>1) - getElapsed()) / 1000) << 12;
	       	 				 int delta = 208 * (settleTime - getElapsed()) / 1000;
	       	 				 nearSpriteTargetY = restY - (delta << 12);
	       	 				 if (animId == 6) startAnimation(11, true);
	   	 				}
	   	 				else {
	   	 					nearSpriteTargetY = restY;
	   	 				}
	   	 				objRotX += 32;
	   	 				elevatorState++;
	   	 		        nearSpriteX = nearSpriteTargetX = -(176 << 12);
	   	 			}
	   	 			break;
	   	 		case 23:
	   	 			nearSpriteTargetX = nearSpriteX = 352 << 12;
	   	 			if (isNearTarget()) {
	   	 				stepDelay = 69;
	   	 			}
	       	        break;
	   	 		case 25:
	   	 			targetY = 32 << 12;
	   	 			nearSpriteTargetY = 32 << 12;
	   	 			if (isNearTarget()) nearSpriteTargetX = 88 << 12; 
	       	        break;
	   	 		default:
	   	 			elevatorState = 0;
	    	        targetY = 0;
	    	        nearSpriteTargetY = restY;
	    	        nearSpriteTargetX = -(176 << 12);
	    	        break;
	   	 		}
	   	 	}
	   	 	
	   	 	advanceAnimation();
	   	 	smoothCamera(currentScreen == 17 || currentScreen == 13);
	   }
	    
	    private static boolean isNearTarget() {
	   	 	// 16384 is 4 pixels in 20.12, and both axes must be within it.
	   	 	if (abs(velocityX-targetX) <= 16384 && abs(cameraOffsetY-targetY) <= 16384) return true;
	   	 	return false;
	   	}
	    
	    private static void scanForCollision() {
            canLeave = true;
            nearSpriteId = -1;
            nearObject = -1;
            nearBooth = -1;
        	for (int sprite = 0; sprite < 75; sprite++) {
        		if (cellTypes[sprite] != -1) {
        			switch (cellTypes[sprite]) {
        			case 5:
        				if (spriteX[playerIndex] < spriteX[sprite]) {
                            spriteFacing[sprite] = -1;
                        } else {
                            spriteFacing[sprite] = 1;
                        }
        				int booth = spriteBoothIndex[sprite];
        				// canLeave turns false if any type-5 object's key is missing, whether or
        				// not the player overlaps that object.
        				if(boothUnlocked[booth] == false) {
   					        canLeave = false;
        				}
        				int playerSpriteX = spriteX[playerIndex];
        				int playerLeft = (playerSpriteX >> 12) - 30;
        				// Example: player at x 100 and object at x 150 give playerLeft 70 and
        				// objectLeft 129. Since 131 > 129 and 70 < 171, the boxes overlap.
        				int objectLeft = (spriteX[sprite] >> 12) - 21;
        				// Player box is 61 wide, object box 42 wide.
        				if (roomLocation != 4 && playerLeft + 61 > objectLeft && playerLeft < objectLeft + 42) {
        					boolean unlocked = boothUnlocked[booth];
        					nearSpriteId = cellScores[sprite];
        					nearObject = sprite;
        					nearBooth = booth;
	        				if (!unlocked) {
	        					setRoomLocation(1);
	        					// This break leaves only the switch, not the loop. A later
	        					// overlapping object in index order overwrites nearObject,
	        					// nearSpriteId, nearBooth and the mode, so the last match wins.
	        					break;
	        				}
	        				setRoomLocation(2);
        				}
        				break;
        			default:
        				break;
        			}
                }
            }
    }
	    
	    // The camera eases toward its targets.
	    private static void smoothCamera(boolean fast) {
	   	 	currPos = spriteX[playerIndex] >> 12;
	    	 int playerSpriteX = spriteX[playerIndex];
	    	 if (ksIsPressed) {
	    		 targetX = playerSpriteX - (154 << 12);
	    	 } 
	    	 else if (fast) {
	    		 targetX = playerSpriteX - (88 << 12);
	    	 }
	    	 // The camera's left edge stays between 0 and totalWidth - 176 pixels, so the view
	    	 // never passes either end of the level.
	    	 targetX = clamp(targetX, 0, (totalWidth - 176) << 12);
	    	 
	   	 	// The shift binds looser than the subtraction, so each call closes a quarter of the
	   	 	// remaining gap. A 400-pixel gap moves 100 pixels. velocityX holds the camera's left
	   	 	// edge, not a speed.
	   	 	velocityX += targetX - velocityX >> 2;
	   	 	cameraOffsetY += targetY - cameraOffsetY >> 2;
	   	 	nearSpriteY += nearSpriteTargetY - nearSpriteY >> 2;
	   	 	
	   	 	// This eases by a third per call. drawScene shows the nearby-object icon only while
	   	 	// the two values are more than 4 pixels (16384) apart, except on screen 25.
	   	 	nearSpriteX += (nearSpriteTargetX - nearSpriteX) / 3;
		}
 
	    
	 	private static void walkTo(int destinationX) {
			startAnimation(7, true);
	 		walkTargetX = destinationX << 12;
		}
		
		private static boolean moveToward() {
	 		// The += runs before the comparison. A step of 10920 is about 2.67 pixels, and any
	 		// overshoot is clamped to the target. Movement is rightward only.
	 		if ((spriteX[playerIndex] += 10920) >= walkTargetX) {
	 			spriteX[playerIndex] = walkTargetX;
	 			return true;
	 		}
	 		return false;
		}
	 	
	 	private static void startSlide(boolean up) {
	 		startAnimation(8, false);
	 		slideGroundY = (up ? groundY : startPosition) << 12;
	 		// (16 << 12) / 3 = 21845, about 5.33 pixels per call sideways. The upward start speed
	 		// is 8 pixels, doubled when not going up.
	 		slideVx = (16 << 12) / 3;
	 		slideVy = - (8 << 12);
	 		if (!up) slideVy <<= 1;
	 		
	 		slideMode = 1;
	 		slidePhase = up ? 0 : 99;
	 		slideTimer = dsValue;
	 	}
	 	
	 	// Phases: 0 and 99 fly to the landing line, 1 slides on after landing.
	 	private static boolean updateSlide() {
	 		// Nothing moves until dsValue has advanced more than 4 past the value saved in
	 		// startSlide.
	 		if (dsValue-slideTimer > 4) {
	 			if (slidePhase == 0 || slidePhase == 99) {
	 				spriteX[playerIndex] += slideVx;
	     			spriteY[playerIndex] += slideVy; 
	     			
	     			if (slideVy > 0) {
	     				int landingOffset = 0;
	     				if (slidePhase == 0) landingOffset = 39 << 12;
	     				// Phase 0 lands 39 pixels below slideGroundY, and phase 99 lands on slideGroundY and ends
	     				// the slide at once.
	     				if(spriteY[playerIndex] > (slideGroundY + landingOffset)) {
	     					spriteY[playerIndex] = (slideGroundY + landingOffset);
	     					if (slidePhase != 0) return true;
	     					slideVy /= 5;
	     					startAnimation(12, true); 
	     					spawnEffect(0, spriteX[playerIndex], spriteY[playerIndex]);
	     					spawnMarker(spriteX[playerIndex], spriteY[playerIndex], 0);
	    					// Setting phase 1 here lets the block below run in this same call,
	    					// after this block's gravity step has also been applied.
	    					slidePhase = 1;
	     				}
	     			} 
        			
	     			// Gravity is 16 << 12 >> 3 = 8192, which is 2 pixels per call added to the
	     			// vertical speed.
	     			slideVy += 16 << 12 >> 3;
	 			}
	 			if (slidePhase == 1) {
	 				slideVx = fixedMultiply(slideVx, 3696);
	 				spriteY[playerIndex] += slideVy; 
	     			spriteX[playerIndex] += slideVx;
	 				if (slideVy < 0 && spriteY[playerIndex] < slideGroundY) {
	     				spriteY[playerIndex] = slideGroundY;
	     				return true;
	 				}
	 				// After landing, the vertical speed drops by 1 pixel per call, so the player
	 				// rises back toward slideGroundY. The slide ends once moving up past it.
	 				slideVy -= 16 << 12 >> 4;
	 			}
	 		}
	 		return false;
	 	}
	 	
	    private static void addLoaded(int value) {
	        loadedSprites[loadedCount] = value;
	        loadedCount++;
	    }
	     
	    private static void encodeByte(byte arr[], int index, byte val) {
	    	if (val > 0) {
	    		int keyIndex = 0;
	    		int found;
	    		while (true) {
	    			if (keyIndex >= metaObjectCount) {
	    				found = -1;
	    				break;
	    			}
	    			if (metaObjectKeys[keyIndex] == val) {
	    				found = keyIndex;
	    				break;
	    			}
	    			keyIndex++;
	    		}
	    		byte pos;
	    		if ((pos = (byte)found) != -1) {
		    		arr[index] = pos;
		    		
		    		int spriteId = metaObjectValues[pos];
		    		
		    		// Each metaObjectValues entry is added to loadedSprites at most once.
		    		for (int i = 0; i < loadedCount; i++) {
		                if (loadedSprites[i] == spriteId) {
		                    return;
		                }
		            }
		            loadedSprites[loadedCount] = spriteId;
		            loadedCount++;
	    		}
	    		return;
	    	}
	    	// A non-positive value stores the empty marker. A positive value not found in the keys
	    	// leaves arr untouched.
	    	arr[index] = -1;
	    }

	    private static void scheduleTimedEvent(int event, int delay) {
	    	timedEvent = event;
	    	timedEventTime = gameTimer.getElapsed() + delay;
	    	timedEventPending = true;
	    }

	    private static void scheduleAmbient() {
	    	ambientType = 1 + random(4);
	    	ambientTime = gameTimer.getElapsed() + random(5000);
	    	ambientScheduled = true;
	    	ambientActive = false;
	    }

	    private static void drawScene() {
	    	Graphics graphics = screenGraphics;
	    	int centerX = (velocityX >> 12) + 88;
	    	int halfMargin = sideMarginWidth >> 1;
	    	int margin = sideMarginWidth;
	    	int fade;
	    	// Fade near the left and right ends of the level.
	    	if (centerX < margin) {
	    		// Fade runs from 0 to 1024. It is 1024 at or left of half the margin and 0 at the
	    		// margin. With margin 100, centerX 75 gives 1024 - 512 = 512. This needs
	    		// sideMarginWidth of at least 2 to avoid dividing by zero.
	    		fade = 1024 - clamp((centerX - halfMargin << 10) / (margin - halfMargin), 0, 1024);
	    	} else {
	    		int rightStart = totalWidth - sideMarginWidth;
	    		int rightEnd = totalWidth - (sideMarginWidth >> 1);
	    		if (centerX > rightStart) {
	    			fade = clamp((centerX - rightStart << 10) / (rightEnd - rightStart), 0, 1024);
	    		} else {
	    			// -1 means the view is outside both fade bands.
	    			fade = -1;
	    		}
	    	}
	    	edgeFade = fade;
	    	frameCount++;
	    	// The back buffer is redrawn at most every other frame.
	    	if (useBackBuffer && frameCount % 2 == 0) {
	    		backBufferDirty = true;
	    	}
	    	boolean lift = currentScreen == 11;
	    	boolean doorScene = currentScreen == 12;
	    	boolean titleOnly = false;
	    	if (lift) {
	    		int introTime = getIntroTime();
	    		int colorA = titleBackdropColor;
	    		int colorB = titleRayColor;
	    		// Between 200 and 400 intro units the normal scene is drawn. Otherwise only the
	    		// title rays are drawn, and the method returns early.
	    		if (introTime > 200 && introTime < 400) {
	    			titleOnly = false;
	    		} else {
	    			if (introTime < 1024) {
	    				// 16777215 is white. Both colors start white and reach their own values by
	    				// intro time 1024 and elapsed 2048, where the blend amount reaches 256.
	    				colorA = blendColor(16777215, colorA, introTime >> 2);
	    				colorB = blendColor(16777215, colorB, introTime >> 2);
	    			}
	    			if (getElapsed() < 2048) {
	    				colorA = blendColor(16777215, colorA, getElapsed() >> 3);
	    				colorB = blendColor(16777215, colorB, getElapsed() >> 3);
	    			}
	    			fillWithColor(colorA);
	    			graphics.setColor(colorB);
	    			if (introMode == 1 && !isPaused()) {
	    				titleAngle += 512;
	    			}
	    			drawRings(graphics, 88, 121, sqrt(22385) + 10, titleAngle, 20);
	    			titleOnly = true;
	    		}
	    	}
	    	viewOffsetY = cameraOffsetY >> 12;
	    	if (titleOnly) {
	    		drawSpriteLayer((byte) 1);
	    		refreshArea(graphics, 0, 0, 176, 208);
	    		return;
	    	}
	    	boolean inZone = false;
	    	// The zone counts as visible 70 pixels past its right end.
	    	if ((velocityX >> 12) + 176 > roomLeft && velocityX >> 12 < roomLeft + boothsWidth + 70) {
	    		inZone = true;
	    	}
	    	if (useBackBuffer) {
	    		if (backBufferDirty) {
	    			drawScene(backBufferGraphics);
	    		}
	    		backBufferDirty = false;
	    	} else {
	    		drawScene(graphics);
	    	}
	    	SceneRenderer.drawSky(graphics);
	    	int parallaxBack = getLayerX(2);
	    	int rowY = 107 + viewOffsetY;
	    	// Each row needs at least two entries, because the spacing divides by count - 1.
	    	int stepBack = rowWidthBack / (backRowCount - 1);
	    	int xBack = sideMarginWidth - parallaxBack;
	    	for (int n = 0; n < backRowCount; n++) {
	    		byte item;
	    		// -1 marks an empty slot, as written by encodeByte for non-positive values.
	    		if ((item = backRow[n]) != -1) {
	    			drawSprite(graphics, metaObjectValues[item], xBack, rowY, 0);
	    		}
	    		xBack += stepBack;
	    	}
	    	drawSpriteLayer((byte) 2);
	    	pushPacked(11534544L, 0, viewOffsetY);
	    	int parallaxFront = getLayerX(3);
	    	int stepFront = rowWidthFront / (frontRowCount - 1);
	    	int xFront = sideMarginWidth - parallaxFront;
	    	for (int n = 0; n < frontRowCount; n++) {
	    		byte item;
	    		if ((item = frontRow[n]) != -1) {
	    			drawSprite(graphics, metaObjectValues[item], xFront, 126, 0);
	    		}
	    		xFront += stepFront;
	    	}
	    	popState();
	    	if (doorScene) {
	    		SceneRenderer.drawStatusPanel(graphics, 176, 208);
	    	}
	    	if (inZone) {
	    		drawTrack(graphics, 1);
	    		drawTrack(graphics, 0);
	    	} else {
	    		int offsetX = -getLayerX(0) - 4;
	    		int depth = 8 - viewOffsetY;
	    		int doorY = groundY - depth - 57;
	    		saveClip(graphics);
	    		setClipRect(graphics, 0, 0, 176, groundY - depth - 12);
	    		drawSprite(graphics, 58, offsetX + entryX, doorY, 0);
	    		drawSprite(graphics, 58, offsetX + totalWidth - entryX + doorOffsetX, doorY + doorOffsetY, 0);
	    		restoreClip(graphics);
	    		if (currentScreen == 12) {
	    			if (doorOffsetY < -43 && doorY + doorOffsetY > 0 && frameCount % 5 == 0) {
	    				randomCounter = frameCount + 23063;
	    				int particleX = totalWidth - entryX + doorOffsetX + (nextRandomBelow(106) - 53);
	    				int particleY = doorY + doorOffsetY + nextRandomBelow(43) + 86;
	    				addEntry((byte) 70, particleX << 12, particleY << 12, 0, 0, 0, 0, (byte) 0);
	    			}
	    		} else {
	    			drawSprite(graphics, 59, offsetX + entryX, doorY, 0);
	    			drawSprite(graphics, 59, offsetX + totalWidth - entryX + doorOffsetX, doorY, 0);
	    		}
	    		drawSpriteLayer((byte) 1);
	    	}
	    	if (inZone) {
	    		drawTrack(graphics, 2);
	    	}
	    	drawSpriteLayer((byte) 0);
	    	if (nearSpriteId != -1 && (abs(nearSpriteX - nearSpriteTargetX) > 16384 || currentScreen == 25)) {
	    		drawSprite(graphics, nearSpriteId, nearSpriteX >> 12, (nearSpriteY >> 12) + 16);
	    	}
	    	drawClaw();
	    	if (currentScreen != 18) {
	    		drawEffects();
	    	}
	    	drawMessages();
	    	drawSoftKeyLabels(graphics, -1);
	    }

	    static final void drawSpinner(Graphics graphics, int x, int y, int radius, boolean reverse) {
	    	// The angle repeats every 4096 clock units.
	    	drawRing(graphics, x, y, radius, (gameTimer.getElapsed() >> 3) % 512, 8, true, !reverse);
	    }

	    // Draws shrinking discs that blend from outerColor toward innerColor; returns the last color.
	    static final int drawGlow(Graphics graphics, int x, int y, int size, int step, int innerColor, int outerColor, int amount) {
	    	// Discs shrink by step from size while larger than step, and each is centered on x, y.
	    	// With size 40, step 10 and amount 256, the blend amounts are 0, 64 and 128. If size
	    	// is at most step, nothing is drawn and 0 is returned.
	    	int color = 0;
	    	for (int current = size; current > step; current -= step) {
	    		color = blendColor(outerColor, innerColor, (size - current) * amount / size);
	    		graphics.setColor(color);
	    		fillCircle(graphics, x - (current >> 1), y - (current >> 1), current, current);
	    	}
	    	return color;
	    }

	    private static void paintActiveWidget() {
	    	Screen widget;
	    	(widget = getActivePanel()).forceRepaint = true;
	    	widget.paint(screenGraphics);
	    }

	    // Integer hash of a lattice point, used by noise().
	    private static int scramble(int value) {
	    	// The mask keeps the hash non-negative. The addition happens before the mask.
	    	return (value ^ 0xdeece66d) * -554899859 + 11 & 0x7fffffff;
	    }

	    // Smoothly interpolated value noise.
	    static final int noise(int value, int shift, int scale) {
	    	// scale must be 0 to 8 so that the fraction shift of 8 - scale stays non-negative.
	    	// With scale 4, value 37 gives cell 2 and fraction 5 << 4 = 80.
	    	int left = (scramble(value >> scale) & 0xff) >> shift;
	    	int right = (scramble((value >> scale) + 1) & 0xff) >> shift;
	    	int fraction = (value & (1 << scale) - 1) << 8 - scale;
	    	return right + ((cos(fraction, 65536) + 65535) * (left - right) >> 17);
	    }

	    private static void drawBackground(Graphics graphics, int darkness, int skyTop, int skyBottom, boolean flat) {
	    	if (flat) {
	    		// This resets the shared viewOffsetY that other drawing code reads, not just this
	    		// call's copy.
	    		viewOffsetY = 0;
	    	}
	    	if (viewOffsetY > 0) {
	    		int topColor = edgeFade > 512 ? 0 : blendColor(skyColor, 0, 32);
	    		drawGradientBar(graphics, topColor, skyTop, 0, viewOffsetY - 32, 176, 32, rowHeight);
	    		if (viewOffsetY > 32) {
	    			graphics.setColor(topColor);
	    			fillRectSafe(graphics, 0, 0, 176, viewOffsetY - 32);
	    		}
	    	}
	    	pushStateAt(0, viewOffsetY, screenWidth, screenHeight);
	    	// The sky fills rows 0 to 107 and the ground fills 107 to 208, matching the horizon
	    	// row used by drawScene.
	    	drawGradientBar(graphics, skyTop, skyBottom, 0, 0, 176, 107, rowHeight);
	    	int groundTop = 7257539;
	    	int groundBottom = 5014935;
	    	if (darkness > 0) {
	    		groundTop = blendColor(7257539, 5146250, darkness >> 2);
	    		groundBottom = blendColor(5014935, 3431014, darkness >> 2);
	    	}
	    	drawGradientBar(graphics, groundTop, groundBottom, 0, 107, 176, 101, rowHeight);
	    	popState();
	    }

    /**
     * Draws the background rows of layer 4, 5 or 6, each in its own column band and scrolled by
     * that layer's camera offset. Other kinds draw with an empty range and no column offset.
     */
    private static void drawRows(Graphics graphics, int kind) {
        int scroll = -getScreenCoord(kind);
        int xOff = 0;
        int edge = 0;
        int baseFrame = 0;
        int frameLimit = 0;

        switch (kind) {
            case 4:
                edge = leftEdge;
                baseFrame = 0;
                frameLimit = 2;
                break;
            case 5:
                edge = midEdge;
                xOff = 0 + columnWidth;
                baseFrame = 3;
                frameLimit = 5;
                break;
            case 6:
                edge = minScroll;
                xOff = 0 + (columnWidth << 1);
                baseFrame = 6;
                frameLimit = 8;
                break;
        }

        randomCounter = kind * 216;

        for (int part = 0; part < 3; ++part) {
            int step = (edge / 3) * (part + 1);
            int rnd = nextRandomBelow(columnWidth);
            // Three rows per layer, at a third, two thirds and all of the layer's edge.
            int rowY = screenBase + step + scroll;
            int x = rnd + xOff + 5;

            // Each frame is baseFrame plus a random step, drawn again every time this is called.
            int frameBefore = baseFrame + nextRandomBelow(frameLimit - baseFrame);
            int frameAfter = baseFrame + nextRandomBelow(frameLimit - baseFrame);
            
			// The row position goes in as the x argument and the random column offset as y. Each
			// row draws one sprite 79 pixels before it and one 79 pixels after it, whose frame is
			// 9 higher.
			drawSprite2(graphics, 50, rowY - 79, x, frameBefore);
            drawSprite2(graphics, 50, rowY + 79, x, frameAfter + 9);
        }

    }

	/**
	 * Draws one track of the level: track 1 draws trackOneRow under its row sprites, tracks 0 and 2 draw
	 * trackZeroRow or trackTwoRow over theirs, and track 0 also draws the column sprite 49 beneath.
	 */
	private static void drawTrack(Graphics graphics, int track) {
        int startX;
        // Columns are trackColumnSpacing apart, starting half a column in from originX and moved by the
        // layer 0 camera.
        int x = startX = originX + ((trackColumnSpacing >> 1) - 1) - getScreenCoord(0);
        int rowY = 151 + baseX;
        int iconId = -1;
        int offset = 0;
        
		switch (track) {
            case 0:
                offset = frameX - 4;
                iconId = 48;
                break;
            case 1:
                offset = frameX - 8;
                iconId = trackOneSprite;
                break;
            case 2:
                offset = frameX;
                iconId = bottomFrame;
        }

        if (track == 1) {
            for (int col = 0; col < gridLength; ++col) {
                byte tile;
                if ((tile = trackOneRow[col]) != -1) {
                    drawSprite2(graphics, metaObjectValues[tile], x, rowY + offset, 0);
                }

                x += trackColumnSpacing;
            }
        }

        if (track == 0 && iconId != -1) {
            randomCounter = iconId << 8;
            int count = 0;
            // The loop stops past 193 and skips columns at or left of -18, so only columns near
            // the 176 pixel screen are drawn. count still rises for skipped columns, so the first
            // and last column are found by index.
            for (int columnX = startX; columnX < 193 && count < gridLength; columnX += trackColumnSpacing, ++count) {
                int rnd = nextRandomBelow(4096) >> 10;
                if (columnX > -18) {
                    // The first and last columns use frames 0 and 1; inner columns use frame 2
                    // plus a random step.
                    if (count == 0) {
                        drawColumn(graphics, 49, columnX, rowY + 21, 0, 70);
                    } else if (count == gridLength - 1) {
                        drawColumn(graphics, 49, columnX, rowY + 21, 1, 70);
                    } else {
                        drawColumn(graphics, 49, columnX, rowY + 21, rnd + 2, 70);
                    }
                }
            }
        }

        if (iconId != -1) {
            randomCounter = iconId << 8;
            int count = 0;

            for (int columnX = startX; columnX < 193 && count < gridLength; columnX += trackColumnSpacing, ++count) {
                int rnd = (nextRandomBelow(4096) >> 10);
                if (columnX > -18) {
                    if (count == 0) {
                        drawSprite(graphics, iconId, columnX, rowY, 0);
                        if (track == 2 && moneyEnabled) {
                            drawSprite(graphics, 60, columnX + 4, rowY + offset);
                        }
                    } else if (count == gridLength - 1) {
                        drawSprite(graphics, iconId, columnX, rowY, 1);
                    } else {
                        drawSprite(graphics, iconId, columnX, rowY, rnd + 2);
                    }
                }
            }
        }

        if (track == 1) {
            drawSprite2(graphics, 61, startX + boardPixels + (trackColumnSpacing >> 3), rowY, 0);
        }

        if (track == 0 || track == 2) {
            if (track == 2) {
                // drawSpriteLayer runs before trackTwoRow is read for drawing.
                drawSpriteLayer((byte) 1);
            }

            int pos = startX;
            
			for (int col = 0; col < gridLength; ++col) {
                byte tile = -1;
                switch (track) {
                    case 0:
                        tile = trackZeroRow[col];
                        break;
                    case 2:
                        tile = trackTwoRow[col];
                        break;
                }

                if (tile != -1) {
                    drawSprite2(graphics, metaObjectValues[tile], pos, rowY + offset, 0);
                }

                pos += trackColumnSpacing;
            }
        }
    }

    /**
     * Returns false when sprite is -1 or lies fully off screen to the left or right, and true once
     * it has been drawn.
     */
    static final boolean drawSprite2(Graphics graphics, int sprite, int x, int y, int frame) {
        if (sprite == -1) {
            return false;
        } else {
            int width = getSpriteWidth(sprite);
			// draw only when the sprite, half its width to either side, overlaps the 176 pixel wide screen
            if (x + (width >> 1) > 0 && x - (width >> 1) < 176) {
                int count;
                if (sprite == 89 || sprite == 152 || sprite == 82 || sprite == 103 || sprite == 104 || sprite == 105 || sprite == 95 || sprite == 144 || sprite == 145 || sprite == 164 || sprite == 165 || sprite == 166 || sprite == 167) {
                    y = 0;
                }

                // Sprite 143 is repeated upward every 92 pixels until it passes the top. Example:
                // y = 200 gives 3 copies, at 200, 108 and 16.
                if (sprite == 143) {
                    count = y / 92 + 1;

                    for (int k = 0; k < count; ++k) {
                        drawSprite(graphics, sprite, x, y, frame);
                        y -= 92;
                    }

                    return true;
                }

                // Sprite 153 is tiled the same way in 53 pixel steps.
                if (sprite == 153) {
                    count = y / 53 + 1;

                    for (int k = 0; k < count; ++k) {
                        drawSprite(graphics, sprite, x, y, frame);
                        y -= 53;
                    }

                    return true;
                }

                drawSprite(graphics, sprite, x, y, frame);
                return true;
            } else {
                return false;
            }
        }
    }

	final static int getScreenCoord(int index) {
        int offset = 0;
       
	    // baseY is a position with 12 fraction bits; its fraction is dropped before dividing, so
	    // scale is pixels of camera per pixel of layer width in the same format. Example: baseY =
	    // 100 << 12 and panelWidth = 376 give scale 409600 / 200 = 2048, one half.
	    int scale = (baseY >> 12 << 12) / (panelWidth - 176);
		
		// scale the camera position by each layer's scrollable width
		switch (index) {
            case 0:
                // Layer 0 follows the camera one to one and returns only the integer part of
                // baseY.
                return baseY >> 12;
            case 1:
                offset = leftPanelX - 160 + (screenBase << 1);
                break;
            case 2:
                offset = midX - 160 + (screenBase << 1);
				break;
            case 3:
                offset = centerX - 160 + (screenBase << 1);
                break;
            case 4:
                offset = leftEdge - 160 + (screenBase << 1);
                break;
            case 5:
                offset = midEdge - 160 + (screenBase << 1);
                break;
            case 6:
                offset = minScroll - 160 + (screenBase << 1);
        }

        // Example: with scale 2048 and an offset of 200 this returns 2048 * 200 >> 12 = 100, so a
        // layer scrolls in proportion to its own offset.
        return (scale * offset) >> 12;
    }

	/**
	 * Draws sprite 49 as horizontal strips step pixels high, each clipped to a band 140 wide
	 * around x and moved sideways by a wave over time, which gives a wavering column.
	 */
	private static void drawColumn(Graphics graphics, int sprite, int x, int y, int frame, int height) {
        // randomCounter is kept in savedRandomCounter and put back at the end, so the caller's colour holds
        // after the call.
        savedRandomCounter = randomCounter;
        int step = clamp(4, 1, 99);
        int total = getSpriteHeight(49);
        randomCounter = 655;
        int elapsedHalf = gameTimer.getElapsed() >> 1;
        
		for (int pos = 0; pos < total; pos += step) {
            // Each strip saves and restores the clip, so the caller's clip is unchanged
            // afterwards.
            saveClip(graphics);
            clipRect(graphics, x - 70, y + pos, 140, step);
            drawSprite(graphics, 49, x + sin(nextRandomBelow(512) + elapsedHalf, 2), y + (total >> 1), frame);
            restoreClip(graphics);
        }

        randomCounter = savedRandomCounter;
    }

	/**
	 * penalty is 100 minus value. opponentPool follows cap only when resumingSavedBoard is clear or bonus mode is
	 * on.
	 */
	private static void setPenalty(int value, int cap) {
        penalty = 100 - value;
        AppTHQsusi.opponentPoolCap = cap;
        if (!resumingSavedBoard || isTutorialMode()) {
            opponentPool = AppTHQsusi.opponentPoolCap;
        }

    }

	/**
	 * Insertion sort of the candidates by ascending score, so orderIndex[0] is a move ranked by
	 * the lowest rule. The comparison is strict, so moves with equal scores keep the order in
	 * which they were generated.
	 */
	private static void sortCandidates() {
        for (int k = 0; k < candidateCount; ++k) {
            orderIndex[k] = k;
            orderScore[k] = candScore[k];
        }

        for (int k = 1; k < candidateCount; ++k) {
            int score = orderScore[k];
            int index = orderIndex[k];

            int j;
            for (j = k - 1; j >= 0 && orderScore[j] > score; --j) {
                orderScore[j + 1] = orderScore[j];
                orderIndex[j + 1] = orderIndex[j];
            }

            orderScore[j + 1] = score;
            orderIndex[j + 1] = index;
        }

    }

	/**
	 * Tries every move on the 7 by 7 board: each cell shifted one step in each of the 4
	 * directions, scored, then undone. With quick set and gridDirty clear nothing is recomputed
	 * and the previous candidates stay as they were.
	 */
	private static void generateMoves(boolean quick) {
        if (!gridDirty && quick) {
            return;
        }

        candidateCount = 0;
        backupGrid();
        int total = 0;

        for (int y = 0; y < 7; ++y) {
            for (int x = 0; x < 7; ++x) {
                for (int dir = 0; dir < 4; ++dir) {
                    int dx;
                    int dy;

                    switch (dir) {
                        case 0:
                            dx = 1;
                            dy = 0;
                            break;
                        case 1:
                            dx = -1;
                            dy = 0;
                            break;
                        case 2:
                            dx = 0;
                            dy = 1;
                            break;
                        default:
                            dx = 0;
                            dy = -1;
                    }

                    // The cell's value is read before clearCell, so moveCell can put it back at
                    // its shifted place.
                    activeSlotSel = getCell(x, y);
                    clearCell(x, y);
                    if (dx != 0) {
                        shiftRow(y, dx);
                    }

                    if (dy != 0) {
                        shiftColumn(x, dy);
                    }

                    moveCell(activeSlotSel, x, y, dx, dy);
                    int matches;
                    if ((matches = countMatchesInLine(x, y, dx, dy)) > 0) {

                        for (int k = 0; k < runCount; ++k) {
                            // At most 50 candidates are kept; further runs are dropped, but their
                            // matches still count toward total.
                            if (candidateCount < 50) {
                                byte kind = runType[k];
                                byte len = runLength[k];
                                // multi is set when the move completes more than one line, and
                                // rule 2 uses it.
                                int multi = matches > 1 ? 1 : 0;

                                // the first rule that applies ranks the move; 127 when none does
                                int rule;
                                label119:
                                for (rule = 0; rule < 9; ++rule) {
                                    switch (rule) {
                                        case 0:
                                            if (len == 5) {
                                                break label119;
                                            }
                                            break;
                                        case 1:
                                            if (len == 4) {
                                                break label119;
                                            }
                                            break;
                                        case 2:
                                            if (len == 3 && multi != 0) {
                                                break label119;
                                            }
                                            break;
                                        case 3:
                                            // checkBonus is asked whether adding this run's length
                                            // to slot kind would complete a recipe of the given
                                            // type.
                                            if (len == 3 && AppTHQsusi.checkBonus(0, kind, len)) {
                                                break label119;
                                            }
                                            break;
                                        case 4:
                                            if (kind == 5 || kind == 9) {
                                                break label119;
                                            }
                                            break;
                                        case 5:
                                            if (len == 3 && AppTHQsusi.checkBonus(2, kind, len) && !AppTHQsusi.checkBonus(1, kind, len)) {
                                                break label119;
                                            }
                                            break;
                                        case 6:
                                            if (len == 3 && !AppTHQsusi.checkBonus(1, kind, len)) {
                                                break label119;
                                            }
                                            break;
                                        case 7:
                                            if (kind == 7) {
                                                break label119;
                                            }
                                            break;
                                        case 8:
                                            if (kind == 6) {
                                                break label119;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // 127 fits in the byte candScore and sorts after every real rule
                                // number, 0 to 8.
                                int score = rule >= 9 ? 127 : rule;
                                candX[candidateCount] = (byte) x;
                                candY[candidateCount] = (byte) y;
                                // candDirX holds the dx of the move and candDirY its dy, each -1,
                                // 0 or 1.
                                candDirX[candidateCount] = (byte) dx;
                                candDirY[candidateCount] = (byte) dy;
                                candScore[candidateCount] = (byte) score;
                                ++candidateCount;
                            }
                        }

                        total += matches;
                    }

                    // restoreGrid must run after every try, even one without matches, or the next
                    // try starts from a board altered by this one.
                    restoreGrid();
                }

                // This is checked once per cell, after its four directions, and total adds up over
                // all cells tried so far. A quick scan stops at the first cell where that total
                // passes 1, so its candidate list holds only the moves found up to there.
                if (quick && total > 1) {
                    gridDirty = false;
                    return;
                }
            }
        }

        gridDirty = false;
    }

	private static void unlockCard(int card, boolean alsoOwn) {
        lockedCardBits = setBit(lockedCardBits, card, false);
        if (alsoOwn) {
            ownedCardBits = setBit(ownedCardBits, card, true);
        }

    }

	/**
	 * Each empty unit, or every unit when reset is set, draws recipes at random until it gets one
	 * set in ownedCardBits and held by no other unit. This needs at least unitCount such recipes, or the
	 * loop never ends.
	 */
	private static void placeUnits(boolean reset) {
        for (int unit = 0; unit < unitCount; ++unit) {
            // newlyPlacedUnits is cleared for every unit first, so after the call it marks only the units
            // placed by this call.
            newlyPlacedUnits[unit] = false;
            if (unitRecipes[unit] == -1 || reset) {
                int conflict;
                do {
                    unitRecipes[unit] = nextRandomBelow(cardCount << 3) >> 3;
                    conflict = !getBoolean(ownedCardBits, unitRecipes[unit]) ? 1 : 0;
                    if (conflict == 0) {
                        for (int other = 0; other < unitCount; ++other) {
                            // Other units still hold their old offsets during a reset, so a unit
                            // not yet redrawn can block a recipe.
                            if (other != unit && unitRecipes[unit] == unitRecipes[other]) {
                                conflict = 1;
                            }
                        }
                    }
                } while (conflict != 0);

                // A new recipe starts with no matches in any of its 7 slots.
                for (int slot = 0; slot < 7; ++slot) {
                    matchCounts[unit][slot] = 0;
                }

                newlyPlacedUnits[unit] = true;
                unitPlacedTime = gameTimer.getElapsed();
                if (compactFlag) {
                    dirty2 = true;
                }
            }
        }

    }

	/**
	 * Puts recipe into unit 0 directly, with none of the checks placeUnits makes, and resets its
	 * counts the same way.
	 */
	private static void initFirstUnit(int recipe, int extra) {
        unitRecipes[0] = recipe;

        for (int slot = 0; slot < 7; ++slot) {
            matchCounts[0][slot] = 0;
        }

        newlyPlacedUnits[0] = true;
        unitPlacedTime = gameTimer.getElapsed();
        if (compactFlag) {
            dirty2 = true;
        }

    }

	private static boolean allUnassigned() {
        for (int unit = 0; unit < unitCount; ++unit) {
            if (unitRecipes[unit] != -1) {
                return false;
            }
        }

        return true;
    }

	private static boolean isFree(int card) {
        return !getBoolean(lockedCardBits, card);
    }

	/**
	 * A type of -1 counts every recipe set in ownedCardBits.
	 */
	private static int countChosenOfType(int type) {
        int count = 0;

        for (int recipe = 0; recipe < cardCount; ++recipe) {
            if (getBoolean(ownedCardBits, recipe) && (getType(recipe) == type || type == -1)) {
                ++count;
            }
        }

        return count;
    }

	/**
	 * Counts only chosen recipes whose type equals currentLevel.
	 */
	private static boolean atMostOneChosen() {
        if (countChosenOfType(currentLevel) > 1) {
            return false;
        }

        return true;
    }

	/**
	 * Recipe records, 16 ints each: 0 type, 1 name id, 2 description text id, 3 and 5 action ids,
	 * 4 and 6 their values, 7 to 13 required counts per slot, 14 points, 15 rank.
	 */
	private static String getTitle(int index) {
        return getString(recipeRecords[index * 16 + 1]);
    }

	private static int getNameId(int index) {
        return recipeRecords[index * 16 + 1];
    }

	/**
	 * textBuffer is shared; the marked texts fill in value A at marker 0, and text 168 also fills
	 * value B at marker 1. The returned String is taken before the buffer is reused.
	 */
	private static String getDescription(int index) {
        int textId;
        switch (textId = recipeRecords[index * 16 + 2]) {
            case 153:
                setBuffer(getString(textId));
                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
                return textBuffer.toString();
            case 154:
                setBuffer(getString(textId));
                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
                return textBuffer.toString();
            case 157:
                setBuffer(getString(textId));
                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
                return textBuffer.toString();
            case 158:
                setBuffer(getString(textId));
                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
                return textBuffer.toString();
            case 159:
                setBuffer(getString(textId));
                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
                return textBuffer.toString();
            case 167:
                setBuffer(getString(textId));
                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
                return textBuffer.toString();
            case 168:
                setBuffer(getString(textId));
                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
                substituteMarkers(textBuffer, 1, String.valueOf(getValueB(index)));
                return textBuffer.toString();
            default:
                return getString(textId);
        }
    }

	private static int getRecipePoints(int index) {
        return recipeRecords[index * 16 + 14];
    }

	private static int getHalfRecipePoints(int index) {
        return recipeRecords[index * 16 + 14] >> 1;
    }

	// required count for one of the 7 slots of a recipe
	private static int getRequired(int index, int slot) {
        return recipeRecords[index * 16 + 7 + slot];
    }

	// each recipe takes 16 ints in recipeRecords; the first one is its type
	private static int getType(int index) {
        return recipeRecords[index * 16];
    }

	private static int getValueA(int index) {
        return recipeRecords[index * 16 + 4];
    }

	private static int getValueB(int index) {
        return recipeRecords[index * 16 + 6];
    }

	private static int findByNameId(int nameId) {
        // The search covers 3 records past cardCount, so recipeRecords holds cardCount + 3 records.
        for (int index = 0; index < cardCount + 3; ++index) {
            if (getNameId(index) == nameId) {
                return index;
            }
        }

        return -1;
    }

	private static int getRecipeRank(int index) {
        return recipeRecords[index * 16 + 15];
    }

	/**
	 * slot is 1 based here too. Only units holding a recipe that requires that slot take the
	 * amount.
	 */
	private static void addMatches(int slot, int amount) {
        for (int unit = 0; unit < unitCount; ++unit) {
            if (unitRecipes[unit] != -1 && getRequired(unitRecipes[unit], slot - 1) > 0) {
                matchCounts[unit][slot - 1] += amount;
            }
        }

    }

	/**
	 * A unit is satisfied when no slot's required count is still above its match count. Counts
	 * past the requirement do no harm.
	 */
	private static boolean isSatisfied(int unit) {
        int recipe = unitRecipes[unit];

        for (int slot = 0; slot < 7; ++slot) {
            if (getRequired(recipe, slot) - matchCounts[unit][slot] > 0) {
                return false;
            }
        }

        return true;
    }

	/**
	 * slot is 1 based and only 1 to 7 is looked at; anything else returns false. The amount is
	 * added, the recipe tested, and the amount taken away again before returning, so matchCounts
	 * ends up as it was.
	 */
	private static boolean checkBonus(int type, int slot, int amount) {
        if (slot > 0 && slot < 8) {
            for (int unit = 0; unit < unitCount; ++unit) {
                if (unitRecipes[unit] != -1) {
                    if (getType(unitRecipes[unit]) == type) {
                        matchCounts[unit][slot - 1] += amount;
                        boolean satisfied = isSatisfied(unit);
                        matchCounts[unit][slot - 1] -= amount;
                        if (satisfied) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

	private static void applyRecipe(int index) {
        addMessage(getTitle(index), 0, 3000, true);
        // playerTurn picks between two texts for the same name id, and some ids share the same
        // pair in swapped order. Only the ids followed by substituteMarkers put a value into the
        // text.
        switch (getNameId(index)) {
            case 120:
                if (playerTurn) {
                    setBuffer(getString(182));
                } else {
                    setBuffer(getString(181));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
                break;
            case 121:
            case 150:
                if (playerTurn) {
                    setBuffer(getString(187));
                } else {
                    setBuffer(getString(188));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
                break;
            case 122:
                if (playerTurn) {
                    setBuffer(getString(183));
                } else {
                    setBuffer(getString(184));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
                break;
            case 123:
                if (playerTurn) {
                    setBuffer(getString(190));
                } else {
                    setBuffer(getString(189));
                }
                break;
            case 124:
                if (playerTurn) {
                    setBuffer(getString(191));
                } else {
                    setBuffer(getString(192));
                }
                break;
            case 125:
                if (playerTurn) {
                    setBuffer(getString(194));
                } else {
                    setBuffer(getString(193));
                }
                break;
            case 126:
                if (playerTurn) {
                    setBuffer(getString(183));
                } else {
                    setBuffer(getString(184));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
                break;
            case 127:
                if (playerTurn) {
                    setBuffer(getString(195));
                } else {
                    setBuffer(getString(196));
                }
                break;
            case 128:
                if (playerTurn) {
                    setBuffer(getString(198));
                } else {
                    setBuffer(getString(197));
                }
                break;
            case 129:
                if (playerTurn) {
                    setBuffer(getString(199));
                } else {
                    setBuffer(getString(200));
                }
                break;
            case 130:
                setBuffer(getString(207));
                break;
            case 131:
            case 152:
                setBuffer(getString(208));
                break;
            case 132:
                setBuffer(getString(209));
                break;
            case 133:
                setBuffer(getString(205));
                break;
            case 134:
                setBuffer(getString(210));
                break;
            case 135:
                setBuffer(getString(211));
                break;
            case 136:
                setBuffer(getString(206));
                break;
            case 137:
                setBuffer(getString(212));
                break;
            case 138:
                setBuffer(getString(213));
                break;
            case 139:
                setBuffer(getString(214));
                break;
            case 140:
                if (playerTurn) {
                    setBuffer(getString(201));
                } else {
                    setBuffer(getString(202));
                }
                break;
            case 141:
                if (playerTurn) {
                    setBuffer(getString(188));
                } else {
                    setBuffer(getString(187));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
                break;
            case 142:
                if (playerTurn) {
                    setBuffer(getString(185));
                } else {
                    setBuffer(getString(186));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
                break;
            case 143:
                if (playerTurn) {
                    setBuffer(getString(203));
                } else {
                    setBuffer(getString(204));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
                substituteMarkers(textBuffer, 1, String.valueOf(getValueB(index)));
                break;
            case 144:
                if (playerTurn) {
                    setBuffer(getString(189));
                } else {
                    setBuffer(getString(190));
                }
                break;
            case 145:
                if (playerTurn) {
                    setBuffer(getString(188));
                } else {
                    setBuffer(getString(187));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
                break;
            case 146:
                if (playerTurn) {
                    setBuffer(getString(185));
                } else {
                    setBuffer(getString(186));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
                break;
            case 147:
                if (playerTurn) {
                    setBuffer(getString(197));
                } else {
                    setBuffer(getString(198));
                }
                break;
            case 148:
                if (playerTurn) {
                    setBuffer(getString(196));
                } else {
                    setBuffer(getString(195));
                }
                break;
            case 149:
                if (playerTurn) {
                    setBuffer(getString(200));
                } else {
                    setBuffer(getString(199));
                }
                break;
            case 151:
                if (playerTurn) {
                    setBuffer(getString(181));
                } else {
                    setBuffer(getString(182));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(index)));
        }

        addMessage(textBuffer.toString(), 1, 3000, true);
        // The tint comes from the palette entry for the recipe's type.
        cardShadeColor = blendColor(cardTintColor = ColorPalettes.tintPalette[getType(index)], 0, 80);
        textX = 270;
        textY = 0;
        int actionA;
        // An action id of -1 means the recipe has no action in that field; A and B are applied in
        // that order, after both messages are queued.
        if ((actionA = recipeRecords[index * 16 + 3]) != -1) {
            applyAction(actionA, getValueA(index));
        }

        int actionB;
        if ((actionB = recipeRecords[index * 16 + 5]) != -1) {
            applyAction(actionB, getValueB(index));
        }

    }

    private static void applyAction(int kind, int amount) {
        int oldPlayerPool = AppTHQsusi.playerPool;
        int oldOpponentPool = AppTHQsusi.opponentPool;

        // playerTurn swaps which field each kind affects, so every paired case mirrors the
        // other. Kind 6 and unknown kinds change nothing but still pass through the clamp.
        switch (kind) {
            case 0:
                if (playerTurn) {
                    AppTHQsusi.playerPool -= amount;
                } else {
                    AppTHQsusi.opponentPool -= amount;
                }
                break;
            case 1:
                if (playerTurn) {
                    AppTHQsusi.playerPool += amount;
                } else {
                    AppTHQsusi.opponentPool += amount;
                }
                break;
            case 2:
                if (playerTurn) {
                    AppTHQsusi.opponentPool -= amount;
                } else {
                    AppTHQsusi.playerPool -= amount;
                }
                break;
            case 3:
                if (playerTurn) {
                    AppTHQsusi.opponentPool += amount;
                } else {
                    AppTHQsusi.playerPool += amount;
                }
                break;
            case 4:
                if (playerTurn) {
                    // A negative playerTurnsLeft is carried over by subtracting it, which adds the
                    // overdraft to opponentTurnsLeft, e.g. playerTurnsLeft 2 minus 5 leaves -3 and adds 3 to
                    // opponentTurnsLeft.
                    playerTurnsLeft -= amount;
                    if (playerTurnsLeft < 0) {
                        opponentTurnsLeft -= playerTurnsLeft;
                    }
                } else {
                    opponentTurnsLeft -= amount;
                    if (opponentTurnsLeft < 0) {
                        playerTurnsLeft -= opponentTurnsLeft;
                    }
                }
                break;
            case 5:
                if (playerTurn) {
                    playerTurnsLeft += amount;
                } else {
                    opponentTurnsLeft += amount;
                }
                break;
            case 7:
                keyState[0] = false;
                keyState[1] = false;
                if (playerTurn) {
                    playerTurnsLeft++;
                } else {
                    opponentTurnsLeft++;
                }
                setState(16, 0);
                break;
            case 8:
                replaceType8Cells();
                if (playerTurn) {
                    playerTurnsLeft++;
                } else {
                    opponentTurnsLeft++;
                }
                break;
            case 9:
                if (playerTurn) {
                    // amount is a 10-bit fraction, so 1024 leaves the value unchanged and 512
                    // halves it: 300 × 512 >> 10 = 150.
                    AppTHQsusi.opponentPool = (AppTHQsusi.opponentPool * amount) >> 10;
                } else {
                    AppTHQsusi.playerPool = (AppTHQsusi.playerPool * amount) >> 10;
                }
                break;
            case 10:
                if (playerTurn) {
                    AppTHQsusi.playerPool = (AppTHQsusi.playerPool * amount) >> 10;
                } else {
                    AppTHQsusi.opponentPool = (AppTHQsusi.opponentPool * amount) >> 10;
                }
                break;
            case 11:
                if (playerTurn) {
                    // Closes half the gap to the cap, e.g. pool 40 with cap 100 becomes 70.
                    int diff = playerPoolCap - AppTHQsusi.playerPool;
                    AppTHQsusi.playerPool += (diff >> 1);
                } else {
                    int diff = opponentPoolCap - AppTHQsusi.opponentPool;
                    AppTHQsusi.opponentPool += (diff >> 1);
                }
                break;
            case 12:
                if (playerTurn) {
                    // Halving a cap can leave the pool above it, and the clamp at the end then
                    // cuts the pool down to the new cap.
                    opponentPoolCap >>= 1;
                } else {
                    playerPoolCap >>= 1;
                }
                break;
            case 13:
                if (playerTurn) {
                    AppTHQsusi.playerPool = playerPoolCap;
                } else {
                    AppTHQsusi.opponentPool = opponentPoolCap;
                }
                break;
            case 14:
                if (playerTurn) {
                    AppTHQsusi.opponentPool = 0;
                } else {
                    AppTHQsusi.playerPool = 0;
                }
                break;
            case 15:
                if (playerTurn) {
                    velocityX <<= 1;
                } else {
                    opponentMultiplier <<= 1;
                }
                break;
            case 16:
                if (playerTurn) {
                    opponentMultiplier <<= 1;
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
                if (playerTurn) {
                    playerTurnsLeft++;
                } else {
                    opponentTurnsLeft++;
                }
                break;
            case 21:
                if (moneyEnabled) {
                    applyCellType((byte) 6, (byte) 5, false, true, -1, true);
                    if (playerTurn) {
                        playerTurnsLeft++;
                    } else {
                        opponentTurnsLeft++;
                    }
                    setState(22, 400);
                }
                break;
            case 22:
                placeUnits(true);
                if (playerTurn) {
                    playerTurnsLeft++;
                } else {
                    opponentTurnsLeft++;
                }
                break;
            case 23:
                applyCellType((byte) 7, (byte) 5, false, true, -1, true);
                if (playerTurn) {
                    playerTurnsLeft++;
                } else {
                    opponentTurnsLeft++;
                }
                setState(22, 400);
                break;
            case 24:
                for (int slot = 1; slot < 8; slot++) {
                    addMatches(slot, 999);
                }
                setState(12, 100);
                break;
            default:
                break;
        }

        // Keep both values within their limits
        if (AppTHQsusi.playerPool < oldPlayerPool) {
            // The drop is measured before clamping, so a value that was already 0 and went
            // negative still queues an action. If both values dropped, only the playerPool action is
            // queued.
            queueAction(1, 18);
        } else if (AppTHQsusi.opponentPool < oldOpponentPool) {
            queueAction(2, 18);
        }

        AppTHQsusi.playerPool = clamp(AppTHQsusi.playerPool, 0, playerPoolCap);
        AppTHQsusi.opponentPool = clamp(AppTHQsusi.opponentPool, 0, opponentPoolCap);
    }

    private static int sumRowWidths(int count) {
        int total = 0;
        // count must not exceed rowWidths.length. A count of 0 gives 0.
        for (int idx = 0; idx < count; idx++) {
            total += rowWidths[idx];
        }
        return total;
    }

    private static int levelStrength(int level) {
        // Row 1 is at 10 and each later row is 4 lower, so row 3 is at 18.
        return 10 + (4 * (level - 1));
    }

    private static int playerLevelPoolCap() {
        // Level 1 costs 200 and each level adds 90, so level 3 costs 380.
        return 200 + (playerLevel - 1) * 90;
    }

    private static int poolCapOfLevel(int level) {
        return 200 + (level - 1) * 90;
    }

    private static int scoreOfLevel(int level) {
        // One and a half times levelValue, rounded down.
        return (levelValue(level) * 3) / 2;
    }

    private static int levelValue(int level) {
        // 40960 is 10.0 and 2048 is 0.5 in 20.12 fixed point.
        int base = 40960 + 2048 * (level - 1);
        // 20.12 fixed-point product
        return fixedMultiply(level << 12, base) >> 12;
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
            saveResult = countRecords(saveStoreName);
        } catch (Exception ex) {
        }
    }

    private static boolean raisePlayerLevel() {
        int oldLevel = playerLevel;
        int points;
        int nextThreshold;
        do {
            points = playerPoints;
            nextThreshold = cumulativeValue(playerLevel + 1);
            // Can advance several levels in one call when playerPoints covers more than one threshold.
            // cumulativeValue is recomputed from level 1 each pass, so the cost grows with the
            // square of the level.
            if (nextThreshold <= points) {
                playerLevel++;
            }
        } while (nextThreshold <= points);
        // The cap is applied after the loop, so playerLevel can briefly exceed 99 inside it.
        if (playerLevel > 99) {
            playerLevel = 99;
        }
        if (oldLevel != playerLevel) {
            return true;
        }
        return false;
    }

    private static int getProgress() {
        return gameTimer.getElapsed();
    }

    private static void refreshStatus() {
        stepMusicVolume();
        // lastMenuSlot is not updated here, so the layout is rebuilt on every call until it is
        // set elsewhere.
        if (lastMenuSlot != readCurrentSlot()) {
            rebuildLayout();
        }
    }

    private static void rewardWonBooth() {
        if (isPhaseTwo()) {
            // Outside easy mode the opened booth is marked won and the state is marked dirty.
            if (!easyMode) {
                boothsWon[openedBooth] = true;
                dirtyFlag = true;
            }
            // Kind 8 leaves wonBoothUnlockStage as it was; the others set it.
            switch (opponentIndex) {
                case 3:
                    wonBoothUnlockStage = 2;
                    handleAction(1);
                    break;
                case 8:
                    handleAction(3);
                    break;
                case 11:
                    wonBoothUnlockStage = 4;
                    handleAction(4);
                    break;
                case 17:
                    wonBoothUnlockStage = 5;
                    handleAction(5);
                    break;
            }
        }
    }

    private static boolean isIdle() {
        if (storyChapter == 0 && checksumSeed == 0) {
            return true;
        }
        return false;
    }

    private void resumeGame() {
        gameTimer.start();
        gameState = 1;
        dsValue = 0;
        boardIntroProgress = 1024;
        playModeMusic();
    }

    private static void suspendGame() {
        // State 2 pauses the timer, while pauseGame stops it and sets state 0.
        gameTimer.pauseTimer();
        gameState = 2;
        stopMusic(1000);
    }

    private static void restartGame() {
        gameTimer.start();
        // Unlike resumeGame, this also clears elapsed time and key states.
        keysHeld = 0;
        clearKeyStates();
        gameState = 1;
        playModeMusic();
    }

    private static void pauseGame() {
        gameTimer.stop();
        gameState = 0;
        stopMusic(1000);
    }

    private static void resetScreen() {
        playModeMusic();
    }

    private static void enableResume() {
        dialogDone = true;
    }

    private static void refreshItemList() {
        // The list is rebuilt only when itemCategory changes, and the scroll is reset so it stays
        // inside the new list.
        if (itemCategory != shownCategory) {
            listScroll = 0;
            buildItemList();
            shownCategory = itemCategory;
        }
        adjustPage();
    }

    private static void buildItemList() {
        pageCount = 0;
        int current = itemCategory;

        // Without shopMode, this lists entries whose ownedItemBits bit is set. With shopMode, it
        // lists entries where neither the lockedItemBits bit nor the ownedItemBits bit is set. Indices are
        // stored as bytes, and the arrays must hold every match.
        if (!shopMode) {
            for (int idx = 0; idx < itemTotal; idx++) {
                if (demonElements[idx] == current && getBoolean(ownedItemBits, idx)) {
                    visibleIndices[pageCount] = (byte) idx;
                    pageTitles[pageCount] = (idx + 348);
                    listValues[pageCount] = idx;
                    pageCount++;
                }
            }
        } else {
            for (int idx = 0; idx < itemTotal; idx++) {
                if (demonElements[idx] != current) {
                    continue;
                }
                if (getBoolean(lockedItemBits, idx)) {
                    continue;
                }
                if (getBoolean(ownedItemBits, idx)) {
                    continue;
                }
                visibleIndices[pageCount] = (byte) idx;
                pageTitles[pageCount] = (idx + 348);
                listValues[pageCount] = 50 + idx * 25;
                pageCount++;
            }
        }
        rebuildLayout();
    }

    private static void updateSelectedSlot() {
        // 1-based slot. listScroll must be below pageCount.
        pendingChallengeNumber = visibleIndices[listScroll] + 1;
    }

    private static void buildCardList() {
        pageCount = 0;
        int current = currentLevel;

        // Same two modes as buildItemList, using ownedCardBits in the first and lockedCardBits and ownedCardBits in
        // the second. Owned entries show half price and the rest show full price.
        if (!shopMode) {
            for (int idx = 0; idx < cardCount; idx++) {
                if (getType(idx) == current && getBoolean(ownedCardBits, idx)) {
                    visibleIndices[pageCount] = (byte) idx;
                    pageTitles[pageCount] = getNameId(idx);
                    listValues[pageCount] = getHalfRecipePoints(idx);
                    pageCount++;
                }
            }
        } else {
            for (int idx = 0; idx < cardCount; idx++) {
                if (getType(idx) == current) {
                    if (!getBoolean(lockedCardBits, idx) && !getBoolean(ownedCardBits, idx)) {
                        visibleIndices[pageCount] = (byte) idx;
                        pageTitles[pageCount] = getNameId(idx);
                        listValues[pageCount] = getRecipePoints(idx);
                        pageCount++;
                    }
                }
            }
        }
        rebuildLayout();
    }

    private static void buyItem() {
        byte slot = visibleIndices[listScroll];
        // Same cost that buildItemList shows in shopMode, e.g. slot 2 costs 100. It is charged
        // through playerMoney and flagged, not taken from cashBalance here.
        int cost = 50 + slot * 25;
        // Setting this bit moves the slot out of the buy list and into the list built when
        // shopMode is false.
        ownedItemBits = setBit(ownedItemBits, slot, true);
        playerMoney -= cost;
        balanceChanged = true;
    }

    private void stopAndCheck() {
        pauseGame();
        if (isTrainingMode()) {
            pendingChallengeNumber = challengeIndex + 1;
        }
    }

    private static boolean isReady() {
        if (easyMode && boardWon) {
            return true;
        }
        return false;
    }

    private static boolean isModeFive() {
        if (playMode == 5) {
            return true;
        }
        return false;
    }

    private static void setPhaseZero() {
        menuPhase = 0;
    }

    private static void setPhaseOne() {
        menuPhase = 1;
    }

    private static void setPhaseThree() {
        menuPhase = 3;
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
                width = screenWidth - 1;

        // Each row starts one pixel further in and is two pixels shorter, drawing a triangle that
        // narrows downward. Black lines then run from both top corners to the bottom centre.
        while (width >= 0) {
            drawLineSegment(gfx, row, row, row + width, row);
            row++;
            width -= 2;
        }

        gfx.setColor(0);
        drawLineSegment(gfx, 0, 1, (screenWidth / 2) - 1, screenHeight - 1);
        drawLineSegment(gfx, screenWidth - 1, 1, screenWidth / 2, screenHeight - 1);
    }

    private static void drawBottomBorder() {
        Graphics gfx = screenGraphics;

        gfx.setColor(16772761);
        int row = 0,
                width = screenWidth - 1;

        while (width >= 0) {
            // The same triangle mirrored, built upward from two pixels above the bottom edge.
            drawLineSegment(gfx, row, screenHeight - row - 2, row + width, screenHeight - row - 2);
            row++;
            width -= 2;
        }

        gfx.setColor(0);
        drawLineSegment(gfx, 0, screenHeight - 1, screenWidth, screenHeight - 1);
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
                drawLineSegment(graphics, xPos, y + h - 1, xPos + seg - 2, y + h - 1);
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
        return base + sin((smaller << 7) / denom, abs(delta)) * sign(delta);
    }

    private static void drawRings(Graphics graphics, int cx, int cy, int radius, int angle, int unused) {
        for (int k = 0; k < 10; k++) {
            int dx1 = interpolatedCos(angle, radius);
            int dy1 = interpolatedSin(angle, radius);
            // Each triangle spans two steps of 6553 and the next one starts where the last ended,
            // so ten triangles advance the angle by 131060 in total.
            angle += 6553;

            int dx2 = interpolatedCos(angle, radius);
            int dy2 = interpolatedSin(angle, radius);
            angle += 6553;

            fillTriangleColored(graphics, cx, cy, cx + dx1, cy + dy1, cx + dx2, cy + dy2);
        }
    }

    private static int interpolatedSin(int angle, int scale) {
        int lo = sin(angle >> 8, scale);
        // Angle is 8.8 fixed point: the high bits pick a table step and the low 8 bits interpolate
        // linearly to the next step. A fraction of 128 gives the midpoint.
        return lo + ((sin((angle >> 8) + 1, scale) - lo) * (angle & 255) >> 8);
    }

    private static int interpolatedCos(int angle, int scale) {
        // 32768 shifts the lookup by 128 whole table steps.
        return interpolatedSin(angle + 32768, scale);
    }

    private static boolean consumePending() {
        // One-shot flag, cleared when read. Otherwise the result comes from needsFullRedraw.
        if (redrawPending) {
            redrawPending = false;
            return true;
        }
        return needsFullRedraw();
    }

    private static void toggleOption() {
        Screen screen = getActivePanel();
        // Locks the screen when it is closed and unlocks it when it is open.
        screen.setLocked(!screen.isOpen());
        rebuildLayout();
    }

    private static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        fillRectSafe(graphics, 1, 1, w, h);
        drawHLine(graphics, 2, 0, w + 1 - 2);
        drawHLine(graphics, 2, h + 1, w + 1 - 2);
    }

    private static void showMessage(String title, boolean bordered, boolean withHeight) {
        Graphics gfx = screenGraphics;
        Screen screen = getActivePanel();
        if (screen == null) {
            return;
        }
        int panelHeight;
        if (withHeight) {
            panelHeight = measureWrappedLines(126, 99999, screen.getText(), 0, 1);
        } else {
            panelHeight = 99999;
        }
        if (title != null) {
            // Each pushPacked is paired with a popState before the next drawing step, and the
            // steps draw back to front: text, outer slot, panel, inner slot, content, borders.
            pushPacked(47256174614L, 0, 0);
            fillWithColor(0);
            drawTextLines(gfx, 0, 0, screenWidth, screenHeight, title, 0, 0, 3, false);
            popState();
        }
        // Centres the panel in a 124-pixel area, e.g. a height of 60 gives top 32. The 99999
        // height forces the full-screen branches below.
        int top = (124 - panelHeight) >> 1;
        if (top < 0) {
            top = 0;
        }
        if (panelHeight < 124) {
            pushStateAt(13, top + 38, 148, panelHeight + 21);
        } else {
            pushPacked(3659337915695249L, 0, 0);
        }
        gfx.setColor(0);
        drawPanel(gfx, 1, 1, screenWidth - 2, screenHeight - 2);
        popState();
        if (panelHeight < 124) {
            pushStateAt(24, top + 48, 126, panelHeight);
        } else {
            pushPacked(6755605607743612L, 0, 0);
        }
        screen.drawBorder = bordered;
        screen.paint(gfx, 0, -top);
        popState();
        pushPacked(23363174686916614L, 0, 0);
        if (Screen.hasTopBorder()) {
            drawTopBorder();
        }
        popState();
        pushPacked(23362594866331654L, 0, 0);
        if (Screen.hasBottomBorder()) {
            drawBottomBorder();
        }
        popState();
    }

    private static void showDialog(String title, String popupText) {
        Graphics gfx = screenGraphics;
        Screen screen = popup != null ? popup : getActivePanel();
        if (screen != null && screen.isOpen()) {
            pushPacked(3659337915695249L, 0, 0);
            gfx.setColor(0);
            drawPanel(gfx, 1, 1, screenWidth - 2, screenHeight - 2);
            popState();
            if (title != null) {
                pushPacked(47256174614L, 0, 0);
                fillWithColor(0);
                drawTextLines(gfx, 0, 0, screenWidth, screenHeight, title, 0, 0, 3, false);
                popState();
            }
            pushPacked(6755605607743612L, 0, 0);
            screen.drawBorder = true;
            screen.paint(gfx);
            popState();
        } else {
            // A screen that is not open is drawn through the bordered message path without a
            // height.
            showMessage(title, true, false);
        }
        if (popupText != null) {
            drawPopup(popupText);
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
        setBuffer(getString(241));

        substituteMarkers(AppTHQsusi.textBuffer, 0, String.valueOf(playerLevel));
        substituteMarkers(AppTHQsusi.textBuffer, 1, String.valueOf(playerLevelPoolCap()));
        substituteMarkers(AppTHQsusi.textBuffer, 2, String.valueOf(getScoreMultiplier(true)));
        substituteMarkers(AppTHQsusi.textBuffer, 3, String.valueOf(playerPoints));

        if (playerLevel < 99) {
            // Points still needed for the next level. At level 99 there is no next level, so "-"
            // is shown.
            substituteMarkers(AppTHQsusi.textBuffer, 4, String.valueOf(cumulativeValue(playerLevel + 1) - playerPoints));
        } else {
            substituteMarkers(AppTHQsusi.textBuffer, 4, "-");
        }

        int unlockedCards = 0;
        for (int idx = 0; idx < AppTHQsusi.cardCount; idx++) {
            if (!getBoolean(lockedCardBits, idx)) {
                unlockedCards++;
            }
        }
        substituteMarkers(AppTHQsusi.textBuffer, 5, String.valueOf(unlockedCards));

        substituteMarkers(AppTHQsusi.textBuffer, 8, String.valueOf(AppTHQsusi.cardCount));

        int unlockedItems = 0;
        for (int idx = 0; idx < AppTHQsusi.itemTotal; idx++) {
            if (!getBoolean(lockedItemBits, idx)) {
                unlockedItems++;
            }
        }
        substituteMarkers(AppTHQsusi.textBuffer, 6, String.valueOf(unlockedItems));
        substituteMarkers(AppTHQsusi.textBuffer, 9, String.valueOf(AppTHQsusi.itemTotal));
        substituteMarkers(AppTHQsusi.textBuffer, 7, String.valueOf(coinsD));

        // textBuffer is shared, so the caller gets a snapshot and the next setBuffer overwrites
        // the buffer.
        return AppTHQsusi.textBuffer.toString();
    }

    private static void drawSlots(Graphics graphics, int index, int x, int y, int angle, int radius, boolean smallSprites, boolean animate) {
        // Compact mode pins the start angle to 70 and turns off the bobbing offset below.
        if (compactFlag) {
            angle = 70;
        }

        // 1. Count active slots
        int activeCount = 0;
        for (int j = 0; j < 3; j++) {
            if (demonStats[index][j] > 0) activeCount++;
        }

        // 2. Calculate angle distribution based on active slots
        int angleStep = 512 / activeCount;
        // With one active slot the radius is dropped, so that slot sits on the centre point.
        int ringRadiusY = (activeCount == 1) ? 0 : radius;
        int ringRadiusX = (activeCount == 1) ? 0 : 21;

        for (int slot = 0; slot < 3; slot++) {
            int demonId = demonStats[index][slot];
            if (demonId > 0) {
                int ringY = cos(angle, ringRadiusY);
                int ringX = sin(angle, ringRadiusX);
                int heightOffset = compactFlag ? 0 : sin((bobPhase << 4) + angle, 2);

                int offsetX = 0;
                int offsetY = 0;
                boolean isSelected = (currentScreen == 11);

                if (isSelected) {
                    // The amplitude is capped at 1024 so the >> 10 below gives at most the full
                    // 32-unit swing. A remaining value of 512 halves it.
                    int floatAmp = min(1024, getTimeOnScreen());
                    offsetX = (cos(floatPhase * 5, 32) * floatAmp) >> 10;
                    offsetY = (cos(floatPhase * 7, 32) * floatAmp) >> 10;
                }

                // The angle advances only for active slots, so empty slots take no share of the
                // circle.
                angle += angleStep;
                demonSpriteX[slot] = x + ringX + offsetX;
                demonSpriteY[slot] = y + ringY + heightOffset + offsetY;
                demonDrawOrder[slot] = slot;
                demonDepth[slot] = ringY;
            } else {
                demonDrawOrder[slot] = slot;
                // The -999 sentinel sorts empty slots to the front, where the drawing loop skips
                // them.
                demonDepth[slot] = -999;
            }
        }

        // 3. Sort the slot order by posX; empty slots (-999) come first
        int[] depths = demonDepth;
        int[] orderIndex = demonDrawOrder;

        // Simple Insertion Sort (Ascending) (No allocation)
        int n = depths.length;
        // The sort covers the whole of demonDepth, so it assumes that array holds just the three
        // slot entries.
        for (int next = 1; next < n; ++next) {
            int key = depths[next];
            int val = orderIndex[next];
            int j = next - 1;
            while (j >= 0 && depths[j] > key) {
                depths[j + 1] = depths[j];
                orderIndex[j + 1] = orderIndex[j];
                j = j - 1;
            }
            depths[j + 1] = key;
            orderIndex[j + 1] = val;
        }

        // Counts down over active slots in draw order. Only the last one drawn (frontmost) reaches
        // 0 and gets the last argument 1, and a lone slot always gets 1.
        int remainingActive = activeCount - 1;
        for (int position = 0; position < 3; position++) {
            int slot = orderIndex[position];
            int demonId = demonStats[index][slot];
            if (demonId > 0) {
                // Ids wrap every 14, so ids 1 and 15 share the sprite 31.
                int spriteIndex = (demonId - 1) % 14;
                if (!smallSprites) {
                    drawSprite(graphics, spriteIndex + 31, demonSpriteX[slot], demonSpriteY[slot], (activeCount != 1 && remainingActive != 0) ? 0 : 1);
                    remainingActive--;
                } else {
                    drawSprite(graphics, spriteIndex + 31, demonSpriteX[slot], demonSpriteY[slot], animate ? 1 : 0);
                }
            }
        }
        if (playMode == 0) {
            slotsDrawn = true;
        }
    }

    private static void drawPopup(String text) {
        // The box bottom is fixed at y 11 and it is one font line tall. A font taller than 11
        // pushes its top above 0.
        int y0 = 11 - fontHeight(1);
        int textW = textWidth(1, text);
        screenGraphics.setColor(0x000000);
        int boxH = 11 - y0;
        fillRectSafe(screenGraphics, 0, y0, textW + 4, boxH);
        drawString(1, text, (textW >> 1) + 2, y0 + (boxH >> 1), 3); // HCENTER | VCENTER
    }

    private static int measureText(int slot, String label) {
        if (label == null) label = getSlotText(slot);
        if (label.equals(getString(72))) label = gameLinkName;
        if (label.equals(getString(73))) label = freeContentMenuItem;
        // The current slot is measured in font 0 and others in font 1, matching how drawMenu draws
        // them.
        return textWidth(readCurrentSlot() == slot ? 0 : 1, label);
    }

    private static void drawList(int cursorIndex, int itemCount, int[] labelIds, int[] counts, boolean unused) {
        boolean centerLabels = counts == null;
        pushPacked(3659337915695249L, 0, 0);
        screenGraphics.setColor(0x000000);
        drawPanel(screenGraphics, 1, 1, screenWidth - 2, screenHeight - 2);
        popState();
        // Keeps the cursor inside the window, then stops the window running past the end. With 5
        // items, 4 rows and cursor 4, the first row becomes 1. max(0, ...) covers lists shorter
        // than the window.
        if (cursorIndex < firstVisibleRow) firstVisibleRow = cursorIndex;
        if (cursorIndex >= firstVisibleRow + visibleRows) firstVisibleRow = cursorIndex - visibleRows + 1;
        if (firstVisibleRow + visibleRows > itemCount) firstVisibleRow = max(0, itemCount - visibleRows);
        int visibleCount = min(visibleRows, itemCount);
        int cursorRow = cursorIndex - firstVisibleRow;

        // Highlight bar behind the cursor row
        pushStateAt(14, 48 + (cursorRow * ((int) 6755605607743507L & 0xffff) + rowOffset), 146, 19);
        fillWithColor(0x5E5E5E);
        popState();
        pushPacked(6755605607743612L, 0, 0);

        for (int i = 0; i < visibleCount; ++i) {
            int absoluteIndex = i + firstVisibleRow;
            Graphics g = screenGraphics;
            boolean selected = absoluteIndex == cursorIndex;
            pushPacked(6755605607743507L, 0, i * ((int) 6755605607743507L & 0xffff) + rowOffset);
            String labelText = labelIds != null ? getString(labelIds[absoluteIndex]) : getSlotText(absoluteIndex);
            int textX = 0;
            // Labels are centred only when no counts array is given.
            if (centerLabels) {
                int textW = textWidth(1, labelText);
                textX = screenWidth / 2 - textW / 2;
            }

            // Only entry type 40 gets a tagged value. The top nibble 0x2 picks the icon-and-value
            // layout, and the low 12 bits (channelVolume[1]) give the sprite frame. All other
            // entries get 0 and draw as plain text.
            int val = getEntry(absoluteIndex) == 40 ? 0x20005000 | channelVolume[1] : 0;
            if ((val & 0xf0000000) == 536870912) {
                int iconId = selected ? 12 : 11;
                int iconX = textX - (getSpriteWidth(iconId) / 2 + 2);
                int spriteX = iconX + drawString(1, labelText, iconX, screenHeight / 2, 6);
                spriteX += 4;
                int spriteY = (screenHeight - getSpriteHeight(iconId)) / 2;
                drawSprite(screenGraphics, iconId, spriteX, spriteY, val & 0xFFF);
                if (selected) {
                    // Arrows on both sides of the selected row
                    g.setColor(0xFFFFFF);
                    drawWedge(g, screenWidth - (getSpriteWidth(iconId) >> 1), screenHeight >> 1, false);
                    drawWedge(g, getSpriteWidth(iconId) >> 1, screenHeight >> 1, true);
                }
            } else if ((val & 0xf0000000) == 268435456) {
                int iconId = selected ? 10 : 9;
                int iconX = textX - (getSpriteWidth(iconId) / 2 + 2);
                drawSprite(screenGraphics, iconId, iconX, (screenHeight - getSpriteHeight(iconId)) / 2 + 1, val & 1);
                drawString(1, labelText, iconX + (getSpriteWidth(iconId) + 4), screenHeight / 2, 6);
            } else {

                drawString(1, labelText, textX, screenHeight / 2, 6);

                // Draw trailing option values
                if (counts != null) {

                    // Counts are shown as numbers on screen 57, and on 93 in the shop (prices).
                    // In the inventory each count instead picks a ready or not-ready frame.
                    if (currentScreen == 57 || (currentScreen == 93 && shopMode)) {
                        String valText = String.valueOf(counts[absoluteIndex]);
                        drawString(1, valText, screenWidth, screenHeight >> 1, 10);
                        // Icon to the left of the value if selected
                        if (selected) {
                            drawSprite(g, 23, screenWidth - textWidth(1, valText) - 7, screenHeight >> 1);
                        }
                    }

                    if (currentScreen == 93 && !shopMode) {
                        drawSprite(g, 29, screenWidth - 9, screenHeight >> 1, isLevelReady(counts[absoluteIndex]) ? 0 : 1);
                    }

                }

            }
            popState();
        }

        popState();
        // Border marks hidden rows above the window. The next one marks hidden rows below it.
        if (firstVisibleRow > 0) {
            pushPacked(23362594866331654L, 0, 0);
            drawBottomBorder();
            popState();
        }
        if (firstVisibleRow < itemCount - visibleRows) {
            pushPacked(23363174686916614L, 0, 0);
            drawTopBorder();
            popState();
        }
    }

    private static void drawStatus(Graphics graphics, int opponent, int cx, int baseY) {
        int lineH = fontHeight(1) + 1;
        int boxW = lineH << 3;
        int boxH = lineH << 2;
        int firstLineY = lineH >> 1;
        int pad = clamp(2, 2, 99);
        int boxY = baseY + fontHeight(3);
        // Keeps the box bottom at or above y 194. With lineH 12 the box is 96x48, so a boxY of 160
        // is moved up to 146.
        if (boxY + boxH > 194) boxY -= (boxY + boxH) - 194;
        pushStateAt(cx - (boxW >> 1), boxY, boxW, boxH);
        fillWithColor(0x000000);

        setBuffer(getString(263));
        substituteMarkers(textBuffer, 0, String.valueOf(demonRanks[opponent]));
        drawString(1, textBuffer.toString(), pad, firstLineY, 20);

        setBuffer(getString(265));
        substituteMarkers(textBuffer, 0, String.valueOf(poolCapOfLevel(demonRanks[opponent])));
        drawString(1, textBuffer.toString(), pad, firstLineY + lineH, 20);

        setBuffer(getString(264));
        substituteMarkers(textBuffer, 0, String.valueOf(levelStrength(demonRanks[opponent])));
        drawString(1, textBuffer.toString(), screenWidth - pad, firstLineY, 24);

        setBuffer(getString(266));
        substituteMarkers(textBuffer, 0, String.valueOf((levelPenalties[opponent] << 1)));
        drawString(1, textBuffer.toString(), screenWidth - pad, firstLineY + lineH, 24);

        drawSprite(graphics, 22, pad, firstLineY + (lineH << 1), 6);
        drawString(1, String.valueOf(levelStrength(demonRanks[opponent])), pad + 9 + pad, firstLineY + (lineH << 1) + 6, 6);

        if (moneyEnabled) {
            String valText = String.valueOf(demonRanks[opponent] << 3);
            int textW = textWidth(1, valText);
            drawSprite(graphics, 22, screenWidth - pad - textW - 9 - pad, firstLineY + (lineH << 1), 5);
            drawString(1, valText, screenWidth - pad, firstLineY + (lineH << 1) + 6, 10);
        }
        popState();
        // The description sits just above the box.
        int descY = boxY - (fontHeight(3) - firstLineY);
        drawString(3, buildDescription(opponent), cx, descY, 17);

    }

    private static void drawSoftKeyLabels(Graphics graphics, int selectedSlot) {
        // OK label priority: string 48 on screen 38 when slot 0 is current, then key 0, then key
        // 5. -128 marks an unbound key, and a null label is not drawn.
        String okLabel = currentScreen == 38 && readCurrentSlot() < 1 ? getString(48) : keySlotCells[0] != -128 ? lookupString(keySlotCells[0]) : keySlotCells[5] != -128 ? lookupString(keySlotCells[5]) : null;
        String cancelLabel = keySlotCells[1] != -128 ? lookupString(keySlotCells[1]) : keySlotCells[3] != -128 ? lookupString(keySlotCells[3]) : null;

        pushPacked(833235189773L, 0, 0);
        int bgColor = -1;
        if (bgColor != -1) {
            pushPacked(833235189773L, 0, 0);
            fillWithColor(bgColor);
            popState();
        }
        popState();

        drawLabel(graphics, 2, cancelLabel, false);
        drawLabel(graphics, 2, okLabel, true);
    }

    private static void drawLabel(Graphics graphics, int fontIndex, String label, boolean onLeft) {
        if (label == null) return;

        int panelH = (fontHeight(2) + 2);
        int panelW = (textWidth(2, label) + 16);
        // The panel is vertically centred on y 200.
        int x = onLeft ? 4 : (176 - panelW) - 4;
        int y = 200 - (panelH >> 1);
        pushStateAt(x, y, panelW, panelH);

        if (playMode != 0) {
            graphics.setColor(0x000000);
            fontIndex = 1;
        } else {
            graphics.setColor(0xFFF8DA);
            fontIndex = 2;
        }
        fillRectSafe(graphics, 1, 0, screenWidth - 2, screenHeight);
        drawVLine(graphics, 0, 1, screenHeight - 2);
        drawVLine(graphics, screenWidth - 1, 1, screenHeight - 2);
        drawTextCentered(fontIndex, label, 3);
        popState();
    }

    static final void drawCaption(Graphics graphics, String text, int x, int y, int top, int width) {
        int bgW = textWidth(1, text) + 16;
        int pad = clamp(2, 1, 99);
        graphics.setColor(0x000000);
        // The background is centred in width and is as tall as the wrapped text plus the pad above
        // and below.
        fillRectSafe(graphics, 0 + (width >> 1) - (bgW >> 1), top - pad, bgW, measureWrappedLines(width, 9999, text, 1, 1) + (pad << 1));
        drawTextLines(graphics, 0, top, width, screenHeight - top, text, 1, 1, 0x11, true);
    }

    private static void drawCounter() {
        // Shown only with a target, and then always unless playMode is 0, when counterVisible
        // decides.
        if (moneyEnabled && ((counterVisible && playMode == 0) || playMode != 0)) {
            Graphics graphics = screenGraphics;
            // Value right-aligned in its section, icon to the left of it
            pushPacked(34621422138556430L, 0, 0);
            // Caps the stored balance itself at five digits, not just the text.
            if (playerMoney > 99999) playerMoney = 99999;
            String valText = String.valueOf(playerMoney);
            int textW = drawString(5, valText, screenWidth, screenHeight >> 1, 10);
            drawSprite(graphics, 23, screenWidth - (textW + 7), screenHeight >> 1);
            popState();
        }
    }

    private static void drawScreen(String text) {
        int level;
        if (consumePending()) fillWithColor(0x000000);

        pushStateAt(8, 8, screenWidth - 16, screenHeight - 16);
        drawTextAligned(screenGraphics, 0, 0, screenWidth, screenHeight, text, 1, 1, 3);

        int remaining = getTimeOnScreen();
        int timeLeft = getTimeLeft();
        // Fade level: while remaining is under 1024 it fades in as 1024 - remaining. With timeLeft
        // from 1000 to 2022 it ramps as 2024 - timeLeft, so 1500 gives 524. Below 1000 it is fully
        // black.
        if (remaining < 1024) {
            level = 1024 - remaining;
        } else if (timeLeft < 1000) {
            level = 1024;
        } else if (timeLeft < 2023) {
            level = 2024 - timeLeft;
        } else {
            level = 0;
        }
        drawFadeOverlay(screenGraphics, level);

        popState();
    }

    private static void drawFadeOverlay(Graphics graphics, int darkness) {
        // Above 1022 the gauge is an opaque black fill, and translation is not touched.
        if (darkness > 1022) {
            graphics.setColor(0x000000);
            fillRectSafe(graphics, 0, 0, screenWidth, screenHeight);
            return;
        }
        if (darkness > 0) {
            // Black whose alpha grows with current
            int color = (darkness >> 2) << 24;
            int w = screenWidth;
            int h = screenHeight;
            int translateX = graphics.getTranslateX();
            int translateY = graphics.getTranslateY();
            // Translation is cleared so the DirectGraphics triangles and the clip test work in
            // absolute pixels. It is put back at the end.
            graphics.translate(-translateX, -translateY);
            int left = translateX + 0;
            int top = translateY + 0;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();
            int clipRight = clipX + clipW;
            int clipBottom = clipY + clipH;
            int x1c = left, y1c = top;
            int x2c = left + w, y2c = top + h;
            if (!(x1c >= clipRight || y1c >= clipBottom || x2c <= clipX || y2c <= clipY)) {
                if (x1c < clipX) x1c = clipX;
                if (y1c < clipY) y1c = clipY;
                if (x2c > clipRight) x2c = clipRight;
                if (y2c > clipBottom) y2c = clipBottom;
                int ww = x2c - x1c, hh = y2c - y1c;
                if (ww > 0 && hh > 0) {
                    // The clip is opened to the full 176x208 screen while the triangles are drawn,
                    // then the saved clip is restored.
                    setClipRect(graphics, 0, 0, 176, 208);
                    // Two triangles cover the rectangle with an alpha colour
                    DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
                    dg.fillTriangle(x1c - 1, y1c, x1c + ww, y1c, x1c + ww, y1c + hh, color);
                    dg.fillTriangle(x1c - 1, y1c, x1c + ww, y1c + hh, x1c - 1, y1c + hh, color);
                    setClipRect(graphics, clipX, clipY, clipW, clipH);
                }
            }
            graphics.translate(translateX, translateY);
        }
    }

    /**
     * rgbData needs at least 6 bytes. Bytes 3..5 carry the palette colour only while decodeImage
     * runs and keep it if decodeImage throws.
     */
    private static Image loadImage(byte[] rgbData, byte[] alphaData, int width, int height, byte[] paletteData) {
        // Bytes 3..5 are temporarily replaced by the palette colour
        int color = paletteColor;
        byte saved3 = rgbData[3];
        byte saved4 = rgbData[4];
        byte saved5 = rgbData[5];
        rgbData[3] = (byte)(color >> 16);
        rgbData[4] = (byte)(color >> 8);
        rgbData[5] = (byte)color;
        Image image = decodeImage(paletteData, width, height, rgbData, alphaData, 0);
        rgbData[3] = saved3;
        rgbData[4] = saved4;
        rgbData[5] = saved5;
        return image;
    }

    private static void drawBar(Graphics graphics, int startPercent, int endPercent) {
        // startPercent and endPercent are percentages of the 164-pixel bar: 20 and 70 give x 32 and w 82.
        int w = 164 * (endPercent - startPercent) / 100;
        int x = startPercent * 164 / 100;
        int progress = loadProgress[1];
        int total;

        if ((total = loadProgress[0]) == 0) {
            progress = 1;
            total = 1;
        }

        // Fill ratio in 1/1024 units. A zero maximum in loadProgress[0] is treated as 1/1, a full bar.
        int fillRatio = (progress << 10) / total;
        pushPacked(1971020632424461L, 0, 0);
        fillWithColor(0x000000);

        // Draw the part before the start
        drawBarFill(graphics, 0, 0, x, screenHeight);

        int fillWidth = (w * fillRatio) >> 10;

        // Cap it at the remaining share
        int elapsedWidth = (getTimeOnScreen() * w) / 1000;
        if (fillWidth > elapsedWidth) fillWidth = elapsedWidth;

        drawBarFill(graphics, x, 0, fillWidth, screenHeight);

        graphics.setColor(0x000000);
        drawRectOutline(graphics, 0, 0, x + fillWidth - 1, screenHeight - 1);
        if (currentScreen != 35) {
            // Converts fill pixels back to a percentage in 10-bit fixed point. With fillWidth 82: (82 <<
            // 10) / 164 = 512, times 100 then >> 10 gives 50, which is added to startPercent.
            setBuffer(String.valueOf(startPercent + (((fillWidth << 10) / 164 * 100) >> 10)));
            textBuffer.append("%");
            drawTextCentered(1, textBuffer.toString(), 3);
        }
        popState();
    }

    private static void drawBarFill(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0xAA4B9A);
        fillRectSafe(graphics, x, 0, width, height);
        graphics.setColor(0x781B68);
        // The darker band is the lower third of the height, at most 99 pixels.
        int bandH = clamp(height / 3, 0, 99);
        fillRectSafe(graphics, x, screenHeight - bandH, width, bandH);
    }

    private static void adjustPage() {
        int deltas;
        if ((deltas = directionY(getKeyFlags(false))) != 0) {
            listScroll += deltas;
            keysHeld = 0;
            // Clearing key states makes one press move one page.
            clearKeyStates();
        }
        // Keeps the page index within 0..pageCount-1.
        listScroll = clamp(listScroll, 0, pageCount - 1);
    }

    private static void drawHeader(String popupText) {
        Graphics graphics = screenGraphics;

        pushPacked(47256174614L, 0, 0);
        fillWithColor(0x000000);
        int color = highlightColor;

        String title = getString(pageTitles[listScroll]);
        drawString(0, title, screenWidth >> 1, screenHeight >> 1, 3);
        int textW = textWidth(0, title) >> 1;

        // Arrows sit 13 pixels beyond each end of the centred title.
        drawSprite(graphics, 30, (screenWidth >> 1) - textW - 13, screenHeight >> 1, color);
        drawSprite(graphics, 30, (screenWidth >> 1) + textW + 13, screenHeight >> 1, color);

        popState();
        if (popupText != null) drawPopup(popupText);
    }

    private static void drawFooter(String popupText) {
        Graphics graphics = screenGraphics;

        pushPacked(47256174614L, 0, 0);
        fillWithColor(0x000000);
        int color = highlightColor;

        String title = getString(pageTitles[listScroll]);
        drawString(0, title, screenWidth >> 1, screenHeight >> 1, 3);
        int textW = textWidth(0, title) >> 1;

        drawSprite(graphics, 28, (screenWidth >> 1) - textW - 13, screenHeight >> 1, color);
        drawSprite(graphics, 28, (screenWidth >> 1) + textW + 13, screenHeight >> 1, color);

        popState();
        if (popupText != null) drawPopup(popupText);
    }

    private static void drawMenu(String popupText, boolean popupOnly) {

        if (consumePending()) {
            drawPlayModeScreen();
            if (currentScreen == 51) {
                Graphics graphics = screenGraphics;

                int opponent = itemIndex;
                int groupStart = sumRowWidths(groupIndex);
                opponent += groupStart;

                int x = screenWidth >> 1;
                int y = 65;

                int startAngle = frameLoopTicks * 6;
                startAngle = startAngle % 512;

                int radius = clamp(screenHeight >> 5, 4, 16);
                boolean animate = false;
                boolean smallSprites = false;

                drawSlots(graphics, opponent, x, y, startAngle, radius, smallSprites, animate);

                drawStatus(graphics, opponent, screenWidth >> 1, 89);
            }
        }

        // Kept in step here so drawOptions does not see the current slot as a change.
        if (lastMenuSlot != readCurrentSlot()) {
            lastMenuSlot = readCurrentSlot();
        }

        if (popupOnly) {
            pushPacked(47256174614L, 0, 0);
            fillWithColor(0x000000);
            popState();

            drawPopup(popupText);
            return;
        }

        pushPacked(47256174614L, 0, 0);
        fillWithColor(0x000000);

        int limit = getSlotLimit();
        int selected = readCurrentSlot();

        int centerX = screenWidth >> 1;

        // Scroll the row so that the selected item ends up centred
        int selectedLeft = 0;
        for (int i = 0; i < selected; i++) {
            int itemW = measureText(i, null) + rowGap;
            selectedLeft += itemW;
        }
        int targetOffset = selectedLeft + (measureText(selected, null) >> 1);
        targetOffset <<= 10;
        // Fixed point with 10 fraction bits. Each frame closes a quarter of the gap: a 100-pixel
        // target from 0 gives 25, then 43.
        smoothedOffset += (targetOffset - smoothedOffset) >> 2;
        int currentOffset = smoothedOffset >> 10;
        int startX = centerX - currentOffset;

        for (int i = 0; i < limit; i++) {
            String itemText = getSlotText(i);
            if (itemText.equals(getString(73))) itemText = freeContentMenuItem;

            // Items off screen are skipped but still advance startX, so later items keep their
            // place.
            int itemW = measureText(i, itemText);
            // Viewport clip check
            if (startX + itemW > 0 && startX < screenWidth) {
                boolean isSelected = readCurrentSlot() == i;
                // The viewport is widened by half a gap on each side so wrapped text is not
                // clipped at the item edges.
                pushStateAt(startX - (rowGap >> 1), 0, itemW + rowGap, screenHeight);

                if (itemText.equals(getString(72))) itemText = gameLinkName;
                drawTextLines(screenGraphics, rowGap >> 1, 0, screenWidth, screenHeight, itemText, 0, isSelected ? 0 : 1, 6, true);

                popState();
            }
            startX += itemW + rowGap;
        }
        popState();

        if (popupText != null) drawPopup(popupText);
    }

    private static void drawOptions(String title) {
        boolean redrawDesc = false;
        if (lastMenuSlot != readCurrentSlot()) {
            // A slot change forces the description to be redrawn even when nothing is pending.
            redrawDesc = true;
            lastMenuSlot = readCurrentSlot();
        }

        if (redrawDesc || (redrawDesc = consumePending())) {
            if (redrawDesc) {
                drawPlayModeScreen();

                if (title != null) {
                    pushPacked(47256174614L, 0, 0);
                    fillWithColor(0x000000);
                    drawTextLines(screenGraphics, 0, 0, screenWidth, screenHeight, title, 0, 0, 3, true);
                    popState();
                }
            }

            drawList(readCurrentSlot(), getSlotLimit(), null, null, false);
            // A text screen's panel (slot 1) lies in the list's box.
            if (getActivePanel() != null) paintActiveWidget();
        }
    }

    private static void drawWedge(Graphics graphics, int x1, int y1, boolean pointLeft) {
        // The wedge is 4 columns wide starting 2 left of x1. A left-pointing wedge grows from
        // half-height 0 to 3, a right-pointing one shrinks from 3 to 0.
        x1 -= 2;
        int halfH = pointLeft ? 0 : 3;
        for (int i = 0; i < 4; i++) {
            drawVLine(graphics, x1, y1 - halfH, y1 + halfH);
            x1++;
            halfH += pointLeft ? 1 : -1;
        }
    }

    /**
     * playMode 0 updates the menu, 5 renders a frame, and every other value draws a frame.
     */
    private static void drawPlayModeScreen() {
        if (playMode == 0) {
            drawTitleScreen();
            return;
        }
        if (playMode == 5) {
            drawScene();
            return;
        }
        drawFrame();
    }

    private static void drawTitleScreen() {
        Graphics g = screenGraphics;
        drawBackground(g, 0, 1056047, 2847115, true);
        SceneRenderer.drawSparkleRow(1056047, 2847115, 1024, -3, true);
        int imageY = screenHeight - 26 - 43;
        saveClip(g);
        // Only the first sprite is clipped above the 26-pixel bottom strip; the second is drawn at
        // the same anchor without a clip.
        clipRect(g, 0, 0, 176, screenHeight - 26);
        drawSprite(g, 58, screenWidth >> 1, imageY);
        restoreClip(g);
        drawSprite(g, 59, screenWidth >> 1, imageY);
        titleDrawn = true;
        drawCounter();
        if (lostFlag && currentScreen == 1) drawString(1, getString(513), screenWidth >> 1, 5, 3);
        drawSoftKeyLabels(screenGraphics, -1);
    }

    private static void drawTitleIfReady() {
        if (consumePending()) drawTitleScreen();
    }

    private static void showMessage(String titleKey, String promptKey, boolean persistent) {
        if (consumePending()) {
            drawPlayModeScreen();
            showMessage(titleKey, true, false);
        }
    }

    private static void showTextWithDetail(String promptKey, String detailKey) {
        if (consumePending()) {
            drawPlayModeScreen();
            showMessage(promptKey, true, true);
            if (detailKey != null) drawPopup(detailKey);
        }
    }

    private static void showBanner(String titleKey) {
        if (consumePending()) {
            drawPlayModeScreen();
            showMessage(titleKey, true, true);
        }
    }

    private static void drawDialog(String title) {
        if (needsFullRedraw()) drawPlayModeScreen();
        Graphics g = screenGraphics;
        if (needsFullRedraw()) {
            if (title != null) {
                // The panel is 4/3 of a font height tall and ends at y 157. A 12-pixel font gives
                // y 141 and height 16.
                int panelY = 157 - (fontHeight(1) << 2) / 3;
                int panelW = textWidth(1, title);
                int panelH = 157 - panelY;
                g.setColor(0);
                fillRectSafe(g, 0, panelY, panelW + 4, panelH);
                drawString(1, title, (panelW >> 1) + 2, panelY + (panelH >> 1), 3);
            }
            // Each pushPacked must be paired with popState before the next block starts.
            pushPacked(674321399844L, 0, 0);
            {
                fillWithColor(0);
            }
            popState();
        }
        pushPacked(4785766103842844L, 0, 0);
        getActivePanel().paint(screenGraphics);
        popState();
    }

    private static void drawPanel(Graphics g, String title) {
        pushPacked(47256174614L, 0, 0);
        {
            fillWithColor(0);
            drawTextLines(g, 0, 0, screenWidth, screenHeight, title, 0, 0, 3, true);
        }
        popState();
        pushPacked(3659337915695249L, 0, 0);
        {
            g.setColor(0);
            drawPanel(g, 1, 1, screenWidth - 2, screenHeight - 2);
        }
        popState();
    }

    private static void drawScoreScreen(boolean activate) {
        Graphics g = screenGraphics;
        if (activate) {
            if (consumePending()) {
                drawPlayModeScreen();
                drawSoftKeyLabels(g, -1);
            }
            // Advance the reveal step every 300 ms
            if (gameTimer.getElapsed() > messageDeadline) {
                messageDeadline = gameTimer.getElapsed() + 300;
                resultRevealStep++;
            }
            drawPanel(g, getString(247));
            pushPacked(6755605607743612L, 0, 0);
            {
                // Steps: 1 shows the base score, 2 adds the percentage, 2 to 5 count the total up,
                // 6 on add the bonus line, and 10 on add the hint.
                if (resultRevealStep > 0) {
                    int pointsProgress = 0;
                    if (resultRevealStep >= 2) {
                        if (resultRevealStep < 5) {
                            if (resultRevealStep == 2) bonusStartTime = gameTimer.getElapsed();
                            // The shift binds after the subtraction, so this is (elapsed since
                            // start) * 1024 / 600. At 300 ms it gives 512, and from 600 ms on it
                            // stays at 1024. While the reveal step is 2, the start time is reset
                            // every frame, so the count really begins with step 3. Steps 3 and 4
                            // last 600 ms together and reach 1024 just as step 5 forces it.
                            pointsProgress = clamp((gameTimer.getElapsed() - bonusStartTime << 10) / 600, 0, 1024);
                        } else {
                            pointsProgress = 1024;
                        }
                    }
                    drawScoreLine(g, pointsProgress, 0, false);
                }
                if (resultRevealStep > 5) {
                    if (moneyEnabled) {
                        int bonusProgress = 0;
                        if (resultRevealStep >= 7) {
                            // Reset every frame while the step is 7, so the count-up runs across
                            // steps 8 and 9 (600 ms) and is then held at 1024 by the clamp.
                            if (resultRevealStep == 7) bonusStartTime = gameTimer.getElapsed();
                            bonusProgress = clamp((gameTimer.getElapsed() - bonusStartTime << 10) / 600, 0, 1024);
                        }
                        setBuffer(String.valueOf(baseBonusGain));
                        if (resultRevealStep > 6) {
                            textBuffer.append(" +");
                            textBuffer.append(String.valueOf(moneyBonusLevel * 10));
                            textBuffer.append("% = ");
                            // Counts the bonus total up from 0 to bonusGain as the 0..1024 progress
                            // advances.
                            textBuffer.append(String.valueOf((bonusGain * bonusProgress) >> 10));
                        }
                        String gainStr = textBuffer.toString();
                        int textW = textWidth(1, gainStr);
                        int iconX = (screenWidth >> 1) - (textW >> 1) - 7;
                        drawSpriteAnchored(g, 13, iconX, 38, 5);
                        drawString(1, gainStr, iconX + 14, 38, 6);
                    } else {
                        // Without a bonus gain line, steps 6 to 8 are skipped so the hint text
                        // follows straight on.
                        if (resultRevealStep < 9) resultRevealStep = 9;
                    }
                }
                if (resultRevealStep > 9) {
                    int descHeight = fontHeight(1) * (moneyEnabled ? 2 : 1);
                    int hintY = 32 + descHeight;
                    if (playerLevelRaised) drawTextLines(g, 0, hintY, screenWidth, screenHeight, getString(249), 3, 3, 17, true);
                }
            }
            popState();
        } else {
            showBanner(null);
        }
    }

    private static void drawScoreLine(Graphics g, int progress, int y, boolean all) {
        int lineY = y + 16;
        if (all) {
            // In the "all" form only the counted total is shown, scaled by progress/1024.
            setBuffer(String.valueOf((lastGain * progress) >> 10));
        } else {
            setBuffer(String.valueOf(basePointsGain));
            if (resultRevealStep > 1) {
                textBuffer.append(" +");
                textBuffer.append(String.valueOf(currentPowerLevel * 10));
                textBuffer.append("% = ");
                textBuffer.append(String.valueOf((lastGain * progress) >> 10));
            }
        }
        String gainStr = textBuffer.toString();
        int textW = textWidth(1, gainStr);
        int iconX = (screenWidth >> 1) - (textW >> 1) - 7;
        drawSpriteAnchored(g, 13, iconX, lineY, 6);
        drawString(1, gainStr, iconX + 14, lineY, 6);
    }

    private static void showMenuPage(String promptKey) {
        if (consumePending()) drawTitleScreen();
        showDialog(promptKey, getString(71));
        if (!Screen.isOpen()) menuTop = 80;
    }

    private static void resetMenu() {
        if (!Screen.isOpen()) menuTop = 80;
        drawPlayModeScreen();
        showDialog(null, null);
        drawSoftKeyLabels(screenGraphics, -1);
    }

    private static void showPanel(String title, boolean showBar) {
        showPanelAt(title, showBar, 0, 100);
    }

    private static void showPanelAt(String title, boolean showBar, int startPercent, int endPercent) {
        if (consumePending()) fillWithColor(0);
        if (showBar) drawBar(screenGraphics, startPercent, endPercent);
    }

    private static void showPanel2(String title, boolean showBar) {
        if (showBar) drawBar(screenGraphics, 0, 100);
    }

    private static void initMatrix() {
        matrix00 = 1024;
        matrix01 = 0;
        matrix02 = 0;
        matrix10 = 0;
        matrix11 = 1024;
        matrix12 = 0;
        matrix20 = 0;
        matrix21 = 0;
        matrix22 = 1024;
    }

    private static void transformPoint(int x, int y, int z) {
        // Matrix entries are 10-bit fixed point (1024 = 1.0), applied column-wise: x takes
        // matrix00, matrix10 and matrix20. Each product is shifted on its own, so every term
        // rounds separately.
        projectedX = ((matrix00 * x) >> 10) + ((matrix10 * y) >> 10) + ((matrix20 * z) >> 10);
        projectedY = ((matrix01 * x) >> 10) + ((matrix11 * y) >> 10) + ((matrix21 * z) >> 10);
        projectedZ = ((matrix02 * x) >> 10) + ((matrix12 * y) >> 10) + ((matrix22 * z) >> 10);
    }

    private static void projectPoint() {
        // Perspective divide with the eye 184320 units from the origin. For example, projectedX
        // 18432 at z 0 gives 18432 * 1024 / 184320 = 102. z must stay above -184320, or the
        // divisor reaches zero or flips sign.
        cornerX = (projectedX << 10) / (projectedZ + 184320);
        cornerY = (projectedY << 10) / (projectedZ + 184320);
    }

    private static void setVertex(int index, int x, int y, int z) {
        vertX[index] = x;
        vertY[index] = y;
        vertZ[index] = z;
    }

    private static void updateCamera() {
        int pitchTarget;
        int yawTarget;
        if (!boardOver) {
            // cursorX and cursorY run 0..6 and map to -512..512; cursor 3 gives 0. The targets
            // then span about ±10 and ±15.
            int centeredX = -512 + (cursorX << 10) / 6;
            int centeredY = -512 + (cursorY << 10) / 6;
            pitchTarget = centeredY * 10 >> 9;
            yawTarget = centeredY * 15 * centeredX >> 9 >> 9;
        } else {
            pitchTarget = 5;
            // In auto play the second target grows by 12 on every call, so the view keeps turning.
            yawTarget = cameraYawTarget + 12;
        }
        cameraPitchTarget = pitchTarget;
        cameraYawTarget = yawTarget;
        int diffPitch = cameraPitchShown - cameraPitchTarget;
        int diffYaw = AppTHQsusi.cameraYaw - cameraYawTarget;
        // Ease the displayed angles halfway towards their targets, at most 32 per step
        if (abs(diffPitch) > 1) {
            int direction = sign(diffPitch);
            int step = clamp(abs(diffPitch) >> 1, 1, 32);
            cameraPitchShown -= direction * step;
        } else cameraPitchShown = cameraPitchTarget;
        if (abs(diffYaw) > 1) {
            int direction = sign(diffYaw);
            int step = clamp(abs(diffYaw) >> 1, 1, 32);
            AppTHQsusi.cameraYaw -= direction * step;
        } else AppTHQsusi.cameraYaw = cameraYawTarget;
        initMatrix();
        int angle = -25 - cameraPitchShown;
        // The matrix was just reset, so the saved copy is the identity.
        int m00 = matrix00, m01 = matrix01, m02 = matrix02;
        int m10 = matrix10, m11 = matrix11, m12 = matrix12;
        int m20 = matrix20, m21 = matrix21, m22 = matrix22;
        int sine = sin(angle, 1024);
        int cosine = cos(angle, 1024);
        initMatrix();
        // Tilt about the x axis, offset by a fixed -25.
        matrix11 = cosine; matrix12 = sine;
        matrix21 = -sine; matrix22 = cosine;
        // Rotation times the saved matrix, 10-bit fixed point
        int r00 = matrix00 * m00 + matrix01 * m10 + matrix02 * m20 >> 10;
        int r01 = matrix00 * m01 + matrix01 * m11 + matrix02 * m21 >> 10;
        int r02 = matrix00 * m02 + matrix01 * m12 + matrix02 * m22 >> 10;
        int r10 = matrix10 * m00 + matrix11 * m10 + matrix12 * m20 >> 10;
        int r11 = matrix10 * m01 + matrix11 * m11 + matrix12 * m21 >> 10;
        int r12 = matrix10 * m02 + matrix11 * m12 + matrix12 * m22 >> 10;
        int r20 = matrix20 * m00 + matrix21 * m10 + matrix22 * m20 >> 10;
        int r21 = matrix20 * m01 + matrix21 * m11 + matrix22 * m21 >> 10;
        int r22 = matrix20 * m02 + matrix21 * m12 + matrix22 * m22 >> 10;
        matrix00 = r00; matrix01 = r01; matrix02 = r02;
        matrix10 = r10; matrix11 = r11; matrix12 = r12;
        matrix20 = r20; matrix21 = r21; matrix22 = r22;
        angle = AppTHQsusi.cameraYaw;
        m00 = matrix00; m01 = matrix01; m02 = matrix02;
        m10 = matrix10; m11 = matrix11; m12 = matrix12;
        m20 = matrix20; m21 = matrix21; m22 = matrix22;
        sine = sin(angle, 1024);
        cosine = cos(angle, 1024);
        initMatrix();
        // Turn about the z axis, multiplied onto the tilt matrix, so the tilt is applied first.
        matrix00 = cosine; matrix01 = sine;
        matrix10 = -sine; matrix11 = cosine;
        r00 = matrix00 * m00 + matrix01 * m10 + matrix02 * m20 >> 10;
        r01 = matrix00 * m01 + matrix01 * m11 + matrix02 * m21 >> 10;
        r02 = matrix00 * m02 + matrix01 * m12 + matrix02 * m22 >> 10;
        r10 = matrix10 * m00 + matrix11 * m10 + matrix12 * m20 >> 10;
        r11 = matrix10 * m01 + matrix11 * m11 + matrix12 * m21 >> 10;
        r12 = matrix10 * m02 + matrix11 * m12 + matrix12 * m22 >> 10;
        r20 = matrix20 * m00 + matrix21 * m10 + matrix22 * m20 >> 10;
        r21 = matrix20 * m01 + matrix21 * m11 + matrix22 * m21 >> 10;
        r22 = matrix20 * m02 + matrix21 * m12 + matrix22 * m22 >> 10;
        matrix00 = r00; matrix01 = r01; matrix02 = r02;
        matrix10 = r10; matrix11 = r11; matrix12 = r12;
        matrix20 = r20; matrix21 = r21; matrix22 = r22;
        // vertX, vertY, vertZ, quadX and quadY must each hold at least 61 entries.
        for (int idx = 0; idx < 61; idx++) {
            transformPoint(vertX[idx], vertY[idx], vertZ[idx]);
            projectPoint();
            quadX[idx] = cornerX;
            quadY[idx] = cornerY;
        }
    }

    private static void drawQuad(Graphics g, int tl, int tr) {
        // clamp(1, 1, 99) * -1 is -1, so every corner is drawn one pixel higher.
        int yOffset = clamp(1, 1, 99) * -1;
        // Projected coordinates are drawn at a quarter scale around (centerX, centerY). The
        // vertex 4 indices on from a corner is the one in the next row.
        int sx0 = quadX[tl] >> 2;
        int sy0 = quadY[tl] >> 2;
        int sx1 = quadX[tr] >> 2;
        int sy1 = quadY[tr] >> 2;
        int sx2 = quadX[tl + 4] >> 2;
        int sy2 = quadY[tl + 4] >> 2;
        // The face is culled by the winding of its first three corners; the fourth corner is only
        // read when the face is drawn.
        if (isOnLeftSide(sx0, sy0, sx1, sy1, sx2, sy2)) {
            int sx3 = quadX[tr + 4] >> 2;
            int sy3 = quadY[tr + 4] >> 2;
            drawQuadFace(g, centerX + sx0, centerY + sy0 + yOffset, centerX + sx1, centerY + sy1 + yOffset, centerX + sx2, centerY + sy2 + yOffset, centerX + sx3, centerY + sy3 + yOffset);
        }
    }

    private static void drawQuadFace(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
        // The two triangles share the edge from corner 1 to corner 2 and keep the same winding.
        fillTriangleColored(g, x0, y0, x1, y1, x2, y2);
        fillTriangleColored(g, x1, y1, x3, y3, x2, y2);
    }

    private static void loadVertexPoint(int gx, int gy) {
        // Grid vertices follow the first 12 vertices, 7 per row
        int idx = 12 + (gy * 7 + gx);
        drawX = centerX + (quadX[idx] >> 2);
        drawY = centerY + (quadY[idx] >> 2);
    }

    private static void initCells() {
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                int item = getCellTag(col, row);
                // A table value of -1 means no cell at this grid position. updateCell still runs
                // for every position.
                if (item != -1) {
                    cellTypes[item] = 2;
                    cellScores[item] = 0;
                    cellTimers[item] = 0;
                    // The starting blink time is offset by a random amount for each cell, so cells
                    // do not blink together.
                    blinkTimers[item] = -16384 - nextRandomBelow(32768);
                    if (compactFlag) cellRevealed[item] = true;
                }
                updateCell(col, row);
            }
        }
    }

    private static int pickCell(int searchMode, int cellX, int cellY, boolean hitTest) {
        int sx0 = 0;
        int sy0 = 0;
        if (!hitTest) {
            int tx = 3;
            int ty = 3;
            // The ray starts 10 cells beyond the target, on the side given by the direction. If
            // dirY is set it overrides the column chosen for dirX. With no direction, the start is
            // cell (3, 3).
            if (dirX != 0) {
                ty = cellY;
                if (dirX > 0) tx = cellX + 10;
                if (dirX < 0) tx = cellX - 10;
            }
            if (dirY != 0) {
                tx = cellX;
                if (dirY > 0) ty = cellY + 10;
                if (dirY < 0) ty = cellY - 10;
            }
            // gridDepth is the z coordinate of the start point.
            transformPoint(gridLeft + tx * cellWidth + (cellWidth >> 1), gridTop + ty * cellHeight + (cellHeight >> 1), gridDepth);
            projectPoint();
            sx0 = centerX + (cornerX >> 2);
            sy0 = centerY + (cornerY >> 2);
        }
        loadVertexPoint(cellX, cellY);
        // For a hit test the ray starts and ends on the cell vertex itself.
        if (hitTest) {
            sx0 = drawX;
            sy0 = drawY;
        }
        // Screen points are passed to addEntry as 20.12 fixed point.
        return addEntry((byte) 1, sx0 << 12, sy0 << 12, drawX << 12, drawY << 12, searchMode, 0, (byte) 1);
    }

    private static void drawGradientBar(Graphics g, int c0, int c1, int x, int yStart, int width, int length, int steps) {
        // There are nbars + 1 bands, each one pixel taller than the spacing so no gaps show. The
        // blend factor (i << 8) / nbars runs 0..256. For example, length 60 with steps 20 gives 3
        // bars, so 4 bands at offsets 0, 15, 30 and 45, each 21 high, blended 0, 85, 170 and 256.
        int barCount = max(1, length / steps);
        int barH = length / barCount + 1;
        // Bands always span the full 176-pixel width
        for (int i = 0; i <= barCount; i++) {
            int y = yStart + length * i / (barCount + 1);
            g.setColor(blendColor(c0, c1, (i << 8) / (barCount - i + i)));
            fillRectSafe(g, 0, y, 176, barH);
        }
    }

    private static void drawFrame() {
        Graphics g = screenGraphics;
        // Above 128 and below 320 the board is placed by scaleValue relative to horizon; at 128 or
        // below it sits at -208, off the 208-pixel screen; at 320 or more it rests at horizon. The
        // second test only sees values up to 128 or from 320, so its <= 256 acts as <= 128.
        if (boardIntroProgress > 128 && boardIntroProgress < 320) {
            centerY = horizon - scaleValue(208, 0, boardIntroProgress - 128, 192);
        } else if (boardIntroProgress <= 256) {
            centerY = -208;
        } else {
            centerY = horizon;
        }
        if (menuInFront && allUnassigned()) {
            menuInFront = false;
        }
        paintFrame(g);
        updateCamera();
        // snapAll is 1 in state 0 or in boardOver. Sprites then jump straight to their cells,
        // except the hovered item, which stays put unless boardOver.
        int snapAll = currentState != 0 && !boardOver ? 0 : 1;
        int selected = highByte(activeSlotSel);
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                int item;
                if ((item = getCellTag(col, row)) != -1) {
                    loadVertexPoint(col, row);
                    // Cell targets are kept in 20.12 fixed point (pixel << 12), the same format as
                    // spriteX/spriteY, so later code gets pixels back with >> 12.
                    cellScores[item] = drawX << 12;
                    cellTimers[item] = drawY << 12;
                    if (snapAll != 0 && (item != grabbedSprite || boardOver)) {
                        spriteX[item] = cellScores[item];
                        spriteY[item] = cellTimers[item];
                    }
                    // The hovered item's flag is left as it is; the selected item gets 0 only in
                    // state 2.
                    if (item != grabbedSprite) {
                        if (item == selected && currentState == 2) {
                            cellFlags[item] = 0;
                        } else {
                            cellFlags[item] = 1;
                        }
                    }
                }
            }
        }
        // spriteDrawOrder is ended by -1 and holds at most 75 entries; each entry's sort key is its
        // sprite's whole-pixel y.
        for (int n = 0; n < 75 && spriteDrawOrder[n] != -1; n++) {
            spriteSortKeys[n] = spriteY[spriteDrawOrder[n]] >> 12;
        }
        // insertion sort of the items by their screen row, back to front
        for (int n = 1; n < 75; n++) {
            int key = spriteSortKeys[n];
            int item = spriteDrawOrder[n];
            int j;
            // The strict > keeps items on the same row in their previous order, so equal rows
            // never swap places between frames.
            for (j = n - 1; j >= 0 && spriteSortKeys[j] > key; j--) {
                spriteSortKeys[j + 1] = spriteSortKeys[j];
                spriteDrawOrder[j + 1] = spriteDrawOrder[j];
            }
            spriteSortKeys[j + 1] = key;
            spriteDrawOrder[j + 1] = item;
        }
        Graphics board = screenGraphics;
        board.setColor(3287074);
        drawQuad(board, 0, 1);
        drawQuad(board, 2, 0);
        drawQuad(board, 3, 2);
        drawQuad(board, 1, 3);
        board.setColor(5127476);
        // quadX/quadY hold corners at four times pixel scale; >> 2 gives pixels relative to
        // centerX/centerY.
        int x1 = centerX + (quadX[0] >> 2);
        int y1 = centerY + (quadY[0] >> 2);
        int x2 = centerX + (quadX[1] >> 2);
        int y2 = centerY + (quadY[1] >> 2);
        int x3 = centerX + (quadX[2] >> 2);
        int y3 = centerY + (quadY[2] >> 2);
        int x4 = centerX + (quadX[3] >> 2);
        int y4 = centerY + (quadY[3] >> 2);
        // A face is filled only when isOnLeftSide is false for its first three projected corners,
        // so the on-screen winding decides which faces show.
        if (!isOnLeftSide(x1, y1, x2, y2, x3, y3)) {
            drawQuadFace(board, x1, y1, x2, y2, x3, y3, x4, y4);
        }
        board.setColor(15720863);
        int x5 = centerX + (quadX[8] >> 2);
        int y5 = centerY + (quadY[8] >> 2);
        int x6 = centerX + (quadX[9] >> 2);
        int y6 = centerY + (quadY[9] >> 2);
        int x7 = centerX + (quadX[10] >> 2);
        int y7 = centerY + (quadY[10] >> 2);
        int x8 = centerX + (quadX[11] >> 2);
        int y8 = centerY + (quadY[11] >> 2);
        if (!isOnLeftSide(x5, y5, x6, y6, x7, y7)) {
            drawQuadFace(board, x5, y5, x6, y6, x7, y7, x8, y8);
        }
        markerMoving = false;
        drawSpriteLayer((byte) 1);
        if (showPowerRemaining) {
            drawLabel(g, String.valueOf(powerRemaining), 2, true);
        }
        if (showBonusRemaining) {
            drawLabel(g, String.valueOf(bonusRemaining), 2, false);
        }
        drawMeters(g);
        if (!menuInFront && unitCardsShown) {
            drawMenu(g);
        }
        drawSpriteLayer((byte) 0);
        Graphics overlay = screenGraphics;
        int firstOffsetX = 4;
        int secondOffsetX = 8;
        // The hovered and selected branches set the display position straight to the target, so
        // only the grid cursor glides.
        if (grabbedSprite != -1) {
            targetDisplayX = spriteX[grabbedSprite] >> 12;
            targetDisplayY = spriteY[grabbedSprite] >> 12;
            displayX = targetDisplayX;
            displayY = targetDisplayY;
        } else if (currentState != 2 && (currentState != 4 || previousBoardState != 2)) {
            loadVertexPoint(cursorX, cursorY);
            targetDisplayX = drawX;
            targetDisplayY = drawY;
        } else {
            int item = highByte(activeSlotSel);
            // A blink timer of 10 gives (1024 - 1024) >> 2 = 0 as the first sin argument, a
            // timer of 5 gives 128, a timer of 0 gives 256.
            int lift = sin((1024 - (blinkTimers[item] << 10) / 10) >> 2, 16);
            targetDisplayX = spriteX[item] >> 12;
            targetDisplayY = (spriteY[item] >> 12) - lift;
            displayX = targetDisplayX;
            displayY = targetDisplayY;
        }
        if (boardOver) {
            displayX = targetDisplayX;
            displayY = targetDisplayY;
        }
        int dx = displayX - targetDisplayX;
        int dy = displayY - targetDisplayY;
        // ease the marker towards its target
        if (abs(dx) > 1) {
            // Each frame closes half the gap, at least 1 and at most 16 pixels: a gap of 40 goes
            // 24, 12, 6, 3, 2, 1, then snaps. markerMoving stays set while the marker moves.
            displayX -= sign(dx) * clamp(abs(dx) >> 1, 1, 16);
            markerMoving = true;
        } else {
            displayX = targetDisplayX;
        }
        if (abs(dy) > 1) {
            displayY -= sign(dy) * clamp(abs(dy) >> 1, 1, 16);
            markerMoving = true;
        } else {
            displayY = targetDisplayY;
        }
        // Below boardIntroProgress 1024 only x eases; y follows its target at once.
        if (boardIntroProgress < 1024) {
            displayY = targetDisplayY;
        }
        int markerX = displayX;
        int markerY = displayY - 4;
        int frameBase = 0;
        // In vertical mode the marker uses frames 2 and 3, its x offsets are mirrored and it moves
        // 54 pixels right.
        if (!playerTurn) {
            frameBase = 2;
            secondOffsetX = -8;
            firstOffsetX = -4;
            markerX += 54;
        }
        if (bossActive) {
            // The region is centred on the cursor, clamped to start in 0..7, then pushed back by
            // however far it passes the 7-cell edge. Example: cursorX 6, regionWidth 3 gives left
            // 5, right 8, so both move back to 4 and 7.
            int startX = cursorX - (regionWidth - 1 >> 1);
            int startY = cursorY - (regionHeight - 1 >> 1);
            int left = clamp(startX, 0, 7);
            int top = clamp(startY, 0, 7);
            int right = left + regionWidth;
            int bottom = top + regionHeight;
            int overX = right - 7;
            int overY = bottom - 7;
            if (overX > 0) {
                right -= overX;
                left -= overX;
            }
            if (overY > 0) {
                bottom -= overY;
                top -= overY;
            }
            // cornerX/cornerY are read after each transformPoint/projectPoint pair and copied into
            // locals before the next pair reuses them.
            transformPoint(gridLeft + left * cellWidth, gridTop + top * cellHeight, gridDepth);
            projectPoint();
            int ax = centerX + (cornerX >> 2);
            int ay = centerY + (cornerY >> 2);
            transformPoint(gridLeft + right * cellWidth, gridTop + top * cellHeight, gridDepth);
            projectPoint();
            int bx = centerX + (cornerX >> 2);
            int by = centerY + (cornerY >> 2);
            transformPoint(gridLeft + right * cellWidth, gridTop + bottom * cellHeight, gridDepth);
            projectPoint();
            int cx = centerX + (cornerX >> 2);
            int cy = centerY + (cornerY >> 2);
            transformPoint(gridLeft + left * cellWidth, gridTop + bottom * cellHeight, gridDepth);
            projectPoint();
            int ex = centerX + (cornerX >> 2);
            int ey = centerY + (cornerY >> 2);
            int color;
            if (bossActive) {
                color = accentColor;
            } else {
                color = 65280;
            }
            overlay.setColor(color);
            drawLineSegment(overlay, ax, ay, bx, by);
            drawLineSegment(overlay, bx, by, cx, cy);
            drawLineSegment(overlay, cx, cy, ex, ey);
            drawLineSegment(overlay, ax, ay, ex, ey);
        }
        drawSprite(overlay, 24, markerX + firstOffsetX, markerY + 8, frameBase + 0);
        drawSprite(overlay, 24, markerX + firstOffsetX + secondOffsetX, markerY, frameBase + 1);
        // drawMenu runs either before the marker sprites or here after them, so menuInFront
        // decides which one covers the other.
        if (menuInFront && unitCardsShown) {
            drawMenu(g);
        }
        drawMessages();
        drawSoftKeyLabels(g, -1);
        // White cover: fade = boardIntroProgress * 16 / 3, top = fade * 208 / 768. boardIntroProgress 0 covers the
        // whole 176x208 area, 72 gives top 104 (lower half), 144 gives top 208 and leaves nothing.
        if (boardIntroProgress < 192) {
            int fade = (boardIntroProgress << 4) / 3;
            g.setColor(16777215);
            int top = fade * 208 / 768;
            fillRectSafe(g, 0, top, 176, 208 - top);
        }
        if (pausedBanner) {
            int barH = fontHeight(1) + 2;
            pushStateAt(0, screenHeight - barH - (barH + 4), screenWidth, barH);
            fillWithColor(0);
            // The banner text shows for 4 frames of every 8.
            if (animFrame % 8 < 4) {
                drawString(1, getString(282), screenWidth >> 1, screenHeight >> 1, 3);
            }
            popState();
        }
    }

    private static void drawMeters(Graphics graphics) {
        // A twentieth of the screen height within 2..16; 208 pixels gives 10.
        int gap = clamp(screenHeight / 20, 2, 16);
        if (showRightPanel) {
            int barColor = 9494528;
            if (!animationsFrozen) {
                // While opponentMeterFlash is positive the bar blends towards the flash colour with a weight
                // proportional to opponentMeterFlash, so the flash fades as it counts down; it is then held
                // at 0, never negative.
                if (--opponentMeterFlash > 0) {
                    barColor = blendColor(barColor, 14688256, (sin(animFrame << 5, 128) + 127) * opponentMeterFlash >> 5);
                } else {
                    opponentMeterFlash = 0;
                }
            }
            int position = rightPanelPosition();
            // The 2000 bias keeps an off-screen y of -170 (38 - 208) positive inside the low 16
            // bits. This panel's x comes out as 123, the other's as 55.
            int x = (position >> 16) - 2000;
            int y = (position & 0xffff) - 2000;
            if (easyMode) {
                drawPanelIcon(graphics, x, y, true);
            } else {
                drawSlots(graphics, opponentIndex, x, y, slotRingAngle - 16, gap, false, false);
            }
            drawMeter(graphics, x, y + (gap + 25), opponentPool, opponentPoolCap, opponentStartPoolCap, barColor);
        }
        if (showLeftPanel) {
            int barColor = 9494528;
            if (!animationsFrozen) {
                if (--playerMeterFlash > 0) {
                    barColor = blendColor(barColor, 14688256, (sin(animFrame << 5, 128) + 127) * playerMeterFlash >> 5);
                } else {
                    playerMeterFlash = 0;
                }
            }
            int position = leftPanelPosition();
            int x = (position >> 16) - 2000;
            int y = (position & 0xffff) - 2000;
            if (easyMode) {
                int bobY = y;
                if (!animationsFrozen) {
                    // The +255 phase keeps this icon bobbing out of step with drawPanelIcon's.
                    bobY += sin(((bobCounter << 4) + 255) % 512, 2);
                }
                drawSprite(graphics, 46, x, bobY, 0);
            } else {
                drawPanelIcon(graphics, x, y, false);
            }
            drawMeter(graphics, x, y + (gap + 25), playerPool, bonusCount, playerStartPoolCap, barColor);
        }
    }

    private static void drawPanelIcon(Graphics graphics, int x, int y, boolean highlighted) {
        int frameOffset = 0;
        if (!animationsFrozen) {
            // (bobCounter << 4) % 512 repeats every 32 counts.
            y += sin((bobCounter << 4) % 512, 2);
        }
        if (highlighted) {
            frameOffset = 4;
        }
        drawSprite(graphics, 26, x, y, panelIconFrame + frameOffset);
    }

    // position packed as (x << 16 | y), both biased by 2000
    private static int rightPanelPosition() {
        int y = 38;
        // Above 500 remaining the panel slides with it, and above 1524 it is hidden. min caps the
        // input at 1024, so the first sin argument spans 128..256.
        if (currentScreen == 66 && boardWon && getTimeOnScreen() > 500) {
            if (getTimeOnScreen() > 1524) {
                showRightPanel = false;
            }
            y = 38 + (208 * (1024 - sin((min(1024, getTimeOnScreen() - 500) >> 3) + 128, 1024)) >> 10);
        } else if (boardIntroProgress > 350 && boardIntroProgress < 750) {
            int amplitude = 208 * (850 - boardIntroProgress) * (750 - boardIntroProgress) / 160000;
            y = 38 + (sin(boardIntroProgress - 350 + 128, amplitude) + 16 * (750 - boardIntroProgress) / 100);
        } else if (boardIntroProgress <= 350) {
            y -= 208;
        }
        return 2123 << 16 | y + 2000;
    }

    // position packed as (x << 16 | y), both biased by 2000
    private static int leftPanelPosition() {
        int y = 38;
        if (currentScreen == 66 && !boardWon && getTimeOnScreen() > 500) {
            if (getTimeOnScreen() > 1524) {
                showLeftPanel = false;
            }
            y = 38 + (208 * (1024 - sin((min(1024, getTimeOnScreen() - 500) >> 3) + 128, 1024)) >> 10);
        } else if (boardIntroProgress > 300 && boardIntroProgress < 700) {
            int amplitude = 208 * (700 - boardIntroProgress) * (700 - boardIntroProgress) / 160000;
            y = 38 + (sin(boardIntroProgress - 300 + 128, amplitude) + 16 * (700 - boardIntroProgress) / 100);
        } else if (boardIntroProgress <= 300) {
            y -= 208;
        }
        return 2055 << 16 | y + 2000;
    }

    /**
     * Draws a 40-pixel bar centred on x. When max is below limit, 40 - max * 40 / limit pixels at
     * the right are painted as lost: max 30 of limit 40 leaves 30 usable and 10 lost. value fills
     * the usable part in proportion to max.
     */
    private static void drawMeter(Graphics graphics, int x, int y, int value, int max, int limit, int color) {
        int lostWidth = 0;
        int fullWidth = 40;
        if (max < limit) {
            lostWidth = 40 - max * 40 / limit;
            fullWidth = 40 - lostWidth;
        }
        int height = fontHeight(2) - 1;
        graphics.setColor(16775386);
        fillRectSafe(graphics, x - 20, y - (height >> 1), 40, height);
        // A positive value fills at least 3 pixels so the inset fill (fill - 2) is at least one
        // pixel wide; 0 draws no fill.
        int fill = value > 0 ? clamp(fullWidth * value / max, 3, 99999) : 0;
        graphics.setColor(color);
        fillRectSafe(graphics, x - 20 + 1, y - (height >> 1) + 1, fill - 2, height - 2);
        String text = String.valueOf(clamp(value, 0, 99999));
        int textRight;
        // The number's box ends just past the fill but stays within 8..38 of the bar's left edge.
        if ((textRight = fill + 3 + textWidth(2, text)) >= 40) {
            textRight = 38;
        }
        if (textRight < 8) {
            textRight = 8;
        }
        if (lostWidth > 0) {
            graphics.setColor(15906230);
            fillRectSafe(graphics, x + 20 - lostWidth, y - (height >> 1), lostWidth, height);
        }
        drawTextLines(graphics, x - 20 + 1, y - (height >> 1), textRight - 1, height - 1, text, 2, 2, 10, true);
    }

    private static void drawLabel(Graphics graphics, String text, int font, boolean top) {
        // Drawn unless the menu is in front and slideOffset has reached 1024.
        if (slideOffset < 1024 && menuInFront || !menuInFront) {
            // These clamps give fixed values: gap 6, padding 4, shadow 2, so height is 28 plus the
            // font height.
            int iconGap = clamp(4, 6, 999);
            int padding = clamp(4, 1, 999);
            int shadow = clamp(2, 2, 999);
            int height = 18 + fontHeight(2) + shadow + (padding << 1);
            int width = 19;
            int textW;
            if ((textW = textWidth(2, text) + 5) > 19) {
                width = textW;
            }
            int left = screenWidth - width;
            int x;
            // Below boardIntroProgress 768 the label sits width + 2 to the right, just off screen; 768..1024
            // slides it in; after that slideOffset slides it out while the menu is in front and
            // back otherwise.
            if (boardIntroProgress < 1024) {
                if (boardIntroProgress > 768) {
                    x = left + scaleValue(width + 2, 0, boardIntroProgress - 768, 128);
                } else {
                    x = left + (width + 2);
                }
            } else if (menuInFront) {
                x = left + (width * slideOffset >> 10);
            } else {
                x = left + (width * (1024 - slideOffset) >> 10);
            }
            // The two labels sit above and below a point 41 above menuBaseY, 6 pixels apart.
            int middle = menuBaseY - (39 + (clamp(2, 1, 999) << 1));
            int y;
            int arrowFrame;
            if (top) {
                y = middle - ((height >> 1) + (iconGap >> 1));
                arrowFrame = 6;
            } else {
                y = middle + ((height >> 1) + (iconGap >> 1));
                arrowFrame = 5;
            }
            graphics.setColor(0);
            fillRectSafe(graphics, x, y + height - 1 - shadow, width + 1, shadow);
            drawVLine(graphics, x - 1, y + height - 1 - shadow, y + height - 3);
            int bodyHeight = height - shadow;
            graphics.setColor(16775386);
            fillRectSafe(graphics, x, y, width, bodyHeight);
            drawVLine(graphics, x - 1, y + 1, y + bodyHeight - 2);
            drawSprite(graphics, 13, x + (width >> 1), y + 9 + padding + 2, arrowFrame);
            drawSprite(graphics, 27, x + (width >> 1), y, top ? currentPowerLevel : moneyBonusLevel);
            drawStringOn(2, graphics, text, x + (width >> 1), y + bodyHeight - fontHeight(2) - (padding >> 1), 17);
        }
    }

    private static void drawMenu(Graphics graphics) {
        int baseY;
        // Keeps the card bottom (baseY + 39) at or above 194, then lifts it 8 more. Each missing
        // entry below 3 lifts it one 41-pixel step (39 + spacing 2); one entry moves it up 82.
        if ((baseY = menuBaseY) + 39 > 194) {
            baseY -= baseY + 39 - 194;
        }
        int spacing = clamp(2, 1, 999);
        baseY -= 8;
        int missing;
        if ((missing = 3 - unitCount) > 0) {
            baseY -= (spacing + 39) * missing;
        }
        int current = cursorIndex;
        // Slots are visited starting just after cursorIndex, so the cursor's slot comes last and
        // its expanded card is painted over the other tabs. With unitCount of 0 the loop does not
        // run.
        for (int n = 0; n < unitCount; n++) {
            int slot = (current + n + 1) % unitCount;
            // Slots stack upward from baseY, 41 pixels apiece.
            int slotY = baseY - (spacing + 39) * slot;
            // The cursor's card shows while the menu is in front or still sliding out
            // (menuTransition below 1024). A marker offset of -1 leaves the slot empty.
            if (slot == cursorIndex && (menuInFront || !menuInFront && menuTransition < 1024)) {
                if (unitRecipes[slot] != -1) {
                    int slideX;
                    if (menuInFront) {
                        slideX = -menuWidth * (1024 - menuTransition) >> 10;
                    } else {
                        slideX = -menuWidth * menuTransition >> 10;
                    }
                    int cardY = slotY;
                    int cardX = slideX + 0;
                    int margin = clamp(4, 2, 99);
                    int width = menuWidth;
                    int cardHeight = 39;
                    int entry = unitRecipes[slot];
                    int headerHeight = fontHeight(2) + 2 + 1;
                    int descriptionWidth = width - margin;
                    int descriptionHeight = 37 - headerHeight;
                    String description = getDescription(entry);
                    int needed;
                    if ((needed = measureWrappedLines(descriptionWidth, 9999, description, 2, 2)) > descriptionHeight) {
                        // grow the card to fit the description
                        int extra = needed - descriptionHeight;
                        // Two pixels of slack are added and the card moves up by half the growth
                        // to stay centred: 10 pixels too much text gives extra 12, height 51, up
                        // 6.
                        extra += 2;
                        descriptionHeight += extra;
                        cardHeight = extra + 39;
                        cardY -= extra >> 1;
                    }
                    // getType picks the entry's row in both Palette tables; the dark strip is
                    // drawn first and the light body over it.
                    graphics.setColor(Palette.darkColors[getType(entry)]);
                    fillRectSafe(graphics, cardX, cardY + cardHeight - 1 - 2, width, 2);
                    graphics.setColor(Palette.lightColors[getType(entry)]);
                    fillRectSafe(graphics, cardX, cardY, width, cardHeight - 2);
                    graphics.setColor(Palette.darkColors[getType(entry)]);
                    drawHLine(graphics, cardX, cardY + 1, cardX + width);
                    drawHLine(graphics, cardX, cardY + cardHeight - 2 - 2, cardX + width);
                    int titleY = cardY + 2;
                    String title = getTitle(entry);
                    int titleWidth = textWidth(2, title);
                    drawStringOn(2, graphics, title, cardX + (width >> 1), titleY + 1, 17);
                    graphics.setColor(Palette.darkColors[getType(entry)]);
                    int bullet;
                    if ((bullet = clamp(5, 2, 999)) > 6) {
                        fillCircle(graphics, cardX + (width >> 1) - (titleWidth >> 1) - 14,
                                titleY + 1 + (fontHeight(2) >> 1) - 3, 7, 7);
                        fillCircle(graphics, cardX + (width >> 1) + (titleWidth >> 1) + 7,
                                titleY + 1 + (fontHeight(2) >> 1) - 3, 7, 7);
                    } else {
                        fillRectSafe(graphics, cardX + (width >> 1) - (titleWidth >> 1) - (bullet << 1),
                                titleY + 1 + (fontHeight(2) >> 1) - (bullet >> 1), bullet, bullet);
                        fillRectSafe(graphics, cardX + (width >> 1) + (titleWidth >> 1) + bullet,
                                titleY + 1 + (fontHeight(2) >> 1) - (bullet >> 1), bullet, bullet);
                    }
                    drawTextLines(graphics, cardX + margin, cardY + headerHeight, descriptionWidth, descriptionHeight, description, 2, 2,
                            17, true);
                    drawSlot(graphics, slot, cardX + width, cardY, cardHeight);
                }
            } else {
                drawSlot(graphics, slot, 0, slotY, 39);
            }
        }
    }

    private static void drawSlot(Graphics graphics, int slot, int x, int y, int height) {
        int iconSpacing = clamp(2, 1, 999);
        int width = slotWidth;
        int recipe;
        if ((recipe = unitRecipes[slot]) != -1) {
            int borderColor = Palette.darkColors[getType(recipe)];
            // slide the slot in, or out while it is flashing
            if (boardIntroProgress < 1024) {
                if (boardIntroProgress > 768) {
                    x -= scaleValue(width + 2, 0, boardIntroProgress - 768, 128);
                } else {
                    // At or below 768 the slot sits fully off its left edge, width plus the
                    // 2-pixel border.
                    x -= width + 2;
                }
            } else if (newlyPlacedUnits[slot] && flashTimer < 1024) {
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
            int fillColor = Palette.lightColors[getType(recipe)];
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
                if ((value = getRequired(recipe, stat)) > 0) {
                    // Stats already spent down to zero switch to a second frame set, (type + 1) *
                    // 7 frames on, and show no number.
                    int remaining = clamp(value - matchCounts[slot][stat], 0, 999);
                    int frameOffset = 0;
                    if (remaining == 0) {
                        frameOffset = (getType(recipe) + 1) * 7;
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

    private static void clearMessages() {
        // Only the texts are cleared; the start and duration entries stay, and addMessage
        // overwrites them.
        for (int k = 0; k < 2; k++) {
            messageTexts[k] = null;
        }
    }

    private static void addMessage(String str, int slot, int duration, boolean redraw) {
        // When blocked, new messages are dropped except in playMode 5, and any message already
        // showing stays.
        if (playMode != 5 && blockNewMessages) {
            return;
        }
        messageTexts[slot] = str;
        messageStarts[slot] = gameTimer.getElapsed();
        messageDurations[slot] = duration;
        messageRedraw[slot] = redraw;
    }

    private static void drawMessages() {
        if (playMode != 5 && hideMessages) {
            return;
        }
        Graphics graphics = screenGraphics;
        int elapsedTime = gameTimer.getElapsed();
        // Reset every frame; drawMessage sets it again while any message is still showing.
        needsRedraw = false;
        for (int k = 0; k < 2; k++) {
            if (messageTexts[k] != null) {
                // Expired messages are dropped here rather than when the timer fires, so a message
                // lives only while this is called.
                if (messageStarts[k] + messageDurations[k] > elapsedTime) {
                    switch (k) {
                        case 0:
                            drawMessage(graphics, messageTexts[k], 0, 3, elapsedTime - messageStarts[k], messageDurations[k]);
                            break;
                        case 1:
                            drawMessage(graphics, messageTexts[k], 1, 1, elapsedTime - messageStarts[k], messageDurations[k]);
                            break;
                        default:
                            break;
                    }
                } else {
                    messageTexts[k] = null;
                }
            }
        }
        // The challenge header replaces marker 0 with the retry count and marker 1 with the
        // current challenge goal.
        if (playMode != 5 && isChallengeMode() && gameState == 1 && showChallengeHeader) {
            int textHeight = fontHeight(3);
            int width = screenWidth;
            setBuffer(getString(260));
            substituteMarkers(textBuffer, 0, String.valueOf(retryCount));
            substituteMarkers(textBuffer, 1, String.valueOf(challengeGoals[challengeIndex]));
            drawTextLines(graphics, 0, 0, width, textHeight, textBuffer.toString(), 3, 3, 3, true);
        }
    }

    private static void drawMessage(Graphics graphics, String str, int slot, int font, int elapsed, int duration) {
        // duration must be positive or the division throws. For example, 500 of 2000 ms elapsed
        // gives 256, which lies in the still middle stretch with offset 0.
        int progress = clamp((elapsed << 10) / duration, 0, 1024);
        int width = screenWidth;
        int offset;
        // slide in during the first eighth and out during the last eighth
        if (progress < 127) {
            offset = width - sin(progress, screenWidth);
        } else if (progress > 896) {
            offset = -sin(progress - 896, screenWidth);
        } else {
            offset = 0;
        }
        int boxWidth = screenWidth * 5 / 6;
        // Centres the box. For example, a 240-wide screen gives boxWidth 200 and left 20.
        int left = screenWidth - boxWidth >> 1;
        int top;
        if (playMode == 5) {
            top = screenHeight / 3;
        } else {
            top = screenHeight >> 1;
        }
        switch (slot) {
            case 0:
                // Slot 0 is raised by its wrapped text height, so its text ends at the vertical
                // centre line.
                drawTextLines(graphics, left + offset, top - measureWrappedLines(boxWidth, 9999, str, font, font), boxWidth, screenHeight - top, str, font, font, 17, true);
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
                    drawTextLines(graphics, left - offset, top + 8, boxWidth, screenHeight - top, str, font, font, 17, true);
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
        randomCounter = x + y;
        graphics.setColor(Palette.sparkleColors[colorIndex]);
        for (int n = 0; n < 8; n++) {
            int angle = nextRandomBelow(160) + 256 + 48;
            // At scale 1024 the radius is 32 to 63 pixels; the vertical term uses twice the
            // radius, so sparkles spread taller than wide.
            int radius = (nextRandomBelow(32) + 32) * scale >> 10;
            int dx = cos(angle, radius);
            int dy = sin(angle, radius << 1) - sin(age >> 2, nextRandomBelow(16));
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
            String locale = languageCode;
            gameLinkUrl = readAppProperty(new StringBuffer().append("GameUrl-").append(locale).toString());
            String linkName;
            if ((linkName = readAppProperty(new StringBuffer().append("GameLinkName-").append(locale).toString())) != null) {
                gameLinkName = unescape(linkName, "\\u");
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
            String locale = languageCode;
            freeContentUrl = readAppProperty(new StringBuffer().append("FreeContentLink-Url-").append(locale).toString());
            String menuItem;
            if ((menuItem = readAppProperty(new StringBuffer().append("FreeContentLink-MenuItem-").append(locale).toString())) != null) {
                freeContentMenuItem = unescape(menuItem, "\\u");
            }
            return;
        }
        freeContentEnabled = false;
    }

    private static void parseFreeContentId() {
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
        startUp();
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
            switch (event) {
                case 1:
                    loadRecordStore("gd");
                    break;
                case 2:
                    {
                        // Each recipe is 16 ints of 4 bytes. For example, a 1024-byte file gives
                        // 256 ints, 16 blocks, and a cardCount of 13 after the final
                        // subtraction.
                        int recipeInts = readResource("/recipedata") >> 2;
                        cardCount = recipeInts / 16;
                        recipeRecords = new int[recipeInts];
                        for (int n = 0; n < recipeInts; n++) {
                            recipeRecords[n] = readInt(dataBlob, n << 2);
                        }
                        cardCount -= 3;
                        break;
                    }
                case 4:
                    {
                        readResource("/demondata");
                        int pos = 2;
                        // Byte 1 holds the demon count and entries start at byte 2, eight bytes
                        // each: three stats, rank, element, penalty, the opponent (+ 1) whose
                        // booth unlocks the item, and its limit. Byte 0 is not read here.
                        demonStats = new byte[itemTotal = dataBlob[1]][3];
                        demonRanks = new byte[itemTotal];
                        demonElements = new byte[itemTotal];
                        levelPenalties = new byte[itemTotal];
                        unlockingOpponents = new byte[itemTotal];
                        categoryLimits = new byte[itemTotal];
                        for (int n = 0; n < itemTotal; n++) {
                            for (int s = 0; s < 3; s++) {
                                demonStats[n][s] = dataBlob[pos++];
                            }
                            demonRanks[n] = dataBlob[pos];
                            demonElements[n] = dataBlob[pos + 1];
                            levelPenalties[n] = dataBlob[pos + 2];
                            unlockingOpponents[n] = dataBlob[pos + 3];
                            categoryLimits[n] = dataBlob[pos + 4];
                            pos += 5;
                        }
                        demonSpriteX = new int[3];
                        demonSpriteY = new int[3];
                        demonDrawOrder = new int[3];
                        demonDepth = new int[3];
                        challengeStages = new byte[itemTotal];
                        challengeValues = new byte[itemTotal];
                        rowWidths = new int[15];
                        for (int n = 0; n < itemTotal; n++) {
                            rowWidths[demonElements[n]]++;
                        }
                        break;
                    }
                case 8:
                    {
                        int pos = 0;
                        int entryInts = readResource("/metaobjectdata") >> 2;
                        // Entries are 8 bytes, a key int then a value int. A trailing odd int is
                        // ignored by the halving.
                        metaObjectKeys = new int[metaObjectCount = entryInts >> 1];
                        metaObjectValues = new int[metaObjectCount];
                        for (int n = 0; n < metaObjectCount; n++) {
                            metaObjectKeys[n] = readInt(dataBlob, pos);
                            metaObjectValues[n] = readInt(dataBlob, pos + 4);
                            pos += 8;
                        }
                        break;
                    }
                case 16:
                    {
                        // startingTutorialChapter is 1-based, while records are 0-based. boardLayouts must
                        // already hold at least size / 49 rows of 49 bytes.
                        int record = startingTutorialChapter - 1;
                        tutorialCount = 0;
                        int pos = 0;
                        int size = readChunk("/tutorialdata", record, false);
                        tutorialCount = size / 49;
                        for (int n = 0; n < tutorialCount; n++) {
                            for (int m = 0; m < 49; m++) {
                                boardLayouts[n][m] = dataBlob[pos++];
                            }
                        }
                        break;
                    }
                case 32:
                    {
                        int set = pendingChallengeNumber;
                        int pos = 0;
                        int size = readChunk("/challengedata", set, false);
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
                                challengeKinds[n] = dataBlob[pos++];
                                challengeGoals[n] = dataBlob[pos++];
                                challengeLevels[n] = dataBlob[pos++];
                                challengeRewards[n] = dataBlob[pos++];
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
                        readChunk("/metaleveldata", level, false);
                        levelNameId = level + 472;
                        levelTheme = dataBlob[pos++];
                        levelWeather = dataBlob[pos++];
                        levelMusic = dataBlob[pos++];
                        for (int n = 0; n < 5; n++) {
                            // Masking with 0xff keeps channels above 127 from turning negative.
                            // The counts below are read signed, so a count byte above 127 yields a
                            // negative count and its loop does not run.
                            int red = dataBlob[pos++] & 0xff;
                            int green = dataBlob[pos++] & 0xff;
                            int blue = dataBlob[pos++] & 0xff;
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
                        levelGoal = dataBlob[pos++];
                        spawnCount = dataBlob[pos++];
                        // Spawn data is stored as four column blocks, each spawnCount bytes long
                        // (all types, then all columns, rows, flags), not one record per spawn.
                        for (int n = 0; n < spawnCount; n++) {
                            putByte(spawnTypes, n, dataBlob[pos++]);
                        }
                        for (int n = 0; n < spawnCount; n++) {
                            putByte(spawnColumns, n, dataBlob[pos++]);
                        }
                        for (int n = 0; n < spawnCount; n++) {
                            putByte(spawnRows, n, dataBlob[pos++]);
                        }
                        for (int n = 0; n < spawnCount; n++) {
                            spawnFlags[n] = dataBlob[pos++];
                        }
                        blockerCount = dataBlob[pos++];
                        for (int n = 0; n < blockerCount; n++) {
                            putByte(blockers, n, dataBlob[pos++]);
                        }
                        bonusCount = dataBlob[pos++];
                        for (int n = 0; n < bonusCount; n++) {
                            putByte(bonuses, n, dataBlob[pos++]);
                        }
                        hazardCount = dataBlob[pos++];
                        for (int n = 0; n < hazardCount; n++) {
                            putByte(hazards, n, dataBlob[pos++]);
                        }
                        // An unlisted theme keeps the previous level's background images, while an
                        // unlisted weather sets weatherImage to -1.
                        switch (levelTheme) {
                            case 0:
                                backgroundImageId = 69;
                                backgroundOverlay = 70;
                                break;
                            case 1:
                                backgroundImageId = 67;
                                backgroundOverlay = 68;
                                break;
                            case 2:
                                backgroundImageId = 74;
                                backgroundOverlay = 75;
                                break;
                            case 3:
                                backgroundImageId = 65;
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
                        // The loader keeps these sprites beside the ones the state needs
                        levelSprites = new int[]{backgroundImageId, backgroundOverlay, weatherImage};
                        break;
                    }
                case 2048:
                    resetGameData();
                    loadRecordStore("gd");
                    break;
                case 4096:
                    // The link loaders build their property keys from languageCode, which is why
                    // they run after the locale switch.
                    switchLocale(languageIndex);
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

    /**
     * Advances one incremental load for stateId and should be called once per frame until it
     * returns true. mask selects the pending events, and indices names extra chunks to keep.
     * Returns false while work remains.
     */
    private static boolean loadAssets(int stateId, int mask, int[] indices) {
        eventMask = mask;
        int i;
        for (i = 0; i < TRACK_PLAYER_COUNT; i++) {
            // While the player reports active, nothing loads on this call and the bar values are
            // set to 1 and 0.
            if (players[i] != null && players[i].isActive(true)) {
                break;
            }
        }
        boolean soundPlaying = i < TRACK_PLAYER_COUNT;
        if (soundPlaying) {
            // Looping music never ends on its own: it is stopped so that a later call can load.
            queueStopAllSounds();
            loadProgress[0] = 1;
            loadProgress[1] = 0;
        } else {
            long callStartTime = ElapsedTimer.currentTime();
            if (!loadStarted || stateId != eventState) {
                eventState = stateId;
                assetLoadStartTime = callStartTime;
                loadStarted = true;
                // Only the low 24 bits count as events. For example, mask 528 is 512 + 16, so
                // queuedEventCount becomes 2, while mask 0 leaves it at 0.
                int queuedEvents = eventMask & 0x00ffffff;
                int queuedEventCount = 0;
                if (queuedEvents != 0) {
                    pendingLoadEvents |= queuedEvents;
                    int remainingBits = queuedEvents;
                    // count the set bits by clearing the lowest one each pass
                    while (remainingBits != 0) {
                        remainingBits &= remainingBits - 1;
                        queuedEventCount++;
                    }
                }

                // States with bit 8 set, such as 9, keep the image fields; states 3, 5 and 16
                // clear them.
                if ((stateId & 8) == 0) {
                    overlayImage5 = null;
                    iconImage = null;
                    backgroundImage = null;
                    backgroundImage2 = null;
                    cursorImage = null;
                    overlayImage10 = null;
                    backgroundImage3 = null;
                    backgroundImage4 = null;
                    fgImage = null;
                    bulletImage = null;
                    enemyImage = null;
                    heroImage = null;
                    itemImage = null;
                    hudImage = null;
                    digitImage = null;
                    fontImage = null;
                    backImage = null;
                    arrowImage = null;
                    coinImage = null;
                    doorImage = null;
                    keyImage = null;
                    effectImage = null;
                    overlayImage27 = null;
                    overlayImage28 = null;
                    gemImage = null;
                    flagImage = null;
                    overlayImage31 = null;
                }
                // With no event bits, the event stage counts as already finished.
                if (!(loadEventsDone = queuedEventCount == 0)) {
                    loadProgress[0] = queuedEventCount;
                    loadProgress[1] = 0;
                }
            } else {
                // The stage flags are rebuilt only when the state id or the chunk list differs
                // from the previous call. A repeat request for the same state with equal indices,
                // where two nulls count as equal, keeps the earlier progress.
                if (!reloadRequested && stateId == loadStateId) {
                    boolean changed;
                    if (indexTable == null && indices == null) {
                        changed = false;
                    } else if (indexTable == null || indices == null || indexTable.length != indices.length) {
                        changed = true;
                    } else {
                        changed = false;
                        for (int l = indexTable.length - 1; l >= 0; l--) {
                            if (indexTable[l] != indices[l]) {
                                changed = true;
                                break;
                            }
                        }
                    }
                    if (!changed) {
                        if (stringsLoaded && loaded && sfxDone && loadEventsDone) {
                            // everything is loaded; finish once a second has passed
                            if (callStartTime - assetLoadStartTime >= 1000L) {
                                // Clearing loadStarted makes the next call start a fresh load
                                // with a new start time and event count.
                                loadStarted = false;
                                eventMask = 0;
                                resultCode = 76;
                                return true;
                            }
                        } else {
                            // load step by step until done or the frame time is used up
                            // Each pass runs one step of the first unfinished stage, in the order
                            // images, audio, strings, events. At least one step runs per call. The
                            // loop stops once frameDelay milliseconds have passed since callStartTime or
                            // no stage has work left.
                            while (true) {
                                boolean didWork = false;
                                if (!loaded) {
                                    loaded = finishLoad();
                                    didWork = true;
                                } else if (!sfxDone) {
                                    // The audio stream opens on the first audio step, and
                                    // loadIndex and streamPos restart at 0 with it.
                                    if (resourceStream == null) {
                                        InputStream in = instance.getClass().getResourceAsStream("/audio");
                                        resourceStream = new DataInputStream(in);
                                        loadIndex = 0;
                                        streamPos = 0;
                                    }
                                    sfxDone = loadNextSound();
                                    didWork = true;
                                } else if (!stringsLoaded) {
                                    openStringStream();
                                    stringsLoaded = loadNextString();
                                    didWork = true;
                                } else if (!loadEventsDone) {
                                    loadEventsDone = instance.processLoadEvents();
                                    didWork = true;
                                }
                                if (!didWork) {
                                    break;
                                }
                                if (ElapsedTimer.currentTime() - callStartTime >= frameDelay) {
                                    break;
                                }
                            }
                        }
                        return false;
                    }
                }
                reloadRequested = false;
                loadStateId = stateId;
                // The indices are copied, reusing the array when the lengths match, so later
                // changes to the caller's array do not affect the comparison above. The copy must
                // come before the marking loop, which reads indexTable.
                if (indices != null) {
                    if (indexTable == null || indexTable.length != indices.length) {
                        indexTable = new int[indices.length];
                    }
                    System.arraycopy(indices, 0, indexTable, 0, indices.length);
                } else {
                    indexTable = null;
                }
                if (loadEventsDone) {
                    loadProgress[0] = 0;
                    loadProgress[1] = 0;
                }
                int missingImageCount = 0;
                for (int idx = 0; idx < imageRecordCount; idx++) {
                    imageFlags[idx] = 0;
                }
                // mark the images used by every chunk that is needed in this state
                for (int idx = 0; idx < 171; idx++) {
                    boolean needed = false;
                    if (spriteRecords[idx] != null) {
                        if (hasFlag(readTableCell(6, idx, 0))) {
                            needed = true;
                        } else if (indexTable != null) {
                            for (int j = indexTable.length - 1; j >= 0; j--) {
                                if (indexTable[j] == idx) {
                                    needed = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (needed) {
                        int chunkImageCount = readBlockWord(idx);
                        for (int k = 0; k < chunkImageCount; k++) {
                            int imgIdx = readOffsetEntry(idx, k);
                            imageFlags[imgIdx] = 1;
                        }
                    }
                }
                // Unneeded images are dropped, and only needed images not yet in memory count
                // toward the work left.
                for (int idx = 0; idx < imageRecordCount; idx++) {
                    if (imageFlags[idx] == 0) {
                        images[idx] = null;
                    } else if (images[idx] == null) {
                        missingImageCount++;
                    }
                }
                imageLoadIndex = 0;
                hasPrevImage = true;
                // The image stage counts as done only when every needed image is already present.
                loaded = missingImageCount == 0;
                int soundCount = 0;
                for (int idx = 0; idx < 27; idx++) {
                    if (isSoundNeeded(idx)) {
                        soundCount++;
                    } else {
                        soundData[idx] = null;
                        // A sound that is no longer loadable also has any player using it closed
                        // and its track cleared.
                        for (int n = 0; n < TRACK_PLAYER_COUNT; n++) {
                            if (players[n] != null) {
                                TrackDescriptor track = players[n].getTrack();
                                if (track != null && track.trackIndex == idx) {
                                    players[n].closePlayer();
                                    players[n].track = null;
                                }
                            }
                        }
                    }
                }
                sfxDone = soundCount == 0;
                int stringCount = countMissingStrings();
                stringsLoaded = stringCount == 0;
                // loadProgress[0] gains the number of images, sounds and strings still to load. It
                // was zeroed above only when the event stage is done; otherwise it still includes
                // the event count.
                loadProgress[0] += missingImageCount + soundCount + stringCount;
            }
        }

        return false;
    }

    private static void resetLoad() {
        blocked = false;
        loadAssets(3, 0, null);
    }

    private static void advanceLoad() {
        if (navState == 5) {
            loadAssets(loadStateId, 1, levelSprites);
        } else {
            loadAssets(loadStateId, 1, null);
        }
    }

    private static void startLoadAll() {
        canContinue = true;
        loadAssets(3, 256, null);
    }

    private static void restartLoad() {
        canContinue = true;
        if (phase == 2 || phase == 3) {
            isLoaded = false;
            pendingTutorialChapter = 0;
            ayValue = 0;
            cashBalance = -1;
        }
        loadAssets(3, 1, null);
    }

    private void showTimedMenu() {
        if (pendingTutorialChapter > 0) {
            startingTutorialChapter = pendingTutorialChapter;
            loadAssets(5 | mapLevelToFlag(startingTutorialChapter), 528, null);
        } else {
            loadAssets(5, 512, null);
        }
    }

    private boolean showPanel() {
        if (startingTutorialChapter > 0 && pendingChallengeNumber < 1) {
            return loadAssets(5 | mapLevelToFlag(startingTutorialChapter), 16, null);
        } else if (pendingChallengeNumber > 0) {
            return loadAssets(5, 32, null);
        } else {
            return loadAssets(5, 0, null);
        }
    }

    /**
     * Levels 1 to 5 map to bits 128 to 2048, so level 2 gives state 5 | 256 = 261. Any other level
     * gives -1, and 5 | -1 is -1, which sets every state bit.
     */
    private static int mapLevelToFlag(int level) {
        switch (level) {
            case 1: return 128;
            case 2: return 256;
            case 3: return 512;
            case 4: return 1024;
            case 5: return 2048;
            default: return -1;
        }
    }

    private static void startMenuA() {
        canContinue = true;
        loadAssets(9, 0, levelSprites);
    }

    private static void startMenuB() {
        canContinue = true;
        isLoaded = false;
        pendingTutorialChapter = 0;
        ayValue = 0;
        loadAssets(9, 1, levelSprites);
    }

    private static void startDemo() {
        canContinue = true;
        isLoaded = true;
        pendingTutorialChapter = ayValue;
        cashBalance = -1;
        loadAssets(3, 129, null);
    }

    private static void startSelect() {
        loadAssets(9, 1, levelSprites);
    }

    private static void loadCurrentLevel() {
        loadAssets(loadStateId, 1024, null);
    }

    private static void collectGarbage() {
        // loadAssets returns true only on the call that completes the load, so collection runs
        // once per finished load.
        if (loadAssets(16, 1, null)) {
            System.gc();
        }
    }


    /** Chance, in percent of the move list, that the opponent strays from its best move. */
    static int enemySkill;
    /** Set while a dialog holds the board; the board phases and tutorial steps wait for it. */
    static boolean boardPaused;

    /**
     * Makes the board's tables once: the 7 by 7 grid and its backup, 28 runs, 50 candidate moves,
     * 3 bonus units and the 75 sprite entries, then resets the entries as reset does.
     */
    static void setupCells(boolean flag, boolean flag1, boolean withDrawOrder) {
        grid = new int[49];
        gridBackup = new int[49];
        runX = new byte[28];
        runY = new byte[28];
        runLength = new byte[28];
        runType = new byte[28];
        runHorizontal = new boolean[28];
        candX = new byte[50];
        candY = new byte[50];
        candDirX = new byte[50];
        candDirY = new byte[50];
        candScore = new byte[50];
        orderIndex = new int[50];
        orderScore = new int[50];
        unitRecipes = new int[3];
        matchCounts = new int[3][7];
        newlyPlacedUnits = new boolean[3];
        cellTypes = new byte[75];
        cellFlags = new byte[75];
        cellScores = new int[75];
        cellTimers = new int[75];
        blinkTimers = new int[75];
        entryStartTimes = new int[75];
        entrySequenceNumbers = new int[75];
        spriteX = new int[75];
        spriteY = new int[75];
        slotActive = new boolean[75];
        dirtyFlags = new boolean[75];
        cellRevealed = new boolean[75];
        colBuffer = new int[75];
        savedSpriteY = new int[75];
        objectAge = new int[75];
        objectKind = new byte[75];
        for (int i = 0; i < 75; i++) {
            cellTypes[i] = -1;
        }
        for (int unit = 0; unit < 3; unit++) {
            unitRecipes[unit] = -1;
        }
        reset(flag, flag1, withDrawOrder);
    }

    /**
     * Refills the empty cells after a move. When no move is left afterwards, every tile is drawn
     * again (all, or with force even when moves are left).
     */
    static void refillBoard(boolean force) {
        refillCells(true, false, false);
        if (force || hasNoMoves()) {
            refillCells(false, false, false);
        }
    }

    static boolean isChallengeMode() {
        return playMode == 2;
    }

    /** A boss attack is still pending while the battle runs. */
    static boolean hasNextRound() {
        return bossActive && !boardOver;
    }

    /** The opponent is down to a quarter of its health. */
    static boolean isFinalRound() {
        return opponentPool <= opponentPoolCap >> 2;
    }

    /** The boss hits the side whose turn it is and then waits until the next round. */
    static void startBossAttack() {
        bossActive = false;
        applyAction(0, getScoreMultiplier(!playerTurn));
        setBoardEffect(2);
    }

    /** Effect kinds: 0 none, 1 flash, 2 shake; each runs 250 ms from now. */
    static void setBoardEffect(int kind) {
        boardEffect = kind;
        boardEffectEnd = gameTimer.getElapsed() + 250;
        flashStart = gameTimer.getElapsed();
    }

    private static int boardEffect;
    private static int boardEffectEnd;

    static void updateBoardEffects() {
        updateTimers();
        if (boardEffect != 0 && gameTimer.getElapsed() >= boardEffectEnd) {
            boardEffect = 0;
        }
    }

    /**
     * Moves each board sprite an eighth of the way to its cell, and gives the tile under the
     * cursor its grabbed look (objectKind 0).
     */
    static void updateBoardSprites() {
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                int tile = getCellTag(col, row);
                if (tile == -1) {
                    continue;
                }
                loadVertexPoint(col, row);
                spriteX[tile] += ((drawX << 12) - spriteX[tile]) >> 3;
                spriteY[tile] += ((drawY << 12) - spriteY[tile]) >> 3;
                objectKind[tile] = (byte) (tile == grabbedSprite ? 0 : 1);
            }
        }
    }

    /** The game-over screen ticks the clock until its result is shown. */
    static void updateGameOver() {
        gameTimer.updateElapsed();
        tickCount++;
        updateTimers();
    }

    static void setBonusSelection(boolean on) {
        selectingBonus = on;
        if (on) {
            refreshBonusInfo();
        }
    }

    /** Shows the title and text of the recipe in the selected unit. */
    static void refreshBonusInfo() {
        int recipe = unitRecipes[selectedBonus];
        if (recipe == -1) {
            return;
        }
        addMessage(getTitle(recipe), 0, 3000, true);
        addMessage(getDescription(recipe), 1, 3000, true);
    }

    /** The plan is the unit whose recipe the opponent works toward: the first filled unit. */
    static int pickEnemyPlan() {
        for (int unit = 0; unit < unitCount; unit++) {
            if (unitRecipes[unit] != -1) {
                return unit;
            }
        }
        return -1;
    }

    /** True when every puzzle level is now solved within its target. */
    static boolean checkAllLevels() {
        for (int level = 0; level < levelLimits.length; level++) {
            if (!isLevelReady(level)) {
                return false;
            }
        }
        return true;
    }


    // --- room walk ---
    /** The ground line of the room in pixels; set up by action 9. */
    static int groundY;
    /** Vertical offset of the effects above the ground line, in pixels. */
    static int groundOffset;
    /** 1 faces right, -1 faces left. */
    static int playerFacing;
    /** Unlock stage taken over once the current one is done (0 = none). */
    private static int queuedUnlockStage;
    private static int visitCount;
    /** Room picked on the map screen (actions 84 to 86). */
    private static int selectedRoom;
    private static final int ROOM_COUNT = 5;
    // Screen shake of the room view, in pixels.
    static int shakeX;
    static int shakeY;

    // --- claw machine ---
    private static int clawPhase;
    private static int clawPhaseTime;
    private static int clawX;
    private static int clawY;
    private static int clawTop;
    private static int clawDepth;
    private static int clawSpeed;
    /** 0 to 1024. */
    private static int clawGlow;
    private static boolean clawRedraw;
    private static boolean clawSettling;
    private static boolean clawFlickering;
    private static int flickerCount;
    private static int flickerTime;

    // --- prize ---
    private static int prizeIndex;
    /** Money won; 0 a card or item roll, -1 a card, -2 an item, -99 nothing. */
    private static int prizeValue;
    /** Text id of the card or item won, -1 when none. */
    private static int prizeNameId;
    private static int lastPrizeIndex;
    private static int demoPrizeIndex;
    private static int bestPrize;
    /** Chances in percent of each prize slot; they add up to 100. */
    private static final int[] prizeWeights = {30, 25, 20, 15, 10};
    private static final int[] prizeValues = {0, 5, 10, 25, 50};
    private static boolean dancing;
    private static int danceFrame;

    // --- board projection ---
    private static int pointX;
    private static int pointY;
    private static int pointBaseY;

    // --- read by SceneRenderer ---
    static int markerX;
    static int dropTime;
    static int[] effectBases = {4};
    static int effectStage;
    static int effectStep;
    static int lineLength = 40;
    static int messageId = -1;
    static Graphics offscreenGraphics;
    static int panelLineX;
    static int resultValue;
    static int scaleUnit = 4;
    static int starIndex;

    // Sets the room up before the layout of action 9: booth size and count, and the scene state.
    private static void resetRoom() {
        boothWidth = 92;
        boothCount = ROOM_COUNT;
        nearObject = -1;
        nearSpriteId = -1;
        nearBooth = -1;
        setRoomLocation(0);
        effectStage = 0;
        groundOffset = 0;
        dancing = false;
        prizeIndex = -1;
        prizeValue = -99;
        prizeNameId = -1;
        startAnimation(0, true);
    }

    // Booth i shows frame i; the booths stand open once their key is set.
    private static void placeBooths() {
        boothTypes = new byte[boothCount];
        if (boothUnlocked == null || boothUnlocked.length < boothCount) {
            boothUnlocked = new boolean[boothCount];
        }
        for (int booth = 0; booth < boothCount; booth++) {
            boothTypes[booth] = (byte) (booth + 1);
            boothUnlocked[booth] = booth == 0 || boothsWon[booth - 1];
        }
    }

    // Moves the live sprites: a sprite with a target (cellScores, cellTimers) set by the board
    // glides a quarter of the way there, and every sprite counts its blink timer up.
    private static void updateSprites() {
        for (int sprite = 0; sprite < 75; sprite++) {
            if (cellTypes[sprite] == -1) {
                continue;
            }
            blinkTimers[sprite]++;
            if (cellTypes[sprite] == 5) {
                // booths turn to the player
                spriteFacing[sprite] = spriteX[playerIndex] < spriteX[sprite] ? -1 : 1;
            }
        }
    }

    // After the exit the player walks on to the right and the view follows.
    private static void updateLeaving() {
        spriteX[playerIndex] += 10920;
        playerX = spriteX[playerIndex] >> 12;
        updateSprites();
        updateView();
    }

    // The phase starts once delay ms have passed; phaseStarted lets it run its start once.
    private static void setWalkPhase(int phase, int delay) {
        walkPhase = phase;
        walkPhaseTime = gameTimer.getElapsed() + delay;
        phaseStarted = true;
    }

    // A restored position inside the walk limits needs no clamping.
    private static boolean hasSavedPosition() {
        return playerX >= walkMinX && playerX <= walkMaxX;
    }

    private static void selectPreviousRoom() {
        if (--selectedRoom < 0) {
            selectedRoom = ROOM_COUNT - 1;
        }
        markDirty(true);
    }

    private static void selectNextRoom() {
        if (++selectedRoom >= ROOM_COUNT) {
            selectedRoom = 0;
        }
        markDirty(true);
    }

    // Enters the picked room as a fresh entry (action 9 sets it up).
    private static void enterSelectedRoom() {
        roomNameId = selectedRoom;
        playerX = 0;
        nextAction = 9;
    }

    // The booth the player stands at takes the input until closeBoothScreen.
    private static void openBoothScreen() {
        hoveredBooth = nearBooth;
        openedBooth = nearBooth;
        openedBoothOpponent = boothTypes[nearBooth];
        dialogOpen = true;
        markDirty(true);
    }

    private static void closeBoothScreen() {
        hoveredBooth = -1;
        dialogOpen = false;
        markDirty(true);
    }

    // The claw phase starts once delay ms have passed. Phases 3 and 7 redraw once on entry, and
    // phase 3 starts flickering.
    private static void setClawPhase(int phase, int delay) {
        clawPhase = phase;
        clawPhaseTime = gameTimer.getElapsed() + delay;
        if (phase == 3) {
            clawFlickering = true;
            clawSettling = false;
            flickerCount = 2 + random(3);
            flickerTime = clawPhaseTime + random(5000);
        }
        if (phase == 3 || phase == 7) {
            clawRedraw = true;
        }
    }

    // The claw stops settling and waits for the player (action 16).
    private static void refreshClaw() {
        clawSettling = false;
        clawGlow = 0;
    }

    private static void setClawX(int x) {
        clawX = x;
    }

    // Screen point of the point transformPoint last turned.
    private static void updateProjection() {
        projectPoint();
        pointX = centerX + (cornerX >> 2);
        pointY = centerY + (cornerY >> 2);
        pointBaseY = pointY;
    }


    // Places the sprite of a board cell on its vertex point; an empty cell has none.
    private static void updateCell(int column, int row) {
        int tile = getCellTag(column, row);
        if (tile == -1) {
            return;
        }
        loadVertexPoint(column, row);
        cellScores[tile] = drawX << 12;
        cellTimers[tile] = drawY << 12;
        spriteX[tile] = cellScores[tile];
        spriteY[tile] = cellTimers[tile];
    }

    // True when the third point lies left of the line from the first to the second (clockwise
    // on screen, where y grows downward).
    private static boolean isOnLeftSide(int x0, int y0, int x1, int y1, int x2, int y2) {
        return (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0) < 0;
    }

    // Left edge of the view in pixels for a layer: 0 moves with the camera, 1 to 3 (near, far
    // and middle row) more slowly.
    static final int getLayerX(int layer) {
        int x = velocityX >> 12;
        switch (layer) {
            case 1:
                return x * 100 / parallaxNear;
            case 2:
                return x * 100 / parallaxFar;
            case 3:
                return x * 100 / parallaxMid;
            default:
                return x;
        }
    }

    static final int getSceneTime() {
        return getTimeOnScreen();
    }

    static final int getSceneDuration() {
        return getTotalTime();
    }

    // Progress of the screen on a 0..1024 scale.
    private static int getIntroTime() {
        return (int) (((long) getTimeOnScreen() << 10) / getTotalTime());
    }

    static final void playEffect(int sound) {
        playLoopingTrack(sound, 100, 100);
    }

    // The claw machine: the cable from the top to the claw, and its glow.
    private static void drawClaw() {
        if (!clawActive) {
            return;
        }
        Graphics g = screenGraphics;
        int x = ((clawX - velocityX) >> 12) + shakeX;
        int top = clawTop + shakeY;
        int y = clawY + shakeY;
        g.setColor(0x888888);
        fillRectSafe(g, x, top, 1, y - top);
        if (clawGlow > 0) {
            drawGlow(g, x, y, 4 + (clawGlow >> 6), 2, 0xffffff, 0x888888, clawGlow >> 2);
        }
    }

    // The dance and the prize flash over the room.
    private static void drawEffects() {
        Graphics g = screenGraphics;
        if (dancing) {
            danceFrame++;
            drawSpinner(g, (spriteX[playerIndex] - velocityX >> 12) + shakeX, (spriteY[playerIndex] >> 12) - 40 + shakeY, 12, (danceFrame & 16) != 0);
        }
        if (clawActive && clawPhase == 6 && prizeValue != -99) {
            drawRing(g, ((clawX - velocityX) >> 12) + shakeX, clawY + shakeY, 16, (frameCount << 4) & 511, 8, true, true);
        }
    }

    // count spokes around x, y: every other one filled when filled is set; the angle turns the
    // other way when clockwise is false.
    static final void drawRing(Graphics g, int x, int y, int radius, int angle, int count, boolean filled, boolean clockwise) {
        int step = 512 / count;
        if (!clockwise) {
            angle = -angle;
        }
        for (int k = 0; k < count; k++) {
            if (filled && (k & 1) != 0) {
                continue;
            }
            int a = angle + k * step;
            fillTriangleColored(g, x, y, x + cos(a, radius), y + sin(a, radius), x + cos(a + (step >> 1), radius), y + sin(a + (step >> 1), radius));
        }
    }

    // Draws sprite slot of the room or board; progress runs 0..1023 over a timed sprite's life.
    static final void drawSprite(Graphics g, int slot, int progress) {
        int image;
        int frame;
        switch (cellTypes[slot]) {
            case 4:
                image = 12;
                frame = currentFrame;
                break;
            case 5:
                image = 13;
                frame = cellScores[slot];
                break;
            case 2:
                image = 10;
                frame = 0;
                break;
            default:
                // effect sprites run through their frames over their life
                image = cellTypes[slot] >= 65 ? 15 + cellTypes[slot] - 65 : cellTypes[slot] == 31 ? 14 : 11;
                frame = progress * getFrameCount(image) >> 10;
                break;
        }
        int x = spriteX[slot] >> 12;
        int y = spriteY[slot] >> 12;
        if (cellTypes[slot] != 2) {
            // room sprites are in room coordinates; board sprites are already on screen
            x = x - (velocityX >> 12) + shakeX;
            y = y + viewOffsetY + shakeY;
        }
        drawSprite(g, image, x, y, frame);
    }



    // The item category the shop list was last built for. refreshItemList rebuilds the list when
    // the category chosen on screen 93 (itemCategory) differs; -1 means no list is built yet.
    private static int shownCategory = -1;

    // Rewards paid for the first completion of each puzzle level, added up.
    private static int totalEarned;

    // Path of the resource behind a link, and the byte count that action 4 last read from it.
    private static String linkResource;
    private static int linkContent;

    /**
     * Items cost 50 plus 25 per item index, the same sum the item screens show and buyItem
     * charges. Selling gives half of it back, as for recipes.
     */
    private static int buyPrice(int item) {
        return 50 + item * 25;
    }

    private static int sellPrice(int item) {
        return buyPrice(item) >> 1;
    }

    // Every recipe card and every item loses its locked bit; nothing becomes owned.
    private static void unlockContent() {
        for (int card = 0; card < cardCount; card++) {
            unlockCard(card, false);
        }
        for (int item = 0; item < itemTotal; item++) {
            unlockItem(item, false);
        }
    }

    // The shop lists the items not owned yet (shopMode), for the category chosen on screen 93.
    private static void openShopScreen() {
        shopMode = true;
        secondaryMode = false;
        shopOpen = true;
        transactionType = 1;
        listScroll = 0;
        buildItemList();
        shownCategory = itemCategory;
        switchScreen(93, false);
    }

    // The inventory is the same screen listing the owned items, which can be sold from there.
    private static void openInventory() {
        shopMode = false;
        secondaryMode = true;
        listScroll = 0;
        buildItemList();
        shownCategory = itemCategory;
        switchScreen(93, false);
    }

    private static void closeInventory() {
        closeScreen();
    }

    // Recipe cards of the type chosen on screen 57: owned ones, or in the shop the ones for sale.
    private static void openCardAlbum() {
        shownCategory = itemCategory;
        transactionType = 0;
        listScroll = 0;
        buildCardList();
        switchScreen(57, false);
    }

    private static void closeCardAlbum() {
        closeScreen();
    }

    // Screen 69 names the recipe (wonCardIndex) and the item (wonItemIndex) just won.
    private static void openPrizeScreen() {
        switchScreen(69, false);
    }

    private static void closePrizeScreen() {
        wonCardIndex = -1;
        wonItemIndex = -1;
        closeScreen();
    }

    // The selected card is bought at its full price in the shop (screen 62), sold at half price
    // otherwise (screen 61).
    private static void openTradeScreen() {
        switchScreen(shopMode ? 62 : 61, false);
    }

    private static void confirmTrade() {
        byte card = visibleIndices[listScroll];
        if (shopMode) {
            playerMoney -= getRecipePoints(card);
            unlockCard(card, true);
        } else {
            playerMoney += getHalfRecipePoints(card);
            ownedCardBits = setBit(ownedCardBits, card, false);
        }
        balanceChanged = true;
        buildCardList();
        closeScreen();
    }

    private static void cancelTrade() {
        closeScreen();
    }

    // Screen 85 shows the save kept in the store named by saveStoreName; saveResult tells if it holds one.
    private static void openSaveScreen() {
        saveStoreName = "susigd";
        loadRecord();
        switchScreen(85, false);
    }

    private static void saveGame() {
        saveRecordStore("gd");
        loadRecord();
    }

    private static void loadGame() {
        resetGameData();
        loadRecordStore("gd");
    }

    private static void startNewGame() {
        resetGameData();
        saveRecordStore("gd");
        loadRecord();
    }

    // Goes back along the back links that switchScreen keeps.
    private static void closeScreen() {
        switchScreen(backLinks[currentScreen], false);
    }

    /**
     * Progress kept in the "gd" store goes back to a new game: no money, points or level, every
     * recipe card and item locked and not owned, no results and the money off again. The arrays are
     * made here, once itemTotal holds the item count. Settings and the other cheat flags are kept.
     */
    private static void resetGameData() {
        playerMoney = 0;
        balanceChanged = false;
        moneyEnabled = false;
        playerPoints = 0;
        playerLevel = 1;
        coinsD = 0;
        lockedCardBits = 0;
        ownedCardBits = 0;
        for (int card = 0; card < cardCount; card++) {
            lockedCardBits = setBit(lockedCardBits, card, true);
        }
        lockedItemBits = 0;
        ownedItemBits = 0;
        challengeCounts = new byte[itemTotal];
        for (int item = 0; item < itemTotal; item++) {
            lockedItemBits = setBit(lockedItemBits, item, true);
            challengeCounts[item] = -1;
        }
        storyChapter = 0;
        pendingTutorialChapter = 0;
        wonBoothUnlockStage = 0;
        checksumSeed = 0;
        boothsWon = new boolean[64];
    }

    /**
     * The number of records in the named store: 1 once a game was saved there. A store that does
     * not exist throws.
     */
    private static int countRecords(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }

    // The id is the number after the last '=' or '/' of the link; anything else throws.
    private static int parseLinkId(String url) {
        int start = Math.max(url.lastIndexOf('='), url.lastIndexOf('/')) + 1;
        return Integer.parseInt(url.substring(start).trim());
    }

    // Cards a prize may still give: those of the type that are not owned yet.
    private static int typeSupply(int type) {
        int count = 0;
        for (int card = 0; card < cardCount; card++) {
            if (getType(card) == type && !getBoolean(ownedCardBits, card)) {
                count++;
            }
        }
        return count;
    }


    // Start of the current load and the least time its screen stays up
    private static long loadStartTime;
    private static int loadMinTime;

    /**
     * Allocates the buffers the loaders fill. dataBlob takes a whole data file, the font file, a
     * record store record or the pixels of one picture, so it is sized for a full 176 x 208
     * screen of one byte per pixel; rgbBuffer takes the same picture as ARGB ints.
     */
    private static void initResources() {
        rgbBuffer = new int[176 * 208];
        spriteRecords = new byte[171][];
        levelObjectSlots = new int[128];
        // A level lists at most one spawn, blocker, bonus or hazard per board cell
        spawnTypes = new byte[49];
        spawnColumns = new byte[49];
        spawnRows = new byte[49];
        spawnFlags = new byte[49];
        blockers = new byte[49];
        bonuses = new byte[49];
        hazards = new byte[49];
    }

    /**
     * Until a language is chosen, the string table without suffix ("/susi") is read. The clock of
     * keysHeld starts here, so the loader thread's wait counts from start-up.
     */
    private static void initState() {
        languageSuffix = "";
        loadStartTime = ElapsedTimer.currentTime();
    }

    // Milliseconds since start-up or since the last beginLoading
    private static int elapsedMillis() {
        return (int) (ElapsedTimer.currentTime() - loadStartTime);
    }

    /**
     * Starts a load of the pending events that stays at least minTime milliseconds; tick then
     * handles one event per call.
     */
    private static void beginLoading(int minTime) {
        loadStartTime = ElapsedTimer.currentTime();
        loadMinTime = minTime;
        loading = true;
    }

    private static void tick() {
        if (loading && instance.processLoadEvents() && elapsedMillis() >= loadMinTime) {
            loading = false;
        }
    }

    private static void putByte(byte[] array, int index, byte value) {
        array[index] = value;
    }

    // The label of a menu cell: column 1 of table 1 holds its label number
    private static String lookupString(int cell) {
        return getLabel(readTableCell(1, cell, 1));
    }

    // Labels past the string table come from the JAD; 1 is the free content menu item
    private static String getExtraLabel(int index) {
        if (index == 1) {
            return freeContentMenuItem;
        }
        return null;
    }



    /**
     * Loads the screen and menu tables from "/tables". The file holds a table count byte, then
     * per table a row count (short), a column count (byte) and the column widths (a byte each),
     * followed by the columns one after another, rowCount * width bytes each, as readTableCell
     * reads them; after the tables come screenCellBits's row count (short), its row length (byte, 9)
     * and its rows.
     *
     * What the code reads from each table (a cell is a menu entry or soft key command, 0..71;
     * an action byte is 0 for none, 1..117 a screen to switch to, 118..251 rule list
     * action - 118, and 252..255 stand for processAction's -4 back, -3, -2 pick the selected
     * list entry and -1 quit):
     * 0: one row per screen (0..117).
     *    column 0: bits 0-7 an action run on every painted frame, 8-15 the leave action, 16-23
     *    the enter action, 24-31 an action run once (switchScreen on leaving, paintFrame after the
     *    first frame; kept 0).
     *    column 1: bits 0-7 non-zero repaints every frame, 8-15 the music track (255 none),
     *    16-31 the timeout in ms (0 none), which ends in key 65 when the screen binds it.
     *    column 2: bits 0-7 the content (1 a text shown in a panel, 2 a selectable list), 8-15
     *    the panel's slot in screens, 16-23 a fixed text, getString(fixedText + 85), 0 for the
     *    text that switchScreen builds.
     * 1: one row per cell: its kind, the keySlotCells slot it takes (0 left soft key, 1 right soft
     *    key, 3 right soft key when 1 is free, 4 clear, 5 fire and left soft key) or 2 for an
     *    entry of the screen's list (listCells); column 1: its label number (getLabel).
     * 2: one row per rule list: its first entry in table 3.
     * 3: the rules, a list ending with one whose condition always holds: bits 0-7 the condition
     *    (checkCondition), 8-15 the dispatchAction code, 16-31 a follow-up action.
     * 4: the key bindings. column 0: screen | key << 16, the key a cell or a handleKey code
     *    (65 timeout, 66 any key no binding took, 74 loading done, -2 left, -5 right);
     *    column 1: bits 0-7 the condition that shows the cell, 8-15 the action byte, 16-31
     *    non-zero when the key counts as taken.
     * 5, 6, 7: one row per string, picture chunk and sound: the row of table 8 that says in
     *    which loading states it is kept.
     * 8: the flag rows: a mask of the loading states (loadStateId) for each flag.
     * screenCellBits: one row of 9 bytes per screen, bit c set for each cell c the screen shows.
     */
    private static void loadTables() {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/tables"));
            int count = stream.readUnsignedByte();
            // tableData is set last: paintScreen paints once it is there.
            byte[][] data = new byte[count][];
            tableColumnWidths = new byte[count][];
            tableRowCounts = new short[count];
            for (int table = 0; table < count; table++) {
                int rows = stream.readUnsignedShort();
                tableRowCounts[table] = (short) rows;
                byte[] widths = new byte[stream.readUnsignedByte()];
                readBytes(stream, widths, 0, widths.length);
                tableColumnWidths[table] = widths;
                int size = 0;
                for (int column = 0; column < widths.length; column++) {
                    size += rows * widths[column];
                }
                data[table] = new byte[size];
                readBytes(stream, data[table], 0, size);
            }
            int screenCount = stream.readUnsignedShort();
            screenCellBits = new byte[screenCount][stream.readUnsignedByte()];
            for (int screen = 0; screen < screenCount; screen++) {
                readBytes(stream, screenCellBits[screen], 0, screenCellBits[screen].length);
            }
            stream.close();
            // One back link and one list selection per screen; a list holds at most 72 cells.
            backLinks = new int[screenCount];
            screenSelections = new int[screenCount];
            listCells = new int[72];
            tableData = data;
        } catch (Exception e) {
        }
    }


    /**
     * True while the channel's level was changed in this frame; the frame loop clears the flags
     * after updating the players, which apply the new level then.
     */
    static final boolean isChannelVolumeChanged(int channel) {
        return volumeChanged[channel];
    }


    // Menu state that dispatchAction sets for the screen rules (checkCondition) to read.
    private static boolean menuOpening;
    private static boolean menuClosing;
    private static boolean helpVisible;
    private static boolean optionsMenuOpen;
    private static int transitionState;
    // statusVersion counts status changes so a tick can tell whether to redraw; statusDelay
    // counts ticks down to the next status change.
    private static int statusDelay;
    private static int statusVersion;

    // Label of the menu entry bound to soft key slot (keySlotCells), or "" when none is bound.
    private static String softKeyLabel(int slot) {
        int entry = keySlotCells[slot];
        return entry != -128 ? lookupString(entry) : "";
    }

    // The header screens show the text that switchScreen gave their panel.
    private static String currentHeaderText() {
        Screen screen = getActivePanel();
        return screen != null ? screen.getText() : null;
    }

    // A notice screen left alone goes back to the screen it was opened from.
    private static void dismissNotice() {
        switchScreen(backLinks[currentScreen], true);
    }

    private static void finishPopupUpdate() {
        if (popup.forceRepaint) {
            markDirty(false);
        }
        if (popup.isDone()) {
            popup = null;
            markDirty(true);
        }
    }

    // The category result is drawn in place once a category has been picked.
    private static boolean isResultReady() {
        return categoryIndex >= 0 && categoryIndex < categoryLimits.length;
    }

    // Closes the viewports a screen left open, so the overlays draw on the untranslated graphics.
    private static void flushFrame() {
        while (clipStackTop > 2) {
            popState();
        }
    }


    /**
     * Draws the sprite with its box placed at x, y by the Graphics anchor bits given (8 RIGHT, 1
     * HCENTER, 32 BOTTOM, 2 VCENTER; none is TOP|LEFT), whatever anchor the sprite itself has.
     */
    static final void drawSpriteAnchored(Graphics g, int sprite, int x, int y, int anchor) {
        int width = readUnsignedShortAt(spriteRecords[sprite], 8);
        int height = readUnsignedShortAt(spriteRecords[sprite], 10);
        int ownAnchor = spriteRecords[sprite][2];
        // drawSprite moves the sprite by its own anchor; add that back after moving by the wanted
        // one.
        if ((anchor & 8) > 0) {
            x -= width;
        } else if ((anchor & 1) > 0) {
            x -= width >> 1;
        }
        if ((anchor & 32) > 0) {
            y -= height;
        } else if ((anchor & 2) > 0) {
            y -= height >> 1;
        }
        if ((ownAnchor & 8) > 0) {
            x += width;
        } else if ((ownAnchor & 1) > 0) {
            x += width >> 1;
        }
        if ((ownAnchor & 32) > 0) {
            y += height;
        } else if ((ownAnchor & 2) > 0) {
            y += height >> 1;
        }
        drawSprite(g, sprite, x, y, 0);
    }

    // Before the start of the text peekedChar is 0.
    static final void peekChar(String text, int index) {
        peekedChar = index >= 0 && index < text.length() ? text.charAt(index) : '\0';
    }

    // True when any of the bits given is set.
    static final boolean isBitmaskOn(int bits) {
        return bits != 0;
    }



    // The menu actions of dispatchAction. Each opener switches to its screen itself; where a rule
    // of table 3 follows it up with the same screen, the second switch changes nothing.

    // Screen 1: the main menu list.
    private static void showMainMenu() {
        switchScreen(1, false);
    }

    // Screen 26: the title, which any key leaves for the loading screen.
    private static void showTitleScreen() {
        switchScreen(26, false);
    }

    // Screen 35: loads the "gd" record every frame, then shows the main menu.
    private static void showLoadingScreen() {
        switchScreen(35, false);
    }

    // Back to the title from anywhere: the back links of the screens left behind are dropped.
    private static void returnToTitle() {
        for (int screen = 0; screen < backLinks.length; screen++) {
            backLinks[screen] = 0;
        }
        switchScreen(26, true);
    }

    private static void openOptionsScreen() {
        switchScreen(48, false);
    }

    private static void openHelpScreen() {
        switchScreen(78, false);
    }

    // The text of screen 56 (version and name) is built by switchScreen.
    private static void openAboutScreen() {
        switchScreen(56, false);
    }

    private static void showCredits() {
        switchScreen(54, false);
    }

    // The text of screen 89 (buildStatsText) is built by switchScreen.
    private static void openRecordsScreen() {
        switchScreen(89, false);
    }

    // Screen 72: the list of levels.
    private static void openLevelSelect() {
        switchScreen(72, false);
    }

    // Screen 97: the room map.
    private static void openMapScreen() {
        switchScreen(97, false);
    }

    // Screen 27 shows the story text of the current chapter (storyChapter).
    private static void openStoryScreen() {
        switchScreen(27, false);
    }

    // Back to the screen the story was opened from.
    private static void closeStoryScreen() {
        processAction(-4);
    }

    // The yes/no screen 38; target is the screen the question is about.
    private static void openConfirm(int target) {
        confirmTarget = target;
        switchScreen(38, false);
    }

    // Turns the page of a paged list (the header shows pageTitles[listScroll]) by delta.
    private static void changeMenuPage(int delta) {
        listScroll = clamp(listScroll + delta, 0, pageCount - 1);
        markDirty(true);
    }

    // The queued popup text is shown as a dialog.
    private static void showPopup() {
        showDialog(-1, pendingPopup);
        pendingPopup = -1;
    }

    // A dialog over the room or the board: the text goes into the shared panel (slot 3), which
    // paintFrame pages each frame until it is done. owner -1 is the only owner the callers pass.
    private static void showDialog(int owner, int textId) {
        popup = screens[3];
        popup.setText(getString(textId));
        markDirty(true);
    }

    // The room fade: fadeLevel runs from 0 to 1024 (true) or back to 0, one step per tick.
    private static void startFade(boolean out) {
        fadeTarget = out ? 1024 : 0;
        fadeStep = 64;
    }

    // Moves the fade one step; true once fadeLevel has reached the target of startFade.
    private static boolean fadeFinished() {
        if (fadeLevel < fadeTarget) {
            fadeLevel = min(fadeLevel + fadeStep, fadeTarget);
        } else if (fadeLevel > fadeTarget) {
            fadeLevel = max(fadeLevel - fadeStep, fadeTarget);
        }
        markDirty(true);
        return fadeLevel == fadeTarget;
    }

    // The result reveal of screen 68 starts again from its first step, 300 ms from now.
    private static void resetAnimation() {
        revealStep = 0;
        nextRevealTime = gameTimer.getElapsed() + 300;
        markDirty(true);
    }

    // The status line: text id (0 clears it), cleared again after ticks board ticks (0 keeps it).
    private static void setStatus(int textId, int ticks) {
        statusValue = textId;
        statusText = textId != 0 ? getString(textId) : null;
        statusDelay = ticks;
        statusVersion++;
    }

    // A rebuilt page list keeps its cursor inside the list (-1 when it is empty) and is drawn in
    // full again.
    private static void rebuildLayout() {
        listScroll = clamp(listScroll, 0, pageCount - 1);
        markDirty(true);
    }

    // The bonus card panel of the board: drawMenu stacks the 39-pixel cards upward from
    // menuBaseY, each card menuWidth wide with its slotWidth tab on the right.
    private static void updateLayout() {
        slotWidth = 20;
        menuWidth = 110;
        menuBaseY = 208 - 53;
    }

    // A new board state is drawn in full.
    private static void beginTransition() {
        markDirty(true);
    }

    // The frame that shows only the title rays still shows the messages and the result line over
    // the given area.
    private static void refreshArea(Graphics g, int x, int y, int w, int h) {
        setClipRect(g, x, y, w, h);
        drawMessages();
        drawSoftKeyLabels(g, -1);
    }


    // The state whose load events loadAssets queued last.
    private static int eventState = -1;
}
