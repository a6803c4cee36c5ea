/*
 * Animates a black panel that opens between two cursor objects, shows a list of strings or
 * MenuEntry views, and closes again. setItems lays out the rows and starts opening; tick drives
 * the open/close animation and auto-scroll; handleInput and dismiss change the state; paint draws
 * according to state. States 1 and 4 open, 2 is the manual list, 5 auto-scrolls, and 3 and 6
 * close. The owner Scene gets message 11 whenever a state is set and 22 when an opening or an
 * auto-scroll ends. It gets 66 once the panel has shrunk to nothing.
 */
package classes;

import javax.microedition.lcdui.Graphics;

public final class ChoiceMenu
{
    private String[] items;
    private MenuEntry[] itemViews;
    private boolean scrollable;
    private short rowHeight;
    private short scrollOffset;
    /**
     * Y of the first drawn row, centred between the header and footer bars.
     */
    private short listTop;
    private short listHeight;
    private short cursorY;
    /**
     * Current gap between the two cursors: 0 when collapsed, bottomY when fully open.
     */
    private short lowerBound;
    private byte state;
    /**
     * Pixels the auto-scrolled list has slid past selectedIndex, kept below rowHeight.
     */
    private byte animTick;
    private byte scrollSpeed;
    /**
     * During auto-scroll this is the index of the top item in the window, not a user choice.
     */
    private byte selectedIndex;
    /**
     * After setItems, bottomY holds the panel height rather than a coordinate: the footer is
     * placed at topY + bottomY.
     */
    private short topY;
    private short bottomY;
    private short visibleRows;
    private final Button headerBar;
    private final Button footerBar;
    private final GameObject upperCursor;
    private final GameObject lowerCursor;
    private final TextFont font;
    private boolean centerText;
    private Scene owner;
    private boolean useViews;
    private short originX;
    
    public ChoiceMenu(final Scene owner, final Button footerBar, final Button headerBar, final GameObject lowerCursor, final GameObject upperCursor) {
        this.scrollable = false;
        this.font = GameMain.instance.font;
        this.centerText = false;
        this.owner = null;
        this.useViews = false;
        this.topY = 25;
        this.bottomY = 165;
        this.visibleRows = 9;
        this.originX = GameMain.instance.world.cameraX;
        this.footerBar = footerBar;
        this.headerBar = headerBar;
        this.owner = owner;
        this.lowerCursor = lowerCursor;
        this.upperCursor = upperCursor;
    }
    
    /**
     * The second flag picks the opening state: true leads to the manual list (state 1), false to
     * auto-scroll (state 4).
     */
    public final void setItems(final String[] items, final boolean b, final boolean useViews, final boolean centerText) {
        this.centerText = centerText;
        this.scrollable = true;
        this.lowerCursor.visible = true;
        this.upperCursor.visible = true;
        this.useViews = useViews;
        this.items = items;
        this.scrollOffset = 0;
        if (useViews) {
            final int length = this.items.length;
            this.itemViews = new MenuEntry[length];
            for (int i = 0; i < length; ++i) {
                // Entries prefixed with "d_o:" carry an object id instead of text
                final String s = this.items[i];
                byte parse;
                // Requiring at least five characters leaves one after the prefix. Byte.parseByte
                // throws on non-numeric text, and nothing here catches it. An id of -127 is shown
                // as plain text.
                if (s.length() >= 5 && s.substring(0, 4).compareTo("d_o:") == 0) {
                    parse = Byte.parseByte(s.substring(4));
                }
                else {
                    parse = -127;
                }
                if (parse == -127) {
                    this.itemViews[i] = new MenuEntry(GameMain.instance.world, (byte)(-127), this.items[i], this.font);
                }
                else {
                    this.itemViews[i] = new MenuEntry(GameMain.instance.world, parse, null, null);
                }
            }
        }
        this.rowHeight = (short)(this.font.lineHeight + 1);
        this.visibleRows = 9;
        this.bottomY = 165;
        this.topY = 25;
        // Fewer than 9 items shrink the panel and turn off scrolling. Example: 4 items with
        // rowHeight 12 give bottomY 48 and topY = 25 + (165 - 48 >> 1) = 83, which centres the
        // panel.
        if (this.items.length < 9) {
            this.visibleRows = (short)this.items.length;
            this.bottomY = (short)(this.visibleRows * this.rowHeight);
            this.topY += (165 - this.bottomY >> 1);
            this.scrollable = false;
        }
        this.listHeight = (short)(this.visibleRows * this.rowHeight - 1);
        // Example with 9 or more items, rowHeight 12 and a header 8 high: listHeight 107, listTop
        // = 25 + 10 + (165 - 20 - 107 >> 1) = 54.
        this.listTop = (short)(this.topY + (this.headerBar.height + 2) + (this.bottomY - ((this.headerBar.height + 2) << 1) - this.listHeight >> 1));
        this.headerBar.y = (short)(this.topY + 2);
        this.footerBar.y = (short)(this.topY + this.bottomY - (this.headerBar.height + 2));
        this.animTick = 0;
        this.scrollSpeed = 2;
        this.selectedIndex = 0;
        this.setState(b ? ((byte)1) : ((byte)4));
    }
    
    /**
     * Acts only on the first tick of a press (time 0). Up, down and the confirm keys return true.
     * Left and right page the list but return false.
     */
    public final boolean handleInput(final KeyState keyState) {
        if (keyState.up() && keyState.upTime() == 0) {
            if (this.state == 2) {
                this.scrollOffset -= (short)((this.scrollOffset <= 0) ? 0 : 1);
                this.headerBar.setAnimation((byte)1);
            }
            else if (this.state == 5) {
                // Pressing up during auto-scroll jumps to the manual list one row below the window
                // top, clamped to the last page.
                this.scrollOffset = (short)Math.min(this.selectedIndex + 1, this.items.length - this.visibleRows);
                this.setState((byte)2);
                this.owner.onMessage((byte)22, null, null);
                this.headerBar.setAnimation((byte)1);
            }
            return true;
        }
        else {
            if (keyState.down() && keyState.downTime() == 0) {
                if (this.state == 2) {
                    this.scrollOffset += (short)((this.scrollOffset >= this.items.length - this.visibleRows) ? 0 : 1);
                }
                else {
                    if (this.state != 5) {
                        return true;
                    }
                    // Down during auto-scroll raises the speed by one, up to 9 pixels per tick.
                    if (this.scrollSpeed + 1 < 10) {
                        ++this.scrollSpeed;
                    }
                }
                this.footerBar.setAnimation((byte)1);
                return true;
            }
            if (keyState.left() && keyState.leftTime() == 0 && this.state == 2) {
                // Pages up 9 rows without going below 0: offset 5 gives 0, and offset 12 gives 3.
                final short n = (this.scrollOffset - 9 <= 0) ? this.scrollOffset : 9;
                this.scrollOffset -= n;
                this.headerBar.setAnimation((byte)1);
            }
            else if (keyState.right() && keyState.rightTime() == 0 && this.state == 2) {
                // Pages down 9 rows, clamped to the last page: with 20 items and 9 rows the limit
                // is 11, so offset 8 moves only 3.
                final int n2 = (this.scrollOffset + 9 > this.items.length - this.visibleRows) ? (this.items.length - this.visibleRows - this.scrollOffset) : 9;
                this.scrollOffset += (short)n2;
                this.footerBar.setAnimation((byte)1);
            }
            else if ((keyState.softKeys[2] && keyState.softKeyTime[2] == 0) || (keyState.fire() && keyState.fireTime() == 0)) {
                this.dismiss();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only the two settled states can close; calls during opening or closing are ignored.
     */
    public final void dismiss() {
        if (this.state == 2) {
            this.setState((byte)3);
        }
        else if (this.state == 5) {
            this.setState((byte)6);
        }
    }
    
    private void updateCursorBounds() {
        // The upper cursor's bottom edge sits at cursorY and the lower cursor's top at cursorY +
        // lowerBound, so the gap between them is the open height.
        this.upperCursor.y = (short)(this.cursorY - this.upperCursor.height);
        this.lowerCursor.y = (short)(this.cursorY + this.lowerBound);
    }
    
    public final void syncOrigin() {
        this.upperCursor.x = GameMain.instance.world.cameraX;
        this.lowerCursor.x = this.upperCursor.x;
        // Keeps both cursors at the camera x and centres the bars in the 176-pixel view. It
        // records originX so paint can detect later camera moves.
        this.headerBar.x = (this.footerBar.x = (short)((this.originX = GameMain.instance.world.cameraX) + (176 - this.headerBar.width >> 1)));
    }
    
    private void setState(final byte state) {
        // Opening starts collapsed at the panel's vertical middle; speeds of -5 and 5 spread the
        // cursors apart, matching the 10-pixel growth tick applies to lowerBound.
        if (state == 1 || state == 4) {
            this.footerBar.visible = false;
            this.headerBar.visible = false;
            this.owner.onMessage((byte)11, null, null);
            this.cursorY = (short)(this.topY + (this.bottomY >> 1));
            this.lowerBound = 0;
            this.lowerCursor.speedY = 5;
            this.upperCursor.speedY = (byte)(-this.lowerCursor.speedY);
            this.updateCursorBounds();
        }
        else if (state == 3 || state == 6) {
            this.footerBar.visible = false;
            this.headerBar.visible = false;
            this.owner.onMessage((byte)11, null, null);
            this.upperCursor.speedY = 5;
            this.lowerCursor.speedY = (byte)(-this.upperCursor.speedY);
        }
        else if (state == 2 || state == 5) {
            this.footerBar.visible = this.scrollable;
            this.headerBar.visible = this.scrollable;
            this.cursorY = this.topY;
            this.lowerBound = this.bottomY;
            this.owner.onMessage((byte)11, null, null);
            this.updateCursorBounds();
            this.upperCursor.speedY = (this.lowerCursor.speedY = 0);
        }
        this.state = state;
    }
    
    public final void tick() {
        if (this.state == 5) {
            // With rowHeight 12 and speed 2, the list advances one item every 6 ticks.
            this.animTick += this.scrollSpeed;
            if (this.animTick < this.rowHeight) {
                return;
            }
            this.animTick = 0;
            if (this.selectedIndex < this.items.length - this.visibleRows - 1) {
                ++this.selectedIndex;
                return;
            }
            // Auto-scroll ends once selectedIndex reaches items.length - visibleRows - 1. With 20
            // items and 9 rows it stops at 10, giving offset min(11, 11) = 11, the last page.
            this.scrollOffset = (short)Math.min(this.selectedIndex + 1, this.items.length - this.visibleRows);
            this.setState((byte)2);
            this.owner.onMessage((byte)22, null, null);
        }
        else if (this.state == 6 || this.state == 3 || this.state == 4 || this.state == 1) {
            // States 1 and 4 open the panel, 3 and 6 close it
            final byte state = this.state;
            // Each tick moves cursorY by 5 and changes lowerBound by 10 the other way, so the gap
            // stays centred.
            final int n = (state == 4 || state == 1) ? 1 : 0;
            final int n2 = (n != 0) ? -10 : 10;
            this.cursorY += (short)(n2 >> 1);
            this.lowerBound -= (short)n2;
            if (this.lowerBound >= this.bottomY) {
                // The check against the range 1 to 3 chooses between the manual list and
                // auto-scroll as the settled state.
                this.setState(RandomUtil.inRange((short)this.state, (short)1, (short)3) ? (byte)2 : (byte)5);
                this.owner.onMessage((byte)22, null, null);
            }
            else if (this.lowerBound <= 0) {
                // Fully closed: the list is dropped and the owner is told with 66.
                this.items = null;
                this.itemViews = null;
                this.lowerBound = 0;
                this.owner.onMessage((byte)66, null, null);
            }
        }
    }
    
    private void clearBackground(final Graphics graphics) {
        graphics.setColor(0);
        // Fills black from the top of the upper cursor to the top of the lower cursor, 176 pixels
        // wide.
        graphics.fillRect(this.lowerCursor.x, this.upperCursor.y, 176, this.lowerCursor.y - this.upperCursor.y);
    }
    
    public final void paint(final Graphics graphics) {
        // The camera may have moved since the last sync, so cursors, bars and originX are
        // realigned before drawing.
        if (this.originX != GameMain.instance.world.cameraX) {
            this.syncOrigin();
        }
        switch (this.state) {
            case 1:
            case 3:
            case 4:
            case 6: {
                this.clearBackground(graphics);
                break;
            }
            case 2: {
                this.clearBackground(graphics);
                if (this.useViews) {
                    // The try skips rows whose index runs past the end of the array, as happens on
                    // a short last page.
                    for (int i = this.visibleRows - 1; i >= 0; --i) {
                        try {
                            this.itemViews[this.scrollOffset + i].draw(graphics, (short)(this.listTop + i * this.rowHeight));
                        }
                        catch (Exception ex) {}
                    }
                }
                else {
                    for (int j = this.visibleRows - 1; j >= 0; --j) {
                        try {
                            if (this.centerText) {
                                this.font.drawString(graphics, this.originX + (176 - this.font.stringWidth(this.items[this.scrollOffset + j]) >> 1), this.listTop + j * this.rowHeight, this.items[this.scrollOffset + j]);
                            }
                            else {
                                this.font.drawString(graphics, this.originX + 7, this.listTop + j * this.rowHeight, this.items[this.scrollOffset + j]);
                            }
                        }
                        catch (Exception ex2) {}
                    }
                }
                break;
            }
            case 5: {
                this.clearBackground(graphics);
                if (this.useViews) {
                    graphics.setClip(0, this.listTop, 176, this.listHeight);
                    for (int k = this.visibleRows - 1; k >= 0; --k) {
                        try {
                            // Each row is lifted by animTick, so rows slide upward smoothly
                            // between index steps; the clip hides what leaves the list area.
                            this.itemViews[this.selectedIndex + k].draw(graphics, (short)(this.listTop + k * this.rowHeight - this.animTick));
                        }
                        catch (Exception ex3) {}
                    }
                }
                else {
                    graphics.setClip(this.originX, this.listTop, 176, this.listHeight);
                    // This loop draws visibleRows + 1 rows, so the row entering from below is
                    // already visible while the others slide up.
                    for (int n = this.visibleRows; n >= 0; --n) {
                        try {
                            this.font.drawString(graphics, this.originX + 7, this.listTop + n * this.rowHeight - this.animTick, this.items[this.selectedIndex + n]);
                        }
                        catch (Exception ex4) {}
                    }
                }
            }
        }
    }
}
