import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {

    private static int keyCodeNone;
    protected static Graphics screenGraphics;
    protected static int screenWidth2;
    protected static int screenHeight;
    private static int panelColor1;
    private static int panelColor2;
    private static int[] channelStates = new int[72];
    private static SpriteEntry[] sprites = new SpriteEntry[27];
    private static SpriteGroup[] sprites2 = new SpriteGroup[1];
    private static int[] channelLevels = {0, 3, 0};
    private static int[] counters;
    private static int currentIndex;
    private static int jumpCount;
    private static int levelIndex;
    private static byte[] cacheBytes;
    private static int cursorY2;
    private static int colCount;
    private static short[][] tileMap;
    private static long elapsedMillis;
    private static long releasedKeys;
    private static byte[] bonusBytes;
    private static int scale;
    private static int backgroundState;
    private static int cursorCol;
    private static int fallTimer;
    static int animFrame2;
    private static int currentScreen;
    private static int[] keyCodes;
    private static int selectedItem;
    private static boolean compactFlag;
    private static int[] noKeyFlags;
    static StringBuffer textBuffer;
    private static boolean dirtyFlag4;
    private static boolean bossActive;
    private static int animStep2;
    private static int targetPosition;
    private static int stateTimer;
    private static int activeAction;
    private static int actionParam;
    private static int actionTarget;
    private static boolean musicOn;
    private static int frameDelay;
    private static int bitBuffer;
    private static int floatPhase;
    private static int paletteColor;
    private static byte[][] demonStats;
    private static byte[] demonAttackA;
    private static byte[] demonAttackB;
    private static int[] demonStateA;
    private static int[] demonStateB;
    private static int[] demonStateC;
    private static int[] demonStateD;
    private static boolean hasPlayer;
    private static int doMode;
    static int bobPhase;
    private static boolean hasTarget;
    private static int balanceDelta;
    private static boolean counterVisible;
    private static boolean slotsDrawn;
    private static int selectedIndex2;
    private static int smoothedOffset;
    private static int visibleRows;
    private static int rowOffset;
    private static int lastMenuState;
    private static int rowGap;
    private static Image backgroundImage3;
    private static int pageCount;
    private static int highlightColor;
    private static int listScroll;
    private static int[] pageTitles;
    private static String gameLinkName;
    private static String freeLinkName;

    private static void drawSlots(Graphics graphics, int index, int x, int y, int i, int radius, boolean smallSprites, boolean animate) {
        // Compact mode pins the start angle to 70 and turns off the bobbing offset below.
        if (compactFlag) {
            i = 70;
        }

        // 1. Count active slots
        int activeCount = 0;
        for (int j = 0; j < 3; j++) {
            if (demonStats[index][j] > 0) activeCount++;
        }

        // 2. Calculate angle distribution based on active slots
        int angleStep = 512 / activeCount;
        // With one active slot the radius is dropped, so that slot sits on the centre point.
        int angleOffset = (activeCount == 1) ? 0 : radius;
        int startAngleY = (activeCount == 1) ? 0 : 21;

        for (int i0 = 0; i0 < 3; i0++) {
            int demonId = demonStats[index][i0];
            if (demonId > 0) {
                int posX = cosScale(i, angleOffset);
                int posY = sinScale(i, startAngleY);
                int heightOffset = compactFlag ? 0 : sinScale((bobPhase << 4) + i, 2);

                int offsetX = 0;
                int offsetY = 0;
                boolean isSelected = (currentScreen == 11);

                if (isSelected) {
                    // The amplitude is capped at 1024 so the >> 10 below gives at most the full
                    // 32-unit swing. A remaining value of 512 halves it.
                    int floatAmp = min(1024, getRemaining());
                    offsetX = (cosScale(floatPhase * 5, 32) * floatAmp) >> 10;
                    offsetY = (cosScale(floatPhase * 7, 32) * floatAmp) >> 10;
                }

                // The angle advances only for active slots, so empty slots take no share of the
                // circle.
                i += angleStep;
                demonStateA[i0] = x + posY + offsetX;
                demonStateB[i0] = y + posX + heightOffset + offsetY;
                demonStateC[i0] = i0;
                demonStateD[i0] = posX;
            } else {
                demonStateC[i0] = i0;
                // The -999 sentinel sorts empty slots to the front, where the drawing loop skips
                // them.
                demonStateD[i0] = -999;
            }
        }

        // 3. Sort the slot order by posX; empty slots (-999) come first
        int[] arrVal = demonStateD;
        int[] orderIndex = demonStateC;

        // Simple Insertion Sort (Ascending) (No allocation)
        int n = arrVal.length;
        // The sort covers the whole of demonStateD, so it assumes that array holds just the three
        // slot entries.
        for (int i0 = 1; i0 < n; ++i0) {
            int key = arrVal[i0];
            int val = orderIndex[i0];
            int j = i0 - 1;
            while (j >= 0 && arrVal[j] > key) {
                arrVal[j + 1] = arrVal[j];
                orderIndex[j + 1] = orderIndex[j];
                j = j - 1;
            }
            arrVal[j + 1] = key;
            orderIndex[j + 1] = val;
        }

        // Counts down over active slots in draw order. Only the last one drawn (frontmost) reaches
        // 0 and gets the last argument 1, and a lone slot always gets 1.
        int i0 = activeCount - 1;
        for (int n2 = 0; n2 < 3; n2++) {
            int j0 = orderIndex[n2];
            int demonId = demonStats[index][j0];
            if (demonId > 0) {
                // Ids wrap every 14, so ids 1 and 15 share the sprite 31.
                int spriteIndex = (demonId - 1) % 14;
                if (!smallSprites) {
                    drawSprite(graphics, spriteIndex + 31, demonStateA[j0], demonStateB[j0], (activeCount != 1 && i0 != 0) ? 0 : 1);
                    i0--;
                } else {
                    drawSprite(graphics, spriteIndex + 31, demonStateA[j0], demonStateB[j0], animate ? 1 : 0);
                }
            }
        }
        if (doMode == 0) {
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
        if (label.equals(getString(73))) label = freeLinkName;
        // The current slot is measured in font 0 and others in font 1, matching how drawMenu draws
        // them.
        return textWidth(readCurrentSlot() == slot ? 0 : 1, label);
    }

    private static void drawList(int cursorIndex, int itemCount, int[] labelIds, int[] counts, boolean isCentered) {
        boolean hasTrailingOptions = counts == null;
        beginSection(3659337915695249L, 0, 0);
        screenGraphics.setColor(0x000000);
        drawPanel(screenGraphics, 1, 1, screenWidth2 - 2, screenHeight - 2);
        restoreState();
        // Keeps the cursor inside the window, then stops the window running past the end. With 5
        // items, 4 rows and cursor 4, the first row becomes 1. max(0, ...) covers lists shorter
        // than the window.
        if (cursorIndex < selectedIndex2) selectedIndex2 = cursorIndex;
        if (cursorIndex >= selectedIndex2 + visibleRows) selectedIndex2 = cursorIndex - visibleRows + 1;
        if (selectedIndex2 + visibleRows > itemCount) selectedIndex2 = max(0, itemCount - visibleRows);
        int visibleCount = min(visibleRows, itemCount);
        int cursorRow = cursorIndex - selectedIndex2;

        // Highlight bar behind the cursor row
        setViewport(14, 48 + (cursorRow * ((int) 6755605607743507L & 0xffff) + rowOffset), 146, 19);
        fillWithColor(0x5E5E5E);
        restoreState();
        beginSection(6755605607743612L, 0, 0);

        for (int i = 0; i < visibleCount; ++i) {
            int absoluteIndex = i + selectedIndex2;
            Graphics g = screenGraphics;
            boolean selected = absoluteIndex == cursorIndex;
            beginSection(6755605607743507L, 0, i * ((int) 6755605607743507L & 0xffff) + rowOffset);
            String labelText = labelIds != null ? getString(labelIds[absoluteIndex]) : getSlotText(absoluteIndex);
            int textX = 0;
            // Labels are centred only when no counts array is given.
            if (hasTrailingOptions) {
                int textW = textWidth(1, labelText);
                textX = screenWidth2 / 2 - textW / 2;
            }

            // Only entry type 40 gets a tagged value. The top nibble 0x2 picks the icon-and-value
            // layout, and the low 12 bits (channelLevels[1]) give the sprite frame. All other
            // entries get 0 and draw as plain text.
            int val = getEntry(absoluteIndex) == 40 ? 0x20005000 | channelLevels[1] : 0;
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
                    drawWedge(g, screenWidth2 - (getSpriteWidth(iconId) >> 1), screenHeight >> 1, false);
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

                    // Counts are shown as numbers on screen 57, and on 93 when there is a player.
                    // On 93 without a player, each count instead picks a ready or not-ready frame.
                    if (currentScreen == 57 || (currentScreen == 93 && hasPlayer)) {
                        String valText = String.valueOf(counts[absoluteIndex]);
                        drawString(1, valText, screenWidth2, screenHeight >> 1, 10);
                        // Icon to the left of the value if selected
                        if (selected) {
                            drawIcon(g, 23, screenWidth2 - textWidth(1, valText) - 7, screenHeight >> 1);
                        }
                    }

                    if (currentScreen == 93 && !hasPlayer) {
                        drawSprite(g, 29, screenWidth2 - 9, screenHeight >> 1, isLevelReady(counts[absoluteIndex]) ? 0 : 1);
                    }

                }

            }
            restoreState();
        }

        restoreState();
        // Border marks hidden rows above the window. The next one marks hidden rows below it.
        if (selectedIndex2 > 0) {
            beginSection(23362594866331654L, 0, 0);
            drawBottomBorder();
            restoreState();
        }
        if (selectedIndex2 < itemCount - visibleRows) {
            beginSection(23363174686916614L, 0, 0);
            drawTopBorder();
            restoreState();
        }
    }

    private static void drawStatus(Graphics graphics, int level, int cx, int baseY) {
        int lineH = fontHeight(1) + 1;
        int boxW = lineH << 3;
        int boxH = lineH << 2;
        int textH = lineH >> 1;
        int pad = clamp(2, 2, 99);
        int boxY = baseY + fontHeight(3);
        // Keeps the box bottom at or above y 194. With lineH 12 the box is 96x48, so a boxY of 160
        // is moved up to 146.
        if (boxY + boxH > 194) boxY -= (boxY + boxH) - 194;
        setViewport(cx - (boxW >> 1), boxY, boxW, boxH);
        fillWithColor(0x000000);

        setBuffer(getString(263));
        substituteMarkers(textBuffer, 0, String.valueOf(demonAttackA[level]));
        drawString(1, textBuffer.toString(), pad, textH, 20);

        setBuffer(getString(265));
        substituteMarkers(textBuffer, 0, String.valueOf(priceOfLevel(demonAttackA[level])));
        drawString(1, textBuffer.toString(), pad, textH + lineH, 20);

        setBuffer(getString(264));
        substituteMarkers(textBuffer, 0, String.valueOf(rowY(demonAttackA[level])));
        drawString(1, textBuffer.toString(), screenWidth2 - pad, textH, 24);

        setBuffer(getString(266));
        substituteMarkers(textBuffer, 0, String.valueOf((demonAttackB[level] << 1)));
        drawString(1, textBuffer.toString(), screenWidth2 - pad, textH + lineH, 24);

        drawSprite(graphics, 22, pad, textH + (lineH << 1), 6);
        drawString(1, String.valueOf(bonusOfLevel(demonAttackA[level])), pad + 9 + pad, textH + (lineH << 1) + 6, 6);

        if (hasTarget) {
            String valText = String.valueOf(demonAttackA[level] << 3);
            int textW = textWidth(1, valText);
            drawSprite(graphics, 22, screenWidth2 - pad - textW - 9 - pad, textH + (lineH << 1), 5);
            drawString(1, valText, screenWidth2 - pad, textH + (lineH << 1) + 6, 10);
        }
        restoreState();
        // The description sits just above the box.
        int descY = boxY - (fontHeight(3) - textH);
        drawString(3, buildDescription(level), cx, descY, 17);

    }

    private static void drawResults(Graphics graphics, int selectedSlot) {
        // OK label priority: string 48 on screen 38 when slot 0 is current, then key 0, then key
        // 5. -128 marks an unbound key, and a null label is not drawn.
        String okLabel = currentScreen == 38 && readCurrentSlot() < 1 ? getString(48) : keyCodes[0] != -128 ? getKeyLabel(keyCodes[0]) : keyCodes[5] != -128 ? getKeyLabel(keyCodes[5]) : null;
        String cancelLabel = keyCodes[1] != -128 ? getKeyLabel(keyCodes[1]) : keyCodes[3] != -128 ? getKeyLabel(keyCodes[3]) : null;

        beginSection(833235189773L, 0, 0);
        int bgColor = -1;
        if (bgColor != -1) {
            beginSection(833235189773L, 0, 0);
            fillWithColor(bgColor);
            restoreState();
        }
        restoreState();

        drawLabel(graphics, 2, cancelLabel, false);
        drawLabel(graphics, 2, okLabel, true);
    }

    private static void drawLabel(Graphics graphics, int type, String label, boolean right) {
        if (label == null) return;

        int panelH = (fontHeight(2) + 2);
        int panelW = (textWidth(2, label) + 16);
        // The panel is vertically centred on y 200.
        int x = right ? 4 : (176 - panelW) - 4;
        int y = 200 - (panelH >> 1);
        setViewport(x, y, panelW, panelH);

        if (doMode != 0) {
            graphics.setColor(0x000000);
            type = 1;
        } else {
            graphics.setColor(0xFFF8DA);
            type = 2;
        }
        fillRectSafe(graphics, 1, 0, screenWidth2 - 2, screenHeight);
        drawVLine(graphics, 0, 1, screenHeight - 2);
        drawVLine(graphics, screenWidth2 - 1, 1, screenHeight - 2);
        drawCenteredText(type, label, 3);
        restoreState();
    }

    static final void drawCaption(Graphics graphics, String text, int x, int y, int top, int width) {
        int bgW = textWidth(1, text) + 16;
        int pad = clamp(2, 1, 99);
        graphics.setColor(0x000000);
        // The background is centred in width and is as tall as the wrapped text plus the pad above
        // and below.
        fillRectSafe(graphics, 0 + (width >> 1) - (bgW >> 1), top - pad, bgW, measureWrappedLines(width, 9999, text, 1, 1) + (pad << 1));
        drawWrappedBlock(graphics, 0, top, width, screenHeight - top, text, 1, 1, 0x11, true);
    }

    private static void drawCounter() {
        // Shown only with a target, and then always unless doMode is 0, when counterVisible
        // decides.
        if (hasTarget && ((counterVisible && doMode == 0) || doMode != 0)) {
            Graphics graphics = screenGraphics;
            // Value right-aligned in its section, icon to the left of it
            beginSection(34621422138556430L, 0, 0);
            // Caps the stored balance itself at five digits, not just the text.
            if (balanceDelta > 99999) balanceDelta = 99999;
            String valText = String.valueOf(balanceDelta);
            int textW = drawString(5, valText, screenWidth2, screenHeight >> 1, 10);
            drawIcon(graphics, 23, screenWidth2 - (textW + 7), screenHeight >> 1);
            restoreState();
        }
    }

    private static void drawScreen(String text) {
        int level;
        if (consumePending()) fillWithColor(0x000000);

        setViewport(8, 8, screenWidth2 - 16, screenHeight - 16);
        drawTextAligned(screenGraphics, 0, 0, screenWidth2, screenHeight, text, 1, 1, 3);

        int remaining = getRemaining();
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
        drawGauge(screenGraphics, level);

        restoreState();
    }

    private static void drawGauge(Graphics graphics, int current) {
        // Above 1022 the gauge is an opaque black fill, and translation is not touched.
        if (current > 1022) {
            graphics.setColor(0x000000);
            fillRectSafe(graphics, 0, 0, screenWidth2, screenHeight);
            return;
        }
        if (current > 0) {
            // Black whose alpha grows with current
            int color = (current >> 2) << 24;
            int w = screenWidth2;
            int h = screenHeight;
            int translateX = graphics.getTranslateX();
            int translateY = graphics.getTranslateY();
            // Translation is cleared so the DirectGraphics triangles and the clip test work in
            // absolute pixels. It is put back at the end.
            graphics.translate(-translateX, -translateY);
            int pixI = translateX + 0;
            int pixJ = translateY + 0;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();
            int clipRight = clipX + clipW;
            int clipBottom = clipY + clipH;
            int x1c = pixI, y1c = pixJ;
            int x2c = pixI + w, y2c = pixJ + h;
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

    private static void drawBar(Graphics graphics, int min, int i) {
        // min and i are percentages of the 164-pixel bar: min 20 and i 70 give x 32 and w 82.
        int w = 164 * (i - min) / 100;
        int x = min * 164 / 100;
        int cur = counters[1];
        int wHealthCur;

        if ((wHealthCur = counters[0]) == 0) {
            cur = 1;
            wHealthCur = 1;
        }

        // Fill ratio in 1/1024 units. A zero maximum in counters[0] is treated as 1/1, a full bar.
        int i2 = (cur << 10) / wHealthCur;
        beginSection(1971020632424461L, 0, 0);
        fillWithColor(0x000000);

        // Draw the part before the start
        drawPanel2(graphics, 0, 0, x, screenHeight);

        int wH = (w * i2) >> 10;

        // Cap it at the remaining share
        int playerRem = (getRemaining() * w) / 1000;
        if (wH > playerRem) wH = playerRem;

        drawPanel2(graphics, x, 0, wH, screenHeight);

        graphics.setColor(0x000000);
        drawRectOutline(graphics, 0, 0, x + wH - 1, screenHeight - 1);
        if (currentScreen != 35) {
            // Converts fill pixels back to a percentage in 10-bit fixed point. With wH 82: (82 <<
            // 10) / 164 = 512, times 100 then >> 10 gives 50, which is added to min.
            setBuffer(String.valueOf(min + (((wH << 10) / 164 * 100) >> 10)));
            textBuffer.append("%");
            drawCenteredText(1, textBuffer.toString(), 3);
        }
        restoreState();
    }

    private static void drawPanel2(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0xAA4B9A);
        fillRectSafe(graphics, x, 0, width, height);
        graphics.setColor(0x781B68);
        // The darker band is the lower third of the height, at most 99 pixels.
        int bandH = clamp(height / 3, 0, 99);
        fillRectSafe(graphics, x, screenHeight - bandH, width, bandH);
    }

    private static void adjustPage() {
        int keys;
        int deltas;
        if ((deltas = directionY(keys = getKeyFlags(false))) != 0) {
            listScroll += deltas;
            elapsedMillis = 0;
            // Clearing key states makes one press move one page.
            clearKeyStates();
        }
        // Keeps the page index within 0..pageCount-1.
        listScroll = clamp(listScroll, 0, pageCount - 1);
    }

    private static void drawHeader(String s) {
        Graphics graphics = screenGraphics;

        beginSection(47256174614L, 0, 0);
        fillWithColor(0x000000);
        int color = highlightColor;

        String title = getString(pageTitles[listScroll]);
        drawString(0, title, screenWidth2 >> 1, screenHeight >> 1, 3);
        int textW = textWidth(0, title) >> 1;

        // Arrows sit 13 pixels beyond each end of the centred title.
        drawSprite(graphics, 30, (screenWidth2 >> 1) - textW - 13, screenHeight >> 1, color);
        drawSprite(graphics, 30, (screenWidth2 >> 1) + textW + 13, screenHeight >> 1, color);

        restoreState();
        if (s != null) drawPopup(s);
    }

    private static void drawFooter(String s) {
        Graphics graphics = screenGraphics;

        beginSection(47256174614L, 0, 0);
        fillWithColor(0x000000);
        int color = highlightColor;

        String title = getString(pageTitles[listScroll]);
        drawString(0, title, screenWidth2 >> 1, screenHeight >> 1, 3);
        int textW = textWidth(0, title) >> 1;

        drawSprite(graphics, 28, (screenWidth2 >> 1) - textW - 13, screenHeight >> 1, color);
        drawSprite(graphics, 28, (screenWidth2 >> 1) + textW + 13, screenHeight >> 1, color);

        restoreState();
        if (s != null) drawPopup(s);
    }

    private static void drawMenu(String s, boolean noLabel) {

        if (consumePending()) {
            updateMode();
            if (currentScreen == 51) {
                Graphics graphics = screenGraphics;

                int deltaX2 = backgroundState;
                int numSlots = sumRowWidths(cursorCol);
                deltaX2 += numSlots;

                int x = screenWidth2 >> 1;
                int y = 65;

                int tiltY = animFrame2 * 6;
                int variance = 512;
                tiltY = tiltY % variance;

                int radX = clamp(screenHeight >> 5, 4, 16);
                boolean primarySelection = false;
                boolean disableFloat = false;

                drawSlots(graphics, deltaX2, x, y, tiltY, radX, disableFloat, primarySelection);

                y = 89;
                drawStatus(graphics, deltaX2, screenWidth2 >> 1, y);
            }
        }

        // Kept in step here so drawOptions does not see the current slot as a change.
        if (lastMenuState != readCurrentSlot()) {
            lastMenuState = readCurrentSlot();
        }

        if (noLabel) {
            beginSection(47256174614L, 0, 0);
            fillWithColor(0x000000);
            restoreState();

            drawPopup(s);
            return;
        }

        beginSection(47256174614L, 0, 0);
        fillWithColor(0x000000);

        int limit = getSlotLimit();
        int selected = readCurrentSlot();

        int centerX = screenWidth2 >> 1;

        // Scroll the row so that the selected item ends up centred
        int offset_xorig = 0;
        for (int i = 0; i < selected; i++) {
            int itemW = measureText(i, null) + rowGap;
            offset_xorig += itemW;
        }
        int targetOffset = offset_xorig + (measureText(selected, null) >> 1);
        targetOffset <<= 10;
        // Fixed point with 10 fraction bits. Each frame closes a quarter of the gap: a 100-pixel
        // target from 0 gives 25, then 43.
        smoothedOffset += (targetOffset - smoothedOffset) >> 2;
        int currentOffset = smoothedOffset >> 10;
        int startX = centerX - currentOffset;

        for (int i = 0; i < limit; i++) {
            String itemText = getSlotText(i);
            if (itemText.equals(getString(73))) itemText = freeLinkName;

            // Items off screen are skipped but still advance startX, so later items keep their
            // place.
            int itemW = measureText(i, itemText);
            // Viewport clip check
            if (startX + itemW > 0 && startX < screenWidth2) {
                boolean isSelected = readCurrentSlot() == i;
                // The viewport is widened by half a gap on each side so wrapped text is not
                // clipped at the item edges.
                setViewport(startX - (rowGap >> 1), 0, itemW + rowGap, screenHeight);

                if (itemText.equals(getString(72))) itemText = gameLinkName;
                drawWrappedBlock(screenGraphics, rowGap >> 1, 0, screenWidth2, screenHeight, itemText, 0, isSelected ? 0 : 1, 6, true);

                restoreState();
            }
            startX += itemW + rowGap;
        }
        restoreState();

        if (s != null) drawPopup(s);
    }

    private static void drawOptions(String s) {
        boolean redrawDesc = false;
        if (lastMenuState != readCurrentSlot()) {
            // A slot change forces the description to be redrawn even when nothing is pending.
            redrawDesc = true;
            lastMenuState = readCurrentSlot();
        }

        if (redrawDesc || consumePending()) {
            if (redrawDesc || consumePending()) {
                updateMode();

                boolean shouldDrawDesc = s != null;
                if (shouldDrawDesc) {
                    beginSection(47256174614L, 0, 0);
                    fillWithColor(0x000000);
                    drawWrappedBlock(screenGraphics, 0, 0, screenWidth2, screenHeight, s, 0, 0, 3, true);
                    restoreState();
                }
            }

            drawList(readCurrentSlot(), getSlotLimit(), null, null, false);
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
     * doMode 0 updates the menu, 5 renders a frame, and every other value draws a frame.
     */
    private static void updateMode() {
        if (doMode == 0) {
            updateMenu();
            return;
        }
        if (doMode == 5) {
            renderFrame();
            return;
        }
        drawFrame();
    }

}
