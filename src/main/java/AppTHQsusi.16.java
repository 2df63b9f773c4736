import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
    private static int frameTick;
    protected static int screenWidth2;
    private static int[] dirOffsets = {0, 3, 0};
    private static int currentIndex;
    private static int jCounter;
    private static int cursorY2;
    private static int colCount;
    private static int pageIndex;
    private static int menuCount;
    private static int backgroundState;
    private static int currentLevel;
    private static int[] kLevels;
    private static final ElapsedTimer clock;
    private static int spanCount;
    private static int queueSize;
    private static boolean hudVisible;
    private static boolean compactFlag;
    private static boolean showHud;
    private static int colorIndex;

	static int[] spriteY;
    static int[] cellScores;
    private static int[] colBuffer;
    private static int[] itemPrices;
    private static int drawColor;
    private static int barWidth;
    private static int[] itemRows;
    private static int[] itemKinds;
    private static boolean dirty2;
    static StringBuffer textBuffer;

	private static boolean aFlag;
    private static boolean bFlag;
    private static boolean cFlagTwo;
    private static boolean dFlag;
    private static byte[] challengeKeys;
    private static byte[] bonusTable;
    private static boolean gFlag;
    private static boolean horizontalMode;
    private static int counterE;
    private static int hintIndex;
    private static int capN;
    private static int runCount;
    private static byte[] qBytes;
    private static byte[] runLength;
    private static byte[] runType;
    private static int activeSlotSel;
    private static int screenBase;

	private static int[] iconIds;
    
	private static int levelRow;
    private static int originX;
    
	private static int boardPixels;
    private static int panelWidth;
    private static int leftPanelX;
    private static int midX;
    private static int centerX;
    
	private static int columnWidth;
    private static int leftEdge;
    private static int midEdge;
    private static int minScroll;
    
	private static int bottomFrame;
    private static int keyCodeB;
    private static int gridLength;
    
	private static byte[] tileA;
    private static byte[] tileB;
    private static byte[] tileC;
    static boolean[] keyHeld;
    private static byte aByte;
    private static byte bByte;
    private static int baseY;
    private static int frameX;
    static int baseX;
    private static int penalty;
    private static boolean gridDirty;
    private static int candidateCount;
    private static byte[] candX;
    private static byte[] candY;
    private static byte[] candDir;
    private static byte[] candDirTwo;
    private static byte[] candScore;
    
	private static int[] orderIndex;
    private static int[] orderScore;
    
	private static int bonusA;
    private static int cellCount;
    private static int[] recipeIds;
    private static int[] markerOffsets;
    private static int[][] matchCounts;
    private static boolean[] flagArray;
    private static int chosenA;
    private static int chosenB;
    private static ElapsedTimer timer;
    private static boolean aoFlag;
    private static String infoText;
    private static String detailText;
    private static int fontId;
    private static int textWidth;
    private static int textX;
    private static int textY;

    /**
     * Draws the background rows of layer 4, 5 or 6, each in its own column band and scrolled by
     * that layer's camera offset. Other kinds draw with an empty range and no column offset.
     */
    private static void drawRows(Graphics graphics, int kind) {
        int scroll = -getScreenCoord(kind);
        int xOff = 0;
        int edge = 0;
        int lo = 0;
        int hi = 0;

        switch (kind) {
            case 4:
                edge = leftEdge;
                lo = 0;
                hi = 2;
                break;
            case 5:
                edge = midEdge;
                xOff = 0 + columnWidth;
                lo = 3;
                hi = 5;
                break;
            case 6:
                edge = minScroll;
                xOff = 0 + (columnWidth << 1);
                lo = 6;
                hi = 8;
                break;
        }

        drawColor = kind * 216;

        for (int part = 0; part < 3; ++part) {
            int step = (edge / 3) * (part + 1);
            int rnd = randomState(columnWidth);
            // Three rows per layer, at a third, two thirds and all of the layer's edge.
            int rowY = screenBase + step + scroll;
            int hiVal = hi;
            int loVal = lo;
            int x = rnd + xOff + 5;
            int cy = rowY;
            Graphics target = graphics;

            // Each frame is lo plus a random step, drawn again every time this is called.
            int y1 = loVal + randomState(hiVal - loVal);
            int y2 = loVal + randomState(hiVal - loVal);
            
			// The row position goes in as the x argument and the random column offset as y. Each
			// row draws one sprite 79 pixels before it and one 79 pixels after it, whose frame is
			// 9 higher.
			drawSprite2(target, 50, cy - 79, x, y1);
            drawSprite2(target, 50, cy + 79, x, y2 + 9);
        }

    }

	/**
	 * Draws one track of the level: track 1 draws tileA under its row sprites, tracks 0 and 2 draw
	 * tileB or tileC over theirs, and track 0 also draws the column sprite 49 beneath.
	 */
	private static void drawTrack(Graphics graphics, int track) {
        int startY;
        // Columns are levelRow apart, starting half a column in from originX and moved by the
        // layer 0 camera.
        int x = startY = originX + ((levelRow >> 1) - 1) - getScreenCoord(0);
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
                iconId = keyCodeB;
                break;
            case 2:
                offset = frameX;
                iconId = bottomFrame;
        }

        if (track == 1) {
            for (int col = 0; col < gridLength; ++col) {
                byte tile;
                if ((tile = tileA[col]) != -1) {
                    drawSprite2(graphics, iconIds[tile], x, rowY + offset, 0);
                }

                x += levelRow;
            }
        }

        if (track == 0 && iconId != -1) {
            int shade;
            drawColor = shade = iconId << 8;
            int count = 0;
            int slot = 0;
            // The loop stops past 193 and skips columns at or left of -18, so only columns near
            // the 176 pixel screen are drawn. count still rises for skipped columns, so the first
            // and last column are found by index.
            for (int y = startY; y < 193 && count < gridLength; y += levelRow, ++count) {
                int rnd = randomState(4096) >> 10;
                if (y > -18) {
                    // The first and last columns use frames 0 and 1; inner columns use frame 2
                    // plus a random step.
                    if (count == 0) {
                        drawColumn(graphics, 49, y, rowY + 21, 0, 70);
                    } else if (count == gridLength - 1) {
                        drawColumn(graphics, 49, y, rowY + 21, 1, 70);
                    } else {
                        drawColumn(graphics, 49, y, rowY + 21, rnd + 2, 70);
                    }
                }
            }
        }

        if (iconId != -1) {
            int shade;
            drawColor = shade = iconId << 8;
            int count = 0;

            for (int y = startY; y < 193 && count < gridLength; y += levelRow, ++count) {
                int rnd = (randomState(4096) >> 10);
                if (y > -18) {
                    if (count == 0) {
                        drawSprite(graphics, iconId, y, rowY, 0);
                        if (track == 2 && aoFlag) {
                            drawSpriteAt(graphics, 60, y + 4, rowY + offset);
                        }
                    } else if (count == gridLength - 1) {
                        drawSprite(graphics, iconId, y, rowY, 1);
                    } else {
                        drawSprite(graphics, iconId, y, rowY, rnd + 2);
                    }
                }
            }
        }

        if (track == 1) {
            drawSprite2(graphics, 61, startY + boardPixels + (levelRow >> 3), rowY, 0);
        }

        if (track == 0 || track == 2) {
            if (track == 2) {
                // updateSlots runs before tileC is read for drawing.
                updateSlots((byte) 1);
            }

            int pos = startY;
            
			for (int col = 0; col < gridLength; ++col) {
                byte tile = -1;
                switch (track) {
                    case 0:
                        tile = tileB[col];
                        break;
                    case 2:
                        tile = tileC[col];
                        break;
                }

                if (tile != -1) {
                    drawSprite2(graphics, iconIds[tile], pos, rowY + offset, 0);
                }

                pos += levelRow;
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
        // drawColor is kept in barWidth and put back at the end, so the caller's colour holds
        // after the call.
        barWidth = drawColor;
        int step = clamp(4, 1, 99);
        int total = getSpriteHeight(49);
        int color = 655;
        drawColor = 655;
        int elapsedHalf = timer.getElapsed() >> 1;
        
		for (int pos = 0; pos < total; pos += step) {
            // Each strip saves and restores the clip, so the caller's clip is unchanged
            // afterwards.
            saveClip(graphics);
            clipRect(graphics, x - 70, y + pos, 140, step);
            drawSprite(graphics, 49, x + sinScale(randomState(512) + elapsedHalf, 2), y + (total >> 1), frame);
            restoreClip(graphics);
        }

        drawColor = barWidth;
    }

	/**
	 * penalty is 100 minus value. hintIndex follows cap only when gFlag is clear or bonus mode is
	 * on.
	 */
	private static void setPenalty(int value, int cap) {
        penalty = 100 - value;
        AppTHQsusi.capN = cap;
        if (!gFlag || isBonusMode()) {
            hintIndex = AppTHQsusi.capN;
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
        clearGrid();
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
                        shiftColumn(y, dx);
                    }

                    if (dy != 0) {
                        shiftRow(x, dy);
                    }

                    moveCell(activeSlotSel, x, y, dx, dy);
                    int matches;
                    if ((matches = countMatchesInLine(x, y, dx, dy)) > 0) {
                        int found = matches;
                        int dyCopy = dy;
                        int dxCopy = dx;
                        int yCopy = y;
                        int xCopy = x;

                        for (int k = 0; k < runCount; ++k) {
                            // At most 50 candidates are kept; further runs are dropped, but their
                            // matches still count toward total.
                            if (candidateCount < 50) {
                                byte runTypeVal = runType[k];
                                byte runLenVal = runLength[k];
                                // multi is set when the move completes more than one line, and
                                // rule 2 uses it.
                                int multi = found > 1 ? 1 : 0;
                                byte len = runLenVal;
                                byte kind = runTypeVal;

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
                                candX[candidateCount] = (byte) xCopy;
                                candY[candidateCount] = (byte) yCopy;
                                // candDir holds the dx of the move and candDirTwo its dy, each -1,
                                // 0 or 1.
                                candDir[candidateCount] = (byte) dxCopy;
                                candDirTwo[candidateCount] = (byte) dyCopy;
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

	private static void updateMasks(int mask, boolean both) {
        chosenA = setBit(chosenA, mask, false);
        if (both) {
            chosenB = setBit(chosenB, mask, true);
        }

    }

	/**
	 * Each empty unit, or every unit when reset is set, draws recipes at random until it gets one
	 * set in chosenB and held by no other unit. This needs at least bonusA such recipes, or the
	 * loop never ends.
	 */
	private static void placeUnits(boolean reset) {
        for (int unit = 0; unit < bonusA; ++unit) {
            // flagArray is cleared for every unit first, so after the call it marks only the units
            // placed by this call.
            flagArray[unit] = false;
            if (markerOffsets[unit] == -1 || reset) {
                int conflict;
                do {
                    markerOffsets[unit] = randomBelow(cellCount << 3) >> 3;
                    conflict = !getBoolean(chosenB, markerOffsets[unit]) ? 1 : 0;
                    if (conflict == 0) {
                        for (int other = 0; other < bonusA; ++other) {
                            // Other units still hold their old offsets during a reset, so a unit
                            // not yet redrawn can block a recipe.
                            if (other != unit && markerOffsets[unit] == markerOffsets[other]) {
                                conflict = 1;
                            }
                        }
                    }
                } while (conflict != 0);

                // A new recipe starts with no matches in any of its 7 slots.
                for (int slot = 0; slot < 7; ++slot) {
                    matchCounts[unit][slot] = 0;
                }

                flagArray[unit] = true;
                counterE = clock.getElapsed();
                if (compactFlag) {
                    dirty2 = true;
                }
            }
        }

    }

	/**
	 * Puts marker into unit 0 directly, with none of the checks placeUnits makes, and resets its
	 * counts the same way.
	 */
	private static void initFirstUnit(int marker, int extra) {
        markerOffsets[0] = marker;

        for (int slot = 0; slot < 7; ++slot) {
            matchCounts[0][slot] = 0;
        }

        flagArray[0] = true;
        counterE = clock.getElapsed();
        if (compactFlag) {
            dirty2 = true;
        }

    }

	private static boolean allUnassigned() {
        for (int unit = 0; unit < bonusA; ++unit) {
            if (markerOffsets[unit] != -1) {
                return false;
            }
        }

        return true;
    }

	private static boolean isFree(int mask) {
        return !getBoolean(chosenA, mask);
    }

	/**
	 * A type of -1 counts every recipe set in chosenB.
	 */
	private static int countChosenOfType(int type) {
        int count = 0;

        for (int recipe = 0; recipe < cellCount; ++recipe) {
            if (getBoolean(chosenB, recipe) && (getType(recipe) == type || type == -1)) {
                ++count;
            }
        }

        return count;
    }

	/**
	 * Counts only chosen recipes whose type equals currentLevel.
	 */
	private static boolean atMostOneChosen() {
        int count;
        if ((count = countChosenOfType(currentLevel)) > 1) {
            return false;
        }

        return true;
    }

	/**
	 * Recipe records, 16 ints each: 0 type, 1 name id, 2 description text id, 3 and 5 action ids,
	 * 4 and 6 their values, 7 to 13 required counts per slot, 14 points, 15 rank.
	 */
	private static String getTitle(int index) {
        return getString(recipeIds[index * 16 + 1]);
    }

	private static int getNameId(int index) {
        return recipeIds[index * 16 + 1];
    }

	/**
	 * textBuffer is shared; the marked texts fill in value A at marker 0, and text 168 also fills
	 * value B at marker 1. The returned String is taken before the buffer is reused.
	 */
	private static String getDescription(int index) {
        int textId;
        switch (textId = recipeIds[index * 16 + 2]) {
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
        return recipeIds[index * 16 + 14];
    }

	private static int getHalfRecipePoints(int index) {
        return recipeIds[index * 16 + 14] >> 1;
    }

	// required count for one of the 7 slots of a recipe
	private static int getRequired(int index, int slot) {
        return recipeIds[index * 16 + 7 + slot];
    }

	// each recipe takes 16 ints in recipeIds; the first one is its type
	private static int getType(int index) {
        return recipeIds[index * 16];
    }

	private static int getValueA(int index) {
        return recipeIds[index * 16 + 4];
    }

	private static int getValueB(int index) {
        return recipeIds[index * 16 + 6];
    }

	private static int findByNameId(int nameId) {
        // The search covers 3 records past cellCount, so recipeIds holds cellCount + 3 records.
        for (int index = 0; index < cellCount + 3; ++index) {
            if (getNameId(index) == nameId) {
                return index;
            }
        }

        return -1;
    }

	private static int getRecipeRank(int index) {
        return recipeIds[index * 16 + 15];
    }

	/**
	 * slot is 1 based here too. Only units holding a recipe that requires that slot take the
	 * amount.
	 */
	private static void addMatches(int slot, int amount) {
        for (int unit = 0; unit < bonusA; ++unit) {
            int id;
            int required;
            if (markerOffsets[unit] != -1 && (required = getRequired(id = markerOffsets[unit], slot - 1)) > 0) {
                matchCounts[unit][slot - 1] += amount;
            }
        }

    }

	/**
	 * A unit is satisfied when no slot's required count is still above its match count. Counts
	 * past the requirement do no harm.
	 */
	private static boolean isSatisfied(int unit) {
        int id = markerOffsets[unit];

        for (int slot = 0; slot < 7; ++slot) {
            int required;
            if ((required = getRequired(id, slot)) - matchCounts[unit][slot] > 0) {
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
	private static boolean checkBonus(int owner, int slot, int amount) {
        if (slot > 0 && slot < 8) {
            for (int unit = 0; unit < bonusA; ++unit) {
                if (markerOffsets[unit] != -1) {
                    int id;
                    if (getType(id = markerOffsets[unit]) == owner) {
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

	private static void drawItemInfo(int index) {
        addMessage(getTitle(index), 0, 3000, true);
        int item = index;
        int nameId;
        // horizontalMode picks between two texts for the same name id, and some ids share the same
        // pair in swapped order. Only the ids followed by substituteMarkers put a value into the
        // text.
        switch (nameId = getNameId(index)) {
            case 120:
                if (horizontalMode) {
                    setBuffer(getString(182));
                } else {
                    setBuffer(getString(181));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(item)));
                break;
            case 121:
            case 150:
                if (horizontalMode) {
                    setBuffer(getString(187));
                } else {
                    setBuffer(getString(188));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(item)));
                break;
            case 122:
                if (horizontalMode) {
                    setBuffer(getString(183));
                } else {
                    setBuffer(getString(184));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(item)));
                break;
            case 123:
                if (horizontalMode) {
                    setBuffer(getString(190));
                } else {
                    setBuffer(getString(189));
                }
                break;
            case 124:
                if (horizontalMode) {
                    setBuffer(getString(191));
                } else {
                    setBuffer(getString(192));
                }
                break;
            case 125:
                if (horizontalMode) {
                    setBuffer(getString(194));
                } else {
                    setBuffer(getString(193));
                }
                break;
            case 126:
                if (horizontalMode) {
                    setBuffer(getString(183));
                } else {
                    setBuffer(getString(184));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(item)));
                break;
            case 127:
                if (horizontalMode) {
                    setBuffer(getString(195));
                } else {
                    setBuffer(getString(196));
                }
                break;
            case 128:
                if (horizontalMode) {
                    setBuffer(getString(198));
                } else {
                    setBuffer(getString(197));
                }
                break;
            case 129:
                if (horizontalMode) {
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
                if (horizontalMode) {
                    setBuffer(getString(201));
                } else {
                    setBuffer(getString(202));
                }
                break;
            case 141:
                if (horizontalMode) {
                    setBuffer(getString(188));
                } else {
                    setBuffer(getString(187));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(item)));
                break;
            case 142:
                if (horizontalMode) {
                    setBuffer(getString(185));
                } else {
                    setBuffer(getString(186));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(item)));
                break;
            case 143:
                if (horizontalMode) {
                    setBuffer(getString(203));
                } else {
                    setBuffer(getString(204));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(item)));
                substituteMarkers(textBuffer, 1, String.valueOf(getValueB(item)));
                break;
            case 144:
                if (horizontalMode) {
                    setBuffer(getString(189));
                } else {
                    setBuffer(getString(190));
                }
                break;
            case 145:
                if (horizontalMode) {
                    setBuffer(getString(188));
                } else {
                    setBuffer(getString(187));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(item)));
                break;
            case 146:
                if (horizontalMode) {
                    setBuffer(getString(185));
                } else {
                    setBuffer(getString(186));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(item)));
                break;
            case 147:
                if (horizontalMode) {
                    setBuffer(getString(197));
                } else {
                    setBuffer(getString(198));
                }
                break;
            case 148:
                if (horizontalMode) {
                    setBuffer(getString(196));
                } else {
                    setBuffer(getString(195));
                }
                break;
            case 149:
                if (horizontalMode) {
                    setBuffer(getString(200));
                } else {
                    setBuffer(getString(199));
                }
                break;
            case 151:
                if (horizontalMode) {
                    setBuffer(getString(181));
                } else {
                    setBuffer(getString(182));
                }

                substituteMarkers(textBuffer, 0, String.valueOf(getValueA(item)));
        }

        addMessage(textBuffer.toString(), 1, 3000, true);
        // The tint comes from the palette entry for the recipe's type.
        textWidth = blendColor(fontId = ColorPalettes.tintPalette[getType(index)], 0, 80);
        textX = 270;
        textY = 0;
        int applyA;
        // An action id of -1 means the recipe has no action in that field; A and B are applied in
        // that order, after both messages are queued.
        if ((applyA = recipeIds[index * 16 + 3]) != -1) {
            applyAction(applyA, getValueA(index));
        }

        int applyB;
        if ((applyB = recipeIds[index * 16 + 5]) != -1) {
            applyAction(applyB, getValueB(index));
        }

    }

}
