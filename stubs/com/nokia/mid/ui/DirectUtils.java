// Stands in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no registry serves:
// hands out a DirectGraphics that draws through the given MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Unlike Nokia's DirectUtils, this has no createImage methods.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
