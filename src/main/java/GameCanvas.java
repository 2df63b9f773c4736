/*
 * Runs as a full-screen Nokia canvas that hands painting, visibility and key events to static
 * AppTHQsusi handlers. sizeChanged stores the new size and sets a dirty flag under a lock, marks
 * the app dirty and requests a repaint. paint clears that flag under the same lock, then draws at
 * the current getWidth and getHeight.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas {
    private boolean dirty;
    private int canvasWidth;
    private int canvasHeight;

    private Object lock = new Object();

    protected final void paint(Graphics g) {
        synchronized (this.lock) {
            if (this.dirty) {
                this.dirty = false;
            }
        }
        AppTHQsusi.paintScreen(g, this.getWidth(), this.getHeight());
    }

    protected final void showNotify() {
        AppTHQsusi.onShow();
    }

    protected final void hideNotify() {
        AppTHQsusi.onHide();
    }

    protected final void keyPressed(int code) {
        AppTHQsusi.onKeyPressed(code);
    }

    protected final void keyReleased(int code) {
        AppTHQsusi.onKeyReleased(code);
    }

    protected final void sizeChanged(int width, int height) {
        synchronized (this.lock) {
            this.dirty = true;
            this.canvasWidth = width;
            this.canvasHeight = height;
        }

        AppTHQsusi.markDirty(true);

        this.repaint();
    }

}
