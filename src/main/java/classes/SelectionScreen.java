/*
 * Level map where the player picks one of five slots, limited by the highest level reached in
 * progress[2]. enter marks each slot as cleared, current or locked and puts the cursor on the
 * highest reachable slot. Keys move the cursor; fire sets GameMain level and opens the overlay
 * with the chosen index.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class SelectionScreen implements Scene {
    /**
     * placedObjects indices of the five level slots, in level order.
     */
    private final byte[] slotIndices = new byte[] { 3, 4, 5, 6, 7 };
    private byte cursor = 0;
    private byte maxCursor = 0;
    private GameObject cursorTarget;
    private GameWorld world = GameMain.instance.world;

    @Override
    public final void enter() {
        this.world.width = 176;
        this.world.height = 220;
        this.world.setup();
        this.world.maxScrollX = (short) (this.world.width - this.world.viewWidth);
        this.world.maxScrollY = (short) (this.world.height - this.world.viewHeight);
        this.cursorTarget = this.world.placedObjects[2];
        this.maxCursor = GameMain.progress[2];
        int count = this.slotIndices.length;

        for (int i = 0; i < count; ++i) {
            // Slots below progress[2] get frame 0, the slot equal to it frame 1, and later slots
            // frame 2.
            this.world.placedObjects[this.slotIndices[i]].setAnimation((byte) (i < this.maxCursor ? 0 : (i == this.maxCursor ? 1 : 2)));
        }

        // progress[2] reaches 5 after the last level, which has no slot of its own, so the cursor
        // limit drops to 4.
        this.maxCursor -= (byte) (this.maxCursor == 5 ? 1 : 0);
        this.cursor = this.maxCursor;
        this.moveCursor();
    }

    @Override
    public final boolean isModal() {
        return false;
    }

    @Override
    public final void onKey(KeyState ks) {
        if ((ks.left() && ks.leftTime() == 0) || (ks.up() && ks.upTime() == 0)) {
            --this.cursor;
            this.moveCursor();
        } else if ((ks.right() && ks.rightTime() == 0) || (ks.down() && ks.downTime() == 0)) {
            ++this.cursor;
            this.moveCursor();
        } else if ((ks.fire() && ks.fireTime() == 0) || (ks.softKeys[1] && ks.softKeyTime[1] == 0)) {
            // level is one based; GameStage turns it back into difficulty level - 1, which is the
            // same index as the cursor.
            GameMain.instance.level = (byte) (this.cursor + 1);
            // LevelSelectScreen reads this byte[] as its selectedIndex.
            GameMain.instance.world.overlay.onMessage((byte) 3, null, new byte[] { this.cursor });
        } else if (ks.softKeys[2] && ks.softKeyTime[2] == 0) {
            GameMain.instance.showMainMenu();
        }
    }

    @Override
    public final void update(KeyState ks) {
    }

    /**
     * Clamps cursor to 0..maxCursor, then centers the cursor object on that slot. A 40 wide cursor
     * over a 30 wide slot sits 5 pixels left of the slot.
     */
    private void moveCursor() {
        if (this.cursor < 0) {
            this.cursor = 0;
        } else if (this.cursor > this.maxCursor) {
            this.cursor = this.maxCursor;
        }

        GameObject current = this.world.placedObjects[this.slotIndices[this.cursor]];
        this.cursorTarget.x = (short) (current.x - (this.cursorTarget.width - current.width >> 1));
        this.cursorTarget.y = (short) (current.y - (this.cursorTarget.height - current.height >> 1));
    }

    @Override
    public final void paint(Graphics g) {
        // Title is text 16 while the overlay is open and text 17 otherwise, centered on a 176 wide
        // screen.
        int index = this.world.overlayActive ? 16 : 17;
        GameMain.instance.font.drawString(g, 176 - GameMain.instance.font.stringWidth(GameMain.texts[index]) >> 1, 1, GameMain.texts[index]);
        GameMain.instance.font.drawString(g, 20, 199, GameMain.texts[18]);
        GameMain.instance.font.drawString(g, 130, 199, GameMain.texts[15]);
    }

    @Override
    public final void onMessage(byte type, GameObject sender, Object data) {
    }
}
