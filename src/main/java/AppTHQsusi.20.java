import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Drawing state lives in static fields shared by every routine. Several routines use fixed 176 by
 * 208 coordinates rather than screenWidth and screenHeight.
 */
public class AppTHQsusi extends MIDlet implements Runnable {
    private static int frameTick;
    protected static Graphics screenGraphics;
    protected static int screenWidth;
    protected static int screenHeight;
    private static int coins;
    private static int frameCounter;
    private static TrackDescriptor[] sprites = new TrackDescriptor[27];
    private static boolean[] optionFlags = new boolean[3];
    private static String[] labels = new String[0x202];
    private static int keyState;
    private static int levelIndex;
    private static int cameraY;
    private static byte[] bonusBytes;
    private static int scale;
    static int animFrame;
    private static int currentScreen;
    private static boolean animationsFrozen;
    private static byte[] cellFlags;
    /**
     * Sprite positions in 20.12 fixed point; >> 12 gives pixels.
     */
    static int[] spriteX;
    static int[] spriteY;
    static int[] cellScores;
    static int[] cellTimers;
    private static int[] blinkTimers;
    private static int auxValue;
    private static int barHeight;
    private static int[] itemRows;
    private static int[] itemKinds;
    private static boolean dirtyFlag4;
    private static boolean aborted;
    private static boolean showFirstCounter;
    private static boolean showLeftPanel;
    private static boolean showRightPanel;
    private static boolean bossActive;
    private static int regionWidth;
    private static int regionHeight;
    private static int animStep;
    private static int firstCounter;
    private static int bonusIndexY;
    private static int secondCounter;
    private static int pendingEvent;
    private static boolean horizontalMode;
    private static boolean menuInFront;
    private static boolean pausedBanner;
    private static int menuOffset;
    private static int panelValue;
    private static int menuTransition;
    private static int flashTimer;
    private static int slideOffset;
    private static int hintIndex;
    private static int leftPool;
    private static int bonusCount;
    private static int capN;
    private static int phaseOne;
    private static int leftBarWidth;
    private static int leftIconId;
    private static int leftIconOffset;
    private static int cursorIndex;
    private static int currentState;
    private static int lastMode;
    private static int cursorX;
    private static int cursorY;
    private static int hoverIndex;
    private static int activeSlotSel;
    private static boolean easyMode;
    private static boolean autoPlay;
    private static int accentColor;
    private static byte[][] demonStats;
    private static int bonusA;
    private static int[] markerOffsets;
    static int bobCounter;
    private static boolean hasBonus;
    private static String infoText;
    private static String detailText;
    private static Image backgroundImage4;
    private static Image enemyImage;
    private static int menuWidth;
    private static int iconY;
    private static int menuBaseY;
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
    private static int[] quadX;
    private static int[] quadY;
    private static int cellStepX;
    private static int cellHeight;
    private static int gridOriginX;
    private static int gridOriginY;
    private static int gridColor;
    private static int cornerX;
    private static int cornerY;
    private static int drawX;
    private static int drawY;
    private static boolean dirtyFlag3;

    private static void drawFrame() {
        Graphics g = screenGraphics;
        // Above 128 and below 320 the board is placed by scaleValue relative to horizon; at 128 or
        // below it sits at -208, off the 208-pixel screen; at 320 or more it rests at horizon. The
        // second test only sees values up to 128 or from 320, so its <= 256 acts as <= 128.
        if (minSpeed > 128 && minSpeed < 320) {
            centerY = horizon - scaleValue(208, 0, minSpeed - 128, 192);
        } else if (minSpeed <= 256) {
            centerY = -208;
        } else {
            centerY = horizon;
        }
        if (menuInFront && allUnassigned()) {
            menuInFront = false;
        }
        drawBorder(g);
        advanceMenu();
        // snapAll is 1 in state 0 or in autoPlay. Sprites then jump straight to their cells,
        // except the hovered item, which stays put unless autoPlay.
        int snapAll = currentState != 0 && !autoPlay ? 0 : 1;
        int selected = selectedItem(activeSlotSel);
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                int item;
                if ((item = readTableByte(col, row)) != -1) {
                    loadVertexPoint(col, row);
                    // Cell targets are kept in 20.12 fixed point (pixel << 12), the same format as
                    // spriteX/spriteY, so later code gets pixels back with >> 12.
                    cellScores[item] = drawX << 12;
                    cellTimers[item] = drawY << 12;
                    if (snapAll != 0 && (item != hoverIndex || autoPlay)) {
                        spriteX[item] = cellScores[item];
                        spriteY[item] = cellTimers[item];
                    }
                    // The hovered item's flag is left as it is; the selected item gets 0 only in
                    // state 2.
                    if (item != hoverIndex) {
                        if (item == selected && currentState == 2) {
                            cellFlags[item] = 0;
                        } else {
                            cellFlags[item] = 1;
                        }
                    }
                }
            }
        }
        // itemRows is ended by -1 and holds at most 75 entries; each entry's sort key is its
        // sprite's whole-pixel y.
        for (int n = 0; n < 75 && itemRows[n] != -1; n++) {
            itemKinds[n] = spriteY[itemRows[n]] >> 12;
        }
        // insertion sort of the items by their screen row, back to front
        for (int n = 1; n < 75; n++) {
            int key = itemKinds[n];
            int item = itemRows[n];
            int j;
            // The strict > keeps items on the same row in their previous order, so equal rows
            // never swap places between frames.
            for (j = n - 1; j >= 0 && itemKinds[j] > key; j--) {
                itemKinds[j + 1] = itemKinds[j];
                itemRows[j + 1] = itemRows[j];
            }
            itemKinds[j + 1] = key;
            itemRows[j + 1] = item;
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
        dirtyFlag3 = false;
        updateSlots((byte) 1);
        if (showFirstCounter) {
            drawLabel(g, String.valueOf(firstCounter), 2, true);
        }
        if (aborted) {
            drawLabel(g, String.valueOf(secondCounter), 2, false);
        }
        drawMeters(g);
        if (!menuInFront && dirtyFlag4) {
            drawMenu(g);
        }
        updateSlots((byte) 0);
        Graphics overlay = screenGraphics;
        int firstOffsetX = 4;
        int secondOffsetX = 8;
        // The hovered and selected branches set the display position straight to the target, so
        // only the grid cursor glides.
        if (hoverIndex != -1) {
            targetDisplayX = spriteX[hoverIndex] >> 12;
            targetDisplayY = spriteY[hoverIndex] >> 12;
            displayX = targetDisplayX;
            displayY = targetDisplayY;
        } else if (currentState != 2 && (currentState != 4 || lastMode != 2)) {
            loadVertexPoint(cursorX, cursorY);
            targetDisplayX = drawX;
            targetDisplayY = drawY;
        } else {
            int item = selectedItem(activeSlotSel);
            // A blink timer of 10 gives (1024 - 1024) >> 2 = 0 as the first sinScale argument, a
            // timer of 5 gives 128, a timer of 0 gives 256.
            int lift = sinScale((1024 - (blinkTimers[item] << 10) / 10) >> 2, 16);
            targetDisplayX = spriteX[item] >> 12;
            targetDisplayY = (spriteY[item] >> 12) - lift;
            displayX = targetDisplayX;
            displayY = targetDisplayY;
        }
        if (autoPlay) {
            displayX = targetDisplayX;
            displayY = targetDisplayY;
        }
        int dx = displayX - targetDisplayX;
        int dy = displayY - targetDisplayY;
        // ease the marker towards its target
        if (abs(dx) > 1) {
            // Each frame closes half the gap, at least 1 and at most 16 pixels: a gap of 40 goes
            // 24, 12, 6, 3, 2, 1, then snaps. dirtyFlag3 stays set while the marker moves.
            displayX -= signum(dx) * clamp(abs(dx) >> 1, 1, 16);
            dirtyFlag3 = true;
        } else {
            displayX = targetDisplayX;
        }
        if (abs(dy) > 1) {
            displayY -= signum(dy) * clamp(abs(dy) >> 1, 1, 16);
            dirtyFlag3 = true;
        } else {
            displayY = targetDisplayY;
        }
        // Below minSpeed 1024 only x eases; y follows its target at once.
        if (minSpeed < 1024) {
            displayY = targetDisplayY;
        }
        int markerX = displayX;
        int markerY = displayY - 4;
        int frameBase = 0;
        // In vertical mode the marker uses frames 2 and 3, its x offsets are mirrored and it moves
        // 54 pixels right.
        if (!horizontalMode) {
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
            // cornerX/cornerY are read after each transformPoint/flushPending pair and copied into
            // locals before the next pair reuses them.
            transformPoint(gridOriginX + left * cellStepX, gridOriginY + top * cellHeight, gridColor);
            flushPending();
            int ax = centerX + (cornerX >> 2);
            int ay = centerY + (cornerY >> 2);
            transformPoint(gridOriginX + right * cellStepX, gridOriginY + top * cellHeight, gridColor);
            flushPending();
            int bx = centerX + (cornerX >> 2);
            int by = centerY + (cornerY >> 2);
            transformPoint(gridOriginX + right * cellStepX, gridOriginY + bottom * cellHeight, gridColor);
            flushPending();
            int cx = centerX + (cornerX >> 2);
            int cy = centerY + (cornerY >> 2);
            transformPoint(gridOriginX + left * cellStepX, gridOriginY + bottom * cellHeight, gridColor);
            flushPending();
            int ex = centerX + (cornerX >> 2);
            int ey = centerY + (cornerY >> 2);
            int color;
            if (bossActive) {
                color = accentColor;
            } else {
                color = 65280;
            }
            overlay.setColor(color);
            drawLine4(overlay, ax, ay, bx, by);
            drawLine4(overlay, bx, by, cx, cy);
            drawLine4(overlay, cx, cy, ex, ey);
            drawLine4(overlay, ax, ay, ex, ey);
        }
        drawSprite(overlay, 24, markerX + firstOffsetX, markerY + 8, frameBase + 0);
        drawSprite(overlay, 24, markerX + firstOffsetX + secondOffsetX, markerY, frameBase + 1);
        // drawMenu runs either before the marker sprites or here after them, so menuInFront
        // decides which one covers the other.
        if (menuInFront && dirtyFlag4) {
            drawMenu(g);
        }
        drawMessages();
        drawResults(g, -1);
        // White cover: fade = minSpeed * 16 / 3, top = fade * 208 / 768. minSpeed 0 covers the
        // whole 176x208 area, 72 gives top 104 (lower half), 144 gives top 208 and leaves nothing.
        if (minSpeed < 192) {
            int fade = (minSpeed << 4) / 3;
            g.setColor(16777215);
            int top = fade * 208 / 768;
            fillRectSafe(g, 0, top, 176, 208 - top);
        }
        if (pausedBanner) {
            int barH = fontHeight(1) + 2;
            drawBar(0, screenHeight - barH - (barH + 4), screenWidth, barH);
            fillWithColor(0);
            // The banner text shows for 4 frames of every 8.
            if (animFrame % 8 < 4) {
                drawString(1, getString(282), screenWidth >> 1, screenHeight >> 1, 3);
            }
            restoreState();
        }
    }

    private static void drawMeters(Graphics graphics) {
        // A twentieth of the screen height within 2..16; 208 pixels gives 10.
        int gap = clamp(screenHeight / 20, 2, 16);
        if (showRightPanel) {
            int barColor = 9494528;
            if (!animationsFrozen) {
                // While leftHold is positive the bar blends towards the flash colour with a weight
                // proportional to leftHold, so the flash fades as it counts down; it is then held
                // at 0, never negative.
                if (--leftHold > 0) {
                    barColor = blendColor(barColor, 14688256, (sinScale(animFrame << 5, 128) + 127) * leftHold >> 5);
                } else {
                    leftHold = 0;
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
                drawSlots(graphics, leftIconId, x, y, leftIconOffset - 16, gap, false, false);
            }
            drawMeter(graphics, x, y + (gap + 25), hintIndex, capN, leftBarWidth, barColor);
        }
        if (showLeftPanel) {
            int barColor = 9494528;
            if (!animationsFrozen) {
                if (--rightHold > 0) {
                    barColor = blendColor(barColor, 14688256, (sinScale(animFrame << 5, 128) + 127) * rightHold >> 5);
                } else {
                    rightHold = 0;
                }
            }
            int position = leftPanelPosition();
            int x = (position >> 16) - 2000;
            int y = (position & 0xffff) - 2000;
            if (easyMode) {
                int bobY = y;
                if (!animationsFrozen) {
                    // The +255 phase keeps this icon bobbing out of step with drawPanelIcon's.
                    bobY += sinScale(((bobCounter << 4) + 255) % 512, 2);
                }
                drawSprite(graphics, 46, x, bobY, 0);
            } else {
                drawPanelIcon(graphics, x, y, false);
            }
            drawMeter(graphics, x, y + (gap + 25), leftPool, bonusCount, phaseOne, barColor);
        }
    }

    private static void drawPanelIcon(Graphics graphics, int x, int y, boolean highlighted) {
        int frameOffset = 0;
        if (!animationsFrozen) {
            // (bobCounter << 4) % 512 repeats every 32 counts.
            y += sinScale((bobCounter << 4) % 512, 2);
        }
        if (highlighted) {
            frameOffset = 4;
        }
        drawSprite(graphics, 26, x, y, iconY + frameOffset);
    }

    // position packed as (x << 16 | y), both biased by 2000
    private static int rightPanelPosition() {
        int y = 38;
        // Above 500 remaining the panel slides with it, and above 1524 it is hidden. min caps the
        // input at 1024, so the first sinScale argument spans 128..256.
        if (currentScreen == 66 && hasBonus && getRemaining() > 500) {
            if (getRemaining() > 1524) {
                showRightPanel = false;
            }
            y = 38 + (208 * (1024 - sinScale((min(1024, getRemaining() - 500) >> 3) + 128, 1024)) >> 10);
        } else if (minSpeed > 350 && minSpeed < 750) {
            int amplitude = 208 * (850 - minSpeed) * (750 - minSpeed) / 160000;
            y = 38 + (sinScale(minSpeed - 350 + 128, amplitude) + 16 * (750 - minSpeed) / 100);
        } else if (minSpeed <= 350) {
            y -= 208;
        }
        return 2123 << 16 | y + 2000;
    }

    // position packed as (x << 16 | y), both biased by 2000
    private static int leftPanelPosition() {
        int y = 38;
        if (currentScreen == 66 && !hasBonus && getRemaining() > 500) {
            if (getRemaining() > 1524) {
                showLeftPanel = false;
            }
            y = 38 + (208 * (1024 - sinScale((min(1024, getRemaining() - 500) >> 3) + 128, 1024)) >> 10);
        } else if (minSpeed > 300 && minSpeed < 700) {
            int amplitude = 208 * (700 - minSpeed) * (700 - minSpeed) / 160000;
            y = 38 + (sinScale(minSpeed - 300 + 128, amplitude) + 16 * (700 - minSpeed) / 100);
        } else if (minSpeed <= 300) {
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
        if ((textRight = fill + 3 + textWidth(2, (Object) text)) >= 40) {
            textRight = 38;
        }
        if (textRight < 8) {
            textRight = 8;
        }
        if (lostWidth > 0) {
            graphics.setColor(15906230);
            fillRectSafe(graphics, x + 20 - lostWidth, y - (height >> 1), lostWidth, height);
        }
        drawWrappedText(graphics, x - 20 + 1, y - (height >> 1), textRight - 1, height - 1, text, 2, 2, 10, true);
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
            if ((textW = textWidth(2, (Object) text) + 5) > 19) {
                width = textW;
            }
            int left = screenWidth - width;
            int x;
            // Below minSpeed 768 the label sits width + 2 to the right, just off screen; 768..1024
            // slides it in; after that slideOffset slides it out while the menu is in front and
            // back otherwise.
            if (minSpeed < 1024) {
                if (minSpeed > 768) {
                    x = left + scaleValue(width + 2, 0, minSpeed - 768, 128);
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
            drawSprite(graphics, 27, x + (width >> 1), y, top ? animStep : bonusIndexY);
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
        if ((missing = 3 - bonusA) > 0) {
            baseY -= (spacing + 39) * missing;
        }
        int current = cursorIndex;
        // Slots are visited starting just after cursorIndex, so the cursor's slot comes last and
        // its expanded card is painted over the other tabs. With bonusA of 0 the loop does not
        // run.
        for (int n = 0; n < bonusA; n++) {
            int slot = (current + n + 1) % bonusA;
            // Slots stack upward from baseY, 41 pixels apiece.
            int slotY = baseY - (spacing + 39) * slot;
            // The cursor's card shows while the menu is in front or still sliding out
            // (menuTransition below 1024). A marker offset of -1 leaves the slot empty.
            if (slot == cursorIndex && (menuInFront || !menuInFront && menuTransition < 1024)) {
                if (markerOffsets[slot] != -1) {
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
                    int entry = markerOffsets[slot];
                    int headerHeight = fontHeight(2) + 2 + 1;
                    int textWidth = width - margin;
                    int textHeight = 37 - headerHeight;
                    String description = descriptionFor(entry);
                    int needed;
                    if ((needed = wrappedTextHeight(textWidth, 9999, description, 2, 2)) > textHeight) {
                        // grow the card to fit the description
                        int extra = needed - textHeight;
                        // Two pixels of slack are added and the card moves up by half the growth
                        // to stay centred: 10 pixels too much text gives extra 12, height 51, up
                        // 6.
                        extra += 2;
                        textHeight += extra;
                        cardHeight = extra + 39;
                        cardY -= extra >> 1;
                    }
                    // categoryOf picks the entry's row in both Palette tables; the dark strip is
                    // drawn first and the light body over it.
                    graphics.setColor(Palette.darkColors[categoryOf(entry)]);
                    fillRectSafe(graphics, cardX, cardY + cardHeight - 1 - 2, width, 2);
                    graphics.setColor(Palette.lightColors[categoryOf(entry)]);
                    fillRectSafe(graphics, cardX, cardY, width, cardHeight - 2);
                    graphics.setColor(Palette.darkColors[categoryOf(entry)]);
                    drawHLine(graphics, cardX, cardY + 1, cardX + width);
                    drawHLine(graphics, cardX, cardY + cardHeight - 2 - 2, cardX + width);
                    int titleY = cardY + 2;
                    String title = titleFor(entry);
                    int titleWidth = textWidth(2, (Object) title);
                    drawStringOn(2, graphics, title, cardX + (width >> 1), titleY + 1, 17);
                    graphics.setColor(Palette.darkColors[categoryOf(entry)]);
                    int bullet;
                    if ((bullet = clamp(5, 2, 999)) > 6) {
                        drawBullet(graphics, cardX + (width >> 1) - (titleWidth >> 1) - 14,
                                titleY + 1 + (fontHeight(2) >> 1) - 3, 7, 7);
                        drawBullet(graphics, cardX + (width >> 1) + (titleWidth >> 1) + 7,
                                titleY + 1 + (fontHeight(2) >> 1) - 3, 7, 7);
                    } else {
                        fillRectSafe(graphics, cardX + (width >> 1) - (titleWidth >> 1) - (bullet << 1),
                                titleY + 1 + (fontHeight(2) >> 1) - (bullet >> 1), bullet, bullet);
                        fillRectSafe(graphics, cardX + (width >> 1) + (titleWidth >> 1) + bullet,
                                titleY + 1 + (fontHeight(2) >> 1) - (bullet >> 1), bullet, bullet);
                    }
                    drawWrappedText(graphics, cardX + margin, cardY + headerHeight, textWidth, textHeight, description, 2, 2,
                            17, true);
                    drawMenuTab(graphics, slot, cardX + width, cardY, cardHeight);
                }
            } else {
                drawMenuTab(graphics, slot, 0, slotY, 39);
            }
        }
    }
}
