import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
	private static int gameMode;
	protected static Graphics screenGraphics;
	protected static int screenWidth;
	protected static int screenHeight;
	private static int keyState;
	private static int keyPressed;
	private static Actor[] actors = new Actor[27];
	private static Stage[] stages = new Stage[1];
	private static int[] startLevels = {0, 3, 0};
	private static int[] currentLevels = {0, 3, 0};
	private static int menuIndex;
	private static int menuTop;
	private static int menuSize;
	private static boolean paused;
	private static boolean soundEnabled;
	private static int loadStep;
	private static byte[][] dataBlocks;
	private static char[] textChars;
	private static int textLength;
	private static byte[] saveData;
	private static int lineCount;
	private static int lineHeight;
	private static int pageCount;
	private static final Widget[] widgets;
	private static int widgetCount;
	private static int focusIndex;
	private static String[] texts;
	static int frameCounter;
	private static final GameTimer timer;
	private static int currentScreen;
	private static int stepDelay;
	private static int nextScreen;
	private static int prevScreen;
	private static int transitionTime;
	private static int transitionStep;
	private static int transitionMode;
	private static boolean transitionActive;
	private static boolean needsRepaint;
	private static int scoreValue;
	private static boolean loaded;
	private static boolean useBackBuffer;
	private static byte[] carGotYa;
	private static int[] tempValues;
	static int[] spriteX;
	static int[] spriteY;
	static int[] spriteFrames;
	static int[] fssds;
	static int[] idx2partsDown;
	private static int effectSeed;
	private static boolean backBufferDirty;
	private static Image backBuffer;
	private static Graphics backBufferGraphics;
	static StringBuffer textBuffer;
	private static boolean musicEnabled;
	private static byte[] recordData;
	private static int animTimer;
	private static int fadeLevel;
	private static int fadeTarget;
	private static int[] grid;
	static boolean ksIsPressed;
	private static boolean acanget;
	private static int scheduledEvent;
	private static int scheduledTime;
	private static boolean scheduleTimer;
	private static int bitBuffer;
	private static int panY;
	private static int focusRow;
	private static int lastValue;
	private static int scrollMargin;
	private static int listCount;
	private static int[] listA;
	private static int[] cel2cnt;
	private static int loadedCount;
	private static int[] lev;
	private static int zoneStart;
	private static int zoneWidth;
	private static int levelWidth;
	private static int rowWidthBack;
	private static int rowWidthFront;
	static boolean[] keys;
	private static byte backRowCount;
	private static byte[] backRow;
	private static byte frontRowCount;
	private static byte[] frontRow;
	private static int velocityX;
	private static int velocityY;
	static int targetY;
	private static int targetX;
	private static int startY;
	static int restY;
	static int startYL;
	private static int minVelocityX;
	private static int maxVelocityX;
	static int panelTop;
	private static int doorInset;
	private static int nearSpriteId;
	static int nearObject;
	private static int nearKey;
	private static int elevatorState;
	private static int slideVy;
	private static int slideAd;
	private static int freyVA;
	private static int slideTimer;
	private static int currPos;
	private static byte[] idleFrames;
	private static byte[] walkFrames;
	private static byte[] sitFrames;
	private static byte[] climbFrames;
	private static byte[] crawlFrames;
	private static byte[] standFrames;
	private static byte[] waitFrames;
	private static byte[] riseFrames;
	private static byte[] slideFrames;
	private static byte[] jumpFrames;
	private static byte[] runFrames;
	static int animId;
	private static byte[] fallFrames;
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
	private static int difficulty;
	static int dsValue;
	private static GameTimer clock;
	private static boolean showExtra;
	private static boolean isAnimating;
	private static boolean hasTarget;
	private static Image titleImage;
	private static Image logoImage;
	static int gradientSteps;
	private static String[] menuTexts;
	private static int titleColorA;
	private static int titleColorB;
	private static int titleAngle;

	private static int highByte(int aIn) {
		// Bits 8 to 15 are sign-extended, so 0x1280 gives 18 and 0xFF00 gives -1.
		return (byte)(aIn >> 8);
	}
	
	private static int readTableByte(int anIndex, int table) {
		// grid is read in rows of 7 entries, one row per table, with the same sign extension as
		// highByte.
		return (byte)(grid[table*7 + anIndex] >> 8);
	}

	private static int setBit(int aByte, int aBit, boolean isT) {
		if (isT) aByte |= (1<<aBit); else aByte &= (~(1<<aBit));
		return aByte;
	}

	private static boolean getBoolean(int aByte, int aBit) {
		// The unsigned shift lets bit 31 read correctly.
		if (((aByte>>>aBit)&1) == 1) return true;
		return false;
	}

	private static boolean isLineOpen(int m1, int m2, int minCount, boolean horisontal) {

		int thisPiece = getCellType(m1, m2);

        int permCounter;
        int m3;
        for(permCounter = 0;  permCounter < minCount; permCounter++) {

            // This checks minCount cells from m1 toward lower indices when horisontal is true,
            // higher otherwise. Leaving the 7-wide grid fails, and a minCount of 0 is always open.
            m3 = m1 + (horisontal ? -1 : 1) * (permCounter + 1);

            if (m3 < 0 || m3 >= 7) {
                return false;
            }

            int temp = getCellType(m3, m2);
            if (!isSameOrCompatible(temp, thisPiece)) {
                return false;
            }
        }
        return true;
	}

	private static boolean isColumnOpen(int m1, int m2, int minCount, boolean vertical) {

        int checkedPiece = getCellType(m1, m2);
        int permCounter;
        int m3;

        for(permCounter = 0;  permCounter < minCount; permCounter++) {

            m3 = m2 + (vertical ? -1 : 1) * (permCounter + 1);

            if (m3 < 0 || m3 >= 7) {
                return false;
            }

            int temp = getCellType(m1, m3);
            if (!isSameOrCompatible(temp, checkedPiece)) {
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

	private static byte remapTile(int mc) {
		// Type 9 is stored as 5, consistent with the two matching in isSameOrCompatible.
		if (mc == 9) return 5;
		return (byte)mc;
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
	    		 updateMasks(setBit2(120), true);
	    		 updateMasks(setBit2(121), true);
	    		 break;

	    	 case 2:
	    		 isAnimating = true;
	    		 hasTarget = true;
	    		 break;

	    	 case 3:
	    		 updateSlot(0, true);
	    		 updateSlot(1, true);
	    		 break;
	    		 
	    	 case 5:
	    		 updateMasks(setBit2(130), true);
	    		 break;

	    	 case 4:
	    		 updateMasks(setBit2(140), true);
	    		 break;

	    	 default:
	    		 break;
	    	 }

	    }

	private static void scheduleEvent(int l1, int sleepTime)
	   {
	    scheduledEvent = l1;
	    // The deadline is stored as an absolute time on timer.
	    scheduledTime = timer.getTime() + sleepTime;
	    scheduleTimer = true;
	   }
	   
	    private static void setMode(int newMode) {
	    	if (newMode != difficulty) {
	    		difficulty = newMode;
	    	}
	    }
	   
	    // Animation:
	    private static void startAnimation(int ind, boolean loop) {
	    	animId = ind;
	    	frame = 0;
	    	loopAnim = loop;
	    	animPlaying = true;
	    	frameTTL = 0;
	    }
	    
	    private static void advanceAnimation() {
	    	byte data[];
	    	int length;
	    	int fps = 1;
	    	// animId must be 0 to 12, because any other value leaves data null before it is
	    	// indexed. Case 5 keeps fps 1, and case 12 reuses runFrames with 3 ticks per frame.
	    	switch (animId) {
	    	case 0: 
	    		data = idleFrames;
	    		length = idleFrames.length;
	    		fps = 8;
	    		break;
	    	case 1:
	    		data = walkFrames;
	    		length = walkFrames.length;
	    		fps = 2;
	    		break;
	    	case 2:
	    		data = sitFrames;
	    		length = sitFrames.length;
	    		fps = 4;
	    		break;
	    	case 3:
	    		data = climbFrames;
	    		length = climbFrames.length;
	    		fps = 3;
	    		break;
	    	
	    	case 4:
	    		data = crawlFrames;
	    		length = crawlFrames.length;
	    		fps = 3;
	    		break;
	    	
	    	case 5:
	    		data = standFrames;
	    		length = standFrames.length;
	    		break;
	    		
	    	case 6:
	    		data = waitFrames;
	    		length = waitFrames.length;
	    		fps = 3;
	    		break;
	    		
	    	case 7:
	    		data = runFrames;
	    		length = runFrames.length;
	    		fps = 2;
	    		break;
	    	
	    	case 8:
	    		data = slideFrames;
	    		length = slideFrames.length;
	    		fps = 2;
	    		break;
	    		
	    	case 9:
	    		data = jumpFrames;
	    		length = jumpFrames.length;
	    		fps = 5;
	    		break;
	    		
	    	case 10:
	    		data = fallFrames;
	    		length = fallFrames.length;
	    		fps = 7;
	    		break;
	    		
	    	case 11:
	    		data = riseFrames;
	    		length = riseFrames.length;
	    		fps = 3;
	    		break;

	    	case 12:
	    		data = runFrames;
	    		length = runFrames.length;
	    		fps = 3;
	    		break;

	    	default:
	    		data = null;
	    		length = 0;
	    		break;
	    	}
	    	
	    	// The fps value is really ticks per frame, so larger is slower. frameTTL starts at 0,
	    	// so frame 0 is shown for one call only. After that, each frame lasts fps calls.
	    	frameTTL--;
	    	currentFrame = data[frame];
	    	if (frameTTL<=0) {
	    		frame++;
	    		if (frame>= length) {
	    			// A non-looping animation stays on its last index and clears animPlaying.
	    			// updateCamera then falls back to the idle loop unless animId is 6.
	    			if (loopAnim) frame = 0; else { frame--; animPlaying = false; }
	    		}
	    		frameTTL = fps;
	    	}
	    }
	    
	    // Positions are 20.12 fixed point.
	    private static void updateCamera() {
	   	 	if (!animPlaying && animId != 6) startAnimation(0, true);
	   	 	if (animId == 1) startAnimation(0, true);

	   	 	if (nearObject != -1) {
	            int plrX = spriteX[nearObject];
	   	 		targetX = plrX - (88 << 12);
	   	 		switch (currentScreen) {
	   	 		case 10:
	    	        minVelocityX = maxVelocityX = -(176 << 12);
	    	        break;
	   	 		case 11: 
	   	 			if (currentScreen == 11) {
	   	 				// aet is five sixths of the total time, so a total of 6000 gives 5000.
	   	 				// startY climbs back 208 pixels per 1000 elapsed units still left before
	   	 				// aet.
	   	 				int aet = getTotalTime() - getTotalTime()/6;
	   	 				if (getElapsed()<aet) {
	       	 				 // During the first half, targetY falls linearly to 32 pixels. With a
	       	 				 // total of 6000 and elapsed 0, it is 32 + 208 * 3 = 656 pixels.
	       	 				 if (getElapsed()<getTotalTime()>>1) targetY = (32 + 208*((getTotalTime()>>1) - getElapsed()) / 1000) << 12;
	       	 				 int delta = 208 * (aet - getElapsed()) / 1000;
	       	 				 startY = restY - (delta << 12);
	       	 				 if (animId == 6) startAnimation(11, true);
	   	 				}
	   	 				else {
	   	 					startY = restY;
	   	 				}
	   	 				objRotX += 32;
	   	 				elevatorState++;
	   	 		        minVelocityX = maxVelocityX = -(176 << 12);
	   	 			}
	   	 			break;
	   	 		case 23:
	   	 			maxVelocityX = minVelocityX = 352 << 12;
	   	 			if (isNearTarget()) {
	   	 				stepDelay = 69;
	   	 			}
	       	        break;
	   	 		case 25:
	   	 			targetY = 32 << 12;
	   	 			startY = 32 << 12;
	   	 			if (isNearTarget()) maxVelocityX = 88 << 12; 
	       	        break;
	   	 		default:
	   	 			elevatorState = 0;
	    	        targetY = 0;
	    	        startY = restY;
	    	        maxVelocityX = -(176 << 12);
	    	        break;
	   	 		}
	   	 	}
	   	 	
	   	 	advanceAnimation();
	   	 	smoothCamera(currentScreen == 17 || currentScreen == 13);
	   }
	    
	    private static boolean isNearTarget() {
	   	 	// 16384 is 4 pixels in 20.12, and both axes must be within it.
	   	 	if (abs(velocityX-targetX) <= 16384 && abs(velocityY-targetY) <= 16384) return true;
	   	 	return false;
	   	}
	    
	    private static void scanForCollision() {
            acanget = true;
            nearSpriteId = -1;
            nearObject = -1;
            nearKey = -1;
        	for (int kati = 0; kati < 75; kati++) {
        		if (carGotYa[kati] != -1) {
        			switch (carGotYa[kati]) {
        			case 5:
        				if (spriteX[playerIndex] < spriteX[kati]) {
                            fssds[kati] = -1;
                        } else {
                            fssds[kati] = 1;
                        }
        				int renn = idx2partsDown[kati];
        				// acanget turns false if any type-5 object's key is missing, whether or
        				// not the player overlaps that object.
        				if(keys[renn] == false) {
   					        acanget = false;
        				}
        				int faxy = spriteX[playerIndex];
        				int playerLeft = (faxy >> 12) - 30;
        				// Example: player at x 100 and object at x 150 give playerLeft 70 and
        				// objectLeft 129. Since 131 > 129 and 70 < 171, the boxes overlap.
        				int objectLeft = (spriteX[kati] >> 12) - 21;
        				// Player box is 61 wide, object box 42 wide.
        				if (playerLeft + 61 > objectLeft && playerLeft < objectLeft + 42) {
        					boolean unlocked = keys[renn];
        					nearSpriteId = spriteFrames[kati];
        					nearObject = kati;
        					nearKey = renn;
	        				if (!unlocked) {
	        					setMode(1);
	        					// This break leaves only the switch, not the loop. A later
	        					// overlapping object in index order overwrites nearObject,
	        					// nearSpriteId, nearKey and the mode, so the last match wins.
	        					break;
	        				}
	        				setMode(2);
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
	    	 int aps = spriteX[playerIndex];
	    	 if (ksIsPressed) {
	    		 targetX = aps - (154 << 12);
	    	 } 
	    	 else if (fast) {
	    		 targetX = aps - (88 << 12);
	    	 }
	    	 // The camera's left edge stays between 0 and levelWidth - 176 pixels, so the view
	    	 // never passes either end of the level.
	    	 targetX = clamp(targetX, 0, (levelWidth - 176) << 12);
	    	 
	   	 	// The shift binds looser than the subtraction, so each call closes a quarter of the
	   	 	// remaining gap. A 400-pixel gap moves 100 pixels. velocityX holds the camera's left
	   	 	// edge, not a speed.
	   	 	velocityX += targetX - velocityX >> 2;
	   	 	velocityY += targetY - velocityY >> 2;
	   	 	startYL += startY - startYL >> 2;
	   	 	
	   	 	// This eases by a third per call. drawScene shows the nearby-object icon only while
	   	 	// the two values are more than 4 pixels (16384) apart, except on screen 25.
	   	 	minVelocityX += (maxVelocityX - minVelocityX) / 3;
		} 
	    
	 	private static void setSpeed(int tm) {
			startAnimation(7, true);
	 		bitBuffer = tm << 12;
		}
		
		private static boolean moveToward() {
	 		// The += runs before the comparison. A step of 10920 is about 2.67 pixels, and any
	 		// overshoot is clamped to the target. Movement is rightward only.
	 		if ((spriteX[playerIndex] += 10920) >= bitBuffer) {
	 			spriteX[playerIndex] = bitBuffer;
	 			return true;
	 		}
	 		return false;
		}
	 	
	 	private static void startSlide(boolean up) {
	 		startAnimation(8, false);
	 		panY = (up ? panelTop : startPosition) << 12;
	 		// (16 << 12) / 3 = 21845, about 5.33 pixels per call sideways. The upward start speed
	 		// is 8 pixels, doubled when not going up.
	 		slideAd = (16 << 12) / 3;
	 		slideVy = - (8 << 12);
	 		if (!up) slideVy <<= 1;
	 		
	 		slideMode = 1;
	 		freyVA = up ? 0 : 99;
	 		slideTimer = dsValue;
	 	}
	 	
	 	// Phases: 0 and 99 fly to the landing line, 1 slides on after landing.
	 	private static boolean updateSlide() {
	 		// Nothing moves until dsValue has advanced more than 4 past the value saved in
	 		// startSlide.
	 		if (dsValue-slideTimer > 4) {
	 			if (freyVA == 0 || freyVA == 99) {
	 				spriteX[playerIndex] += slideAd;
	     			spriteY[playerIndex] += slideVy; 
	     			
	     			if (slideVy > 0) {
	     				int ims = 0;
	     				if (freyVA == 0) ims = 39 << 12;
	     				// Phase 0 lands 39 pixels below panY, and phase 99 lands on panY and ends
	     				// the slide at once.
	     				if(spriteY[playerIndex] > (panY + ims)) {
	     					spriteY[playerIndex] = (panY + ims);
	     					if (freyVA != 0) return true;
	     					slideVy /= 5;
	     					startAnimation(12, true); 
	     					addImpactEffect(spriteX[playerIndex], spriteY[playerIndex]);
	     					addImpactMark(spriteX[playerIndex], spriteY[playerIndex]);
	    					// Setting phase 1 here lets the block below run in this same call,
	    					// after this block's gravity step has also been applied.
	    					freyVA = 1;
	     				}
	     			} 
        			
	     			// Gravity is 16 << 12 >> 3 = 8192, which is 2 pixels per call added to the
	     			// vertical speed.
	     			slideVy += 16 << 12 >> 3;
	 			}
	 			if (freyVA == 1) {
	 				slideAd = fixedMul(slideAd, 3696);
	 				spriteY[playerIndex] += slideVy; 
	     			spriteX[playerIndex] += slideAd;
	 				if (slideVy < 0 && spriteY[playerIndex] < panY) {
	     				spriteY[playerIndex] = panY;
	     				return true;
	 				}
	 				// After landing, the vertical speed drops by 1 pixel per call, so the player
	 				// rises back toward panY. The slide ends once moving up past it.
	 				slideVy -= 16 << 12 >> 4;
	 			}
	 		}
	 		return false;
	 	}
	 	
	    private static void addLoaded(int value) {
	        lev[loadedCount] = value;
	        loadedCount++;
	    }
	     
	    private static void encodeByte(byte arr[], int index, byte val) {
	    	if (val > 0) {
	    		byte ken = val;
	    		int ls = 0;
	    		int found;
	    		while (true) {
	    			if (ls >= listCount) {
	    				found = -1;
	    				break;
	    			}
	    			if (listA[ls] == ken) {
	    				found = ls;
	    				break;
	    			}
	    			ls++;
	    		}
	    		byte pos;
	    		if ((pos = (byte)found) != -1) {
		    		arr[index] = pos;
		    		
		    		int mm = cel2cnt[pos];
		    		
		    		// Each cel2cnt entry is added to lev at most once.
		    		for (int i = 0; i < loadedCount; i++) {
		                if (lev[i] == mm) {
		                    return;
		                }
		            }
		            lev[loadedCount] = mm;
		            loadedCount++;
	    		}
	    		return;
	    	}
	    	// A non-positive value stores the empty marker. A positive value not found in listA
	    	// leaves arr untouched.
	    	arr[index] = (byte)-1;
	    }

	    private static void scheduleTimedEvent(int event, int delay) {
	    	timedEvent = event;
	    	// This uses clock, while scheduleEvent uses timer, and the two deadlines are not
	    	// interchangeable.
	    	timedEventTime = clock.getTime() + delay;
	    	timedEventPending = true;
	    }

	    private static void scheduleAmbient() {
	    	ambientType = 1 + random(4);
	    	ambientTime = clock.getTime() + random(5000);
	    	ambientScheduled = true;
	    	ambientActive = false;
	    }

	    private static void drawScene() {
	    	Graphics graphics = screenGraphics;
	    	int centerX = (velocityX >> 12) + 88;
	    	int halfMargin = scrollMargin >> 1;
	    	int margin = scrollMargin;
	    	int fade;
	    	// Fade near the left and right ends of the level.
	    	if (centerX < margin) {
	    		// Fade runs from 0 to 1024. It is 1024 at or left of half the margin and 0 at the
	    		// margin. With margin 100, centerX 75 gives 1024 - 512 = 512. This needs
	    		// scrollMargin of at least 2 to avoid dividing by zero.
	    		fade = 1024 - clamp((centerX - halfMargin << 10) / (margin - halfMargin), 0, 1024);
	    	} else {
	    		int rightStart = levelWidth - scrollMargin;
	    		int rightEnd = levelWidth - (scrollMargin >> 1);
	    		if (centerX > rightStart) {
	    			fade = clamp((centerX - rightStart << 10) / (rightEnd - rightStart), 0, 1024);
	    		} else {
	    			// -1 means the view is outside both fade bands.
	    			fade = -1;
	    		}
	    	}
	    	edgeFade = fade;
	    	// The back buffer is redrawn at most every other frame.
	    	if (useBackBuffer && frameCounter % 2 == 0) {
	    		backBufferDirty = true;
	    	}
	    	boolean lift = currentScreen == 11;
	    	boolean doorScene = currentScreen == 12;
	    	boolean titleOnly = false;
	    	if (lift) {
	    		int introTime = getIntroTime();
	    		int colorA = titleColorA;
	    		int colorB = titleColorB;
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
	    			clearScreen(colorA);
	    			graphics.setColor(colorB);
	    			if (introMode == 1 && !introHeld()) {
	    				titleAngle += 512;
	    			}
	    			drawRays(graphics, 88, 121, lookupValue(22385) + 10, titleAngle, 20);
	    			titleOnly = true;
	    		}
	    	}
	    	viewOffsetY = velocityY >> 12;
	    	if (titleOnly) {
	    		setLayer((byte) 1);
	    		refreshArea(graphics, 0, 0, 176, 208);
	    		return;
	    	}
	    	boolean inZone = false;
	    	// The zone counts as visible 70 pixels past its right end.
	    	if ((velocityX >> 12) + 176 > zoneStart && velocityX >> 12 < zoneStart + zoneWidth + 70) {
	    		inZone = true;
	    	}
	    	if (useBackBuffer) {
	    		if (backBufferDirty) {
	    			renderBackBuffer(backBufferGraphics);
	    		}
	    		backBufferDirty = false;
	    	}
	    	drawSky(graphics);
	    	int parallaxBack = getParallax(2);
	    	int rowY = 107 + viewOffsetY;
	    	// Each row needs at least two entries, because the spacing divides by count - 1.
	    	int stepBack = rowWidthBack / (backRowCount - 1);
	    	int xBack = scrollMargin - parallaxBack;
	    	for (int n = 0; n < backRowCount; n++) {
	    		byte item;
	    		// -1 marks an empty slot, as written by encodeByte for non-positive values.
	    		if ((item = backRow[n]) != -1) {
	    			drawSprite(graphics, cel2cnt[item], xBack, rowY, 0);
	    		}
	    		xBack += stepBack;
	    	}
	    	setLayer((byte) 2);
	    	setLayerViewport(11534544L, 0, viewOffsetY);
	    	int parallaxFront = getParallax(3);
	    	int stepFront = rowWidthFront / (frontRowCount - 1);
	    	int xFront = scrollMargin - parallaxFront;
	    	for (int n = 0; n < frontRowCount; n++) {
	    		byte item;
	    		if ((item = frontRow[n]) != -1) {
	    			drawSprite(graphics, cel2cnt[item], xFront, 126, 0);
	    		}
	    		xFront += stepFront;
	    	}
	    	restoreViewport();
	    	if (doorScene) {
	    		Effects.draw(graphics);
	    	}
	    	if (inZone) {
	    		drawLayer(graphics, 1);
	    		drawLayer(graphics, 0);
	    	} else {
	    		int offsetX = -getParallax(0) - 4;
	    		int depth = 8 - viewOffsetY;
	    		int doorY = panelTop - depth - 57;
	    		saveClip(graphics);
	    		setClip(graphics, 0, 0, 176, panelTop - depth - 12);
	    		drawSprite(graphics, 58, offsetX + doorInset, doorY, 0);
	    		drawSprite(graphics, 58, offsetX + levelWidth - doorInset + doorOffsetX, doorY + doorOffsetY, 0);
	    		restoreClip(graphics);
	    		if (currentScreen == 12) {
	    			if (doorOffsetY < -43 && doorY + doorOffsetY > 0 && frameCounter % 5 == 0) {
	    				effectSeed = frameCounter + 23063;
	    				int particleX = levelWidth - doorInset + doorOffsetX + (randomInt(106) - 53);
	    				int particleY = doorY + doorOffsetY + randomInt(43) + 86;
	    				spawnParticle((byte) 70, particleX << 12, particleY << 12, 0, 0, 0, 0, (byte) 0);
	    			}
	    		} else {
	    			drawSprite(graphics, 59, offsetX + doorInset, doorY, 0);
	    			drawSprite(graphics, 59, offsetX + levelWidth - doorInset + doorOffsetX, doorY, 0);
	    		}
	    		setLayer((byte) 1);
	    	}
	    	if (inZone) {
	    		drawLayer(graphics, 2);
	    	}
	    	setLayer((byte) 0);
	    	if (nearSpriteId != -1 && (abs(minVelocityX - maxVelocityX) > 16384 || currentScreen == 25)) {
	    		drawIcon(graphics, nearSpriteId, minVelocityX >> 12, (startYL >> 12) + 16);
	    	}
	    	drawActors();
	    	if (currentScreen != 18) {
	    		drawEffects();
	    	}
	    	drawHud();
	    	drawOverlay(graphics, -1);
	    }

	    static final void drawSpinner(Graphics graphics, int x, int y, int radius, boolean reverse) {
	    	// The angle repeats every 4096 clock units.
	    	drawRing(graphics, x, y, radius, (clock.getTime() >> 3) % 512, 8, true, !reverse);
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
	    	Widget widget;
	    	(widget = getActiveWidget()).forceRepaint = true;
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
	    	return right + ((wave(fraction, 65536) + 65535) * (left - right) >> 17);
	    }

	    private static void drawBackground(Graphics graphics, int darkness, int skyTop, int skyBottom, boolean flat) {
	    	if (flat) {
	    		// This resets the shared viewOffsetY that other drawing code reads, not just this
	    		// call's copy.
	    		viewOffsetY = 0;
	    	}
	    	if (viewOffsetY > 0) {
	    		int topColor = edgeFade > 512 ? 0 : blendColor(skyColor, 0, 32);
	    		fillGradient(graphics, topColor, skyTop, 0, viewOffsetY - 32, 176, 32, gradientSteps);
	    		if (viewOffsetY > 32) {
	    			graphics.setColor(topColor);
	    			fillRect(graphics, 0, 0, 176, viewOffsetY - 32);
	    		}
	    	}
	    	setViewport(0, viewOffsetY, screenWidth, screenHeight);
	    	// The sky fills rows 0 to 107 and the ground fills 107 to 208, matching the horizon
	    	// row used by drawScene.
	    	fillGradient(graphics, skyTop, skyBottom, 0, 0, 176, 107, gradientSteps);
	    	int groundTop = 7257539;
	    	int groundBottom = 5014935;
	    	if (darkness > 0) {
	    		groundTop = blendColor(7257539, 5146250, darkness >> 2);
	    		groundBottom = blendColor(5014935, 3431014, darkness >> 2);
	    	}
	    	fillGradient(graphics, groundTop, groundBottom, 0, 107, 176, 101, gradientSteps);
	    	restoreViewport();
	    }
}
