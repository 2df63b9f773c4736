import javax.microedition.lcdui.Graphics;

/**
 * A text panel of the menus (the pieces also named it Popup, Widget and MainCanvas). It holds the
 * text that switchScreen gives a text screen, wraps it to its rectangle (packed as packRect packs
 * it) and pages through it with up and down. The static queries answer for the panel shown last.
 */
final class Screen {
    /**
     * This is the last panel that got text or was painted, and the static queries read it. It is
     * null after closeCurrent.
     */
    private static Screen shown;

    boolean alignTop;
    boolean buffered;
    boolean persistent;
    boolean drawBorder;
    boolean forceRepaint;

    private final int kind;
    private boolean shared;
    private boolean locked;
    private int width;
    private int height;
    private int font;
    private int actionKey;
    private String text;
    private int page;
    private int pageCount;
    private int shownAt;

    Screen(int kind) {
        this.kind = kind;
    }

    // rect is the panel as packRect packs it; actionKey -128 means no key acts on the panel.
    final void start(long rect, int font, int unused, int actionKey) {
        width = AppTHQsusi.unpackWidth(rect);
        height = AppTHQsusi.unpackHeight(rect);
        this.font = font;
        this.actionKey = actionKey;
        page = 0;
        // One page is assumed until setText measures the text.
        pageCount = 1;
        shownAt = AppTHQsusi.getElapsed();
    }

    final void setText(String text) {
        // A shared panel keeps its page when the same text comes again.
        if (!(shared && text != null && text.equals(this.text))) {
            page = 0;
        }
        this.text = text;
        shownAt = AppTHQsusi.getElapsed();
        int lineHeight = AppTHQsusi.fontHeight(font);
        // Null text measures 0 and so gives one page.
        int textHeight = text == null ? 0 : AppTHQsusi.measureWrappedLines(width, 9999, text, font, font);
        // The height is rounded down to whole lines but kept to at least one line. For example,
        // height 50 with 12-pixel lines gives 48, and height 8 gives 12.
        int pageHeight = Math.max(lineHeight, height - height % lineHeight);
        // This rounds up, and empty text still counts as one page. For example, 100 pixels of text
        // on 48-pixel pages gives 3 pages.
        pageCount = Math.max(1, (textHeight + pageHeight - 1) / pageHeight);
        shown = this;
        forceRepaint = true;
    }

    final String getText() {
        return text;
    }

    final void setShared(boolean shared) {
        this.shared = shared;
    }

    final void setLocked(boolean locked) {
        this.locked = locked;
    }

    final void paint(Graphics g) {
        paint(g, 0, 0);
    }

    final void paint(Graphics g, int x, int y) {
        shown = this;
        if (text == null) {
            return;
        }
        int lineHeight = AppTHQsusi.fontHeight(font);
        int pageHeight = Math.max(lineHeight, height - height % lineHeight);
        // The caller's clip is saved before clipRect narrows it, so restoreClip gives it back.
        AppTHQsusi.saveClip(g);
        AppTHQsusi.clipRect(g, x, y, width, height);
        // The whole text is drawn shifted up by the pages before this one. The clip leaves only
        // the current page visible.
        AppTHQsusi.drawTextLines(g, x, y - page * pageHeight, width, pageHeight * pageCount, text, font, font,
                alignTop ? 17 : 3, true);
        AppTHQsusi.restoreClip(g);
        // Painting clears forceRepaint. Every state change above sets it again.
        forceRepaint = false;
    }

    // Called once per frame for a popup: pages with up and down while not locked.
    final void update() {
        if (locked) {
            return;
        }
        int direction = AppTHQsusi.pollInputFlags();
        if (direction == 1 && page > 0) {
            page--;
            forceRepaint = true;
        } else if (direction == 8 && page < pageCount - 1) {
            page++;
            forceRepaint = true;
        }
    }

    // Done once the last page is shown; a persistent panel waits one more second on it.
    final boolean isDone() {
        return page >= pageCount - 1 && (!persistent || AppTHQsusi.getElapsed() - shownAt > 1000);
    }

    final int getSelectedIndex() {
        // Only a panel of kind 1 reports its page as the selection. Others give -128.
        return kind == 1 ? page : -128;
    }

    final int getActionKey() {
        return actionKey;
    }

    // The action key turns the page, and past the last page hides the panel.
    final void performAction() {
        if (page < pageCount - 1) {
            page++;
        } else if (!persistent) {
            // Dropping the text hides the panel, and isOpen becomes false.
            text = null;
        }
        forceRepaint = true;
    }

    static void closeCurrent() {
        // A persistent panel keeps its text, but it is no longer the shown one.
        if (shown != null && !shown.persistent) {
            shown.text = null;
        }
        shown = null;
    }

    static boolean isOpen() {
        return shown != null && shown.text != null;
    }

    static int getPanelHeight() {
        if (shown == null || shown.text == null) {
            return 0;
        }
        // This is the height of all the wrapped text, not of one page.
        return AppTHQsusi.measureWrappedLines(shown.width, 9999, shown.text, shown.font, shown.font);
    }

    static boolean hasTopBorder() {
        return shown != null && shown.page > 0;
    }

    static boolean hasBottomBorder() {
        return shown != null && shown.page < shown.pageCount - 1;
    }
}
