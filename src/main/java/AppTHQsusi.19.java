import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {

    private static int frameTick;
    protected static Graphics screenGraphics;
    protected static int screenWidth2;
    protected static int screenHeight;
    private static int coins;
    private static int frameCounter;
    private static TrackDescriptor[] sprites = new TrackDescriptor[27];
    private static int[] dirOffsets = { 0, 3, 0 };
    private static boolean[] channelActive = new boolean[3];
    private static String[] labels = new String[514];
    private static int currentIndex;
    private static int jCounter;
    private static int keyState2;
    private static int levelIndex;
    private static char[] charBuffer;
    private static int pageIndex;
    private static int cameraY;
    private static byte[] dataBytes;
    private static int scale;
    private static int maxLineWidth;
    private static final ElapsedTimer clock;
    private static int currentScreen;
    private static int menuTop;
    private static boolean compactFlag;
    private static byte[] cellTypes;
    static int[] cellScores;
    static int[] cellTimers;
    private static int[] blinkTimers;
    private static boolean[] cellRevealed;
    static StringBuffer textBuffer;

    private static boolean lostFlag;

    private static boolean dirtyFlag4;

    private static int animStep2;
    private static int bonusIndexY;
    private static int avValue;
    private static int axValue;
    private static int ayValue;

    private static int challengeIndex;

    private static int retryCount;
    private static int resetMatrix;
    private static int pendingEvent;
    private static int menuOffset;
    private static int counterE;

    private static int baseWidth;
    private static int baseHeight;
    private static int phaseTen;
    private static int lastGain;
    private static int dirX;
    private static int dirY;
    private static int cursorX;
    private static int cursorY;

    private static boolean hasMoves;

    private static boolean autoPlay;
    private static int[][] itemPositions;

    private static boolean showBonusGain;

    private static boolean titleDrawn;

    private static Image backgroundImage4;
    private static int bonusLevel;
    private static int messageDeadline;
    private static int bonusStartTime;
    private static int centerX3;
    private static int centerY;
    private static int cameraYaw;
    private static int cameraYawDisplay;
    private static int cameraPitchTarget;
    private static int cameraPitch;
    private static int[] vertX;
    private static int[] vertY;
    private static int[] vertZ;
    private static int[] quadX;
    private static int[] quadY;
    private static int cellStepX;
    private static int cellHeight;
    private static int gridOriginX;
    private static int gridOriginY;
    private static int gridColor;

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

    private static int drawX;
    private static int drawY;

    private static void drawTitleScreen() {
        Graphics g = screenGraphics;
        paintBackground(g, 0, 1056047, 2847115, true);
        Backdrop.drawSunGlare(1056047, 2847115, 1024, -3, true);
        int imageY = screenHeight - 26 - 43;
        saveClip(g);
        // Only the first sprite is clipped above the 26-pixel bottom strip; the second is drawn at
        // the same anchor without a clip.
        clipRect(g, 0, 0, 176, screenHeight - 26);
        drawSprite(g, 58, screenWidth2 >> 1, imageY);
        restoreClip(g);
        drawSprite(g, 59, screenWidth2 >> 1, imageY);
        titleDrawn = true;
        drawCounter();
        if (lostFlag && currentScreen == 1) drawString(1, getString(513), screenWidth2 >> 1, 5, 3);
        drawResults(screenGraphics, -1);
    }

    private static void drawTitleIfReady() {
        if (consumePending()) drawTitleScreen();
    }

    private static void showMessage(String titleKey, String promptKey, boolean persistent) {
        if (consumePending()) {
            updateMode();
            drawMessage(titleKey, true, false);
        }
    }

    private static void showTextWithDetail(String promptKey, String detailKey) {
        if (consumePending()) {
            updateMode();
            drawMessage(promptKey, true, true);
            if (detailKey != null) drawPopup(detailKey);
        }
    }

    private static void showBanner(String titleKey) {
        if (consumePending()) {
            updateMode();
            drawMessage(titleKey, true, true);
        }
    }

    private static void drawDialog(String title) {
        if (isActive()) updateMode();
        Graphics g = screenGraphics;
        if (isActive()) {
            if (title != null) {
                // The panel is 4/3 of a font height tall and ends at y 157. A 12-pixel font gives
                // y 141 and height 16.
                int panelY = 157 - (fontHeight(1) << 2) / 3;
                int panelW = textWidth(1, (Object) title);
                int panelH = 157 - panelY;
                int currentColor = 0;
                g.setColor(currentColor);
                fillRectSafe(g, 0, panelY, panelW + 4, panelH);
                drawString(1, title, (panelW >> 1) + 2, panelY + (panelH >> 1), 3);
            }
            // Each beginBlock must be paired with restoreState before the next block starts.
            beginBlock(674321399844L, 0, 0);
            {
                fillWithColor(0);
            }
            restoreState();
        }
        beginBlock(4785766103842844L, 0, 0);
        getActiveHandle().paint(screenGraphics);
        restoreState();
    }

    private static void drawPanel(Graphics g, String title) {
        beginBlock(47256174614L, 0, 0);
        {
            fillWithColor(0);
            drawTextBlock(g, 0, 0, screenWidth2, screenHeight, title, 0, 0, 3, true);
        }
        restoreState();
        beginBlock(3659337915695249L, 0, 0);
        {
            int frameColor = 0;
            g.setColor(frameColor);
            drawFrame(g, 1, 1, screenWidth2 - 2, screenHeight - 2);
        }
        restoreState();
    }

    private static void drawScoreScreen(boolean activate) {
        Graphics g = screenGraphics;
        if (activate) {
            if (consumePending()) {
                updateMode();
                drawResults(g, -1);
            }
            // Advance the reveal step every 300 ms
            if (clock.getElapsed() > messageDeadline) {
                messageDeadline = clock.getElapsed() + 300;
                bonusLevel++;
            }
            drawPanel(g, getString(247));
            beginBlock(6755605607743612L, 0, 0);
            {
                // Steps: 1 shows the base score, 2 adds the percentage, 2 to 5 count the total up,
                // 6 on add the bonus line, and 10 on add the hint.
                if (bonusLevel > 0) {
                    int progress0 = 0;
                    if (bonusLevel >= 2) {
                        if (bonusLevel < 5) {
                            if (bonusLevel == 2) bonusStartTime = clock.getElapsed();
                            // The shift binds after the subtraction, so this is (elapsed since
                            // start) * 1024 / 600. At 300 ms it gives 512, and from 600 ms on it
                            // stays at 1024. While the reveal step is 2, the start time is reset
                            // every frame, so the count really begins with step 3. Steps 3 and 4
                            // last 600 ms together and reach 1024 just as step 5 forces it.
                            progress0 = clamp((clock.getElapsed() - bonusStartTime << 10) / 600, 0, 1024);
                        } else {
                            progress0 = 1024;
                        }
                    }
                    drawScoreLine(g, progress0, 0, false);
                }
                if (bonusLevel > 5) {
                    if (showBonusGain) {
                        int progress1 = 0;
                        if (bonusLevel >= 7) {
                            // Reset every frame while the step is 7, so the count-up runs across
                            // steps 8 and 9 (600 ms) and is then held at 1024 by the clamp.
                            if (bonusLevel == 7) bonusStartTime = clock.getElapsed();
                            progress1 = clamp((clock.getElapsed() - bonusStartTime << 10) / 600, 0, 1024);
                        }
                        int counted = progress1;
                        setBuffer(String.valueOf(baseWidth));
                        if (bonusLevel > 6) {
                            textBuffer.append(" +");
                            textBuffer.append(String.valueOf(bonusIndexY * 10));
                            textBuffer.append("% = ");
                            // Counts the bonus total up from 0 to phaseTen as the 0..1024 progress
                            // advances.
                            textBuffer.append(String.valueOf((phaseTen * counted) >> 10));
                        }
                        String gainStr = textBuffer.toString();
                        int textW = textWidth(1, (Object) gainStr);
                        int iconX = (screenWidth2 >> 1) - (textW >> 1) - 7;
                        drawSpriteAnchored(g, 13, iconX, 38, 5);
                        drawString(1, gainStr, iconX + 14, 38, 6);
                    } else {
                        // Without a bonus gain line, steps 6 to 8 are skipped so the hint text
                        // follows straight on.
                        if (bonusLevel < 9) bonusLevel = 9;
                    }
                }
                if (bonusLevel > 9) {
                    int descHeight = fontHeight(1) * (showBonusGain ? 2 : 1);
                    int y2 = 32 + descHeight;
                    if (hasMoves) drawTextBlock(g, 0, y2, screenWidth2, screenHeight, getString(249), 3, 3, 17, true);
                }
            }
            restoreState();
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
            setBuffer(String.valueOf(baseHeight));
            if (bonusLevel > 1) {
                textBuffer.append(" +");
                textBuffer.append(String.valueOf(animStep2 * 10));
                textBuffer.append("% = ");
                textBuffer.append(String.valueOf((lastGain * progress) >> 10));
            }
        }
        String gainStr = textBuffer.toString();
        int textW = textWidth(1, (Object) gainStr);
        int iconX = (screenWidth2 >> 1) - (textW >> 1) - 7;
        drawSpriteAnchored(g, 13, iconX, lineY, 6);
        drawString(1, gainStr, iconX + 14, lineY, 6);
    }

    private static void showMenuPage(String promptKey) {
        if (consumePending()) drawTitleScreen();
        showDialog(promptKey, getString(71));
        if (!MainCanvas.isSmallScreen()) menuTop = 80;
    }

    private static void resetMenu() {
        if (!MainCanvas.isSmallScreen()) menuTop = 80;
        if (consumePending()) fillWithColor(0);
        showDialog(null, null);
        drawResults(screenGraphics, -1);
    }

    private static void showPanel(String title, boolean drawFooter) {
        showPanelAt(title, drawFooter, 0, 100);
    }

    private static void showPanelAt(String title, boolean drawFooter, int x, int y) {
        if (consumePending()) fillWithColor(0);
        if (drawFooter) drawButtons(screenGraphics, x, y);
    }

    private static void showPanel2(String title, boolean drawBorder) {
        if (drawBorder) drawButtons(screenGraphics, 0, 100);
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
        int co;
        int s;
        if (!autoPlay) {
            // cursorX and cursorY run 0..6 and map to -512..512; cursor 3 gives 0. The targets
            // then span about ±10 and ±15.
            int tu = -512 + (cursorX << 10) / 6;
            int tv = -512 + (cursorY << 10) / 6;
            co = tv * 10 >> 9;
            s = tv * 15 * tu >> 9 >> 9;
        } else {
            co = 5;
            // In auto play the second target grows by 12 on every call, so the view keeps turning.
            s = cameraPitchTarget + 12;
        }
        cameraPitch = co;
        cameraPitchTarget = s;
        int diffPitch = cameraYawDisplay - cameraPitch;
        int diffSway = AppTHQsusi.cameraYaw - cameraPitchTarget;
        // Ease the displayed angles halfway towards their targets, at most 32 per step
        if (abs(diffPitch) > 1) {
            int sign = signum(diffPitch);
            int step = clamp(abs(diffPitch) >> 1, 1, 32);
            cameraYawDisplay -= sign * step;
        } else cameraYawDisplay = cameraPitch;
        if (abs(diffSway) > 1) {
            int sign = signum(diffSway);
            int step = clamp(abs(diffSway) >> 1, 1, 32);
            AppTHQsusi.cameraYaw -= sign * step;
        } else AppTHQsusi.cameraYaw = cameraPitchTarget;
        initMatrix();
        int angle = -25 - cameraYawDisplay;
        // The matrix was just reset, so the saved copy is the identity.
        int m00 = matrix00, m01 = matrix01, m02 = matrix02;
        int m10 = matrix10, m11 = matrix11, m12 = matrix12;
        int m20 = matrix20, m21 = matrix21, m22 = matrix22;
        int shs = sinScale(angle, 1024);
        int chc = cosScale(angle, 1024);
        initMatrix();
        // Tilt about the x axis, offset by a fixed -25.
        matrix11 = chc; matrix12 = shs;
        matrix21 = -shs; matrix22 = chc;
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
        shs = sinScale(angle, 1024);
        chc = cosScale(angle, 1024);
        initMatrix();
        // Turn about the z axis, multiplied onto the tilt matrix, so the tilt is applied first.
        matrix00 = chc; matrix01 = shs;
        matrix10 = -shs; matrix11 = chc;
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
        int newNumber = clamp(1, 1, 99) * -1;
        // Projected coordinates are drawn at a quarter scale around (centerX3, centerY). The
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
            drawQuadFace(g, centerX3 + sx0, centerY + sy0 + newNumber, centerX3 + sx1, centerY + sy1 + newNumber, centerX3 + sx2, centerY + sy2 + newNumber, centerX3 + sx3, centerY + sy3 + newNumber);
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
        drawX = centerX3 + (quadX[idx] >> 2);
        drawY = centerY + (quadY[idx] >> 2);
    }

    private static void initCells() {
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                int structure = readTableByte(j, i);
                // A table value of -1 means no cell at this grid position. updateCell still runs
                // for every position.
                if (structure != -1) {
                    cellTypes[structure] = 2;
                    cellScores[structure] = 0;
                    cellTimers[structure] = 0;
                    // The starting blink time is offset by a random amount for each cell, so cells
                    // do not blink together.
                    blinkTimers[structure] = -16384 - randomInt(32768);
                    if (compactFlag) cellRevealed[structure] = true;
                }
                updateCell(j, i);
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
            // gridColor is used here as the z coordinate of the start point.
            transformPoint(gridOriginX + tx * cellStepX + (cellStepX >> 1), gridOriginY + ty * cellHeight + (cellHeight >> 1), gridColor);
            projectPoint();
            sx0 = centerX3 + (cornerX >> 2);
            sy0 = centerY + (cornerY >> 2);
        }
        loadVertexPoint(cellX, cellY);
        // For a hit test the ray starts and ends on the cell vertex itself.
        if (hitTest) {
            sx0 = drawX;
            sy0 = drawY;
        }
        // Screen points are passed to castRay as 20.12 fixed point.
        return castRay((byte) 1, sx0 << 12, sy0 << 12, drawX << 12, drawY << 12, searchMode, 0, (byte) 1);
    }

    private static void drawGradientBar(Graphics g, int c0, int c1, int x, int yStart, int width, int length, int steps) {
        // There are nbars + 1 bands, each one pixel taller than the spacing so no gaps show. The
        // blend factor (i << 8) / nbars runs 0..256. For example, length 60 with steps 20 gives 3
        // bars, so 4 bands at offsets 0, 15, 30 and 45, each 21 high, blended 0, 85, 170 and 256.
        int nbars = max(1, length / steps);
        int barH = length / nbars + 1;
        // Bands always span the full 176-pixel width
        for (int i = 0; i <= nbars; i++) {
            int y = yStart + length * i / (nbars + 1);
            g.setColor(blendColor(c0, c1, (i << 8) / (nbars - i + i)));
            fillRectSafe(g, 0, y, 176, barH);
        }
    }

}
