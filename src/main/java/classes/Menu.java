/*
 * Keeps a window of at most maxRows option texts plus a cursor sprite and optional per-row marks,
 * all placed from rowY in steps of the font's line height plus 4. handleKey moves cursorIndex
 * among enabled rows and recentres the window through scanRow when the cursor leaves it. The owner
 * must then call tick every frame until the cursor reaches its row. show lays out the bars and
 * sprites for the current window, hide clears them, and paint draws the texts itself.
 */
package classes;

import javax.microedition.lcdui.Graphics;

/**
 * A list of options between a header and a footer bar, with a cursor that slides to the chosen
 * row and skips the options turned off. While the cursor slides the owner is told it is busy
 * (message 11) and ticks the menu, until message 22.
 */
final class Menu {
    /**
     * Most pixels the cursor moves in one tick: a gap of 20 closes as 8, 8, then 4.
     */
    private static final byte SLIDE = 8;

    private final Scene owner;
    private final short barY;
    private final short rowY;
    private final short rowHeight;
    private final String[] texts;
    private final boolean[] enabled;
    private final boolean wrap;
    private final TextFont font = GameMain.instance.font;
    final byte maxRows;
    byte rowCount;
    byte cursorIndex;
    /** The row shown in the middle of the visible rows. */
    byte scanRow;
    short originX = GameMain.instance.world.cameraX;
    final Button headerBar;
    final Button footerBar;
    final Button cursor;
    /** A mark per option, spawned from the item template, or none. */
    final Button[] items;

    /**
     * The header bar stands at barY, the rows from rowY; at most maxRows of them show. enabled is
     * read as it is at each move, so its owner may change it; wrap lets the cursor go round.
     */
    Menu(Scene owner, short barY, short rowY, byte maxRows, String[] texts, GameObject itemTemplate, boolean[] enabled,
            boolean wrap, byte cursorIndex, Button headerBar, Button footerBar, Button cursor) {
        this.owner = owner;
        this.barY = barY;
        this.rowY = rowY;
        this.maxRows = maxRows;
        this.texts = texts;
        this.enabled = enabled;
        this.wrap = wrap;
        this.cursorIndex = cursorIndex;
        this.headerBar = headerBar;
        this.footerBar = footerBar;
        this.cursor = cursor;
        // Capping at the text count keeps texts.length - rowCount in top() at zero or above.
        this.rowCount = (byte) (texts.length < maxRows ? texts.length : maxRows);
        // Each row has two pixels of padding above and below the line, and paint draws text 2
        // below a row's top.
        this.rowHeight = (short) (font.lineHeight + 4);
        // With no template there are no marks, and the loops in show and hide do nothing.
        this.items = new Button[itemTemplate == null ? 0 : texts.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = (Button) itemTemplate.spawnChild((short) 0, (short) 0, (byte) 0);
        }
        // The menu starts hidden, and the owner calls show to bring up the bars and cursor.
        hide();
    }

    /** The next enabled row after from; past the last row it goes round when wrap, else stays. */
    byte step(byte from, boolean wrap) {
        byte row = from;
        // At most texts.length steps are taken, so with no enabled row the loop ends and from
        // comes back. from may be -1, and then the first step lands on row 0.
        for (int n = texts.length; n > 0; n--) {
            row++;
            if (row >= texts.length) {
                if (!wrap) {
                    return from;
                }
                row = 0;
            }
            if (enabled[row]) {
                return row;
            }
        }
        return from;
    }

    /** Up and down move the cursor to the previous or next enabled row. */
    void handleKey(KeyState ks) {
        byte row = cursorIndex;
        if (ks.down()) {
            row = step(cursorIndex, wrap);
        } else if (ks.up()) {
            // the last row from which a step lands on the cursor
            byte from = wrap ? cursorIndex : -1;
            // Walks forward from the start and keeps the last enabled row before the cursor. For
            // example, with no wrap, all rows enabled and the cursor on 2, the steps give 0, 1,
            // then 2, so row becomes 1. If the cursor is already on the first enabled row, the
            // first step hits it and nothing moves. A step that stays put at the end of the list
            // also ends the loop.
            for (byte next = step(from, wrap); next != cursorIndex && next != from; next = step(from, wrap)) {
                row = next;
                from = next;
            }
        }
        if (row != cursorIndex) {
            cursorIndex = row;
            // Only a jump out of the visible window recentres it; moves inside the window leave
            // the list still.
            if (cursorIndex < top() || cursorIndex >= top() + rowCount) {
                scanRow = cursorIndex;
            }
            owner.onMessage((byte) 11, null, null);
        }
    }

    /** Slides the cursor toward its row; there it tells the owner with message 22. */
    void tick() {
        short target = rowTop(cursorIndex);
        int gap = target - cursor.y;
        cursor.y += gap > SLIDE ? SLIDE : (gap < -SLIDE ? -SLIDE : gap);
        // The owner hears 22 on every tick the cursor sits on its row, not just the first.
        if (cursor.y == target) {
            owner.onMessage((byte) 22, null, null);
        }
    }

    /** Shows the bars (unlit, as a list that does not scroll), the cursor and the rows. */
    void show() {
        headerBar.setAnimation((byte) 0);
        footerBar.setAnimation((byte) 0);
        headerBar.y = barY;
        // Takes rowTop of the row after the last visible one and adds the gap between the header's
        // bottom and rowY. The footer therefore sits as far below the rows as the header's bottom
        // sits above them.
        footerBar.y = (short) (rowTop((byte) (top() + rowCount)) + rowY - barY - headerBar.height);
        headerBar.visible = footerBar.visible = cursor.visible = true;
        cursor.y = rowTop(cursorIndex);
        for (int i = 0; i < items.length; i++) {
            // Right-aligned 24 pixels in from the end of the 176-pixel span the texts are centred
            // in. Rows outside the window get a y beyond the list.
            items[i].x = (short) (originX + 176 - 24 - items[i].width);
            items[i].y = rowTop((byte) i);
        }
    }

    void hide() {
        headerBar.visible = footerBar.visible = cursor.visible = false;
        for (int i = 0; i < items.length; i++) {
            items[i].visible = false;
        }
    }

    void paint(Graphics g) {
        cursor.draw(g);
        byte top = top();
        for (byte i = 0; i < rowCount; i++) {
            String text = texts[top + i];
            // Disabled options are still listed, only drawn grey.
            font.color = enabled[top + i] ? 0xFFFFFF : 0x707070;
            // (176 - width) >> 1 centres the text, so a 60-pixel word starts 58 in.
            font.drawString(g, originX + (176 - font.stringWidth(text) >> 1), rowTop((byte) (top + i)) + 2, text);
        }
        // font is GameMain.instance.font, so white is put back for whatever draws next.
        font.color = 0xFFFFFF;
    }

    /** The first row shown: scanRow in the middle, as far as the rows go. */
    private byte top() {
        // Example: 10 texts, 5 rows, scanRow 9 gives 9 - 2 = 7, clamped to 5, so rows 5 to 9 show.
        int top = scanRow - (rowCount >> 1);
        int last = texts.length - rowCount;
        return (byte) (top < 0 ? 0 : (top > last ? last : top));
    }

    private short rowTop(byte row) {
        // Screen y of a row, measured from the first shown row; rows above it give values above
        // rowY.
        return (short) (rowY + (row - top()) * rowHeight);
    }
}
