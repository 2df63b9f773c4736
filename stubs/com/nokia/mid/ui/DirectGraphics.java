// Stands in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no registry serves.
// Only the members the game calls: drawImage with a flip or rotation, and fillTriangle with an
// ARGB colour, both drawn through the MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Unlike the Nokia UI API, where DirectGraphics is an interface that also has pixel and polygon
 * methods, this is a class with only drawImage and fillTriangle.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    // MIDP transforms for a clockwise turn of 0, 90, 180 and 270 degrees, without and with a mirror.
    private static final int[] TURNS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRRORED_TURNS = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * The low bits of manipulation give a counter-clockwise turn in degrees; the flips are applied
     * before the turn. A vertical flip is a horizontal one turned by 180 degrees.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int quarters = (4 - ((manipulation & 0x1FFF) % 360) / 90) % 4;
        if (flipV) {
            quarters = (quarters + 2) % 4;
        }
        int transform = flipH != flipV ? MIRRORED_TURNS[quarters] : TURNS[quarters];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Fills the triangle with a colour whose top byte is its alpha: an opaque colour row by row
     * with fillRect, any other blended over what is there with drawRGB. Only the pixels inside are
     * touched.
     */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int top = Math.max(Math.min(y1, Math.min(y2, y3)), g.getClipY());
        int bottom = Math.min(Math.max(y1, Math.max(y2, y3)), g.getClipY() + g.getClipHeight() - 1);
        int left = Math.max(Math.min(x1, Math.min(x2, x3)), g.getClipX());
        int right = Math.min(Math.max(x1, Math.max(x2, x3)), g.getClipX() + g.getClipWidth() - 1);
        if (right < left) {
            return;
        }
        int area = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
        boolean opaque = (argbColor >>> 24) == 0xFF;
        int oldColor = g.getColor();
        if (opaque) {
            g.setColor(argbColor & 0xFFFFFF);
        }
        int[] span = new int[right - left + 1];
        for (int y = top; y <= bottom; y++) {
            int from = -1;
            int to = -1;
            for (int x = left; x <= right; x++) {
                int e1 = (x2 - x1) * (y - y1) - (y2 - y1) * (x - x1);
                int e2 = (x3 - x2) * (y - y2) - (y3 - y2) * (x - x2);
                int e3 = (x1 - x3) * (y - y3) - (y1 - y3) * (x - x3);
                if (area >= 0 ? e1 >= 0 && e2 >= 0 && e3 >= 0 : e1 <= 0 && e2 <= 0 && e3 <= 0) {
                    if (from < 0) {
                        from = x;
                    }
                    to = x;
                }
            }
            if (from < 0) {
                continue;
            }
            if (opaque) {
                g.fillRect(from, y, to - from + 1, 1);
            } else {
                for (int i = 0; i <= to - from; i++) {
                    span[i] = argbColor;
                }
                g.drawRGB(span, 0, span.length, from, y, to - from + 1, 1, true);
            }
        }
        g.setColor(oldColor);
    }
}
