/*
 * Runs a modal scene that opens a black panel between two cursor buttons and shows either a
 * four-option Menu or wrapped text through a ChoiceMenu. Message 3 opens the options (phase 2
 * animates open, phase 1 waits for a choice, phase 3 animates closed, then message 4 returns to
 * phase 0). Messages 5, 9 and 10 show text in phases 4, 8 and 9. When the ChoiceMenu reports 66,
 * the phase decides what follows. Messages 11 and 22 set and clear busy, which blocks keys during
 * animations. world.overlayActive is on while anything is shown.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class DialogScreen implements Scene
{
    private ChoiceMenu choiceMenu = null;
    private byte timer = 0;
    private boolean ready = false;
    private Button headerBar;
    private Button footerBar;
    private final Button upperCursor;
    private final Button lowerCursor;
    private short baseY;
    private short spanHeight;
    private boolean busy;
    private byte phase;
    private Menu textPanel;
    /**
     * Static, so flags set by one instance carry over to the next. Message 3 rewrites entries 0 to
     * 2 before opening; entry 3 is never changed here.
     */
    private static boolean[] optionFlags = { true, true, true, true };

    /**
     * The three phases where text is shown in the ChoiceMenu; they differ only in what happens
     * when it closes.
     */
    private static boolean isMenuPhase(final byte a) {
        return a == 4 || a == 8 || a == 9;
    }
    
    /**
     * Borrows world objects 40 and 41 as the bars and takes object 44 out of the world to give to
     * the Menu. Two cursors are spawned from template 42, the lower one with animation 1. The Menu
     * and the ChoiceMenu share the same bars and cursors.
     */
    DialogScreen() {
        final GameWorld world = GameMain.instance.world;
        headerBar = (Button)world.getObject((byte)40);
        footerBar = (Button)world.getObject((byte)41);
        final Button button = (Button)world.getObject((byte)44);
        world.remove(button);
        final String[] array = new String[4];
        // Option labels are texts 23 to 26.
        System.arraycopy(GameMain.texts, 23, array, 0, 4);
        this.textPanel = new Menu(this, (short)69, (short)80, (byte)4, array, null, DialogScreen.optionFlags, true, (byte)0, headerBar, footerBar, button);
        final GameObject gameObject = world.templates[42];
        this.upperCursor = (Button)gameObject.spawnChild((short)0, (short)0, (byte)0);
        (this.lowerCursor = (Button)gameObject.spawnChild((short)0, (short)0, (byte)0)).setAnimation((byte)1);
        // Centres both bars in the 176-pixel-wide view.
        DialogScreen.this.headerBar.x = (DialogScreen.this.footerBar.x = (short)(176 - DialogScreen.this.headerBar.width >> 1));
        lowerCursor.visible = (upperCursor.visible = false);
        choiceMenu = new ChoiceMenu(this, this.footerBar, DialogScreen.this.headerBar, this.lowerCursor, this.upperCursor);
    }
    
    /**
     * Shows label listIndex as wrapped text in the ChoiceMenu and enters nextPhase. Keys are
     * swallowed until update has counted the 20-tick timer down.
     */
    private void openDialog(final byte listIndex, final byte nextPhase) {
        DialogScreen.this.ready = false;
        DialogScreen.this.timer = 20;
        DialogScreen.this.textPanel.cursor.visible = false;
        String[] items = null;
        try {
            // Text is wrapped to 162 pixels; if wrapping throws, items stays null.
            items = RandomUtil.wrapText(GameMain.texts[listIndex], 162, GameMain.instance.font);
        }
        catch (Exception ex) {}
        choiceMenu.syncOrigin();
        choiceMenu.setItems(items, true, false, true);
        DialogScreen.this.setPhase(nextPhase);
    }
    
    public final void onKey(final KeyState keyState) {
        // busy is set by message 11 and cleared by 22, so keys are dropped while a panel animates.
        if (DialogScreen.this.busy) {
            keyState.consume();
            return;
        }
        if (isMenuPhase(phase)) {
            // Text phases also ignore keys until 20 ticks have passed since the text opened.
            if (!DialogScreen.this.ready) {
                keyState.consume();
                return;
            }
            choiceMenu.handleInput(keyState);
        }
        else {
            if ((keyState.up() && keyState.upTime() == 0) || (keyState.down() && keyState.downTime() == 0)) {
                this.textPanel.handleKey(keyState);
                return;
            }
            // Fire and soft keys 1 and 2 activate the current option, but only in phase 1. Option
            // 0 closes the panel, 1 reloads the selected scene, 2 goes back to selection and 3 to
            // the main menu; the last two also save.
            if ((keyState.fire() && keyState.fireTime() == 0) || (keyState.softKeys[1] && keyState.softKeyTime[1] == 0) || (keyState.softKeys[2] && keyState.softKeyTime[2] == 0)) {
                final byte cursorIndex = this.textPanel.cursorIndex;
                final DialogScreen dialogScreen = DialogScreen.this;
                if (dialogScreen.phase == 1) {
                    if (cursorIndex == 0) {
                        dialogScreen.setPhase((byte)3);
                        return;
                    }
                    if (cursorIndex == 3) {
                        GameMain.instance.showMainMenu();
                        GameMain.saveProgress(true);
                        return;
                    }
                    if (cursorIndex == 1) {
                        final byte selected = GameMain.instance.selected;
                        // The same selected id is passed as both arrays and as the third argument.
                        GameMain.instance.loadScene(new byte[] { selected }, new byte[] { selected }, selected);
                        return;
                    }
                    if (cursorIndex == 2) {
                        GameMain.instance.backToSelection();
                        GameMain.saveProgress(true);
                    }
                }
            }
        }
    }
    
    private void updateCursorPositions() {
        // Same geometry as ChoiceMenu: the upper cursor ends at baseY and the lower starts
        // spanHeight below it.
        DialogScreen.this.upperCursor.y = (short)(DialogScreen.this.baseY - DialogScreen.this.upperCursor.height);
        DialogScreen.this.lowerCursor.y = (short)(DialogScreen.this.baseY + DialogScreen.this.spanHeight);
    }
    
    public final void update(final KeyState keyState) {
        if (isMenuPhase(phase)) {
            choiceMenu.tick();
            final DialogScreen dialogScreen = DialogScreen.this;
            // timer counts down from the 20 set by openDialog; ready stays true once set.
            --dialogScreen.timer;
            if (DialogScreen.this.timer <= 0) {
                DialogScreen.this.ready = true;
            }
        }
        else if (DialogScreen.this.busy) {
            // setPhase(1) clears busy itself, so busy in phase 1 only comes from a later message
            // 11.
            if (phase == 1) {
                this.textPanel.tick();
            }
            else if (phase == 2 || phase == 3) {
                // Phase 2 opens the panel, phase 3 closes it
                final int n = (phase == 2) ? -10 : 10;
                // Opening from baseY 108 and spanHeight 0, each tick adds 10 to the span and lifts
                // baseY by 5.
                DialogScreen.this.baseY += (short)(n >> 1);
                DialogScreen.this.spanHeight -= (short)n;
                // After 10 opening ticks the span is 100, which passes 92: the Menu is shown and
                // phase 1 begins.
                if (DialogScreen.this.spanHeight >= 92) {
                    final DialogScreen dialogScreen2 = DialogScreen.this;
                    dialogScreen2.textPanel.show();
                    DialogScreen.this.setPhase((byte)1);
                }
                else if (DialogScreen.this.spanHeight <= 0) {
                    this.onMessage((byte)4, null, null);
                }
            }
        }
    }
    
    private void setPhase(final byte phase) {
        this.phase = phase;
        // Opening sends 11 to itself so keys stay blocked, and starts the cursors together at y
        // 108 moving apart at 5 pixels per tick.
        if (DialogScreen.this.phase == 2) {
            this.onMessage((byte)11, null, null);
            baseY = 108;
            spanHeight = 0;
            DialogScreen.this.lowerCursor.speedY = 5;
            DialogScreen.this.upperCursor.speedY = (byte)(-DialogScreen.this.lowerCursor.speedY);
            updateCursorPositions();
        }
        else if (DialogScreen.this.phase == 3) {
            footerBar.visible = false;
            headerBar.visible = false;
            DialogScreen.this.textPanel.hide();
            this.onMessage((byte)11, null, null);
            DialogScreen.this.upperCursor.speedY = 5;
            DialogScreen.this.lowerCursor.speedY = (byte)(-DialogScreen.this.upperCursor.speedY);
            updateCursorPositions();
        }
        else if (DialogScreen.this.phase == 1) {
            this.onMessage((byte)22, null, null);
            DialogScreen.this.upperCursor.speedY = (DialogScreen.this.lowerCursor.speedY = 0);
        }
    }
    
    public final void enter() {
    }
    
    public final boolean isModal() {
        return true;
    }
    
    public final void paint(final Graphics graphics) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setColor(0);
        // Blacks out the area between the cursors, 176 pixels wide, before either panel draws on
        // it.
        graphics.fillRect(DialogScreen.this.upperCursor.x, DialogScreen.this.upperCursor.y, 176, DialogScreen.this.lowerCursor.y - DialogScreen.this.upperCursor.y);
        if (phase == 1) {
            this.textPanel.paint(graphics);
        }
        else if (isMenuPhase(phase)) {
            choiceMenu.paint(graphics);
        }
        // The clip is restored because ChoiceMenu.paint can leave it narrowed to the list area
        // during auto-scroll.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public final void onMessage(final byte b, final GameObject gameObject, final Object o) {
        if (b == 3) {
            if (o != null) {
                // The object must be a Byte. Codes 2 to 5 set which of the first three options are
                // enabled; for example, 5 leaves only option 1 of those three on.
                switch ((byte)o) {
                    case 2: {
                        DialogScreen.optionFlags[0] = false;
                        DialogScreen.optionFlags[1] = true;
                        DialogScreen.optionFlags[2] = true;
                        break;
                    }
                    case 3: {
                        DialogScreen.optionFlags[0] = true;
                        DialogScreen.optionFlags[1] = true;
                        DialogScreen.optionFlags[2] = true;
                        break;
                    }
                    case 4: {
                        DialogScreen.optionFlags[0] = true;
                        DialogScreen.optionFlags[1] = true;
                        DialogScreen.optionFlags[2] = false;
                        break;
                    }
                    case 5: {
                        DialogScreen.optionFlags[0] = false;
                        DialogScreen.optionFlags[1] = true;
                        DialogScreen.optionFlags[2] = false;
                        break;
                    }
                }
                final ChoiceMenu choiceMenu = this.choiceMenu;
                choiceMenu.syncOrigin();
                final Menu textPanel = this.textPanel;
                // Realigns the Menu with the current camera and clamps its row count to maxRows
                // before opening.
                textPanel.originX = GameMain.instance.world.cameraX;
                textPanel.rowCount = ((textPanel.rowCount > textPanel.maxRows) ? textPanel.maxRows : textPanel.rowCount);
                final Menu textPanel3 = this.textPanel;
                this.textPanel.footerBar.x = (this.textPanel.headerBar.x = (short)(textPanel3.originX + (176 - textPanel3.headerBar.width >> 1)));
                this.textPanel.cursor.x = (short)(this.textPanel.originX + (176 - this.textPanel.cursor.width >> 1));
                final Menu textPanel4 = this.textPanel;
                final Menu textPanel5 = this.textPanel;
                // The starting row comes from step(-1, false), and scanRow is then stepped forward
                // rowCount / 2 more times.
                final byte cursorIndex = this.textPanel.step((byte)(-1), false);
                textPanel5.scanRow = cursorIndex;
                textPanel4.cursorIndex = cursorIndex;
                for (int i = 0; i < this.textPanel.rowCount >> 1; ++i) {
                    final Menu textPanel6 = this.textPanel;
                    textPanel6.scanRow = this.textPanel.step(this.textPanel.scanRow, true);
                }
            }
            this.setPhase((byte)2);
            GameMain.instance.world.overlayActive = true;
            DialogScreen.this.upperCursor.visible = (DialogScreen.this.lowerCursor.visible = true);
        }
        else if (b == 11) {
            DialogScreen.this.busy = true;
        }
        else if (b == 22) {
            DialogScreen.this.busy = false;
        }
        else if (b == 4) {
            // End of closing: cursors stop and hide, phase returns to 0 and the overlay flag
            // drops.
            DialogScreen.this.upperCursor.speedY = (DialogScreen.this.lowerCursor.speedY = 0);
            this.setPhase((byte)0);
            GameMain.instance.world.overlayActive = false;
            DialogScreen.this.upperCursor.visible = (DialogScreen.this.lowerCursor.visible = false);
        }
        else if (b == 5) {
            GameMain.instance.world.overlayActive = true;
            // The object must be a Byte: it is the index of the text to show.
            this.openDialog((byte)o, (byte)4);
        }
        else if (b == 9) {
            GameMain.instance.world.overlayActive = true;
            this.openDialog((byte)38, (byte)8);
        }
        else if (b == 10) {
            GameMain.instance.world.overlayActive = true;
            // Text 36 is the default; variants 1 to 4 pick 62, 61, 63 and 64.
            byte b2 = 36;
            if (o != null) {
                switch ((byte)o) {
                    case 1: {
                        b2 = 62;
                        break;
                    }
                    case 2: {
                        b2 = 61;
                        break;
                    }
                    case 3: {
                        b2 = 63;
                        break;
                    }
                    case 4: {
                        b2 = 64;
                        break;
                    }
                }
            }
            this.openDialog(b2, (byte)9);
        }
        else if (b == 66) {
            switch (phase) {
                case 4: {
                    // Closing text from message 5 ends the whole overlay, the same as message 4.
                    this.onMessage((byte)4, null, null);
                    break;
                }
                case 8: {
                    // Closing text 38 turns the overlay off, hides the cursors and passes 33 to
                    // the world's scene.
                    GameMain.instance.world.overlayActive = false;
                    final GameMain instance = GameMain.instance;
                    lowerCursor.visible = false;
                    upperCursor.visible = false;
                    instance.world.scene.onMessage((byte)33, null, null);
                    break;
                }
                case 9: {
                    // Closing text from message 10 only passes 44 on; the overlay flag stays on
                    // and the phase stays 9.
                    GameMain.instance.world.scene.onMessage((byte)44, null, null);
                    break;
                }
            }
        }
    }
}
