import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's state lives in static fields, shared between the MIDlet lifecycle callbacks and the
 * Runnable thread. Room, sprite and view coordinates are fixed point with 12 fraction bits, so one
 * pixel is 4096 units (x << 12 converts pixels, x >> 12 converts back).
 */
public class AppTHQsusi extends MIDlet implements Runnable {
    private static AppTHQsusi instance;
    private static int loadStep;
    protected static int screenMode;
    private static int keyState;
    private static int keyRepeat;
    private static Element[] elements = new Element[27];
    private static boolean[] soundOptions = {false, true, false};
    private static int[] optionValues = {0, 3, 0};
    private static int[] optionDefaults = {0, 3, 0};
    private static int[] optionSelections = {-1, -1, -1};
    private static int currentScreen;
    private static int previousScreen;
    private static int screenTimer;
    private static int menuSelection;
    private static boolean pauseRequested;
    private static int menuScroll;
    private static boolean menuChanged;
    private static int menuCount;
    private static int menuTop;
    private static int menuHeight;
    private static int keyCode;
    private static long pausedTime;
    private static long lastFrameTime;
    private static byte[] saveData;
    private static byte[] settingsData;
    private static int frameCounter;
    private static int framesPerSecond;
    private static int[] keyBuffer;
    private static int screenWidth;
    private static int screenHeight;
    private static String titleText;
    private static int confirmTarget;
    private static String messageText;
    private static int fontHeight;
    private static int fontWidth;
    private static int lineHeight;
    private static char lastKeyChar;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int softKeyLeft;
    private static int selectedCategory;
    private static int softKeyRight;
    private static int scrollOffset;
    private static int scrollMax;
    private static Image[] menuImages;
    private static int imageCount;
    private static int loadProgress;
    static int displayState;
    /**
     * These two are volatile so that a write from one thread is seen by the other without further
     * locking.
     */
    private static volatile int threadState;
    private static volatile boolean running;
    private static int[] scoreTable;
    private static final GameTimer clock;
    private static int nextAction;
    private static int hintIndex;
    private static int hintTimer;
    private static int bannerTimer;
    private static int bannerIndex;
    private static boolean bannerVisible;
    private static int flashTimer;
    private static boolean flashOn;
    private static int[] slotValues;
    private static boolean trackMatches;
    private static boolean vibrationOn;
    private static int boardMode;
    private static byte[] spriteTypes;
    private static byte[] spriteStates;
    private static int[] spriteFrames;
    private static int[] spriteTimers;
    /**
     * Sprite positions and targets are fixed point with 12 fraction bits. A slot whose spriteTypes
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
    private static int[] animFrames;
    private static int[] animDelays;
    private static int animCount;
    private static boolean matchTracked;
    private static boolean levelLocked;
    private static String statusText;
    private static int statusTimer;
    private static byte[][] levelData;
    private static boolean bonusesEnabled;
    private static boolean bonusUnlocked;
    private static boolean hintActive;
    private static boolean inputAllowed;
    private static int pendingMessage;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int pendingPopup;
    private static int popupTimer;
    private static int itemCount;
    private static int itemSelection;
    private static int itemScroll;
    private static byte[] levelTargetMoves;
    /**
     * A value of -1 means the level has no recorded move count yet. Values are stored as bytes, so
     * a count above 127 wraps to a negative number.
     */
    private static byte[] levelBestMoves;
    private static byte[] levelStars;
    private static byte[] itemStates;
    private static int levelCount;
    private static byte[] levelFlags;
    private static boolean blastActive;
    private static int blastWidth;
    private static int blastHeight;
    private static int blastTimer;
    private static int blastFrame;
    private static int comboCount;
    private static int unlockStage;
    private static int menuState;
    private static int tutorialChapter;
    private static int currentLevel;
    private static int moveCount;
    private static int levelTime;
    private static boolean shopOpen;
    private static boolean playerTurn;
    private static boolean tutorialMoveDone;
    private static boolean selectingBonus;
    private static boolean resultPending;
    private static boolean resultShown;
    private static int selectionTime;
    private static int turnTime;
    private static int turnCount;
    private static int enemyPlan;
    private static int enemyHealth;
    private static int playerHealth;
    private static int playerMaxHealth;
    private static int enemyMaxHealth;
    private static int attackPower;
    private static int defensePower;
    private static int selectedUpgrade;
    private static int bonusScore;
    private static int comboScore;
    private static int chainScore;
    private static int timeScore;
    private static int totalScore;
    private static int highScore;
    private static int lastScore;
    private static int earnedReward;
    private static int levelPenalty;
    private static int playerTurnsLeft;
    private static int enemyTurnsLeft;
    private static int selectedBonus;
    private static int boardPhase;
    private static int previousPhase;
    private static int phaseTime;
    private static int moveDirX;
    private static int moveDirY;
    private static int cursorColumn;
    private static int cursorRow;
    private static int cursorSprite;
    private static int runCount;
    /**
     * These are parallel arrays describing matched runs. Only indices below runCount are valid.
     * Each run starts at (runColumns, runRows), spans runLengths cells, and goes right when
     * runHorizontal is set, otherwise down.
     */
    private static boolean[] runHorizontal;
    private static byte[] runColumns;
    private static byte[] runRows;
    private static byte[] runLengths;
    private static int heldTile;
    private static boolean introPending;
    private static boolean introShown;
    private static boolean newRecord;
    private static boolean outroActive;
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
    private static int cameraY;
    private static int walkMinX;
    private static int walkMaxX;
    private static int roomWidth;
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
    private static int defaultUnlockStage;
    private static int boothCount;
    private static byte[] boothTypes;
    /**
     * Case 12 clears the first 64 entries, so this array needs at least 64 of them.
     */
    static boolean[] visitedFlags;
    private static byte inputMode;
    private static byte inputState;
    private static int viewTargetX;
    private static int viewSpeedX;
    static int viewSpeedY;
    private static int viewX;
    private static int scrollY;
    static int scrollBaseY;
    static int scrollStartY;
    private static int viewY;
    private static int viewTargetY;
    private static int floorShift;
    static int clawBottom;
    private static int entryX;
    private static int hoveredBooth;
    private static int roomTimer;
    private static int playerX;
    private static int playerBooth;

    // Runs one numbered action: menu commands, the room walk, the claw machine and the board game.
    private static final void dispatchAction(int action) {
        // Each action number selects one command. Several numbers are deliberately empty, so an
        // action can be queued through nextAction without any effect here.
        switch (action) {
            case 1:
                menuOpening = false;
                menuClosing = false;
                // The main menu is only shown when showScreen reports success for flag 2048.
                if (showScreen(currentScreen, 2048, null)) {
                    showMainMenu();
                }
                return;
            case 2:
                showScreen(currentScreen, 1, null);
                return;
            case 3:
                instance.musicVolume = optionValues[1];
                return;
            case 4:
                try {
                    linkContent = readResource(linkResource);
                } catch (Exception e) {
                    // keep the previous content when the resource cannot be read
                }
                return;
            case 5:
                suspendGame();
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
                gameStage = 5;
                walkPhase = -1;
                canLeave = false;
                clawActive = false;
                pendingPopup = -1;
                resetSprites(false, false, false);
                resetRoom();
                roomLeft = 0;
                hoveredBooth = -1;
                // roomLeft was zeroed on the previous line, so oldLeft is always 0 here. Any later
                // shift in x therefore equals the new roomLeft, which is 640 pixels.
                int oldLeft = roomLeft;
                int oldGroundY = groundY;
                roomWidth = 640;
                roomHeight = 480;
                boothsWidth = boothWidth * boothCount;
                roomLeft = roomWidth;
                // The walkable strip has one room width of margin on each side of the booths. For
                // example, 5 booths of 100 pixels give 500 + 1280 = 1780 pixels in total.
                totalWidth = boothsWidth + (roomWidth << 1);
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
                    cameraY += shiftY;
                    for (int sprite = 0; sprite < 75; sprite++) {
                        if (spriteTypes[sprite] != -1) {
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
                        spawnSprite((byte) 5, boothX << 12, groundY << 12, boothTypes[booth] - 1, 1, booth, 0, (byte) 1);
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
                    setPlayerAnim(0, true);
                    setWalkPhase(1, 500);
                } else {
                    unlockStage = 0;
                    setWalkPhase(0, 0);
                    if (!hasSavedPosition()) {
                        clampPlayer = true;
                    }
                }
                int startX = playerX == 0 ? entryX : playerX;
                playerSprite = spawnSprite((byte) 4, startX << 12, groundY << 12, 0, 0, 0, 0, (byte) 1);
                playerFacing = 1;
                setPlayerAnim(0, true);
                // Only a restored position without a saved one is clamped into the walk limits. A
                // fresh entry always starts at entryX.
                if (clampPlayer) {
                    if (playerX < walkMinX) {
                        spriteX[playerSprite] = walkMinX << 12;
                    }
                    if (playerX > walkMaxX) {
                        spriteX[playerSprite] = walkMaxX << 12;
                    }
                }
                // The camera starts 88 pixels to the left of the player and 176 pixels above the
                // origin, at rest.
                viewX = viewTargetX = spriteX[playerSprite] - (88 << 12);
                viewTargetY = viewY = -(176 << 12);
                viewSpeedX = 0;
                viewSpeedY = 0;
                shakeX = 0;
                shakeY = 0;
                exitHintShown = false;
                setArrowState(0);
                return;
            }
            case 10: {
                // walking through the room
                gameClock.tick();
                tickCount++;
                // The vertical view is forced back to its base every tick while walking, so
                // leftover vertical motion from the claw scene cannot persist.
                viewSpeedY = 0;
                scrollY = scrollBaseY;
                viewTargetY = -(176 << 12);
                int oldStatusVersion = statusVersion;
                setArrowState(0);
                // Walk phases only advance once the clock passes walkPhaseTime. This lets
                // setWalkPhase delay the next phase.
                if (clock.currentTime() > walkPhaseTime) {
                    switch (walkPhase) {
                        case 0: {
                            if (phaseStarted) {
                                spriteY[playerSprite] = groundY << 12;
                                phaseStarted = false;
                            }
                            if (!dialogOpen) {
                                // The exit hint appears once per room setup, and only when leaving
                                // is allowed and no message, unlock or prize menu is waiting.
                                if (canLeave && !exitHintShown && pendingMessage == -1 && unlockStage == 0 && queuedUnlockStage == 0 && !prizeMenuPending) {
                                    showMessage(getString(269), 0, 3000, false);
                                    showMessage(getString(270), 1, 3000, false);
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
                            int direction = horizontalDirection(readKeys(false));
                            if (direction != 0) {
                                playerFacing = direction;
                                // clamp(16, 14, 999) is 16, so one tick moves 16384 / 19 = 862
                                // units times 16 = 13792 units, about 3.4 pixels. Java division
                                // truncates toward zero, so the left step is exactly the negative
                                // of the right step.
                                spriteX[playerSprite] += (direction << 14) / 19 * clamp(16, 14, 999);
                                if (playerAnim != 1) {
                                    setPlayerAnim(1, true);
                                }
                            } else if (playerAnim == 1 || !animLocked) {
                                setPlayerAnim(0, true);
                            }
                            // playerX takes the unclamped pixel position of this tick. Only the
                            // sprite is pushed back inside the walk limits.
                            if ((playerX = spriteX[playerSprite] >> 12) < walkMinX) {
                                spriteX[playerSprite] = walkMinX << 12;
                                if (playerAnim == 1) {
                                    setPlayerAnim(0, true);
                                }
                            }
                            if (playerX > walkMaxX) {
                                spriteX[playerSprite] = walkMaxX << 12;
                                if (playerAnim == 1) {
                                    setPlayerAnim(0, true);
                                }
                            }
                            // The booth index counts from roomLeft in whole booth widths. Index 0
                            // and index boothCount (past the last booth) select the two edge arrow
                            // states.
                            if ((playerBooth = (playerX - roomLeft) / boothWidth) == 0) {
                                setArrowState(3);
                            }
                            if (playerBooth == boothCount) {
                                setArrowState(4);
                            }
                            break;
                        }
                        // Phases 1 to 3 form the entrance: a fade, a walk to 53 pixels left of the
                        // booths, a second fade, and then the room name. The entrance sound only
                        // plays on the first visit, while visitCount is still 0.
                        case 1:
                            if (phaseStarted) {
                                if (visitCount == 0) {
                                    stopSound(0);
                                    playSound(1, 100, 1000);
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
                            if (walkFinished()) {
                                setWalkPhase(3, 0);
                            }
                            break;
                        case 3:
                            if (phaseStarted) {
                                startFade(false);
                                phaseStarted = false;
                            }
                            if (fadeFinished()) {
                                setPlayerAnim(9, false);
                                showMessage(getString(roomNameId), 0, 3000, false);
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
                            if (walkFinished()) {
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
                                spriteX[playerSprite] = cameraX;
                                setPlayerAnim(9, false);
                                stopSound(0);
                                playSound(6, 100, 0);
                                setWalkPhase(7, 0);
                            }
                            break;
                        case 7:
                            if (clock.currentTime() - walkPhaseTime > 1500) {
                                nextAction = 67;
                            }
                            updateLeaving();
                            break;
                        default:
                            break;
                    }
                }
                updateSprites();
                projectPoint(true);
                updateView();
                // A redraw is only requested when something during this tick changed
                // statusVersion.
                if (oldStatusVersion != statusVersion) {
                    redraw();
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
                    setPlayerAnim(0, true);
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
                setPlayerAnim(3, true);
                setClawPhase(1, 250);
                clawGlow = 0;
                prizeIndex = -1;
                lastPrizeIndex = -1;
                // The drop depth is measured from 38 pixels above the player's feet down to
                // clawBottom, plus 16. A player standing at y = 140 gives 197 - 102 + 16 = 111
                // pixels.
                clawDepth = clawBottom - ((spriteY[playerSprite] >> 12) - 38) + 16;
                clawTop = 8;
                clawY = 8;
                clawSpeed = 0;
                return;
            case 15:
                gameClock.tick();
                tickCount++;
                updateSprites();
                projectPoint(false);
                if (gameClock.currentTime() > clawPhaseTime) {
                    switch (clawPhase) {
                        case 1:
                            // clamp(2, 1, 99) is 2, so the claw accelerates by 2 each tick. From y
                            // = 8 it goes 10, 14, 20, 28 and so on until it passes clawDepth and
                            // is pinned there.
                            clawSpeed += clamp(2, 1, 99);
                            if ((clawY += clawSpeed) > clawDepth) {
                                clawGlow = 1024;
                                clawY = clawDepth;
                                setPlayerAnim(2, true);
                                // The claw's x position is 66 pixels in front of the player, on
                                // the side the player faces.
                                setClawX(spriteX[playerSprite] + (66 << 12) * playerFacing);
                                spawnSprite((byte) 68, 0, 0, 0, 0, 0, 0, (byte) 0);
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
                                redraw();
                                clawRedraw = false;
                            }
                            // While flickering, each flicker sets the glow to 255 and it then
                            // decays by 128 per tick. Once flickerCount goes below zero, the claw
                            // switches to settling after a further 250 to 500 ms.
                            if (clawFlickering) {
                                if ((clawGlow -= 128) < 0) {
                                    clawGlow = 0;
                                }
                                if (gameClock.currentTime() > flickerTime) {
                                    flickerTime = gameClock.currentTime() + random(5000);
                                    flickerCount--;
                                    clawGlow = 255;
                                }
                                if (flickerCount < 0) {
                                    clawFlickering = false;
                                    clawSettling = true;
                                    settleTime = gameClock.currentTime() + 250 + random(250);
                                }
                            }
                            // While settling, the glow climbs by 200 per tick up to a cap of 1024.
                            if (clawSettling) {
                                if (gameClock.currentTime() > settleTime) {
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
                                setPlayerAnim(4, true);
                            }
                            // The claw rises 4 pixels per tick. Its x position is recomputed once,
                            // at the tick where it crosses the midpoint between depth and top.
                            boolean wasLow = clawY < ((clawDepth + clawTop) >> 1);
                            clawY -= 4;
                            if (wasLow != (clawY < ((clawDepth + clawTop) >> 1))) {
                                setClawX(spriteX[playerSprite] + (66 << 12) * playerFacing);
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
                                setPlayerAnim(5, false);
                                setClawPhase(6, 1000);
                                break;
                            }
                            setPlayerAnim(2, true);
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
                                redraw();
                                if (prizeValue > 0) {
                                    money += prizeValue;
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
                prizeItem = -1;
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
                        // Cards are drawn at random until one has state -99. At least one such
                        // card must exist, or this loop does not end.
                        do {
                            card = random(cardCount);
                        } while (cardState(card) != -99);
                        if (!ownsCard(card) && typeSupply(cardType(card)) > 0) {
                            setCardOwned(card, true);
                            prizeItem = cardNameId(card);
                            prizeValue = -1;
                        } else {
                            prizeValue = -99;
                            lastPrizeIndex++;
                        }
                    } else {
                        int item;
                        // Items are drawn the same way, so at least one item must have state -99.
                        // Items can only be won after more than 3 visits.
                        do {
                            item = random(itemCount);
                        } while (itemStates[item] != -99);
                        if (!ownsItem(item) && visitCount > 3) {
                            setItemOwned(item, true);
                            prizeItem = item + 348;
                            prizeValue = -2;
                        } else {
                            prizeValue = -99;
                            lastPrizeIndex++;
                        }
                    }
                }
                redraw();
                return;
            case 17:
                clawActive = false;
                setPlayerAnim(0, true);
                return;
            case 18:
                dancing = false;
                stopSound(0);
                playSound(2, 100, 0);
                setPlayerAnim(6, false);
                return;
            case 19:
                dancing = true;
                setPlayerAnim(10, true);
                danceFrame = 0;
                return;
            case 20:
                gameClock.tick();
                tickCount++;
                updateLeaving();
                return;
            case 21:
                return;
            case 22:
                switch (selectedUpgrade) {
                    // Selected upgrades 3, 11 and 17 set unlock stages 2, 4 and 5, and upgrade 8
                    // unlocks item 1.
                    case 3:
                        unlockStage = 2;
                        break;
                    case 8:
                        unlockItem(1);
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
                roomTimer = clock.currentTime();
                return;
            case 24:
                menuState = 0;
                pendingMessage = -1;
                showScreen(1, 110, null);
                return;
            case 25:
                showScreen(3, 0, null);
                return;
            case 26:
                setSound(true, 1);
                return;
            case 27:
                setSound(false, 1);
                return;
            case 28:
                selectMenuItem();
                return;
            case 29:
                menuImages = null;
                return;
            case 30:
                changeMenuPage(1);
                return;
            case 31:
                // true is only passed when all three soundOptions flags are false. The settings
                // are then saved.
                setSound(!soundOptions[1] && !soundOptions[2] && !soundOptions[0], 1);
                saveSettings(false);
                return;
            case 32:
                showScreen(currentScreen, 4096, null);
                return;
            case 33:
                showScreen(currentScreen, 0, null);
                return;
            case 34:
                suspendGame();
                pauseRequested = true;
                return;
            case 35:
                openConfirm(confirmTarget);
                return;
            case 36:
                showMainMenu();
                return;
            case 37:
                gameStage = 0;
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
                // The list index is only reset and the list rebuilt when the category actually
                // changed. Otherwise the current position is kept.
                if (selectedCategory != shownCategory) {
                    itemIndex = 0;
                    buildItemList();
                    shownCategory = selectedCategory;
                }
                refreshItemList();
                return;
            case 44: {
                byte item = shopItems[itemIndex];
                int price = sellPrice(item);
                ownedItems = updateOwned(ownedItems, item, false);
                money += price;
                moneyChanged = true;
                return;
            }
            case 45: {
                byte item = shopItems[itemIndex];
                int price = buyPrice(item);
                ownedItems = updateOwned(ownedItems, item, true);
                money -= price;
                moneyChanged = true;
                return;
            }
            case 46:
                moneyChanged = false;
                return;
            case 47:
                gameClock.pause();
                gameState = 2;
                return;
            case 48:
                gameClock.start();
                // Resuming clears the stored pause time and any held input, so a key held during
                // the pause does not act at once.
                pausedTime = 0L;
                resetInput();
                gameState = 1;
                return;
            case 49:
                // board game
                gameClock.tick();
                tickCount++;
                if (!introShown && introPending) {
                    showTutorialText(-1, 280);
                    introShown = true;
                }
                if (!selectingBonus) {
                    // In the tutorial, board input is only read while inputAllowed is set. Phase 0
                    // takes normal moves, and phase 19 takes aiming for the player's blast.
                    if (!inTutorial() || inTutorial() && inputAllowed) {
                        if (boardPhase == 0) {
                            handleBoardInput(false);
                        } else if (boardPhase == 19) {
                            blastActive = true;
                            handleBoardInput(true);
                        }
                    }
                } else {
                    // Bonus selection moves against the vertical direction and wraps at both ends.
                    // An empty current slot forces a step of 1. Empty slots are skipped, and after
                    // more than 3 tries the selection is closed, which ends the search when no
                    // slot is filled.
                    int step = verticalDirection(readKeys(false));
                    int oldBonus = selectedBonus;
                    boolean slotEmpty = bonusSlots[selectedBonus] == -1;
                    if (step != 0 || slotEmpty) {
                        if (slotEmpty) {
                            step = 1;
                        }
                        int tries = 0;
                        while (true) {
                            tries++;
                            if ((selectedBonus -= step) < 0) {
                                selectedBonus = bonusSlotCount - 1;
                            }
                            if (selectedBonus > bonusSlotCount - 1) {
                                selectedBonus = 0;
                            }
                            if (tries > 3) {
                                setBonusSelection(false);
                            } else if (bonusSlots[selectedBonus] == -1) {
                                continue;
                            }
                            if (oldBonus != selectedBonus) {
                                selectionTime = elapsedTime();
                                refreshBonusInfo();
                                resetInput();
                            }
                            break;
                        }
                    }
                }
                if (boardPhase == 0 || boardPhase == 19) {
                    updateBoardSprites();
                }
                // statusDelay counts ticks. The status line is cleared on the tick it reaches
                // zero, and a value of zero or less never clears it.
                if (statusDelay > 0 && --statusDelay == 0) {
                    setStatus(0, 0);
                }
                // Board phases only advance after phaseTime has passed and while the board is not
                // paused. setBoardPhase's delay therefore spaces the steps apart.
                if (elapsedTime() >= phaseTime && !boardPaused) {
                    if (pendingPopup != -1) {
                        showPopup();
                    }
                    switch (boardPhase) {
                        case 1: {
                            // lift the tile under the cursor
                            int sprite = spriteAt(cursorColumn, cursorRow);
                            int column = cursorColumn;
                            int row = cursorRow;
                            int dirX = moveDirX;
                            int dirY = moveDirY;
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
                            projectPoint(boardOriginX + column * cellWidth + (cellWidth >> 1), boardOriginY + row * cellHeight + (cellHeight >> 1), boardDepth);
                            updateProjection();
                            int targetX = pointX + (tileWidth >> 2);
                            int targetY = pointY + (tileHeight >> 2);
                            spriteTargetX[sprite] = toFixed(targetX);
                            spriteTargetY[sprite] = toFixed(targetY);
                            // The tile is lifted from the grid before the row or column shifts in
                            // phase 2. heldTile keeps it until insertTile places it back.
                            if (trackMatches) {
                                spriteMatched[sprite] = true;
                            }
                            spriteStates[sprite] = 0;
                            heldTile = tileAt(cursorColumn, cursorRow);
                            clearTile(cursorColumn, cursorRow);
                            setBoardPhase(2, 100);
                            break;
                        }
                        case 2: {
                            cursorSprite = -1;
                            int dirX = moveDirX;
                            int dirY = moveDirY;
                            if (dirX != 0) {
                                shiftRow(cursorRow, dirX);
                            }
                            if (dirY != 0) {
                                shiftColumn(cursorColumn, dirY);
                            }
                            insertTile(heldTile, cursorColumn, cursorRow, dirX, dirY);
                            setBoardPhase(4, 100);
                            break;
                        }
                        // This phase applies the move on the grid to count the matches it makes. A
                        // move without matches is committed and shows a notice. A move with
                        // matches is committed and then replayed through the lift animation in
                        // phase 1.
                        case 3: {
                            heldTile = tileAt(cursorColumn, cursorRow);
                            clearTile(cursorColumn, cursorRow);
                            int dirX = moveDirX;
                            int dirY = moveDirY;
                            if (dirX != 0) {
                                shiftRow(cursorRow, dirX);
                            }
                            if (dirY != 0) {
                                shiftColumn(cursorColumn, dirY);
                            }
                            insertTile(heldTile, cursorColumn, cursorRow, dirX, dirY);
                            if (countMatches(cursorColumn, cursorRow, dirX, dirY) == 0) {
                                commitMove();
                                showMessage(getString(223), 0, 3000, false);
                                showMessage(getString(222), 1, 3000, false);
                                setBoardPhase(0, 0);
                                break;
                            }
                            commitMove();
                            setBoardPhase(1, 0);
                            break;
                        }
                        case 4:
                            if (inPuzzleMode()) {
                                removeMatches();
                                // the puzzle is solved when every cell is empty or lies on a run
                                boolean solved = true;
                                checkCells:
                                for (int row = 0; row < 7; row++) {
                                    for (int column = 0; column < 7; column++) {
                                        if (tileTypeAt(column, row) == 8) {
                                            continue;
                                        }
                                        boolean covered = false;
                                        for (int run = 0; run < runCount && !covered; run++) {
                                            byte runColumn = runColumns[run];
                                            byte runRow = runRows[run];
                                            byte runLength = runLengths[run];
                                            for (int offset = 0; offset < runLength; offset++) {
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
                                    boolean completedBefore = isLevelCompleted(currentLevel);
                                    if (moveCount + 1 < levelBestMoves[currentLevel] || levelBestMoves[currentLevel] == -1) {
                                        levelBestMoves[currentLevel] = (byte) (moveCount + 1);
                                    }
                                    // The level counts as passed at or under its target move
                                    // count. The reward is only paid on the first completion, and
                                    // a repeat pass earns 0.
                                    if (moveCount + 1 <= levelTargetMoves[currentLevel]) {
                                        if (!completedBefore) {
                                            earnedReward = rewardFor(currentLevel);
                                            totalEarned += earnedReward;
                                        } else {
                                            earnedReward = 0;
                                        }
                                        newRecord = checkAllLevels();
                                        levelPassed = true;
                                    } else {
                                        levelPassed = false;
                                    }
                                    resultStep = 0;
                                    resultTime = elapsedTime() + 300;
                                    showMessage(getString(levelPassed ? 245 : 246), 0, 3000, true);
                                    finishLevel();
                                }
                                moveCount++;
                            } else {
                                // Any removed match sends the board to the clearing phase 12
                                // before the turn changes. Refill only happens outside the
                                // tutorial and puzzle mode, and only once nothing more was
                                // removed.
                                if (removeMatches() > 0) {
                                    startClearing();
                                    setBoardPhase(12, 100);
                                    break;
                                }
                                if (!inTutorial() && !inPuzzleMode()) {
                                    refillBoard(false);
                                }
                                if (!playerTurn) {
                                    setBoardPhase(7, 0);
                                    break;
                                }
                            }
                            setBoardPhase(8, 0);
                            break;
                        case 5:
                            slideBoard(moveDirX, moveDirY);
                            setBoardPhase(6, 0);
                            break;
                        case 6:
                            if (!inTutorial()) {
                                markMatches(true, true, false);
                            } else {
                                markTiles((byte) 0, (byte) 8, false, false);
                            }
                            setBoardPhase(4, 100);
                            break;
                        case 7: {
                            // enemy turn
                            endTurn();
                            // The number of turns left is decremented first. The notice therefore
                            // shows the value plus 1, the turn now starting.
                            enemyTurnsLeft--;
                            updateBoardSprites();
                            int lastPhase = previousPhase;
                            if (enemyTurnsLeft >= 0) {
                                setTurn(false);
                                planEnemyMoves();
                                // The enemy picks at random from the front of enemyMoveOrder. The
                                // pool grows with enemySkill: 10 moves at skill 50 give a bound of
                                // 9 * 50 / 100 + 1 = 5, and skill 0 always takes the first move.
                                int choice = random((enemyMoveCount - 1) * enemySkill / 100 + 1);
                                int move = enemyMoveOrder[choice];
                                cursorColumn = moveColumns[move];
                                cursorRow = moveRows[move];
                                moveDirX = moveDirsX[move];
                                moveDirY = moveDirsY[move];
                                cursorSprite = -1;
                                setBoardPhase(9, 100);
                                // Coming from phase 11 suppresses the turn notice, as it does in
                                // the tutorial.
                                if (lastPhase != 11 && !inTutorial()) {
                                    showMessage(getString(272), 0, 1500, true);
                                    showMessage(formatNumber(enemyTurnsLeft + 1), 1, 1500, true);
                                }
                            }
                            // The battle round ends (phase 10) when the turns run out or no move
                            // is left.
                            if (enemyTurnsLeft >= 0 && enemyMoveCount != 0) {
                                break;
                            }
                            setBoardPhase(10, 100);
                            break;
                        }
                        case 8: {
                            // player turn
                            endTurn();
                            playerTurnsLeft--;
                            updateBoardSprites();
                            int lastPhase = previousPhase;
                            if (playerTurnsLeft >= 0) {
                                if (!inPuzzleMode()) {
                                    setTurn(true);
                                    planEnemyMoves();
                                    enemyPlan = pickEnemyPlan();
                                }
                                setBoardPhase(0, 100);
                                if (lastPhase != 11 && !inTutorial()) {
                                    showMessage(getString(271), 0, 1500, true);
                                    showMessage(formatNumber(playerTurnsLeft + 1), 1, 1500, true);
                                }
                            }
                            // In the tutorial and in puzzle mode, running out of moves does not
                            // end the round. Only running out of turns ends it, by clamping the
                            // count to 0 and going to phase 11.
                            if (!inTutorial() && !inPuzzleMode()) {
                                if (playerTurnsLeft >= 0 && enemyMoveCount != 0) {
                                    break;
                                }
                                setBoardPhase(10, 100);
                                break;
                            }
                            if (playerTurnsLeft < 0) {
                                playerTurnsLeft = 0;
                                setBoardPhase(11, 0);
                            }
                            break;
                        }
                        case 9:
                            cursorSprite = spriteAt(cursorColumn, cursorRow);
                            setBoardPhase(1, 100);
                            break;
                        case 10:
                            if (hasNextRound()) {
                                setBoardPhase(13, 0);
                                break;
                            }
                            setBoardPhase(11, 0);
                            break;
                        case 11:
                            endBattle(false);
                            break;
                        case 12:
                            endTurn();
                            if (!outroActive) {
                                if (bonusesEnabled) {
                                    // use the last bonus slot that can be applied
                                    boolean applied;
                                    // Slots are tried from the highest down, and one bonus is
                                    // applied per pass. Phase 12 repeats while a bonus was
                                    // applied, and phase 5 follows once none applies.
                                    int slot = bonusSlotCount - 1;
                                    while (true) {
                                        if (slot < 0) {
                                            applied = false;
                                            break;
                                        }
                                        if (bonusSlots[slot] == -1 || !canUseBonus(slot)) {
                                            slot--;
                                            continue;
                                        }
                                        int bonus = bonusSlots[slot];
                                        bonusSlots[slot] = -1;
                                        applyBonus(bonus);
                                        if (trackMatches) {
                                            matchTracked = true;
                                        }
                                        applied = true;
                                        break;
                                    }
                                    // The boardPhase check matters because applyBonus may itself
                                    // have set a different phase, which must not be overwritten
                                    // here.
                                    if (boardPhase == 12) {
                                        if (applied) {
                                            setBoardPhase(12, 100);
                                            break;
                                        }
                                        setBoardPhase(5, 100);
                                    }
                                    break;
                                }
                                setBoardPhase(5, 100);
                                break;
                            }
                            setBoardPhase(5, 100);
                            break;
                        case 13:
                            showMessage(getString(218), 0, 3000, true);
                            if (isFinalRound()) {
                                showMessage(getString(219), 1, 3000, true);
                            }
                            if (hasNextRound()) {
                                setBoardPhase(14, 0);
                                break;
                            }
                            setBoardPhase(11, 0);
                            break;
                        case 14:
                            startBossAttack();
                            setBoardPhase(15, 0);
                            break;
                        case 15:
                            setBoardEffect(2);
                            moveDirX = 0;
                            moveDirY = 1;
                            fillTiles((byte) 127, (byte) 127, true, false, 8, false);
                            setBoardPhase(11, 0);
                            break;
                        case 16:
                            // Coming back from phase 12 starts another boss attack. Otherwise
                            // tiles are filled downward and the board returns to clearing.
                            if (previousPhase == 12) {
                                startBossAttack();
                                setBoardPhase(16, 0);
                                break;
                            }
                            setBoardEffect(2);
                            moveDirX = 0;
                            moveDirY = 1;
                            fillTiles((byte) 127, (byte) 127, true, false, 8, false);
                            setBoardPhase(12, 0);
                            break;
                        case 17:
                            slideBoard(moveDirX, moveDirY);
                            setBoardPhase(18, 0);
                            break;
                        case 18:
                            if (!inTutorial()) {
                                markMatches(true, true, false);
                            } else {
                                markTiles((byte) 0, (byte) 8, false, false);
                            }
                            if (playerTurn) {
                                setTurn(true);
                                setBoardPhase(19, 100);
                                break;
                            }
                            // The enemy's blast aims at a random cell of the 7 by 7 board.
                            cursorColumn = random(7);
                            cursorRow = random(7);
                            setBoardPhase(20, 100);
                            break;
                        case 20:
                            blastActive = true;
                            blastColor = 65280;
                            setBoardPhase(21, 800);
                            break;
                        case 21: {
                            // Phase 21 is entered twice. From 19 or 20 it blasts the area. On the
                            // next entry, from 21 itself, it ends the blast, refills the board and
                            // goes to clearing.
                            if (previousPhase != 19 && previousPhase != 20) {
                                blastActive = false;
                                moveDirX = 0;
                                moveDirY = 0;
                                if (!inTutorial()) {
                                    fillTiles((byte) 0, (byte) 127, true, true, -1, true);
                                } else {
                                    markTiles((byte) 0, (byte) 8, false, true);
                                }
                                setBoardPhase(12, 100);
                                break;
                            }
                            // blast the area around the cursor
                            int left = cursorColumn - (blastWidth - 1 >> 1);
                            int top = cursorRow - (blastHeight - 1 >> 1);
                            int startColumn = clamp(left, 0, 7);
                            int startRow = clamp(top, 0, 7);
                            int endColumn = startColumn + blastWidth;
                            int endRow = startRow + blastHeight;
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
                                    if ((sprite = spriteAt(column, row)) != -1) {
                                        spawnBurst(tileTypeAt(column, row), spriteX[sprite], spriteY[sprite]);
                                    }
                                    int type = tileTypeAt(column, row);
                                    int damage = 0;
                                    // Only tile types 1 to 7 add to the tile counts.
                                    if (type > 0 && type < 8) {
                                        addTileCount(type, 1);
                                    }
                                    // Type 5 tiles deal one unit of damage and type 9 tiles deal
                                    // five. The damage hits the enemy on the player's turn and the
                                    // player otherwise, and both health values stay within 0 and
                                    // their maximum.
                                    if (type == 5 || type == 9) {
                                        int amount = (type == 9 ? 5 : 1) * damageFor(playerTurn);
                                        if (playerTurn) {
                                            enemyHealth -= amount;
                                        } else {
                                            playerHealth -= amount;
                                        }
                                        playerHealth = clamp(playerHealth, 0, playerMaxHealth);
                                        enemyHealth = clamp(enemyHealth, 0, enemyMaxHealth);
                                        damage = amount;
                                    }
                                    addScore(type, 1, false);
                                    totalDamage += damage;
                                    destroyTile(column, row);
                                }
                            }
                            // Score is added per destroyed cell without finishing, and this final
                            // call closes the tally for the whole blast.
                            addScore(0, 0, true);
                            // The damage number is shown at the centre cell of the blasted area,
                            // and only when some damage was dealt.
                            if (totalDamage > 0) {
                                setProjectionCell(startColumn + (endColumn - startColumn >> 1), startRow + (endRow - startRow >> 1));
                                int screenX = cellScreenX;
                                int screenY = cellScreenY;
                                showDamage(toFixed(screenX), toFixed(screenY), totalDamage);
                            }
                            setBoardPhase(21, 800);
                            break;
                        }
                        case 22:
                            if (removeMatches() > 0) {
                                startClearing();
                            }
                            setBoardPhase(12, 100);
                            break;
                        default:
                            break;
                    }
                }
                updateBoardEffects();
                // Tutorial steps only advance while no dialog is open and the board is not paused.
                // In most steps a text is shown and the step advances on the next tick.
                if (inTutorial() && !dialogOpen && !boardPaused) {
                    switch (tutorialChapter) {
                        case 1:
                            switch (tutorialStep) {
                                case 0:
                                    showTutorialText(-1, 283);
                                    setTutorialStep(1);
                                    break;
                                case 1:
                                    showTutorialText(-1, 284);
                                    setTurn(true);
                                    setTutorialStep(2);
                                    break;
                                case 2:
                                    // When the tutorial turns run out, the board is reset and the
                                    // same instruction is shown again. A step is completed once
                                    // enemyMoveCount reaches 0.
                                    if (turnsExhausted()) {
                                        resetTutorialBoard();
                                        showTutorialText(-1, 284);
                                    }
                                    if (enemyMoveCount == 0) {
                                        loadTutorialBoard(1);
                                        setTurn(true);
                                        setTutorialStep(6);
                                        break;
                                    }
                                    // This step only counts as done once the tutorial move was
                                    // made at column 3, row 5.
                                    if (tutorialMoveDone && cursorColumn == 3 && cursorRow == 5) {
                                        setTutorialStep(3);
                                    }
                                    break;
                                case 3:
                                    showTutorialText(-1, 285);
                                    setTutorialStep(4);
                                    break;
                                case 4:
                                    showTutorialText(-1, 286);
                                    setTutorialStep(5);
                                    break;
                                case 5:
                                    if (turnsExhausted()) {
                                        resetTutorialBoard();
                                        showTutorialText(-1, 286);
                                    }
                                    if (enemyMoveCount == 0) {
                                        loadTutorialBoard(1);
                                        setTurn(true);
                                        setTutorialStep(6);
                                    }
                                    break;
                                case 6:
                                    showTutorialText(-1, 287);
                                    setTutorialStep(7);
                                    break;
                                case 7:
                                    showTutorialText(-1, 288);
                                    setTutorialStep(8);
                                    break;
                                case 8:
                                    if (turnsExhausted()) {
                                        resetTutorialBoard();
                                        showTutorialText(-1, 288);
                                    }
                                    if (enemyMoveCount == 0) {
                                        loadTutorialBoard(2);
                                        setTurn(true);
                                        setTutorialStep(9);
                                    }
                                    break;
                                case 9:
                                    showTutorialText(-1, 289);
                                    setTutorialStep(11);
                                    break;
                                case 11:
                                    if (turnsExhausted()) {
                                        resetTutorialBoard();
                                        showTutorialText(-1, 289);
                                    }
                                    if (enemyMoveCount == 0) {
                                        boolean cleared = true;
                                        // The board only counts as cleared when every cell holds
                                        // type 8. Otherwise board 2 is loaded again and the
                                        // instruction is repeated.
                                        checkBoard:
                                        for (int row = 0; row < 7; row++) {
                                            for (int column = 0; column < 7; column++) {
                                                if (tileTypeAt(column, row) != 8) {
                                                    cleared = false;
                                                    break checkBoard;
                                                }
                                            }
                                        }
                                        if (cleared) {
                                            loadTutorialBoard(3);
                                            setTurn(true);
                                            planEnemyMoves();
                                            setTutorialStep(12);
                                            break;
                                        }
                                        loadTutorialBoard(2);
                                        setTurn(true);
                                        planEnemyMoves();
                                        showTutorialText(-1, 289);
                                    }
                                    break;
                                case 12:
                                    showTutorialText(-1, 290);
                                    setTutorialStep(14);
                                    break;
                                case 14:
                                    if (turnsExhausted()) {
                                        resetTutorialBoard();
                                        showTutorialText(-1, 290);
                                    }
                                    if (enemyMoveCount == 0) {
                                        loadTutorialBoard(4);
                                        setTurn(true);
                                        hintActive = true;
                                        setTutorialStep(15);
                                        break;
                                    }
                                    // The move heading the enemy order must be of type 2. If it is
                                    // not, board 3 is reloaded and replanned.
                                    if (moveTypes[enemyMoveOrder[0]] != 2) {
                                        loadTutorialBoard(3);
                                        setTurn(true);
                                        planEnemyMoves();
                                        showTutorialText(-1, 290);
                                    }
                                    break;
                                case 15:
                                    showTutorialText(-1, 291);
                                    setTutorialStep(16);
                                    break;
                                case 16:
                                    showTutorialText(-1, 292);
                                    setTutorialStep(17);
                                    break;
                                case 17:
                                    showTutorialText(-1, 293);
                                    setTutorialStep(18);
                                    break;
                                case 18:
                                    if (turnsExhausted()) {
                                        resetTutorialBoard();
                                        showTutorialText(-1, 293);
                                    }
                                    if (enemyMoveCount == 0) {
                                        loadTutorialBoard(5);
                                        setTurn(true);
                                        bonusUnlocked = true;
                                        hintActive = false;
                                        setTutorialStep(19);
                                    }
                                    break;
                                case 19:
                                    showTutorialText(-1, 294);
                                    setTutorialStep(20);
                                    break;
                                case 20:
                                    showTutorialText(-1, 295);
                                    setTutorialStep(21);
                                    break;
                                case 21:
                                    showTutorialText(-1, 296);
                                    setTutorialStep(22);
                                    break;
                                case 22:
                                    if (turnsExhausted()) {
                                        resetTutorialBoard();
                                        showTutorialText(-1, 296);
                                    }
                                    if (enemyMoveCount == 0) {
                                        setTutorialStep(23);
                                    }
                                    break;
                                case 23:
                                    showTutorialText(-1, 297);
                                    setTutorialStep(24);
                                    break;
                                case 24:
                                    showTutorialText(-1, 298);
                                    setTutorialStep(25);
                                    break;
                                case 25:
                                    finishLevel();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (tutorialStep) {
                                case 0:
                                    showTutorialText(-1, 299);
                                    setTutorialStep(1);
                                    break;
                                case 1:
                                    showTutorialText(-1, 300);
                                    setTutorialStep(2);
                                    break;
                                case 2:
                                    showTutorialText(-1, 301);
                                    setTutorialStep(3);
                                    break;
                                case 3:
                                    if (turnsExhausted()) {
                                        resetTutorialBoard();
                                        showTutorialText(-1, 301);
                                    }
                                    if (enemyMoveCount == 0) {
                                        loadTutorialBoard(1);
                                        setTurn(true);
                                        setTutorialStep(4);
                                    }
                                    break;
                                case 4:
                                    showTutorialText(-1, 302);
                                    setTutorialStep(5);
                                    break;
                                case 5:
                                    showTutorialText(-1, 303);
                                    setTutorialStep(6);
                                    break;
                                case 6:
                                    if (enemyMoveCount == 0) {
                                        setTutorialStep(7);
                                    }
                                    break;
                                case 7:
                                    showTutorialText(-1, 304);
                                    setTutorialStep(8);
                                    break;
                                case 8:
                                    showTutorialText(-1, 305);
                                    setTutorialStep(9);
                                    break;
                                case 9:
                                    showTutorialText(-1, 306);
                                    setTutorialStep(10);
                                    break;
                                case 10:
                                    finishLevel();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (tutorialStep) {
                                case 0:
                                    showTutorialText(-1, 307);
                                    setTutorialStep(1);
                                    break;
                                case 1:
                                    if (turnsExhausted()) {
                                        resetTutorialBoard();
                                        showTutorialText(-1, 308);
                                    }
                                    if (enemyMoveCount == 0) {
                                        setTutorialStep(2);
                                    }
                                    break;
                                case 2:
                                    showTutorialText(-1, 309);
                                    setTutorialStep(3);
                                    break;
                                default:
                                    finishLevel();
                                    break;
                            }
                            break;
                        case 4:
                            runTutorialChapterFour();
                            break;
                        case 5:
                            runTutorialChapterFive();
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 50:
                if (outroActive) {
                    // Starting 1000 ms after the end, pointBaseY drops by a step that grows with
                    // time. At 1800 ms the step is 16 pixels per tick, and it is capped at 16 *
                    // 99999 / 800 = 1999.
                    pointY = pointBaseY += 16 * clamp(timeSinceEnd() - 1000, 0, 99999) / 800;
                }
                gameClock.tick();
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
                    redraw();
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
                return;
            case 66:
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
                instance.restartLevel();
                return;
            case 72:
                showLevelIntro();
                return;
            case 73:
                showLevelResult();
                return;
            case 74:
                instance.showGameOver();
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
                instance.quitGame();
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
            default:
                break;
        }
    }
}
