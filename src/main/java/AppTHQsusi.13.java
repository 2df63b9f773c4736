import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi
  extends MIDlet
  implements Runnable
{
  private static int gameTick;
  protected static int displayMode;
  private static int keyState;
  private static SceneObject[] sceneObjects = new SceneObject[27];
  private static int[] channelLevels = { 0, 3, 0 };
  private static int[] defaultLevels = { 0, 3, 0 };
  private static byte[] dataBlob;
  private static int scrollPos;
  private static int keyCode;
  private static byte[][] tileData;
  private static byte[][] mapData;
  private static int menuIndex;
  private static int menuCount;
  private static byte[][] levelData;
  private static int soundVolume;
  private static int nextScreen;
  private static long elapsedMillis;
  private static int viewMode;
  private static byte[][] stageData;
  private static int[] scoreList;
  private static int canvasWidth;
  private static int canvasHeight;
  private static int originX;
  private static int originY;
  private static int fontHeight;
  private static char lastKeyChar;
  private static int lineHeight;
  private static int textWidth;
  private static int backgroundState;
  private static int cursorCol;
  private static int textHeight;
  private static int marginX;
  private static int marginY;
  private static int bannerX;
  private static int bannerY;
  private static Thread[] threads;
  private static Image[] images;
  private static int loadProgress;
  private static volatile int runState;
  private static int[] kLevels;
  private static final GameClock clock;
  private static int currentScreen;
  private static int nextState;
  private static boolean soundEnabled;
  private static boolean vibraEnabled;
  private static int[] highScores;
  private static boolean compactFlag;
  private static boolean musicEnabled;
  private static int[] menuItems;
  private static boolean[] keyFlags;
  private static boolean dirty2;
  private static Graphics graphics;
  static StringBuffer textBuffer;
  private static byte[][] blockTable;
  private static boolean dirtyFlag4;
  private static boolean aborted;
  private static boolean showCounterA;
  private static boolean bFlag;
  private static boolean cFlagTwo;
  private static boolean dFlag;
  private static int cashBalance;
  private static int bonusPoints;
  private static int penaltyPoints;
  private static int targetIndex;
  private static int animFrame3;
  private static int slotCount;
  private static int freeSlots;
  private static int usedSlots;
  private static byte[] levelLimits;
  private static byte[] levelResults;
  private static byte[] challengeStages;
  private static byte[] startValues;
  private static boolean bossActive;
  private static int velocityX;
  private static int offsetX;
  private static int animStep2;
  private static int currentStart;
  private static int bonusIndexY;
  private static int targetStart;
  private static int activeAction;
  private static int selectedLevel;
  private static int bonusStage;
  private static int challengeIndex;
  private static int retryCount;
  private static int messageOwner;
  private static int pendingMessage;
  private static boolean musicOn;
  private static boolean gFlag;
  private static boolean horizontalMode;
  private static boolean dragging;
  private static boolean flagJ;
  private static boolean flagK;
  private static boolean flagL;
  private static int menuOffset;
  private static int flashStart;
  private static int slideStart;
  private static int counterG;
  private static int flashTimer;
  private static int slideOffset;
  private static int hintIndex;
  private static int leftPool;
  private static int bonusCount2;
  private static int capN;
  private static int phaseOne;
  private static int leftBarWidth;
  private static int leftIconId;
  private static int requirementCount;
  private static int speedLevel;
  private static int leftIconOffset;
  private static int phaseSeven;
  private static int scaledSpeed;
  private static int levelScore;
  private static int leftIndex;
  private static int rightIndex;
  private static int leftCount;
  private static int blinkCounter;
  private static int placedCount;
  private static int currentState;
  private static int lastMode;
  private static int dirX;
  private static int dirY;
  private static int cursorIndex;
  private static int cursorX;
  private static int cursorY;
  private static int[] gridBackup;
  private static int hoverIndex;
  private static int runCount;
  private static boolean[] runVertical;
  private static byte[] runX;
  private static byte[] runY;
  private static byte[] runLength;
  private static byte[] runType;
  private static boolean easyMode;
  private static boolean tutorialShown;
  private static boolean autoPlay;
  private static int bestScore;
  static boolean[] unlockFlags;
  private static byte difficulty;
  private static int cursorDelta;
  private static int pendingMoves;
  private static boolean gridDirty;
  private static int candidateCount;
  private static byte[][] levelRequirements;
  private static byte[] levelSpeeds;
  private static byte[] levelPenalties;
  private static int activeUnits;
  private static int optionCount;
  private static boolean[] cellMarks;
  private static int optionMask;
  private static int optionDefaults;
  private static boolean roundFinished;
  private static int curEdit;
  private static int doMode;
  private static int menuPhase;
  static int pendingPoints;
  private static GameClock timer;
  private static boolean comboActive;
  private static boolean hasBonus;
  private static boolean levelFailed;
  private static boolean levelWon;
  private static int streak;
  private static int bonusCount;
  private static boolean tutorialStarted;
  private static boolean tutorialDone;
  private static boolean secretFound;
  private static boolean abortAllowed;
  private static int comboCount;
  private static int chainCount;
  private static int easySpeed;
  private static int totalMoves;
  private static boolean easyUnlocked;
  private static Image backgroundImage;
  private static Image overlayImage;
  private static int cameraZ;
  private static int minSpeed;
  private static int centerX;
  private static int centerY;
  private static int horizon;
  private static int displayX;
  private static int displayY;
  private static int targetDisplayX;
  private static int targetDisplayY;
  private static int rightHold;
  private static int leftHold;
  private static int cameraYaw;
  private static int cameraYawDisplay;
  private static boolean meshReady;
  private static int[] vertexX;
  private static int[] vertexY;
  private static int[] vertexZ;
  private static int[] screenX;
  private static int[] screenY;
  private static int cellWidth;
  private static int cellHeight;
  private static int gridLeft;
  private static int gridTop;
  private static int gridDepth;
  private static int drawX;
  private static int drawY;
  private static int cameraX;
  private static int cameraY;
  private static int textX;
  private static int textY;
  private static boolean dirtyFlag3;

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
    int i1 = 0;
    if (isKey1Held(false)) {
      i1 = 1;
    }
    if (isKey6Held(false)) {
      i1 |= 0x4;
    }
    if (isKey2Held(false)) {
      i1 |= 0x8;
    }
    if (isKey5Held(false)) {
      i1 |= 0x2;
    }
    return i1;
  }
  
  private static final boolean isKey6Held(boolean paramBoolean)
  {
    // 56 is the key code of keypad '8'. The other checks use '2' (50), '4' (52), '6' (54) and '5'
    // (53) the same way.
    return (isKeyPressed(6)) || (isKeyMapped(56));
  }
  
  private static final boolean isKey1Held(boolean paramBoolean)
  {
    return (isKeyPressed(1)) || (isKeyMapped(50));
  }
  
  private static final boolean isKey2Held(boolean paramBoolean)
  {
    return (isKeyPressed(2)) || (isKeyMapped(52));
  }
  
  private static final boolean isKey5Held(boolean paramBoolean)
  {
    return (isKeyPressed(5)) || (isKeyMapped(54));
  }
  
  private static final boolean isKey8Held()
  {
    int ca = 8;
    return (isKeyPressed(ca)) || (isKeyMapped(53));
  }
  
  /**
   * True for the FIRE game action or for keypad '5' (code 53).
   */
  private static final boolean isGameActionKey(int ca)
  {
    return (getGameAction(ca) == 8) || (ca == 53);
  }
  
  private static final void showLevelScreen()
  {
	  startEffect(0, 100, 1000);
  }

  /**
   * Plays channel 0, then picks one effect. Modes 3 and 4 use effect 7. In mode 5 there is no
   * effect when curEdit is 2; otherwise effect 6 plays when nothing is pending and effect 1 when
   * something is. Mode 0 uses effect 0. Other modes use effect 4 for the listed icon ids, then
   * effect 5 in easy mode, else effect 3.
   */
  private static final void updateScreen()
  {
	  playSoundChannel(0);
	  if(doMode == 3 || doMode == 4){
		  startEffect(7, 100, 1000);
		  return;
	  }
	  else if(doMode == 5){
		if (curEdit != 2)
        {
          if ((pendingMoves == 0) && (pendingPoints == 0)){
			  startEffect(6, 100, 1000);
			  return;
		  }
			  startEffect(1, 100, 1000);
      }
	  return;
	  }
	  if(doMode == 0)
	  {
			startEffect(0, 100, 1000);
			return;
	  }
	  boolean isSpecial;
	  switch(leftIconId){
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
			startEffect(4, 100, 1000);
			return;
		}
		if(easyMode){
			startEffect(5, 100, 1000);
			return;
		}
	  startEffect(3, 100, 1000);
  }

  private static final void showInfoScreen()
  {
	  playSoundChannel(0);
	  startEffect(hasBonus ? 9 : 8, 100, 0);
  }

  private static final void selectOption()
  {
	  int direction;
	  if ((direction = directionX(pollInputFlags())) != 0)
        {
          int key;
          // Only menu entry 40 reacts to left and right.
          if ((key = getEntry(kLevels[currentScreen])) == 40)
          {
            int ca;
			int ca1;
            // cycle the option through 0..4
            if ((ca1 = (ca = channelLevels[1]) + direction) >= 5) {
              ca1 = 0;
            }
            if (ca1 < 0) {
              ca1 = 4;
            }
            setSoundFlag(ca1);
            // Resets the elapsed time and marks the screen so the changed option is drawn.
            nextState = 73;
			elapsedMillis = 0L;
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
    abortAllowed = false;
    tutorialDone = false;
    bonusCount = 0;
    comboCount = 0;
    chainCount = 0;
    easySpeed = 1;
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
    for (int i = 0; i < slotCount; i++)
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
   * True when the freeSlots bit is clear. resetState sets the bit for every slot and updateSlot
   * clears it.
   */
  private static final boolean isSlotFree(int paramInt)
  {
    return !getBoolean(freeSlots, paramInt);
  }
  
  /**
   * Always clears the freeSlots bit. The usedSlots bit is set only when take is true.
   */
  private static final void updateSlot(int index, boolean take)
  {
    freeSlots = setBit(freeSlots, index, false);
    if (take) {
      usedSlots = setBit(usedSlots, index, true);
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
		int ca2 = 0;
		for(; ca2 < 7; ca2 ++){
		byte cell1;
			if ((cell1 = blockTable[level][row * 7 + ca2]) > 0)
          {
            removeTile(ca2, row);
            placeTile(cell1, ca2, row, true);
          }
		}
	}
  }
  
  /**
   * 50 per challenge stage, so stage 3 costs 150.
   */
  private static final int getItemCost(int level)
  {
    return 50 * challengeStages[level];
  }
  
  /**
   * Each phase change restarts the timeout clock.
   */
  private static final void setPhase(int stage)
  {
    penaltyPoints = timer.getElapsed();
    bonusPoints = stage;
  }
  
  private static final void markTime()
  {
    penaltyPoints = timer.getElapsed();
  }
  
  /**
   * True 15 s after the last setPhase or markTime, unless dirtyFlag3 is set. Callers then call
   * markTime and show the prompt again, which starts a new 15 s wait.
   */
  private static final boolean isTimedOut()
  {
    return (timer.getElapsed() > penaltyPoints + 15000) && (!dirtyFlag3);
  }
  
  private static final void setStage(int paramInt)
  {
    targetIndex = paramInt;
    animFrame3 = 0;
  }
  
  /**
   * Each call moves one step through a scripted sequence. targetIndex -1 ends it.
   */
  private static final void updateStageA()
  {
	switch(targetIndex){
		case 1:
			switch(animFrame3){
				case 0:
					setState2(-1, 320);
					animFrame3 = 1;
					break;
				case 1:
					setState2(-1, 321);
					targetIndex = -1;
					break;
			}
			break;
		case 2:
			switch(animFrame3){
				case 0:
					showMessage(-1, 322);
					animFrame3 = 1;
					break;
				case 1:
					showMessage(-1, 323);
					animFrame3 = 2;
					break;
				case 2:
					// Stage 2 sets tutorialDone only on the third call, after both messages.
					targetIndex = -1;
					tutorialDone = true;
					break;
			}
			break;
	}
  }
  
  private static final void updateStageB()
  {
	  switch(bonusPoints){
		case 0:
			showMessage(-1, 310);
			setPhase(1);
			break;
		case 1:
			leftPool = bonusCount2;
			showMessage(-1, 311);
			setPhase(2);
			break;
		case 2:
			// Phase 2 goes back to phase 1 only if leftPool has fallen below bonusCount2 since
			// phase 1 set them equal. Otherwise the side is switched and the round moves on.
			if (isTimedOut())
            {
              markTime();
              showMessage(-1, 311);
            }
            if (candidateCount < 2)
            {
              if (leftPool < bonusCount2)
              {
                loadLevel(0);
                generateMoves(true);
                activeUnits = 1;
                initFirstUnit(findIndexById(151), 0);
                setPhase(1);
              }
			  else{
					toggleSide(true);
				  setPhase(3);
			  }
			}
			break;
		case 3:
			if(candidateCount == 0){
				toggleSide(false);
				setPhase(4);
			}
			break;
		case 4:
			showMessage(-1, 312);
			setPhase(5);
			break;
		case 5:
			showMessage(-1, 313);
			setPhase(6);
			break;
		// Any phase past 5 calls resetRound on every update.
		default:
			resetRound();
			break;
	  }
  }
  
  private static final void updateStageC()
  {
	switch(bonusPoints){
		case 0:
			showMessage(-1, 314);
			setPhase(1);
			break;
		case 1:
			showMessage(-1, 315);
			setPhase(2);
			break;
		case 2:
			if (isTimedOut())
            {
              markTime();
              showMessage(-1, 315);
            }
            if (candidateCount == 0)
            {
              dFlag = false;
              setPhase(3);
            }
			break;
		case 3:
			showMessage(-1, 316);
			setPhase(4);
			break;
		case 4:
			showMessage(-1, 317);
			setPhase(5);
			break;
		case 5:
			dFlag = true;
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
                dFlag = false;
                setPhase(4);
              }
              else
              {
                setPhase(6);
              }
            }
			break;
		case 6:
			showMessage(-1, 318);
			setPhase(7);
			break;
		case 7:
			showMessage(-1, 319);
			setPhase(8);
			break;
		// Any phase past 7 calls resetRound on every update.
		default:
			resetRound();
	  }
  }
  
  private static final void setPaused(boolean paramBoolean)
  {
    // Both progress values restart from 0 at the same instant.
    slideStart = clock.getElapsed();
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
    // bonus stage (mode 4) when an action is pending or mode 2 otherwise. easyMode can only be set
    // in mode 2.
    switch (menuPhase)
    {
    case 0: 
      easyMode = false;
      doMode = 1;
      break;
    case 1: 
    case 3: 
      easyMode = false;
      challengeIndex = (selectedLevel - 1);
      int src = 0;
      // Training layouts are copied from the first 49 bytes of dataBlob, one per cell, in
      // row-major order (row * 7 + col).
      for (int cell = 0; cell < 49; cell++)
      {
        gridBackup[cell] = dataBlob[src++];
      }
      doMode = 3;
      break;
    case 2: 
      if (activeAction > 0)
      {
        doMode = 4;
        bonusStage = activeAction;
      }
      else
      {
        easyMode = easyUnlocked;
        doMode = 2;
      }
      break;
    }
    slideOffset = 1024;
    counterG = 1024;
    activeAction = 0;
    selectedLevel = 0;
    updateTimers();
    clearBoard(false, true, true);
    cameraX = 2450563;
    cameraY = 7782605;
    cameraZ = 0;
    dragging = false;
    flagJ = false;
    placedCount = 0;
    cursorX = 3;
    cursorY = 3;
    cursorIndex = 0;
    dirX = 0;
    dirY = 0;
    hoverIndex = -1;
    bonusCount2 = currentPrice();
    leftIconOffset = 0;
    phaseSeven = 512;
    flagK = true;
    flagL = false;
    retryCount = 0;
    velocityX = 1;
    offsetX = 1;
    leftIndex = -1;
    rightIndex = -1;
    bossActive = false;
    dirtyFlag4 = true;
    aborted = true;
    showCounterA = true;
    bFlag = true;
    cFlagTwo = true;
    if (!meshReady)
    {
      // Room for 61 vertices: 12 frame corners plus 49 grid cells.
      vertexX = new int[61];
      vertexY = new int[61];
      vertexZ = new int[61];
      screenX = new int[61];
      screenY = new int[61];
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
      int i6 = 12;
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          // The added half cell puts each vertex at a cell centre. 4654 is 9309 / 2 rounded down.
          setVertex(i6, gridLeft + (col * 8904 + 4452), gridTop + (row * 9309 + 4654), gridDepth);
          i6++;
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
    cameraYawDisplay = 0;
    updateCamera();
    updateLayout();
    runCount = 0;
	int j = 0;
      while(j < 28){
		  runVertical[j] = false;
          runX[j] = 0;
          runY[j] = 0;
          runLength[j] = 0;
          runType[j] = 0;
			j++;
	  }
    clearMessages();
    autoPlay = false;
    gridDirty = true;
    if (isTrainingMode())
    {
      resetCells();
      markCellsSimple((byte)0, (byte)8, false, true);
      int row = 0;
      for(; row < 7; row++)
		{
			int ca2 = 0;
			for(; ca2 < 7; ca2 ++){
			byte cell1;
				if ((cell1 = (byte)gridBackup[row * 7 + ca2]) > 0)
			  {
				removeTile(ca2, row);
				placeTile(cell1, ca2, row, true);
			  }
			}
		}
      leftCount = 0;
      dirtyFlag4 = false;
      aborted = false;
      showCounterA = false;
      bFlag = false;
      cFlagTwo = false;
      activeUnits = 0;
      setState(11, 0);
      if (!tutorialDone) {
        setStage(2);
      }
    }
    else if ((gFlag) && (!isBonusMode()))
    {
      int row = 0;
		int ca2 = 0;
		int cell1;
      for(; row < 7; row++)
	  {
		  ca2 = 0;
			for(; ca2 < 7; ca2 ++){
				int cell;
			  if ((cell = pickCell(cell1 = getCellType(ca2, row), ca2, row, true)) != -1) {
				setCellTag((byte)cell, ca2, row);
			  }
			}
		}
      // setState would overwrite lastMode here, so it is kept and restored. This re-enters the
      // current state without losing the earlier mode.
      int lastModeValue = lastMode;
      setState(currentState, 0);
      lastMode = lastModeValue;
      generateMoves(false);
    }
    else
    {
      resetCells();
      if (!isBonusMode()) {
        markCells(false, true, true);
      } else {
        loadLevel(0);
      }
      leftCount = 0;
      blinkCounter = 0;
      leftPool = bonusCount2;
      animStep2 = 0;
      bonusIndexY = 0;
      currentStart = startValues[0];
      targetStart = startValues[0];
      if (!isBonusMode())
      {
        activeUnits = 0;
        // One unit for each of kinds 0 to 2 that has at least one matching cell, so activeUnits
        // ends between 0 and 3.
        if (countMatching(0) > 0) {
          activeUnits += 1;
        }
        if (countMatching(1) > 0) {
          activeUnits += 1;
        }
        if (countMatching(2) > 0) {
          activeUnits += 1;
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
    if (activeUnits == 0) {
      dirtyFlag4 = false;
    }
    if (!abortAllowed) {
      aborted = false;
    }
    if (!isTrainingMode())
    {
      if (doMode == 1) {
        leftIconId = (backgroundState + sumRowWidths(cursorCol));
      } else {
        leftIconId = cursorDelta;
      }
      if (isBonusMode()) {
        leftIconId = 0;
      }
	  int i;
	  int levelId;
	  // Counts how many of the level's three requirement slots are positive. Levels with id 0 or
	  // below count as one requirement.
	  if ((levelId = leftIconId) > 0) {
		  int ca2 = 0;
		  int cell = 0;
		  for(; ca2 < 3; ca2 ++){
			 if (levelRequirements[levelId][ca2] > 0) {
             cell ++;
			 }
		  }
		  i = cell;
        } else {
		  i = 1;
		}
      requirementCount = i;
      if (easyMode) {
        speedLevel = easySpeed;
      } else {
        speedLevel = levelSpeeds[leftIconId];
      }
    }
    levelScore = scoreOfLevel(speedLevel);
    // Equal to speedLevel * 8.
    scaledSpeed = speedLevel << 3;
    if (isBonusMode())
    {
      // Each bonus stage has a fixed cashBalance (1, 3, 5, 7, 9) and a fixed flag set. Stages 2, 4
      // and 5 start with one unit from a fixed id.
      int stage = bonusStage;
      bonusPoints = 0;
      cashBalance = -1;
      dFlag = true;
      leftIconId = 0;
      activeUnits = 3;
      switch (stage)
      {
      case 1: 
        cashBalance = 1;
        dirtyFlag4 = false;
        aborted = false;
        showCounterA = false;
        bFlag = false;
        cFlagTwo = false;
        break;
      case 2: 
        cashBalance = 3;
        dirtyFlag4 = true;
        aborted = false;
        showCounterA = false;
        bFlag = true;
        leftPool = 100;
        bonusCount2 = 200;
        cFlagTwo = false;
        activeUnits = 1;
        initFirstUnit(findIndexById(150), 0);
        break;
      case 3: 
        handleAction(2);
        cashBalance = 5;
        dirtyFlag4 = false;
        aborted = true;
        showCounterA = false;
        bFlag = false;
        cFlagTwo = false;
        break;
      case 4: 
        cashBalance = 7;
        dirtyFlag4 = true;
        aborted = false;
        showCounterA = false;
        bFlag = true;
        cFlagTwo = true;
        hintIndex = 300;
        capN = 400;
        activeUnits = 1;
        initFirstUnit(findIndexById(151), 0);
        break;
      case 5: 
        cashBalance = 9;
        dirtyFlag4 = true;
        aborted = false;
        showCounterA = false;
        bFlag = true;
        cFlagTwo = true;
        activeUnits = 1;
        initFirstUnit(findIndexById(152), 0);
        break;
      }
    }
    if (!isTrainingMode())
    {
      if (easyMode) {
        setPenalty(100, priceOfLevel(speedLevel));
      } else {
        setPenalty(levelPenalties[leftIconId], priceOfLevel(speedLevel));
      }
    }
    if ((!isTrainingMode()) && (!isBonusMode()))
    {
      if (!gFlag)
      {
        int roll;
        // randomBelow(1000) < 500 picks each orientation about half the time.
        if ((roll = randomBelow(1000)) < 500) {
          horizontalMode = false;
        } else {
          horizontalMode = true;
        }
        if (easyMode) {
          tutorialShown = false;
        }
        addMessage(horizontalMode ? getString(215) : getString(216), 0, 4500, true);
        addMessage(getString(217), 1, 4500, true);
      }
    }
    gFlag = false;
    rightHold = 0;
    leftHold = 0;
    textX = 0;
    textY = 0;
    phaseOne = bonusCount2;
    leftBarWidth = capN;
    // Only mode 2 lets the speed drop to 0.
    if (doMode == 2) {
      minSpeed = 0;
    } else {
      minSpeed = 1024;
    }
  }
  
  private static final boolean isBonusMode()
  {
    return doMode == 4;
  }
  
  private static final boolean isTrainingMode()
  {
    return doMode == 3;
  }
  
  private static final String getLevelName()
  {
    // Level names are consecutive strings starting at id 378.
    return getString(378 + cursorDelta);
  }
  
  /**
   * Queues the message for state 78 with no owner.
   */
  private static final void showMessage(int level, int messageId)
  {
    messageOwner = -1;
    pendingMessage = messageId;
    musicOn = true;
    nextState = 78;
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
      redraw();
    }
  }
  
  // each progress value runs from 0 to 1024 over 250 ms after its start time
  private static final void updateTimers()
  {
    // Shift binds looser than minus, so this is (elapsed - start) * 1024 / 250; at 125 ms after
    // the start it gives 512. A start time in the future makes the value negative, so the start is
    // moved to 250 ms ago and the value pinned to 1024.
    counterG = (clock.getElapsed() - menuOffset << 10) / 250;
    if (counterG < 0)
    {
      menuOffset = (clock.getElapsed() - 250);
      counterG = 1024;
    }
    counterG = clamp(counterG, 0, 1024);
    flashTimer = (clock.getElapsed() - flashStart << 10) / 250;
    if (flashTimer < 0)
    {
      flashStart = (clock.getElapsed() - 250);
      flashTimer = 1024;
    }
    flashTimer = clamp(flashTimer, 0, 1024);
    slideOffset = (clock.getElapsed() - slideStart << 10) / 250;
    if (slideOffset < 0)
    {
      slideStart = (clock.getElapsed() - 250);
      slideOffset = 1024;
    }
    slideOffset = clamp(slideOffset, 0, 1024);
    // Eases leftIconOffset toward phaseSeven by an eighth of the gap on each call, so from 0
    // toward 512 the first step adds 64.
    leftIconOffset += (phaseSeven - leftIconOffset >> 3);
  }
  
}
