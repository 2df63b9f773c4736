import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {

    // Runs a menu action; codes from 118 up select the first entry of a rule list whose condition holds.
    private static final boolean processAction(int action) {
        if (action == 0) {
            return false;
        }
        if (action == -3) {
            return true;
        }
        if (action == -2) {
            int slot = screenSelection[currentScreen];
            handleKey(slotNames[slot]);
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
            applyTarget(menuTargets[currentScreen], true);
        } else if (action >= 118) {
            // Table 2 maps action-118 to the first rule index in table 3; each rule packs the
            // condition in bits 0-7, the dispatch code in bits 8-15 and a follow-up action in bits
            // 16-31.
            int i = readPackedBits(2, action - 118, 0);
            int entry;
            // The scan stops only at a rule whose condition holds and has no upper bound, so every
            // rule list in table 3 must end with a condition that always holds, such as 19 or 23.
            while (!checkCondition((entry = readPackedBits(3, i, 0)) & 0xff)) {
                i++;
            }
            dispatchAction(entry >> 8 & 0xff);
            // The follow-up runs recursively; a zero upper half ends the chain because action 0
            // returns false at once. Example: rule 0x00050213 checks condition 0x13, dispatches 2,
            // then runs action 5.
            processAction(entry >>> 16);
        } else {
            applyTarget(action, false);
        }
        return true;
    }

    // The low seven bits pick the condition; values above 127 ask for its negation.
    private static final boolean checkCondition(int i) {
        boolean flag = true;
        switch (i & 0x7F) {
            case 1:
                flag = instance.channelLevel != channelLevels[1];
                break;

            case 2:
                flag = optionAvailable;
                break;

            case 4:
                flag = sceneMode == 2;
                break;

            case 28:
                flag = shopMode;
                break;

            case 39:
                flag = leftIndex != -1 || rightIndex != -1;
                break;

            case 59:
                if (shopMode && listScroll != -1 && pageCount != 0) {
                    // The price grows by 25 for each step of the visible index: index 3 costs
                    // 50+75 = 125.
                    int cost = 50 + visibleIndices[listScroll] * 25;
                    flag = balanceDelta >= cost;
                } else {
                    flag = false;
                }
                break;

            case 31:
                flag = pageCount > 0;
                break;

            case 25:
                flag = !shopMode && progressUnlocked && !isUnique();
                break;

            case 13:
                flag = difficulty == 1;
                break;

            case 8:
                flag = fadeTimer >= 14;
                break;

            case 53:
                flag = counterShown && isModeFive();
                break;

            case 26:
                flag = shopMode;
                break;

            case 21:
                flag = readCurrentSlot() != fontSize;
                break;

            case 16:
                flag = difficulty == 4;
                break;

            case 6:
                flag = autoPlay2;
                break;

            case 22:
                flag = continueAvailable && !lostFlag;
                break;

            case 27:
                flag = false;
                if (pageCount != 0) {
                    // Only evaluated when the list has entries; the price comes from getPrice
                    // rather than the fixed formula in case 59.
                    int j = getPrice(visibleIndices[listScroll]);
                    flag = shopMode && balanceDelta >= j;
                }
                break;

            case 3:
                flag = false;
                break;

            case 24:
                flag = lostFlag;
                break;

            case 48:
                flag = sceneMode == 0;
                break;

            case 34:
                flag = isBonusMode();
                break;

            case 50:
                flag = sceneMode == 5 && !busy;
                break;

            case 45:
                flag = menuPhase == 3;
                break;

            case 5:
                // an idle check that fails may be skipped once through skipIdleCheck
                if (isIdle()) {
                    flag = false;
                } else if (!skipIdleCheck) {
                    flag = true;
                } else {
                    skipIdleCheck = false;
                    flag = false;
                }
                break;

            case 60:
                flag = getActiveScreen().isDone();
                break;

            case 41:
                flag = saveResult != 1;
                break;

            case 9:
                flag = gameMode == 3;
                break;

            case 29:
                flag = false;
                break;

            case 30:
                flag = pageCount > 0 && shopMode;
                break;

            case 32:
                flag = pendingCount == 0;
                break;

            case 37:
                flag = dialogOpen;
                break;

            case 44:
                flag = menuPhase == 1;
                break;

            case 51:
                flag = counterShown;
                break;

            case 57:
                flag = freeLinkEnabled;
                break;

            case 55:
                flag = Screen.isOpen();
                break;

            case 36:
                flag = hasBonus;
                break;

            case 10:
                flag = gameMode == 7;
                break;

            case 14:
                flag = difficulty == 2 || difficulty == 1;
                break;

            case 20:
                flag = boardY > 1;
                break;

            case 52:
                flag = animating;
                break;

            case 35:
                flag = isTrainingMode();
                break;

            case 47:
                flag = isModeFive();
                break;

            case 46:
                flag = isPhaseTwo();
                break;

            case 54:
                flag = (menuPhase == 2 || menuPhase == 3) && sceneMode != 5 && !isBonusMode() && !blocked;
                break;

            case 11:
                flag = isIdle();
                break;

            case 19:
                flag = true;
                break;

            case 7:
                flag = pendingMode != -99;
                break;

            case 56:
                flag = true;
                break;

            case 38:
                flag = dirtyFlag4 && !allUnassigned();
                break;

            case 17:
                flag = currentIndex == -1;
                break;

            case 58:
                flag = pageCount > 0 && !shopMode;
                break;

            case 23:
                flag = true;
                break;

            case 40:
                flag = keyLocked;
                break;

            case 49:
                flag = sceneMode == 5 && busy;
                break;

            case 12:
                switch (leftIconId) {
                    case 3:
                    case 8:
                    case 11:
                    case 17:
                    case 30:
                        flag = true;
                        break;

                    default:
                        flag = false;
                        break;
                }
                break;

            case 42:
                flag = true;
                break;

            case 15:
                flag = difficulty == 3 && progressUnlocked;
                break;

            case 18:
                flag = isReady();
                break;

            case 43:
                // keeps only the supported languages from the JAD list
                String s;
                // Unlike the other cases, this one changes state: it sets localeList, boardY,
                // fontSize and the active locale.
                if ((s = instance.getAppProperty("Multi-Language-Options")) == null) {
                    localeList = "en,de,es,fr,it";
                } else {
                    s = s.trim();
                    StringBuffer stringbuffer = new StringBuffer();
                    // The value from countCommas is used as the number of comma-separated fields;
                    // fields not in the supported list are dropped while the original order is
                    // kept.
                    int k1 = countCommas(s);
                    for (int l1 = 0; l1 < k1; l1++) {
                        String s1 = splitField(s, l1, ',');
                        if (indexOfLocale("en,de,es,fr,it", s1) != -1) {
                            if (stringbuffer.length() != 0) {
                                stringbuffer.append(",");
                            }
                            stringbuffer.append(s1);
                        }
                    }
                    s = stringbuffer.toString();
                    localeList = s;
                }
                // boardY is reused as the number of offered locales; condition 20 reads it, and a
                // single locale is applied without asking.
                boardY = countCommas(localeList);
                fontSize = -1;
                if (boardY == 1) {
                    setLocaleIndex(0);
                    flag = false;
                } else {
                    // fontSize was set to -1 beforehand, so a load that stores no index falls into
                    // the out-of-range branch and the user is asked to pick a language, with index
                    // 0 as the default.
                    loadRecordStore("la");
                    if (fontSize < 0 || fontSize >= boardY) {
                        restoreLocale();
                        if (fontSize == -1) {
                            setLocaleIndex(0);
                        }
                        flag = true;
                    } else {
                        setLocaleIndex(fontSize);
                        flag = false;
                    }
                }
                break;

            case 33:
                flag = balanceChanged;
                break;

            default:
                break;
        }
        // Codes above 127 invert the result: 0x85 tests condition 5 and returns its negation.
        // Unlisted codes, including 0, leave flag true, so they always hold, or never hold when
        // negated.
        return i <= 127 ? flag : !flag;
    }

    private static void updateSelection() {
        if (currentMenu != null) {
            int i = currentMenu.getSelectedIndex();
            if (lastSlot != i) {
                releaseSlot(keyCodes[0]);
                releaseSlot(keyCodes[5]);
                // -128 marks "no slot" here, in keyCodes and in lastSlot; keys 0 and 5 are
                // released before the new cell takes its kind's key.
                if (i != -128) {
                    lastSlot = i;
                    assignSlot(i);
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
        byte abyte0[] = flagTable[currentScreen];
        boolean flag = false;
        int i = 0;
        scan:
        do {
            if (i >= 9) {
                break;
            }
            byte byte0 = abyte0[i];
            int k = i << 3;
            for (int l = 0; l < 8; l++) {
                if ((byte0 & 1 << l) != 0) {
                    if (checkCondition(getTileValue(k) & 0xff)) {
                        if (!isSlotUsed(k)) {
                            flag = true;
                            break scan;
                        }
                    } else if (isSlotUsed(k)) {
                        flag = true;
                        break scan;
                    }
                }
                k++;
            }

            i++;
        } while (true);
        // Any single mismatch rebuilds every slot from scratch instead of patching that cell.
        if (!flag) {
            return;
        } else {
            clearSlots();
            settleCells();
            markDirty(true);
            return;
        }
    }

    private static final int getTileValue(int i) {
        // The lookup key packs the screen into the low 16 bits and the cell into the high bits. A
        // cell with no entry returns 0, which checkCondition treats as always true.
        int j = currentScreen | i << 16;
        int k = -1;
        int count = kerningTable[4] & 0xffff;
        for (int l = 0; l < count; l++) {
            if (readPackedBits(4, l, 0) == j) {
                k = l;
                break;
            }
        }

        if (k == -1) {
            return 0;
        } else {
            return readPackedBits(4, k, 1);
        }
    }

    // First pass assigns list entries (kind 2), second pass the single slots.
    private static final void settleCells() {
        byte abyte0[];
        // k starts at 1 so list cells (kind 2) are assigned in the first pass and single-key cells
        // in the second; the selection clamp runs between the two passes.
        int k = 1;
        while (true) {
            abyte0 = flagTable[currentScreen];
            for (int i = 0; i < 9; i++) {
                byte byte0 = abyte0[i];
                int l = i << 3;
                for (int j1 = 0; j1 < 8; j1++) {
                    if ((byte0 & 1 << j1) != 0) {
                        int k1 = readPackedBits(1, l, 0) == 2 ? 1 : 0;
                        if ((k != 0 && k1 != 0 || k == 0 && k1 == 0) && checkCondition(getTileValue(l) & 0xff)) {
                            assignSlot(l);
                        }
                    }
                    l++;
                }

            }
            if (k == 0) {
                // Resetting lastSlot to -128 makes updateSelection treat the current menu index as
                // a change and reassign it, unless the menu itself reports -128.
                lastSlot = -128;
                updateSelection();
                return;
            }
            int selected;
            // The selection is clamped to the last list entry: with 3 entries a selection of 5
            // becomes 2.
            if ((selected = screenSelection[currentScreen]) > 0 && selected > defaultSlotCount - 1) {
                screenSelection[currentScreen] = defaultSlotCount - 1;
            }
            k = 0;
        }
    }

    private static void assignSlot(int i) {
        int j;
        // Kind 2 cells are appended to the list; every other kind owns exactly one keyCodes entry,
        // so assigning a cell replaces any earlier cell of the same kind.
        if ((j = readPackedBits(1, i, 0)) == 2) {
            slotNames[defaultSlotCount++] = i;
        } else {
            keyCodes[j] = i;
        }
    }

    private static void releaseSlot(int i) {
        if (i == -128) {
            return;
        }
        int j;
        if ((j = readPackedBits(1, i, 0)) == 2) {
            for (int k = 0; k < defaultSlotCount; k++) {
                if (slotNames[k] == i) {
                    // Shifting the tail left removes only the first match; the stale last element
                    // lies beyond defaultSlotCount and is never read.
                    System.arraycopy(slotNames, k + 1, slotNames, k, slotNames.length - (k + 1));
                    defaultSlotCount--;
                    return;
                }
            }

        } else {
            keyCodes[j] = -128;
        }
    }

    private static final boolean isSlotUsed(int i) {
        int j;
        if ((j = readPackedBits(1, i, 0)) == 2) {
            for (int k = 0; k < defaultSlotCount; k++) {
                if (slotNames[k] == i) {
                    return true;
                }
            }
        } else if (keyCodes[j] == i) {
            return true;
        }
        return false;
    }

    private static final void clearSlots() {
        // The list contents are left as they are; resetting the count is enough because readers
        // stop at defaultSlotCount.
        defaultSlotCount = 0;
        for (int i = 0; i < keyCodes.length; i++) {
            keyCodes[i] = -128;
        }
    }

    private static int openPlatformUrl(String s) {
        try {
            // In MIDP a true result means the MIDlet has to exit before the request is served; 1
            // reports that, 0 a plain request, and 3 a thrown exception.
            if (instance.platformRequest(s)) {
                return 1;
            }
        }
        catch (Exception e) {
            return 3;
        }
        return 0;
    }

    private static void spawnEffect(int i, int j, int k) {
        if (i == 5) {
            // Type 31 counts against the 20-entry cap, so effects can be dropped and return no
            // slot.
            addEntry((byte) 31, j, k, 3000 + randomBelow(2000), i, horizontalMode ? 1 : 0, 0, (byte) 0);
        } else {
            addEntry((byte) 31, j, k, 1000 + randomBelow(800), i, 0, 0, (byte) 0);
        }
    }

    private static void spawnMarker(int i, int j, int k) {
        addEntry((byte) 3, i, j, k, 0, 0, 0, (byte) 0);
    }

    static void queueNotice(int i, int j) {
        addEntry((byte) 65, i, j, 0, 0, 0, 0, (byte) 0);
    }

    static void queueAlert(int i, int j) {
        addEntry((byte) 66, i, j, 0, 0, 0, 0, (byte) 2);
    }

    static void queueSignal(int i) {
        addEntry((byte) 69, i, 0, 0, 0, 0, 0, (byte) 2);
    }

    private static void reset(boolean flag, boolean flag1, boolean flag2) {
        activeCount = 0;
        compactFlag = false;
        showHud = flag2;
        // The HUD arrays are allocated only on the first reset, because needsInit is cleared right
        // after.
        if (needsInit) {
            itemRows = new int[75];
            itemKinds = new int[75];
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
        if (sceneMode != 5) {
            if (menuSuppressed && allUnassigned()) {
                menuSuppressed = false;
            }
            int i = cameraX;
            int i1 = cameraY;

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
                        i  = blendColor(i, targetX, 20);
                        i1 = blendColor(i1, targetY, 20);
                    }
                    if (shakeLevel <= 0) {
                        shakeLevel = 0;
                    }
                }

                i  = blendColor(i,  2450563, 20);
                i1 = blendColor(i1, 7782605, 20);
                cameraX = i;
                cameraY = i1;
                cameraTilt += (shakeTime << 3) + 40;
            }


            int k1 = rowHeight;
            int l1 = screenWidth2 >> 1;
            // The horizon sits at 150/256 of the height: 187 on a 320-pixel screen.
            int i2 = 150 * screenHeight >> 8;
            int k2 = blendColor(i1, i, 40);

            // vertical gradient, brightest around the horizon row i2
            for (int l2 = 0; l2 < screenHeight; l2 += k1) {
                // The distance to the horizon is scaled so that a row i2 pixels away maps to 128
                // before cosScale is applied.
                int k = blendColor(k2, i, 255 - cosScale((abs(l2 - i2) << 7) / i2, 256));
                g.setColor(k);
                fillRectSafe(g, 0, l2, screenWidth2, k1);
                drawHLine(g, 0, l2 - (k1 >> 1), screenWidth2);
            }

            g.setColor(cameraY);
            int i3 = i2;
            int l3 = l1;
            int i4 = cameraTilt;
            // The radius is the distance from the horizon centre to the top corner plus 10, so the
            // rings reach past the corner.
            drawRings(g, l3, i3, integerSqrt(l3 * l3 + i3 * i3) + 10, i4, 20);
            int j5 = screenHeight;
            if (minSpeed < 1024) {
                j5 += scaleValue(102, 0, minSpeed - 128, 192);
            }
            drawSprite(g, 25, screenWidth2 >> 1, j5);

            if (compactFlag) {
                if (leftLabelShown) {
                    drawLabel(g, String.valueOf(leftLabelValue), 2, true);
                }
                if (rightLabelShown) {
                    drawLabel(g, String.valueOf(rightLabelValue), 2, false);
                }
                if (!menuSuppressed && dirtyFlag4) {
                    drawMenu(g);
                }
                drawMeters(g);
            }

            return;
        } else {
            int j = colorA;
            int k = colorB;
            int l1;
            if ((l1 = fadeLevel) > 0) {
                j = blendColor(colorA, 1056047, l1 >> 2);
                k = blendColor(colorB, 2847115, l1 >> 2);
            }
            paintBackground(g, l1, j, k, false);
            drawBackdrop(11534544L, 0, baseX);
            l1 = fadeLevel;
            if (l1 < 0) {
                l1 = 0;
            }
            // fadeLevel 0..1024 maps to a 0..5 step; at 512 it is 2, so each band shrinks to 3
            // pixels and the first one moves down by 4.
            int j3 = 5 * l1 >> 10;
            g.setColor(colorC);
            fillRectSafe(g, 0, 97 + (j3 << 1), 176, 5 - j3);
            g.setColor(colorD);
            fillRectSafe(g, 0, 102 + j3, 176, 5 - j3);
            if (fadeLevel > 0) {
                SceneRenderer.drawSunGlare(j, k, fadeLevel, currentIndex, true);
            }
            if (themeSize == 1) {
                drawRows(g, 6);
                drawRows(g, 5);
                drawRows(g, 4);
            } else if (themeSize == 2) {
                int j5 = clamp(l1 << 1, 0, 1024);
                int j4 = k;
                int l4 = j;
                if (j5 <= 1000) {
                    int k5 = getScreenCoord(1);
                    drawColor = k5;
                    int glow = blendColor(l4, blendColor(0xffffff, l4, j5 >> 2), 128);
                    // scattered sparkles, seeded by the scroll position
                    for (int i6 = 0; i6 < screenWidth2; i6++) {
                        // drawColor is set to the scroll coordinate just above, so a given scroll
                        // position always yields the same sparkles, and each column keeps a fixed
                        // row in 0..91.
                        if (nextRandomBelow(1000) < 105) {
                            int j6 = hashBelow(92, k5 + i6);
                            g.setColor(blendColor(glow, j4, (j6 << 8) / 92));
                            fillRectSafe(g, i6, j6, 1, 1);
                        }
                    }
                }
            }
            restoreState();
            int i1 = getScreenCoord(1);
            int l = 97 + baseX;
            // Columns are spread evenly across leftPanelX, so at least two columns are required.
            int l2 = leftPanelX / (columnCount - 1);
            l1 = screenBase - i1;
            saveClip(g);
            clipRect(g, 0, 0, screenWidth2, l);
            for (int k6 = 0; k6 < columnCount; k6++) {
                byte byte0;
                if ((byte0 = columnSprites[k6]) != -1) {
                    drawSprite2(g, iconIds[byte0], l1, l, 0);
                }
                l1 += l2;
            }

            restoreClip(g);
            if (stripSprite != -1) {
                int i3 = getSpriteWidth(stripSprite);
                int spriteHeight = getSpriteHeight(stripSprite);
                // Tiles are drawn from the one covering the scroll position to one past the right
                // edge of the 176-pixel view; the frame of each tile comes from its index, so it
                // stays put while scrolling.
                int i7 = i1 / i3;
                int j7 = i1 + 176;
                int l7 = j7 / i3 + 1;
                int k3 = getFrameCount(stripSprite);

                int fade;
                int i5;
                if ((fade = fadeLevel) > 0) {
                    // The strip sinks by spriteHeight*fade/1024 and is skipped once it is fully
                    // sunk.
                    i5 = spriteHeight * fade >> 10;
                } else {
                    i5 = 0;
                    fade = 0;
                }
                int i4 = 5 * fade >> 10;
                if (i5 < spriteHeight) {
                    saveClip(g);
                    clipRect(g, 0, 0, screenWidth2, l + (i4 << 1));
                    do {
                        int j8 = hashBelow(k3, i7 + 10);
                        drawSprite2(g, stripSprite, i7 * i3 - i1, l + i5 + (i4 << 1), j8);
                    } while (++i7 <= l7);
                    restoreClip(g);
                }
            }

            return;
        }
    }

    static final void setRngCounter(int counter) {
        drawColor = counter;
    }

    /**
     * The counter advances before each draw, so restoring the same counter through setRngCounter
     * replays the same sequence.
     */
    static final int nextRandomBelow(int range) {
        int j = (drawColor = drawColor + 1);
        // The int multiply wraps modulo 2^32 as Java defines it, and the mask clears the sign bit
        // so the modulo result lies in 0..range-1 for a positive range.
        j = (j ^ 0xdeece66d) * -554899859 + 11;
        j &= 0x7fffffff;
        return j % range;
    }

    static final void advanceRng() {
        drawColor++;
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
    private static int addEntry(byte type, int x, int y, int animDelay, int flags, int spriteId, int angle, byte state) {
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
            return slot;
        }
        // barHeight is a running sequence number stored per entry; resetEntries sets it back to 0.
        barHeight++;
        cellTypes[slot] = type;
        cellFlags[slot] = state;
        spriteX[slot] = x;
        spriteY[slot] = y;
        cellScores[slot] = animDelay;
        cellTimers[slot] = flags;
        levelSpeeds[slot] = spriteId;
        blinkTimers[slot] = 0;
        hitCounts[slot] = timer.getElapsed();
        missCounts[slot] = barHeight;
        // In compact mode a new entry starts active and revealed, with its saved position equal to
        // its spawn position.
        if (compactFlag) {
            slotActive[slot] = true;
            dirtyFlags[slot] = false;
            cellRevealed[slot] = true;
            colBuffer[slot] = spriteX[slot];
            itemPrices[slot] = spriteY[slot];
        }
        if (showHud) {
            int entry = slot;
            // The entry goes into the first free HUD row (-1 marks free); when all 75 rows are
            // taken it is not recorded there.
            for (int k = 0; k < 75; k++) {
                if (itemRows[k] != -1) continue;
                itemRows[k] = entry;
                itemKinds[k] = 0;
                break;
            }

        }
        return slot;
    }

    private static void resetEntries() {
        barHeight = 0;
        dirty2 = true;
        if (showHud) {
            resetSlots();
        }
        for (int i = 0; i < 75; i++) {
            removeSlot(i);
        }

    }

    private static AppTHQsusi instance;
    private static int frameTick;
    protected static int screenWidth2;
    protected static int screenHeight;
    private static int coins;
    private static int frameCounter;
    private static TrackDescriptor sprites[] = new TrackDescriptor[27];
    private static TrackPlayer sprites2[] = new TrackPlayer[1];
    private static int channelLevels[] = {
        0, 3, 0
    };
    private static int dirOffsets[] = {
        0, 3, 0
    };
    private static int activeState;
    private static int indexTable[];
    private static boolean paused;
    private static short charRanges[][];
    private static byte glyphAdvance[][];
    private static short tileMap[][];
    private static short glyphRanges[][];
    private static char charBuffer[];
    private static int textStart;
    private static int textEnd;
    private static int textWidth;
    private static long startTime;
    private static long lastTime;
    private static int tickCount;
    private static int tickLimit;
    private static int cursorX;
    private static int cursorY;
    private static byte blockTable[][];
    private static short kerningTable[];
    private static int lineCount;
    private static int boardY;
    private static String gameId;
    private static int fontSize;
    private static String localeList;
    private static int savedValue;
    private static int lineWidth;
    private static int lineHeight;
    private static final Screen screens[];
    private static int menuCount;
    private static int pendingCount;
    private static String labels[];
    private static byte flagTable[][];
    private static int screenSelection[];
    private static int currentScreen;
    private static int keyCodes[];
    private static int slotNames[];
    private static int defaultSlotCount;
    private static boolean soundOn;
    private static Screen currentMenu;
    private static boolean vibrationOn;
    private static boolean suspended;
    private static boolean selectionFrozen;
    private static int lastSlot;
    private static int menuTargets[];
    private static boolean needsInit;
    private static boolean compactFlag;
    private static boolean showHud;
    private static int colorIndex;
    private static byte cellTypes[];
    private static byte cellFlags[];
    private static int hitCounts[];
    private static int missCounts[];
    static int spriteX[];
    static int spriteY[];
    static int cellScores[];
    static int cellTimers[];
    static int levelSpeeds[];
    private static int blinkTimers[];
    private static int colBuffer[];
    private static int itemPrices[];
    private static boolean slotActive[];
    private static boolean dirtyFlags[];
    private static boolean cellRevealed[];
    private static int drawColor;
    private static int barHeight;
    private static int itemRows[];
    private static int itemKinds[];
    private static int activeCount;
    private static boolean dirty2;
    private static Image splashImage;
    static StringBuffer textBuffer;
    private static boolean lostFlag;
    private static byte bitmapMasks[][];
    private static boolean dirtyFlag4;
    private static boolean rightLabelShown;
    private static boolean leftLabelShown;
    private static int leftLabelValue;
    private static int rightLabelValue;
    private static boolean horizontalMode;
    private static boolean menuSuppressed;
    private static boolean keyLocked;
    private static int leftIconId;
    private static int leftIndex;
    private static int rightIndex;
    private static boolean blocked;
    private static boolean dialogOpen;
    static boolean busy;
    private static int bonusScore;
    private static int screenBase;
    private static int iconIds[];
    private static int leftPanelX;
    private static int stripSprite;
    private static int themeSize;
    private static byte columnCount;
    private static byte columnSprites[];
    private static int currentIndex;
    static int gameMode;
    static int pendingMode;
    private static int fadeLevel;
    private static int colorA;
    private static int colorB;
    private static int colorC;
    private static int colorD;
    static int baseX;
    private static boolean shopMode;
    private static int gameState;
    private static int sceneMode;
    private static int menuPhase;
    static int fadeTimer;
    private static int difficulty;
    private static GameClock timer;
    private static boolean continueAvailable;
    private static boolean hasBonus;
    private static boolean autoPlay2;
    private static boolean counterShown;
    private static boolean animating;
    private static boolean progressUnlocked;
    private static int balanceDelta;
    private static boolean skipIdleCheck;
    private static boolean balanceChanged;
    private static int saveResult;
    private int channelLevel;
    private static int pageCount;
    private static int listScroll;
    private static byte visibleIndices[];
    static int rowHeight;
    private static int minSpeed;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTilt;
    private static int targetY;
    private static int targetX;
    private static int shakeLevel;
    private static int shakeTime;
    private static boolean optionAvailable;
    private static boolean freeLinkEnabled;
}
