/*
 * Draws three animated layers of a game screen from the shared static state in AppTHQsusi. It also
 * writes some of that state back for later frames: marker and panel positions, shake and scroll
 * offsets, the effect stage and the random counter. drawStatusPanel places the panel sprites, a
 * line and a marker, plus a result text in state 7. drawSky turns scene time into a 0..1536
 * progress value that drives shake, a horizon offset, two one-shot effects and a fan of rays, or
 * only a scroll once past 1024. drawSparkleRow lays out 14 seeded sparkles, sweeps a highlight
 * across them, then bursts the current one.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneRenderer {
    static final void drawStatusPanel(Graphics g, int canvasWidth, int canvasHeight) {
        final int panelHeight = 30;
        final int panelWidth = 18;

        int snakeX = canvasWidth - panelHeight - panelWidth;
        int snakeY = canvasHeight;

        AppTHQsusi.drawSprite(g, 62, snakeX, snakeY);
        AppTHQsusi.setColor(g, 0x888888);
        int lineX = snakeX - panelWidth;
        int lineTop = snakeY - 38;
        AppTHQsusi.drawVLine(g, lineX, lineTop, lineTop + AppTHQsusi.lineLength);
        // Stores the line's x in shared state.
        AppTHQsusi.panelLineX = lineX;

        int dropScale = 13;
        int stepsPerTurn = 512;

        // States 2 and 3 animate a swinging, dropping marker; every other state parks it under the
        // line's end.
        if (AppTHQsusi.gameState <= 3 && AppTHQsusi.gameState >= 2) {
            // Every eighth frame while dropTime is under 500 a sound plays, its id offset growing
            // with the marker's distance from the right edge. markerX is still the previous
            // frame's value here, because it is only updated below. Example: canvasWidth 176 and
            // markerX 94 add toFixed(82) times effectStep to the base.
            if ((AppTHQsusi.dropTime < 500) && (AppTHQsusi.frameCount & 7) == 0) {
                int soundOffset = AppTHQsusi.toFixed(canvasWidth - AppTHQsusi.markerX) * AppTHQsusi.effectStep;
                AppTHQsusi.playEffect(AppTHQsusi.effectBases[AppTHQsusi.effectIndex] + soundOffset);
            }

            // dropTime times 13, shifted right by 10, is about dropTime divided by 79: dropTime
            // 400 gives 5200 >> 10 = 5 pixels of drop.
            int scaledDrop = AppTHQsusi.dropTime * dropScale;
            int dropOffset = scaledDrop >> 10;
            int markerBaseX = lineX - 16;
            int markerBaseY = AppTHQsusi.groundY - 19 - 4;
            // The phase advances 12 of the 512 steps per turn each frame, so one swing around
            // markerBaseX takes about 43 frames.
            AppTHQsusi.markerX =
                markerBaseX + AppTHQsusi.sin(((AppTHQsusi.frameCount * 12) % stepsPerTurn), 2);
            AppTHQsusi.drawSprite(g, 64, AppTHQsusi.markerX, markerBaseY + dropOffset);
        } else {
            AppTHQsusi.drawSprite(g, 64, lineX, lineTop + AppTHQsusi.lineLength + 6);
            // Keeps markerX current even when parked, because the sound offset above reads it on
            // the next frame.
            AppTHQsusi.markerX = lineX;
        }

        // -1 means no frame is drawn; any other value picks the frame of sprite 63, drawn 51
        // pixels (13 + 38) below the line's end.
        if (AppTHQsusi.spriteFrame != -1) {
            AppTHQsusi.drawSprite(g, 63, lineX, lineTop + AppTHQsusi.lineLength + 13 + 38, AppTHQsusi.spriteFrame);
        }

        if (AppTHQsusi.gameState == 7) {
            String gameOverStr;
            // resultValue picks the headline: a positive value uses string 341, -1 uses 343, -2
            // uses 342, and zero or anything below -2 uses 344.
            if (AppTHQsusi.resultValue > 0) {
                gameOverStr = AppTHQsusi.getString(341);
            } else if (AppTHQsusi.resultValue == -1) {
                gameOverStr = AppTHQsusi.getString(343);
            } else if (AppTHQsusi.resultValue == -2) {
                gameOverStr = AppTHQsusi.getString(342);
            } else {
                gameOverStr = AppTHQsusi.getString(344);
            }

            AppTHQsusi.drawTextLines(g, 0, 0, AppTHQsusi.screenWidth, 97,
                gameOverStr, 3, 3, 3, true);
            // The second line starts at 56 plus half of what measureWrappedLines returns for the
            // same text and box, so a longer headline pushes it lower.
            int followUpLineY =
                56 + (AppTHQsusi.measureWrappedLines(AppTHQsusi.screenWidth, 97, gameOverStr, 3, 3) >> 1);

            if (AppTHQsusi.resultValue > 0) {
                // Only a positive result is written into string 345, replacing its marker 0 with
                // the number. Anchor 17 is Graphics.HCENTER | Graphics.TOP, which centres the text
                // on the screen's middle.
                AppTHQsusi.setBuffer(AppTHQsusi.getString(345));
                AppTHQsusi.substituteMarkers(AppTHQsusi.textBuffer, 0, String.valueOf(AppTHQsusi.resultValue));
                AppTHQsusi.drawStringOn(1, g, AppTHQsusi.textBuffer.toString(),
                    AppTHQsusi.screenWidth >> 1, followUpLineY, 17);
            } else if (AppTHQsusi.messageId != -1) {
                // Without a positive result, a pending message id other than -1 is shown in the
                // same place.
                AppTHQsusi.drawStringOn(1, g, AppTHQsusi.getString(AppTHQsusi.messageId),
                    AppTHQsusi.screenWidth >> 1, followUpLineY, 17);
            }
        }
    }

    static final void drawSky(Graphics g) {
        final int scrollStartProgress = 1024;
        // Maps scene time onto 0..1536 whatever the scene's length: halfway through a scene gives
        // 768. getSceneDuration must not be zero, and sceneTime * 1536 has to fit in an int.
        int sceneProgress = AppTHQsusi.getSceneTime() * 1536 / AppTHQsusi.getSceneDuration();

        // The last third only scrolls: progress 1152 gives toFixed(208) and 1536 gives
        // toFixed(832). Shake offsets and effect stages keep whatever an earlier frame set.
        if (sceneProgress >= scrollStartProgress) {
            AppTHQsusi.scrollY = AppTHQsusi.toFixed(
                208 * (sceneProgress - scrollStartProgress) / 128);
            return;
        }

        final int shakeSeed = 672283;
        // Reseeds the random counter from progress, so the random shake terms below depend on the
        // progress value.
        AppTHQsusi.setRngCounter(shakeSeed + sceneProgress);

        int horizonFadePhaseQ10 = sceneProgress;
        // Amplitude is 2 plus a sine term over the first third of progress, with a phase of
        // progress / 2 running 0..255, and a flat 2 after that.
        int shakeAmplitude = horizonFadePhaseQ10 < 512 ?
                AppTHQsusi.sin(horizonFadePhaseQ10 / 2, 128) + 2 : 2;

        // Shake is rebuilt from zero every frame, so no offset builds up between frames.
        AppTHQsusi.shakeX = 0;
        AppTHQsusi.shakeY = 0;

        int horizonOffsetY = 0;
        // Between 256 and 768 the offset is a sine whose phase climbs from -128 to 0, plus
        // scaleUnit * 8. At 768 it meets scaleUnit * 8, the value held from then on; at or below
        // 256 it is 0.
        if (horizonFadePhaseQ10 > 256 && horizonFadePhaseQ10 < 768) {
            horizonOffsetY = AppTHQsusi.sin((horizonFadePhaseQ10 - 768) >> 2,
                AppTHQsusi.scaleUnit << 3) + (AppTHQsusi.scaleUnit << 3);
        } else if (horizonFadePhaseQ10 <= 256) {
            horizonOffsetY = 0;
        } else {
            horizonOffsetY = AppTHQsusi.scaleUnit << 3;
        }
        // The horizon offset enters shakeY as a negative amount before the random vertical term is
        // added.
        AppTHQsusi.shakeY -= horizonOffsetY;

        int shakeAngle = (AppTHQsusi.frameCount << 5);
        int axisAmplitude = shakeAmplitude;
        // Each axis adds a sine plus a random term and multiplies by 16/256, which divides by 16.
        // With the flat amplitude of 2 the sum stays between -2 and 3, which gives 0 after the
        // division, so late shake only comes from the horizon offset.
        AppTHQsusi.shakeX += ((AppTHQsusi.sin(shakeAngle, axisAmplitude) + AppTHQsusi.nextRandomBelow(axisAmplitude)) << 4) / 256;

        // The vertical axis uses twice the angular speed, a 120-step phase lead and half the
        // amplitude.
        shakeAngle = (AppTHQsusi.frameCount << 6) + 120;
        axisAmplitude = shakeAmplitude >> 1;
        AppTHQsusi.shakeY += ((AppTHQsusi.sin(shakeAngle, axisAmplitude) + AppTHQsusi.nextRandomBelow(axisAmplitude)) << 4) / 256;

        final int rayWindowStart = 800;
        final int rayWindowEnd = 900;

        // A stage of 2 with progress back under 128 means the scene has started over, so the stage
        // is cleared and both one-shot effects can fire again.
        if (sceneProgress < 128 && AppTHQsusi.effectStage > 1) {
            AppTHQsusi.effectStage = 0;
        }

        // Each stage fires a burst and a flash once, at a ground point 88 right of layer 0. Stage
        // 1 fires near the start; the stage field stops it from firing again on every frame.
        if (sceneProgress < 128 && AppTHQsusi.effectStage < 1) {
            AppTHQsusi.startBurst(AppTHQsusi.toFixed(AppTHQsusi.getLayerX(0) + 88),
                AppTHQsusi.toFixed(AppTHQsusi.groundY - 20 - AppTHQsusi.groundOffset));
            AppTHQsusi.startFlash(AppTHQsusi.toFixed(AppTHQsusi.getLayerX(0) + 88),
                AppTHQsusi.toFixed(AppTHQsusi.groundY - 20 - AppTHQsusi.groundOffset));
            AppTHQsusi.effectStage = 1;
        } else if ((sceneProgress > 350) & (AppTHQsusi.effectStage < 2)) {
            // Stage 2 fires once progress passes 350.
            AppTHQsusi.startBurst(AppTHQsusi.toFixed(AppTHQsusi.getLayerX(0) + 88),
                AppTHQsusi.toFixed(AppTHQsusi.groundY - 20 - AppTHQsusi.groundOffset));
            AppTHQsusi.startFlash(AppTHQsusi.toFixed(AppTHQsusi.getLayerX(0) + 88),
                AppTHQsusi.toFixed(AppTHQsusi.groundY - 20 - AppTHQsusi.groundOffset));
            AppTHQsusi.effectStage = 2;
        }

        // Rays show only for progress 801..899, about a fifteenth of the scene. The fixed reseed
        // gives the seven rays the same widths and gaps on every frame.
        if (sceneProgress > rayWindowStart && sceneProgress < rayWindowEnd) {
            int rayProgress = sceneProgress - rayWindowStart;
            AppTHQsusi.setRngCounter(10755045);
            AppTHQsusi.setColor(g, 0xFFFFFF);
            int rayX = -176;
            // Rays walk right from -176. Each starts 12 plus nextRandomBelow(35) past the previous
            // ray's end and spans a similar random width.
            for (int rayCount = 7; rayCount > 0; rayCount--) {
                int rayStartX = rayX + 12 + AppTHQsusi.nextRandomBelow(35);
                rayX = rayStartX + 12 + AppTHQsusi.nextRandomBelow(35);
                // Horizontal shift of the ray ends, growing with the fade progress.
                int rayShift = 88 - (rayProgress << 4) / 30;
                // All apexes sit at y -208, at an eighth of the ray's x plus 88, and the bases
                // spread at y 208. rayShift slides the bases from 88 at rayProgress 0 to 36 at 99
                // (88 - 1584 / 30).
                AppTHQsusi.fillTriangleColored(g, (rayStartX >> 3) + 88, -208,
                    rayStartX + rayShift, 208, rayX + rayShift, 208);
            }
        }
    }

    // Draws a row of sparkles with a sweeping highlight and a burst on the current one.
    static final void drawSparkleRow(int skyTop, int skyBottom, int sparkleStrength, int startTime, boolean useSparkles) {
        // Draws onto the shared screen Graphics rather than onto one passed in.
        Graphics g = AppTHQsusi.screenGraphics;

        int sparkleSeed = 89826151;
        // A fixed seed repeats every sparkle's position and phase draws on each frame, so the row
        // stays in place.
        AppTHQsusi.setRngCounter(sparkleSeed);

        // A startTime of zero or below passes through as the progress: -1 means no sweep, and 0
        // keeps the current sparkle dim without sweeping. A positive startTime gives milliseconds
        // since that time.
        int sparkleProgress = (startTime <= 0) ? startTime : (AppTHQsusi.getElapsed() - startTime);
        int sparkleDurationMs = 3000;
        // The glare bar crosses two screen widths in 3000 ms, starting 88 left of the edge: with
        // screenWidth 176, progress 1500 puts it at 352 * 1500 / 3000 - 88 = 88.
        int glareBarOffset = ((sparkleProgress * AppTHQsusi.screenWidth) << 1) / sparkleDurationMs
            - 88;

        // Stays -1 unless the current sparkle (starIndex) takes the full drawing branch; the burst
        // below needs a positive x.
        int currentSparkleX = -1;
        int currentSparkleY = -1;

        for (int sparkleIndex = 0; sparkleIndex < 14; ++sparkleIndex) {
            // Sparkles are spread at i + 1 fifteenths of the width, with nextRandomBelow(16) - 8
            // as jitter. A width of 176 puts sparkle 0 near 11 and sparkle 13 near 164.
            int baseX = (AppTHQsusi.screenWidth * (sparkleIndex + 1)) / 15
                + AppTHQsusi.nextRandomBelow(16) - 8;
            // The draw is folded below 97, scaled by 5/8 and offset by 12: a fold of 96 gives 96 *
            // 5 / 8 + 12 = 72.
            int sparkleY = AppTHQsusi.nextRandomBelow(512) % 97 * 5 / 8 + 12;
            int sparkleColor = 0x99BBFF;
            // Picks the sky gradient colour at that height, treating 97 as the gradient's full
            // height.
            int backgroundColor = AppTHQsusi.blendColor(skyTop, skyBottom, (255 * sparkleY) / 97);

            // Sparkles after the current one, and the current one while its sweep is running, are
            // drawn as dim 2x2 dots. advanceRng keeps the random sequence aligned with the full
            // branch.
            if (sparkleIndex > AppTHQsusi.starIndex
                || (sparkleIndex == AppTHQsusi.starIndex
                    && sparkleProgress != -1
                    && sparkleProgress < sparkleDurationMs)) {
                AppTHQsusi.setColor(g, AppTHQsusi.blendColor(
                    backgroundColor,
                    sparkleColor,
                    sparkleStrength >> 4));

                AppTHQsusi.fillRectSafe(g, baseX - 1, sparkleY - 1, 2, 2);
                AppTHQsusi.advanceRng();
                continue;
            }

            // sparkPhase is drawn first in this branch, so each sparkle's seeded flash frame stays
            // fixed.
            int sparkPhase = AppTHQsusi.nextRandomBelow(140);
            // twinkle is a triangle wave: elapsed / 16 mod 128, folded at 64, rises 0..64 and
            // falls back over 2048 ms. Each sparkle is offset by 500 ms.
            int twinkle = (((AppTHQsusi.getElapsed() + (sparkleIndex * 500)) >> 4)
                    % 128);
            int crossGrowth = 0;
            if (twinkle > 64) {
                twinkle = 128 - twinkle;
            }

            // Records the current sparkle's spot only once it is past its sweep, for the burst
            // below.
            if (sparkleIndex == AppTHQsusi.starIndex) {
                currentSparkleX = baseX;
                currentSparkleY = sparkleY;
            }

            if (sparkleY > 0) {
                int edgeHighlight = 0;

                // During a sweep, a sparkle lights while it lies less than 88 pixels right of the
                // bar, and the bar leans 11 pixels over the 97-pixel height. Outside a sweep,
                // strengths above 512 make each sparkle flash for 10 frames out of every 150,
                // starting at its own sparkPhase.
                if (sparkleProgress > 0 && sparkleProgress < sparkleDurationMs) {
                    int sweepOffset = baseX - glareBarOffset + 11 * sparkleY / 97;
                    if (sweepOffset > 0 && sweepOffset < 88) {
                        // The phase runs 0..255 across the 88 pixels: a sweepOffset of 44 gives
                        // sin(128, 255).
                        edgeHighlight = AppTHQsusi.sin((sweepOffset << 8) / 88, 255);
                    }
                } else if (sparkleStrength > 512) {
                    int sparkStart = AppTHQsusi.frameCount % 150;
                    if (sparkStart > sparkPhase && sparkStart < (sparkPhase + 10)) {
                        edgeHighlight = AppTHQsusi.sin((((sparkStart - sparkPhase) << 8) / 10)
                                , 255);
                    }
                }

                if (edgeHighlight > 0) {
                    // The | 1 makes the size odd. A glow is drawn only when the size exceeds 3,
                    // which needs edgeHighlight 85 or more (85 * 12 / 255 = 4, | 1 = 5). drawGlow
                    // returns the colour that the cross then blends from.
                    int glowDiameter = (edgeHighlight * 12 / 255) | 1;
                    if (glowDiameter > 3) {
                        backgroundColor = AppTHQsusi.drawGlow(
                            g,
                            baseX - 1,
                            sparkleY - 1,
                            glowDiameter,
                            2,
                            0xFFFFFF,
                            backgroundColor,
                            ((edgeHighlight / 2)
                                * (sparkleStrength - 512))
                                / 512);
                    }
                    // crossGrowth runs 0..3 and lengthens both arms of the cross; edgeHighlight
                    // 255 gives 3.
                    crossGrowth = edgeHighlight / 64;
                }

                // The three blend weights rise with twinkle and scale by sparkleStrength / 1024:
                // at strength 1024 and twinkle 32 they are 92, 152 and 202.
                int colorDarkEdge = AppTHQsusi.blendColor(
                    backgroundColor,
                    sparkleColor,
                    ((twinkle + 60) * sparkleStrength) >> 10);

                int colorMidEdge = AppTHQsusi.blendColor(
                    backgroundColor,
                    sparkleColor,
                    ((twinkle + 120) * sparkleStrength) >> 10);

                int colorLightEdge = AppTHQsusi.blendColor(
                    backgroundColor,
                    0xFFFFFF,
                    ((twinkle + 170) * sparkleStrength) >> 10);

                // The cross is drawn outer to inner, so the brighter, shorter bars overwrite the
                // darker arms, all centred on (baseX, sparkleY - 1).
                AppTHQsusi.setColor(g, colorDarkEdge);
                AppTHQsusi.fillRectSafe(g, baseX - 2 - (crossGrowth >> 1), sparkleY - 1,
                    5 + crossGrowth, 1);
                AppTHQsusi.fillRectSafe(g, baseX, sparkleY - 3 - (crossGrowth >> 1), 1,
                    5 + crossGrowth);

                AppTHQsusi.setColor(g, colorMidEdge);
                AppTHQsusi.fillRectSafe(g, baseX - 1 - (crossGrowth >> 1), sparkleY - 1,
                    3 + crossGrowth, 1);
                AppTHQsusi.fillRectSafe(g, baseX, sparkleY - 2 - (crossGrowth >> 1), 1,
                    3 + crossGrowth);

                AppTHQsusi.setColor(g, colorLightEdge);
                AppTHQsusi.fillRectSafe(g, baseX, sparkleY - 1, 1, 1);
            }
        }

        // Burst effect on the current sparkle.
        if (currentSparkleX > 0 && sparkleProgress >= sparkleDurationMs
            && sparkleProgress < sparkleDurationMs + 2000) {

            // The burst fills the 2000 ms after the sweep ends.
            int pulseDurationMs = 2000;
            // Maps that time onto 0..1023: 1000 ms in gives 512.
            int explodeProgress =
                ((sparkleProgress - sparkleDurationMs) << 10)
                    / pulseDurationMs;
            // The gradient lookup uses y + 12, unlike the row's own lookup.
            int backgroundColor = AppTHQsusi.blendColor(skyTop, skyBottom, (currentSparkleY + 12) * 255 / 97);

            if (explodeProgress > 0 && explodeProgress < 1025) {
                int burstRayStartAngle =
                    20 + (explodeProgress >> 2);
                // A length of 352 reaches well past the screen, and the clip below trims the rays.
                int burstRayLength = AppTHQsusi.max(97, 176) << 1;
                int explodeFadeAlpha;

                int burstGlowSize;
                // Alpha rises and falls twice: up to 255 at 300, down to 0 at 600, up to 255 at
                // 800 and down to 0 at 1024. Both 150 and 700 give 127.
                if (explodeProgress < 300) {
                    explodeFadeAlpha = (explodeProgress * 255) / 300;
                } else if (explodeProgress < 600) {
                    explodeFadeAlpha = ((600 - explodeProgress) * 255) / 300;
                } else if (explodeProgress < 800) {
                    explodeFadeAlpha = ((explodeProgress - 600) * 255) / 200;
                } else if (explodeProgress < 1024) {
                    explodeFadeAlpha = ((1024 - explodeProgress) * 255) / 224;
                } else {
                    explodeFadeAlpha = 0;
                }

                // This is alpha / 16, so 0..15; the glow shows from alpha 80 (1280 >> 8 = 5).
                burstGlowSize = (explodeFadeAlpha << 4) >> 8;

                if (burstGlowSize > 4) {
                    backgroundColor = AppTHQsusi.drawGlow(
                        g,
                        currentSparkleX,
                        currentSparkleY,
                        burstGlowSize,
                        4,
                        0xFFFFFF,
                        backgroundColor,
                        explodeFadeAlpha >> 1);
                }

                // Rays and cross appear only before 800. The stripe base climbs to 400 at progress
                // 400, falls back to 0 at 800, then is halved to 0..200.
                if (explodeProgress < 800) {
                    int explodeStripeAlphaBase = explodeProgress;
                    if (explodeStripeAlphaBase > 400) {
                        explodeStripeAlphaBase = 800 - explodeStripeAlphaBase;
                    }

                    explodeStripeAlphaBase >>= 1;

                    AppTHQsusi.setColor(g, 0xFFFFFF);
                    AppTHQsusi.saveClip(g);
                    // Clips the rays to a fixed 176 by 107 area. saveClip and restoreClip put the
                    // earlier clip back for later drawing.
                    AppTHQsusi.setClipRect(g, 0, 0, 176, 107);

                    int burstRayAngle = burstRayStartAngle;
                    int explodeRayCount;
                    // Four rays 128 steps apart, each stripe base / 8 wide (up to 25), all turning
                    // as burstRayStartAngle grows with progress.
                    for (explodeRayCount = 4; explodeRayCount > 0; --explodeRayCount) {
                        burstRayAngle += 128;
                        AppTHQsusi.fillTriangleColored(
                            g,
                            currentSparkleX,
                            currentSparkleY,
                            currentSparkleX + AppTHQsusi.cos(burstRayAngle, burstRayLength),
                            currentSparkleY + AppTHQsusi.sin(burstRayAngle, burstRayLength),
                            currentSparkleX + AppTHQsusi.cos(
                                burstRayAngle + (explodeStripeAlphaBase >> 3),
                                burstRayLength),
                            currentSparkleY + AppTHQsusi.sin(
                                burstRayAngle + (explodeStripeAlphaBase >> 3),
                                burstRayLength));
                    }

                    burstRayAngle = 30;
                    // Three thinner rays start from angle 30, and their spacing widens with
                    // progress: at 640, a step is 128 plus (nextRandomBelow(10) + 10) * 640 >> 7,
                    // which is 50 for a draw of 0.
                    for (explodeRayCount = 3; explodeRayCount > 0; --explodeRayCount) {
                        burstRayAngle +=
                            128
                                + ((AppTHQsusi.nextRandomBelow(10) + 10) * explodeProgress >> 7);
                        AppTHQsusi.fillTriangleColored(
                            g,
                            currentSparkleX,
                            currentSparkleY,
                            currentSparkleX + AppTHQsusi.cos(burstRayAngle, burstRayLength),
                            currentSparkleY + AppTHQsusi.sin(burstRayAngle, burstRayLength),
                            currentSparkleX + AppTHQsusi.cos(
                                burstRayAngle
                                    + (explodeStripeAlphaBase >> 4),
                                burstRayLength),
                            currentSparkleY + AppTHQsusi.sin(
                                burstRayAngle
                                    + (explodeStripeAlphaBase >> 4),
                                burstRayLength));
                    }

                    AppTHQsusi.restoreClip(g);

                    if (explodeStripeAlphaBase < 0) {
                        explodeStripeAlphaBase = 0;
                    }

                    // At the peak stripe base of 200, growth is 3 and the weights are 120, 180 and
                    // 250, so the outer arms reach 12 pixels.
                    int burstCrossGrowth = explodeStripeAlphaBase >> 6;
                    int colorOuterStrong = AppTHQsusi.blendColor(
                        backgroundColor,
                        0xFFFFFF,
                        (explodeStripeAlphaBase * 120) / 200);

                    int colorOuterLight = AppTHQsusi.blendColor(
                        backgroundColor,
                        0xFFFFFF,
                        (explodeStripeAlphaBase * 180) / 200);

                    int colorCenterWhite = AppTHQsusi.blendColor(
                        backgroundColor,
                        0xFFFFFF,
                        (explodeStripeAlphaBase * 250) / 200);

                    // As in the row, the cross is drawn outer to inner, ending on a single centre
                    // pixel.
                    AppTHQsusi.setColor(g, colorOuterStrong);
                    AppTHQsusi.fillRectSafe(g, currentSparkleX - 4 - (burstCrossGrowth >> 1),
                        currentSparkleY - 1, 9 + burstCrossGrowth, 1);
                    AppTHQsusi.fillRectSafe(g, currentSparkleX, currentSparkleY - 5 - (burstCrossGrowth >> 1),
                        1, 9 + burstCrossGrowth);

                    AppTHQsusi.setColor(g, colorOuterLight);
                    AppTHQsusi.fillRectSafe(g, currentSparkleX - 2 - (burstCrossGrowth >> 1),
                        currentSparkleY - 1, 5 + burstCrossGrowth, 1);
                    AppTHQsusi.fillRectSafe(g, currentSparkleX, currentSparkleY - 3 - (burstCrossGrowth >> 1),
                        1, 5 + burstCrossGrowth);

                    AppTHQsusi.setColor(g, colorCenterWhite);
                    AppTHQsusi.fillRectSafe(g, currentSparkleX, currentSparkleY - 1, 1, 1);
                }
            }
        }
    }
}
