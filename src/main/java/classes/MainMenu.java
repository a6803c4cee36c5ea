/*
 * Runs the main menu on objects of its map. The header bar (40), the footer bar (41) and the
 * cursor (44) go to a Menu of the three entries from texts 1 to 3, and two arrows spawned from
 * template 42 go to the help ChoiceMenu. Keys go by state: an open help page takes them all, a
 * busy menu swallows them, and otherwise a fresh up or down moves the cursor while fire or the
 * left soft key picks. Messages 11, 22 and 66 change these states.
 */
package classes;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The first screen: Play opens the level list, Help a page of texts and pictures that scrolls by
 * itself, Exit ends the game.
 */
final class MainMenu implements Scene {
    private final GameWorld world = GameMain.instance.world;
    private final Menu menu;
    private final ChoiceMenu help;
    private final Button upperCursor;
    private final Button lowerCursor;
    private boolean busy;
    private boolean helpOpen;

    MainMenu() {
        Button headerBar = (Button) world.getObject((byte) 40);
        Button footerBar = (Button) world.getObject((byte) 41);
        Button cursor = (Button) world.getObject((byte) 44);
        // Queued for removal from the world's list, so the world stops moving and drawing the
        // cursor, while the Menu keeps the reference.
        world.remove(cursor);
        String[] names = new String[3];
        // Texts 1, 2 and 3 fill cursor indices 0 to 2, which onKey maps to the level list, help
        // and exit.
        System.arraycopy(GameMain.texts, 1, names, 0, 3);
        menu = new Menu(this, (short) 69, (short) 80, (byte) 3, names, null, new boolean[] { true, true, true }, true, (byte) 0,
                headerBar, footerBar, cursor);
        upperCursor = (Button) world.templates[42].spawnChild((short) 0, (short) 0, (byte) 0);
        lowerCursor = (Button) world.templates[42].spawnChild((short) 0, (short) 0, (byte) 0);
        // The lower arrow takes animation 1 of the same template.
        lowerCursor.setAnimation((byte) 1);
        upperCursor.visible = lowerCursor.visible = false;
        help = new ChoiceMenu(this, footerBar, headerBar, lowerCursor, upperCursor);
    }

    @Override
    public final void enter() {
        menu.show();
    }

    @Override
    public final boolean isModal() {
        return false;
    }

    @Override
    public final void onKey(KeyState ks) {
        if (helpOpen) {
            help.handleInput(ks);
        } else if (busy) {
            // While busy, presses are dropped rather than acted on later.
            ks.consume();
        } else if ((ks.up() && ks.upTime() == 0) || (ks.down() && ks.downTime() == 0)) {
            menu.handleKey(ks);
        } else if ((ks.fire() && ks.fireTime() == 0) || (ks.softKeys[1] && ks.softKeyTime[1] == 0)) {
            if (menu.cursorIndex == 0) {
                GameMain.instance.backToSelection();
            } else if (menu.cursorIndex == 1) {
                openHelp();
            } else {
                // This runs on the loop thread, so stopLoop only clears the loop and skips the
                // join; the thread ends after this tick.
                GameMain.instance.destroyApp(true);
                GameMain.instance.notifyDestroyed();
            }
        }
    }

    /** Texts 4 to 13, wrapped; a text "d_o:N" is a row that shows template N. */
    private void openHelp() {
        Vector rows = new Vector(32);
        for (int i = 4; i <= 13; i++) {
            // A "d_o:" text stays whole as one row; any other text is wrapped at 162 px into as
            // many rows as it needs.
            String[] lines = GameMain.texts[i].startsWith("d_o:") ? new String[] { GameMain.texts[i] }
                    : RandomUtil.wrapText(GameMain.texts[i], 162, GameMain.instance.font);
            for (int j = 0; j < lines.length; j++) {
                rows.addElement(lines[j]);
            }
        }
        String[] items = new String[rows.size()];
        rows.copyInto(items);
        menu.hide();
        help.syncOrigin();
        help.setItems(items, false, true, false);
        helpOpen = true;
    }

    @Override
    public final void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        TextFont font = GameMain.instance.font;
        // Centers the title: (176 - width) >> 1 puts a 60 px wide title at x 58.
        font.drawString(g, 176 - font.stringWidth(GameMain.texts[0]) >> 1, 8, GameMain.texts[0]);
        if (helpOpen) {
            help.paint(g);
        } else {
            menu.paint(g);
        }
        // Restores the clip that the menu or the help may have narrowed, so the world's later
        // drawing is not cut off.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** 11 and 22: busy and done; 66: the help page has closed. */
    @Override
    public final void onMessage(byte type, GameObject from, Object data) {
        if (type == 11) {
            busy = true;
        } else if (type == 22) {
            busy = false;
        } else if (type == 66) {
            helpOpen = false;
            busy = false;
            upperCursor.visible = lowerCursor.visible = false;
            // Stopping the arrows keeps them from drifting, as the world moves hidden objects by
            // their speed too.
            upperCursor.speedY = lowerCursor.speedY = 0;
            menu.show();
        }
    }

    @Override
    public final void update(KeyState ks) {
        if (helpOpen) {
            help.tick();
        } else if (busy) {
            // The menu ticks only while busy, and the help page only while it is open.
            menu.tick();
        }
    }
}
