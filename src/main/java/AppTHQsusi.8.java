import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet whose screen state lives in static fields. paintFrame draws one frame per call and holds
 * paintLock for the whole call.
 */
public class AppTHQsusi extends MIDlet implements Runnable {
    private static Object paintLock = new Object();
    private static byte[] testData;
    /**
     * Time at which the test overlay was triggered. A value of 0 means it is off.
     */
    private static int testShownAt;
    protected static Graphics currentGraphics;
    protected static int screenWidth;
    protected static int screenHeight;
    private static int originX;
    private static int originY;
    private static int[] clipStack = new int[72];
    private static int clipStackSize;
    private static ResourceSlot[] resourceSlots = new ResourceSlot[27];
    /**
     * Index 1 is the volume, from 0 to 4, painted as a four-step bar and starting at 3.
     */
    private static int[] optionValues = {0, 3, 0};
    /**
     * Index 0 is the bar total and index 1 the part done, as set by the timed loading screens.
     */
    private static int[] loadProgress;
    private static int pendingScreen;
    private static int previousScreen;
    private static int screenStartTime;
    private static boolean paused;
    private static boolean vibrationOn;
    private static boolean interrupted;
    private static byte[] resourceData;
    private static byte[][] dataBlocks;
    private static short[][] shortTables;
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
    private static byte[] keyDown;
    private static byte[] keyPressed;
    private static byte[] keyReleased;
    private static int musicTrack;
    private static int lastKeyCode;
    private static int repeatCount;
    private static int menuItemCount;
    private static int menuSelection;
    private static int scrollPosition;
    private static int highlightIndex;
    private static int transactionType;
    private static int firstChoice;
    private static int secondChoice;
    private static Image[] splashImages;
    private static int splashIndex;
    private static int splashStartTime;
    private static volatile boolean threadActive;
    private static final GameTimer timer;
    private static int currentScreen;
    private static int layoutOffset;
    /**
     * Once lastPaintTime reaches this value, the screen changes to 65.
     */
    private static int screenTimeout;
    private static int lastPaintTime;
    private static boolean forceRedraw;
    private static boolean fullRedrawRequested;
    private static boolean fullRedraw;
    private static Popup popup;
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
    private static Graphics bufferGraphics;
    static StringBuffer textBuffer;
    private static byte[][] levelData;
    private static boolean backgroundDirty;
    private static byte[] itemStats;
    private static byte[] categoryLimits;
    private static int backgroundFrame;
    private static int categoryIndex;
    private static int categoryCount;
    private static int titleStringId;
    private static int gameViewMode;
    private static int rewardCount;
    private static int bonusPoints;
    private static int bonusLevel;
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
    private static int gridItemCount;
    private static int selectedItem;
    private static byte[] itemTypes;
    private static int[] gridColumnsX;
    private static int[] gridRowsY;
    /**
     * Elapsed fraction of the screen time in 1/1024 units.
     */
    private static int gameProgress;
    private static String infoTitle;
    private static String secondaryInfoTitle;

    static final void paintFrame(Graphics graphics, int width, int height) {
        synchronized (paintLock) {
            if (!isSuspended()) {
                timer.tick();
                // lastPaintTime still holds the previous frame's time here, because it is updated
                // after this check. The timeout therefore fires on the first frame painted after
                // screenTimeout was reached.
                if (lastPaintTime >= screenTimeout) {
                    changeScreen(65);
                }
                int screenFlags;
                // The low byte of property 0 is applied on every frame. The top byte is applied
                // only once, and not before firstFramePainted has been set at the end of a painted
                // frame.
                applyScreenFlags((screenFlags = screenProperty(0, currentScreen, 0)) & 0xff);
                if (firstFramePainted) {
                    if (!screenFlagsApplied) {
                        screenFlagsApplied = true;
                        applyScreenFlags(screenFlags >>> 24);
                    }
                    if (!trackStarted) {
                        trackStarted = true;
                        int track;
                        // Bits 8 to 15 of property 1 select the music track. A value of 255 means
                        // the screen starts no track.
                        if ((track = screenProperty(0, currentScreen, 1) >> 8 & 0xff) != 255) {
                            playTrack(track);
                        }
                    }
                }
                // The popup is updated before the key edges are cleared below, so it still sees
                // this frame's presses and releases.
                if (popup != null) {
                    popup.paint();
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
            setClip(graphics, 0, 0, width, height);
            lastPaintTime = timer.now();
            // A non-zero low byte of property 1 makes the screen repaint on every frame. Otherwise
            // only forced repaints and suspended frames draw.
            boolean screenRedraw = (screenProperty(0, currentScreen, 1) & 0xff) != 0;
            if (forceRedraw || screenRedraw || isSuspended()) {
                forceRedraw = false;
                // fullRedraw holds the request for this frame only and is cleared again after
                // painting.
                fullRedraw = fullRedrawRequested;
                fullRedrawRequested = false;
                currentGraphics = graphics;
                clipStackSize = 0;
                originX = 0;
                originY = 0;
                // The clip stack starts with the full 176 x 208 screen as its base entry.
                // Viewports pushed during painting stack above it.
                clipStack[clipStackSize++] = 176;
                screenWidth = 176;
                clipStack[clipStackSize++] = 208;
                screenHeight = 208;
                // While suspended, the screen is cleared to black first, and the suspend bar is
                // drawn over it after flushFrame.
                if (isSuspended()) {
                    currentGraphics.setColor(0);
                    fillArea(currentGraphics, 0, 0, 176, 208);
                }
                switch (currentScreen) {
                    case 1:
                        paintListScreen(null, false);
                        break;
                    case 2:
                        paintListScreen(getString(63), false);
                        break;
                    case 3:
                        paintTextScreen(getString(70));
                        break;
                    case 4:
                        paintProgressScreen(getString(11), true);
                        break;
                    case 5:
                        paintProgressScreen(getString(11), true);
                        break;
                    case 6:
                        paintTextScreen(null);
                        break;
                    case 7:
                        loadProgress[0] = 128;
                        // The loading bar counts out of 128 and is clamped at the screen duration,
                        // so 750 ms of 1500 gives 64. screenDuration() must not be zero here.
                        loadProgress[1] = 128 * min(screenElapsed(), screenDuration()) / screenDuration();
                        paintProgressScreen(getString(11), true);
                        break;
                    case 8:
                        paintInfoScreen(infoTitle, null, false);
                        break;
                    case 9:
                        // Progress is in 1/1024 units and is not clamped. For example, 500 ms of
                        // 2000 gives 256, and the value passes 1024 once the duration is over. The
                        // shift overflows once elapsed time goes beyond about 2^21 ms.
                        gameProgress = (screenElapsed() << 10) / screenDuration();
                        if (autoAdvance) {
                            advancePending = true;
                        }
                        paintGameView();
                        break;
                    case 10:
                        paintCurrentMenu();
                        break;
                    case 11:
                        paintCurrentMenu();
                        break;
                    case 12:
                        paintCurrentMenu();
                        break;
                    case 13:
                        {
                            paintCurrentMenu();
                            // This bar shrinks as time runs out, while the bar in case 14 fills as
                            // time passes.
                            int progress = (timeLeft() << 10) / screenDuration();
                            drawProgressBar(currentGraphics, progress);
                            break;
                        }
                    case 14:
                        {
                            paintGameView();
                            int progress = (screenElapsed() << 10) / screenDuration();
                            drawProgressBar(currentGraphics, progress);
                            break;
                        }
                    case 15:
                        paintMessageBox(getString(100));
                        drawSoftKeys(currentGraphics, -1);
                        break;
                    case 16:
                        paintScene(0);
                        paintSceneObjects(null, null);
                        drawSoftKeys(currentGraphics, -1);
                        if (!Popup.isShowing()) {
                            layoutOffset = 80;
                        }
                        break;
                    case 17:
                        if (needsFullRepaint()) {
                            paintCurrentMenu();
                        }
                        paintMenuOverlay();
                        break;
                    case 18:
                        paintCurrentMenu();
                        break;
                    case 19:
                        paintHeaderScreen(currentHeaderText());
                        break;
                    case 20:
                        paintHeaderScreen(currentHeaderText());
                        break;
                    case 21:
                        paintHeaderScreen(currentHeaderText());
                        break;
                    case 22:
                        if (messageStringId != -1) {
                            paintTextScreen(getString(messageStringId));
                            break;
                        }
                        paintTextScreen(null);
                        break;
                    case 23:
                        paintCurrentMenu();
                        break;
                    case 24:
                        paintHeaderScreen(currentHeaderText());
                        break;
                    case 25:
                        paintCurrentMenu();
                        break;
                    case 26:
                        paintBackgroundLayer();
                        break;
                    case 27:
                        if (needsFullRepaint()) {
                            paintCurrentMenu();
                        }
                        paintMenuOverlay();
                        break;
                    case 28:
                        paintCurrentMenu();
                        // The notice is dismissed once, 5.5 s after it was shown. Both -1 and 0
                        // mean no notice is pending.
                        if (noticeStartTime > 0 && timer.now() - noticeStartTime > 5500) {
                            noticeStartTime = -1;
                            dismissNotice();
                        }
                        break;
                    case 29:
                        paintCurrentMenu();
                        break;
                    case 30:
                        paintCurrentMenu();
                        break;
                    case 31:
                        paintHeaderScreen(getString(276));
                        break;
                    case 32:
                        paintOptionsList();
                        break;
                    case 33:
                        paintOptionsList();
                        break;
                    case 34:
                        paintCurrentMenu();
                        break;
                    case 35:
                        paintProgressScreen(getString(11), true);
                        break;
                    case 36:
                        if (needsBackgroundRepaint()) {
                            paintScene(0);
                            paintSceneLayer(null, false, false);
                            drawSoftKeys(currentGraphics, -1);
                        }
                        break;
                    case 37:
                        paintProgressScreen(getString(11), true);
                        break;
                    case 38:
                        paintConfirmScreen(getString(10));
                        break;
                    case 40:
                        {
                            int now = screenElapsed();
                            int frame = splashIndex;
                            // Each splash image stays for at least 3 s. Index 2 is the last, so
                            // three images are used.
                            if (now - splashStartTime > 3000 && frame < 2) {
                                frame++;
                            }
                            // Nothing is drawn when the image is unchanged and no full repaint is
                            // needed, so the last frame stays on screen.
                            if (!needsFullRepaint() && frame == splashIndex) {
                                break;
                            }
                            setClip(currentGraphics, 0, 0, 176, 208);
                            currentGraphics.setColor(16777215);
                            fillArea(currentGraphics, 0, 0, 176, 208);
                            // Anchor 3 (HCENTER | VCENTER) centres the image on the 176 x 208
                            // screen.
                            currentGraphics.drawImage(splashImages[frame], 88, 104, 3);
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
                            paintListScreen(getString(64), true);
                            int volume = optionValues[1];
                            Graphics g = currentGraphics;
                            // Volume runs from 0 to 4 over a 32-pixel bar, 8 pixels per step, so
                            // volume 3 fills 24 pixels.
                            int filledWidth = (volume << 5) / 4;
                            pushViewport(47256174614L, 0, 0);
                            int barX = (screenWidth >> 1) - 16;
                            int barY = (screenHeight >> 1) - 2;
                            g.setColor(7618968);
                            fillArea(g, barX, barY, 32, 5);
                            g.setColor(16777215);
                            fillArea(g, barX, barY, filledWidth, 5);
                            g.setColor(0);
                            // Dividers at 8, 16, 24 and 32 pixels split the bar into four steps,
                            // with the last divider on its right edge.
                            for (int step = 0; step < 4; step++) {
                                drawVerticalLine(g, barX + (step + 1 << 3), barY, barY + 5);
                            }
                            g.setColor(16777215);
                            // The arrows sit 8 pixels outside each end of the bar.
                            int leftArrowX = barX - 8;
                            int leftArrowY = barY + 2;
                            int rightArrowX = barX + 32 + 8;
                            int rightArrowY = barY + 2;
                            drawArrow(g, leftArrowX, leftArrowY, true);
                            drawArrow(g, rightArrowX, rightArrowY, false);
                            popViewport();
                            drawSpriteFrame(g, 45, screenWidth >> 1, screenHeight >> 1, volume);
                            break;
                        }
                    case 44:
                        paintListScreen(getString(69), false);
                        break;
                    case 45:
                        paintProgressRange(getString(11), true, 0, 50);
                        break;
                    case 46:
                        paintProgressRange(getString(11), true, 50, 100);
                        break;
                    case 47:
                        {
                            Graphics g = currentGraphics;
                            setClip(g, 0, 0, 176, 208);
                            g.setColor(16777215);
                            fillArea(g, 0, 0, 176, 208);
                            Font font;
                            int lineHeight = (font = Font.getFont(0, 0, 0)).getHeight() + 2;
                            // One line at the bottom is kept free for the soft key labels.
                            int listHeight = 208 - lineHeight;
                            // Rows shrink below one font line only when the items don't fit, and
                            // the divisor is kept at 1 for an empty menu. With a 16-pixel line,
                            // listHeight is 192, so 20 items get 9-pixel rows.
                            int rowHeight = min(lineHeight, listHeight / (menuItemCount == 0 ? 1 : menuItemCount));
                            g.setFont(font);
                            // The rows are centred vertically within listHeight.
                            int rowY = (listHeight >> 1) - (menuItemCount * rowHeight >> 1);
                            for (int item = 0; item < menuItemCount; item++) {
                                String label = menuItemLabel(item);
                                if (menuSelection == item) {
                                    g.setColor(4473924);
                                    fillArea(g, 0, rowY, 176, rowHeight);
                                    g.setColor(16777215);
                                } else {
                                    g.setColor(4473924);
                                }
                                g.drawString(label, 88, rowY + 1, 17);
                                rowY += rowHeight;
                            }
                            // While suspended, the suspend bar draws its own soft key label, so
                            // these labels are left out.
                            if (!isSuspended()) {
                                g.setColor(4473924);
                                String leftLabel = softKeyLabel(1);
                                String rightLabel = softKeyLabel(2);
                                g.drawString(leftLabel, 2, 206, 36);
                                g.drawString(rightLabel, 174, 206, 40);
                            }
                            break;
                        }
                    case 48:
                        paintListScreen(getString(19), false);
                        break;
                    case 49:
                        paintListScreen(getString(19), false);
                        break;
                    case 50:
                        paintListScreen(getString(77), false);
                        break;
                    case 51:
                        if (highlightIndex != lastHighlightIndex) {
                            lastHighlightIndex = highlightIndex;
                            // The highlight has moved since the last paint, so another repaint is
                            // requested.
                            requestRepaint(true);
                        }
                        paintListScreen(getString(77), false);
                        break;
                    case 52:
                        paintStatsScreen();
                        break;
                    case 53:
                        paintTextScreen(getString(60));
                        break;
                    case 54:
                        paintTextScreen(getString(75));
                        break;
                    case 55:
                        paintStatsScreen();
                        break;
                    case 56:
                        paintTextScreen(getString(68));
                        break;
                    case 57:
                        {
                            boolean secondary;
                            paintListScreen(!(secondary = secondaryMode) ? getString(79) : getString(278), false);
                            if (gridItemCount > 0) {
                                paintItemGrid(selectedItem, gridItemCount, gridColumnsX, gridRowsY, true);
                                break;
                            }
                            Graphics g = currentGraphics;
                            pushViewport(3659337915695249L, 0, 0);
                            g.setColor(0);
                            drawRectOutline(g, 1, 1, screenWidth - 2, screenHeight - 2);
                            popViewport();
                            pushViewport(6755605607743612L, 0, 0);
                            drawWrappedText(g, 0, 0, screenWidth, screenHeight, !secondary ? getString(254) : getString(255), 1, 1, 3, true);
                            popViewport();
                            break;
                        }
                    case 58:
                        {
                            Graphics g = currentGraphics;
                            if (needsBackgroundRepaint()) {
                                paintBackgroundLayer();
                            }
                            boolean secondary;
                            paintPrimaryHeader(!(secondary = secondaryMode) ? getString(79) : getString(278));
                            // Two viewports are nested here, and both are popped at the end in
                            // reverse order.
                            pushViewport(3659337915695249L, 0, 0);
                            g.setColor(0);
                            drawRectOutline(g, 1, 1, screenWidth - 2, screenHeight - 2);
                            pushViewport(6755605607743612L, 0, 0);
                            // selectedItem must be a valid index into itemTypes.
                            byte itemType = itemTypes[selectedItem];
                            // Stats with a value above zero are counted first so that the icon row
                            // can be centred.
                            int statCount = 0;
                            int centerX = screenWidth >> 1;
                            int statY = fontHeight(1) * 5 / 7;
                            for (int stat = 0; stat < 7; stat++) {
                                if (itemStat(itemType, stat) > 0) {
                                    statCount++;
                                }
                            }
                            // Each stat takes 13 pixels, and the row starts at centerX minus half
                            // of count × 27 / 2. With three stats, 81 / 2 = 40 and half of that is
                            // 20, so the row starts 20 pixels left of centre.
                            int statX = centerX - (statCount * 9 * 3 / 2 >> 1);
                            for (int stat = 0; stat < 7; stat++) {
                                int statValue;
                                if ((statValue = itemStat(itemType, stat)) > 0) {
                                    drawSpriteFrame(g, 22, statX, statY - 6, stat);
                                    drawText(1, String.valueOf(statValue), statX + 4, statY + 6, 17);
                                    statX += 13;
                                }
                            }
                            // The description starts four times statY down, below the stat row.
                            int textTop = statY << 2;
                            int textHeight = screenHeight - (statY << 2);
                            drawWrappedText(g, 0, textTop, screenWidth, textHeight, itemDescription(itemType), 1, 1, 17, true);
                            int priceY = textTop + 6 + wrappedTextHeight(screenWidth, textHeight, itemDescription(itemType), 1, 1);
                            // Primary mode shows the buy price and secondary mode the sell price.
                            // The coin icon is drawn to the left of the centred price text.
                            int priceWidth = drawText(1, String.valueOf(!secondary ? itemBuyPrice(itemType) : itemSellPrice(itemType)), (screenWidth >> 1) + 4, priceY, 17);
                            drawSpriteFrame(g, 22, (screenWidth >> 1) - (priceWidth >> 1) - 9, priceY, 5);
                            popViewport();
                            popViewport();
                            break;
                        }
                    case 59:
                        paintTextScreen(null);
                        // transactionType 0 uses the primary header, and any other value uses the
                        // secondary one.
                        if (transactionType == 0) {
                            paintPrimaryHeader(getString(278));
                            break;
                        }
                        paintSecondaryHeader(getString(279));
                        break;
                    case 60:
                        paintTextScreen(null);
                        paintPrimaryHeader(getString(79));
                        break;
                    case 61:
                        paintTextScreen(null);
                        paintPrimaryHeader(getString(79));
                        break;
                    case 62:
                        paintTextScreen(null);
                        paintPrimaryHeader(getString(278));
                        break;
                    case 63:
                        {
                            paintListScreen(getString(80), false);
                            Graphics g = currentGraphics;
                            pushViewport(3659337915695249L, 0, 0);
                            g.setColor(0);
                            drawRectOutline(g, 1, 1, screenWidth - 2, screenHeight - 2);
                            popViewport();
                            pushViewport(6755605607743612L, 0, 0);
                            drawWrappedText(g, 0, 0, screenWidth, screenHeight, transactionType == 0 ? getString(258) : getString(259), 1, 1, 3, true);
                            popViewport();
                            break;
                        }
                    case 64:
                        paintGameView();
                        break;
                    case 65:
                        if (titleStringId != -1) {
                            paintTextScreen(getString(titleStringId));
                            break;
                        }
                        paintTextScreen(null);
                        break;
                    case 66:
                        paintGameView();
                        break;
                    case 67:
                        paintResultScreen(false);
                        break;
                    case 68:
                        if (isResultReady()) {
                            Graphics g = currentGraphics;
                            if (needsBackgroundRepaint()) {
                                paintBackgroundLayer();
                                drawSoftKeys(currentGraphics, -1);
                            }
                            // revealStep advances by at most one step every 300 ms. The steps
                            // drive the reward animation and the continue hint below.
                            if (timer.now() > nextRevealTime) {
                                nextRevealTime = timer.now() + 300;
                                revealStep++;
                            }
                            drawTitleBar(g, getString(248));
                            pushViewport(6755605607743612L, 0, 0);
                            int headerHeight = fontHeight(0) << 1;
                            drawText(1, getString(348 + categoryIndex), screenWidth >> 1, 0, 17);
                            startText(getString(261));
                            // Placeholder 0 gets the current count and placeholder 1 gets the
                            // limit for this category.
                            replacePlaceholder(textBuffer, 0, String.valueOf(categoryCount));
                            replacePlaceholder(textBuffer, 1, String.valueOf(categoryLimits[categoryIndex]));
                            drawText(1, textBuffer.toString(), screenWidth >> 1, fontHeight(0), 17);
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
                                                revealStartTime = timer.now();
                                            }
                                            revealProgress = clamp((timer.now() - revealStartTime << 10) / 600, 0, 1024);
                                        } else {
                                            revealProgress = 1024;
                                        }
                                    } else {
                                        revealProgress = 0;
                                    }
                                    drawRewardAnimation(g, revealProgress, headerHeight, true);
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
                                    drawWrappedText(g, 0, hintY, screenWidth, screenHeight, getString(249), 3, 3, 17, true);
                                }
                            }
                            popViewport();
                            break;
                        }
                        paintResultScreen(true);
                        break;
                    case 69:
                        paintTextScreen(getString(506));
                        break;
                    case 70:
                        paintTextScreen(getString(262));
                        break;
                    case 71:
                        paintTextScreen(null);
                        break;
                    case 72:
                        paintListScreen(getString(67), false);
                        break;
                    case 73:
                        if (firstChoice != shownFirstChoice) {
                            startText("");
                            textBuffer.append(getString(firstChoice + 104));
                            firstChoiceText = textBuffer.toString();
                        }
                        paintDetailScreen(firstChoiceText, getString(67));
                        break;
                    case 74:
                        paintConfirmScreen(getString(67));
                        break;
                    case 75:
                        if (secondChoice != shownSecondChoice) {
                            startText("");
                            textBuffer.append(getString(secondChoice + 104));
                            secondChoiceText = textBuffer.toString();
                        }
                        paintDetailScreen(secondChoiceText, getString(67));
                        break;
                    case 76:
                        paintDetailScreen(getString(104), getString(67));
                        break;
                    case 77:
                        paintListScreen(getString(71), false);
                        break;
                    case 78:
                        paintHelpScreen(getString(84));
                        break;
                    case 79:
                        paintHelpScreen(getString(85));
                        break;
                    case 80:
                        paintTextScreen(null);
                        break;
                    case 81:
                        paintTextScreen(null);
                        break;
                    case 82:
                        paintTextScreen(null);
                        break;
                    case 83:
                        paintTextScreen(null);
                        break;
                    case 85:
                        paintInfoScreen(getString(62), null, false);
                        break;
                    case 86:
                        paintMessageBox(getString(99));
                        drawSoftKeys(currentGraphics, -1);
                        break;
                    case 87:
                        paintTextScreen(null);
                        break;
                    case 88:
                        paintTextScreen(null);
                        break;
                    case 89:
                        paintTextScreen(getString(81));
                        break;
                    case 90:
                        paintTextScreen(null);
                        break;
                    case 91:
                        loadProgress[0] = 128;
                        loadProgress[1] = 128 * min(screenElapsed(), screenDuration()) / screenDuration();
                        paintProgressScreen(getString(11), true);
                        break;
                    case 92:
                        paintInfoScreen(secondaryInfoTitle, null, false);
                        break;
                    case 93:
                        {
                            boolean secondary;
                            paintListScreen(!(secondary = secondaryMode) ? getString(78) : getString(279), false);
                            if (gridItemCount > 0) {
                                paintItemGrid(selectedItem, gridItemCount, gridColumnsX, gridRowsY, true);
                                break;
                            }
                            Graphics g = currentGraphics;
                            pushViewport(3659337915695249L, 0, 0);
                            g.setColor(0);
                            drawRectOutline(g, 1, 1, screenWidth - 2, screenHeight - 2);
                            popViewport();
                            pushViewport(6755605607743612L, 0, 0);
                            drawWrappedText(g, 0, 0, screenWidth, screenHeight, !secondary ? getString(256) : getString(257), 1, 1, 3, true);
                            popViewport();
                            break;
                        }
                    case 94:
                        if (needsBackgroundRepaint()) {
                            paintBackgroundLayer();
                        }
                        paintSecondaryHeader(!secondaryMode ? getString(78) : getString(279));
                        paintSceneLayer(null, true, false);
                        break;
                    case 95:
                        paintBackgroundLayer();
                        break;
                    case 96:
                        paintTextScreen(null);
                        paintSecondaryHeader(getString(279));
                        break;
                    case 97:
                        paintScene(0);
                        drawSoftKeys(currentGraphics, -1);
                        break;
                    case 98:
                        paintProgressScreen(getString(11), true);
                        break;
                    case 99:
                        pushViewport(11534544L, 0, 0);
                        paintScene(0);
                        popViewport();
                        drawSoftKeys(currentGraphics, -1);
                        break;
                    case 100:
                        paintProgressScreen(getString(11), true);
                        break;
                    case 101:
                        paintProgressScreen(getString(11), false);
                        break;
                    case 102:
                        paintProgressScreen(getString(11), true);
                        break;
                    case 103:
                        {
                            // The background is cleared only while suspended or when requested
                            // once, and that flag is reset right after.
                            if (isSuspended() || clearLoadingBackground) {
                                Graphics background = currentGraphics;
                                // The background is white only for loading style 2 when not dark,
                                // and black otherwise.
                                if (!darkLoading && loadingStyle == 2) {
                                    background.setColor(16777215);
                                    fillArea(background, 0, 0, 176, 208);
                                } else {
                                    background.setColor(0);
                                    fillArea(background, 0, 0, 176, 208);
                                }
                            }
                            clearLoadingBackground = false;
                            Graphics g = currentGraphics;
                            getString(11);
                            drawLoadingIndicator(g, 0, 100);
                            break;
                        }
                    case 104:
                        paintProgressScreen(getString(11), false);
                        break;
                    case 105:
                        paintProgressScreen(getString(11), true);
                        break;
                    case 106:
                        paintProgressScreen(getString(11), true);
                        break;
                    case 107:
                        paintProgressScreen(getString(11), true);
                        break;
                    case 108:
                        paintProgressScreen(getString(11), true);
                        break;
                    case 109:
                        paintProgressScreen(getString(11), true);
                        break;
                    case 110:
                        paintProgressScreen(getString(11), true);
                        break;
                    case 111:
                        paintProgressScreen(getString(11), true);
                        break;
                    case 112:
                        paintProgressScreen(getString(11), true);
                        break;
                    case 113:
                        {
                            if (needsBackgroundRepaint()) {
                                paintBackgroundLayer();
                            }
                            Graphics g = currentGraphics;
                            getString(11);
                            drawLoadingIndicator(g, 0, 100);
                            break;
                        }
                    case 114:
                        {
                            if (needsBackgroundRepaint()) {
                                paintBackgroundLayer();
                            }
                            Graphics g = currentGraphics;
                            getString(11);
                            drawLoadingIndicator(g, 0, 100);
                            break;
                        }
                    case 115:
                        {
                            if (needsBackgroundRepaint()) {
                                paintCurrentMenu();
                            }
                            Graphics g = currentGraphics;
                            getString(11);
                            drawLoadingIndicator(g, 0, 100);
                            break;
                        }
                    case 116:
                        paintWaitScreen(getString(11), false);
                        break;
                    case 117:
                        paintWaitScreen(getString(11), true);
                        break;
                    default:
                        break;
                }
                // Debug overlay, shown for a short time after it was triggered
                if (testShownAt > 0) {
                    // The overlay stays for 2500 ms after testShownAt and keeps requesting
                    // repaints so it is drawn on every frame until then. After that it is switched
                    // off.
                    if (testShownAt >= timer.now() - 2500) {
                        currentGraphics.setColor(16777215);
                        currentGraphics.fillRect(0, 0, 176, 208);
                        currentGraphics.setColor(0);
                        currentGraphics.drawString(new StringBuffer().append("TST ").append(testData != null).toString(), 88,
                                104, 17);
                        requestRepaint(true);
                    } else {
                        testShownAt = 0;
                    }
                }
                // currentGraphics is set only while a frame's screen content is being painted.
                currentGraphics = null;
                fullRedraw = false;
                // From the next frame on, the one-time screen flags and the music track above are
                // allowed to start.
                firstFramePainted = true;
            }
            // Everything below draws straight onto graphics after flushFrame, on top of the screen
            // content.
            flushFrame();
            if (isSuspended()) {
                // The suspend bar is 69 pixels high along the bottom edge, with its label 6 pixels
                // below its top.
                int barHeight = max(44, 69);
                graphics.setFont(Font.getFont(0, 0, 0));
                graphics.setColor(0);
                fillArea(graphics, 0, 208 - barHeight, 176, barHeight);
                graphics.setColor(13421772);
                drawLineBetween(graphics, 1, 208 - barHeight + 2, 174, 208 - barHeight + 2);
                graphics.drawString(softKeyLabel(0), 88, 208 - barHeight + 6, 17);
                graphics.drawString(softKeyLabel(3), 2, 206, 36);
            }
            // An error message covers the whole area. Each errorScroll step moves the text up by
            // half of 208, which is 104 pixels, inside a box 20 lines high.
            if (errorMessage != null) {
                graphics.setColor(6710886);
                fillArea(graphics, 0, 0, width, height);
                int textHeight = fontHeight(errorFont) * 20;
                drawWrappedTextPlain(graphics, 0, -errorScroll * 208 / 2, width, textHeight, errorMessage, errorFont, errorFont, 6);
            }
            // The system overlay is drawn last, above everything else, including an error message.
            paintSystemOverlay(graphics, width, height);
        }
    }
}
