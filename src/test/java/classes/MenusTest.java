/*
 * Plays the game's menus with Phone's simulated presses and ticks: the help list on the main menu,
 * the level list, the zone overlay, the pause menu and the message dialogs. setUp restarts the
 * shared game on its main menu before every test. Each test starts with no progress and writes
 * GameMain.progress directly to unlock levels and zones. Private fields such as state, phase,
 * scrollOffset and cursorIndex are read through Phone.get. The ticks between presses let a menu
 * open, close or move its cursor before the next assertion.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

public class MenusTest {
    private GameMain game;

    @Before
    public void setUp() {
        game = Phone.start();
    }

    /**
     * Reads the private byte field state; Phone.get only finds fields declared on the object's
     * runtime class.
     */
    private static byte state(ChoiceMenu menu) {
        return ((Byte) Phone.get(menu, "state")).byteValue();
    }

    private static byte phase(Scene overlay) {
        return ((Byte) Phone.get(overlay, "phase")).byteValue();
    }

    /** Help, chosen on the main menu. */
    private static ChoiceMenu openHelp() {
        // DOWN moves the main menu cursor to the help row, and four ticks let it arrive before
        // FIRE opens it.
        Phone.press(Phone.DOWN);
        Phone.tick(4);
        Phone.press(Phone.FIRE);
        return (ChoiceMenu) Phone.get(Phone.world().scene, "help");
    }

    @Test
    public void helpScrollsByItselfPagesByHandAndCloses() {
        ChoiceMenu help = openHelp();
        // Twenty idle ticks are enough for the list to start moving by itself, which shows as
        // state 5.
        Phone.tick(20);
        assertEquals(5, state(help));
        Phone.tick(30);
        // Thirty more ticks move selectedIndex past the first row without any key.
        assertTrue(((Byte) Phone.get(help, "selectedIndex")).byteValue() > 0);
        // A key stops the self-scroll and leaves state 2, where one DOWN moves scrollOffset by
        // exactly one row.
        Phone.press(Phone.UP);
        assertEquals(2, state(help));
        short offset = ((Short) Phone.get(help, "scrollOffset")).shortValue();
        Phone.press(Phone.DOWN);
        assertEquals(offset + 1, ((Short) Phone.get(help, "scrollOffset")).shortValue());
        // FIRE starts the close, in state 3, and twenty ticks later helpOpen is false.
        Phone.press(Phone.FIRE);
        assertEquals(3, state(help));
        Phone.tick(20);
        assertFalse(((Boolean) Phone.get(Phone.world().scene, "helpOpen")).booleanValue());
        // The main menu takes input again: one DOWN from the help row lands on row 2, so the
        // cursor kept the row help was opened from.
        Phone.press(Phone.DOWN);
        Phone.tick(4);
        assertEquals(2, ((Menu) Phone.get(Phone.world().scene, "menu")).cursorIndex);
    }

    /** Keeps the clip and where the last text began. */
    private static final class Screen extends Graphics {
        int clipX;
        int textX;

        /**
         * Only x is kept, since the test checks only horizontal placement.
         */
        public void setClip(int x, int y, int width, int height) {
            clipX = x;
        }

        public void drawString(String text, int x, int y, int anchor) {
            textX = x;
        }
    }

    @Test
    public void aShortTextListScrollingByItselfFollowsTheCameraAndStopsOnItsFirstRow() {
        ChoiceMenu help = openHelp();
        String[] rows = { "one", "two", "three" };
        // setItems replaces the help text with three rows and restarts the list, which is
        // scrolling by itself again five ticks later.
        help.setItems(rows, false, false, false);
        Phone.tick(5);
        assertEquals(5, state(help));
        Screen screen = new Screen();
        // With the camera at 176 the list paints inside the view: the clip starts at 176 and the
        // text 7 further right, at 183.
        Phone.world().cameraX = 176;
        help.paint(screen);
        assertEquals(176, screen.clipX);
        assertEquals(176 + 7, screen.textX);
        // Twenty ticks run the short list past its end, and it stops in state 2 with scrollOffset
        // 0, its first row.
        Phone.tick(20);
        assertEquals(2, state(help));
        assertEquals(0, ((Short) Phone.get(help, "scrollOffset")).shortValue());
        // up stops the scroll on the same row
        help.setItems(rows, false, false, false);
        Phone.tick(5);
        // UP during the self-scroll stops it with the offset still 0, not one row higher.
        Phone.press(Phone.UP);
        assertEquals(2, state(help));
        assertEquals(0, ((Short) Phone.get(help, "scrollOffset")).shortValue());
    }

    @Test
    public void levelListCursorStaysOnUnlockedLevels() {
        // With progress[2] at 2, levels 1 to 3 are open, and the cursor, object 2, starts on the
        // newest, slot object 5.
        GameMain.progress[2] = 2;
        game.backToSelection();
        GameObject cursor = Phone.world().getObject((byte) 2);
        assertEquals(Phone.world().getObject((byte) 5).centerX(), cursor.centerX());
        assertEquals(0, Phone.world().getObject((byte) 4).orientation);
        // RIGHT past the newest open level leaves the cursor where it is, and four LEFTs stop on
        // slot 3 instead of running off.
        Phone.press(Phone.RIGHT);
        assertEquals(Phone.world().getObject((byte) 5).centerX(), cursor.centerX());
        Phone.press(Phone.LEFT, 4);
        assertEquals(Phone.world().getObject((byte) 3).centerX(), cursor.centerX());
        // SOFT_RIGHT leaves the level list for the main menu.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.world().scene instanceof MainMenu);
    }

    @Test
    public void zoneMenuShowsTheWonZonesAndStartsTheChosenOne() {
        // progress[2] at 1 opens level 2, and progress[4] marks its second zone as won, so only
        // the middle item of its zone menu shows.
        GameMain.progress[2] = 1;
        GameMain.progress[4] = 1;
        game.backToSelection();
        // FIRE opens the zone overlay, and twelve ticks let it finish opening before its items are
        // read.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.world().overlayActive);
        Phone.tick(12);
        Menu menu = (Menu) Phone.get(Phone.world().overlay, "optionMenu");
        assertFalse(menu.items[0].visible);
        assertTrue(menu.items[1].visible);
        assertFalse(menu.items[2].visible);
        // SOFT_RIGHT closes the overlay, LEFT moves to level 1, which is already passed, and
        // SOFT_LEFT opens its zone menu with all three items shown.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.tick(12);
        assertFalse(Phone.world().overlayActive);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.tick(12);
        assertTrue(menu.items[0].visible && menu.items[1].visible && menu.items[2].visible);
        // Two DOWNs, each followed by eight ticks so the cursor reaches the row, then FIRE starts
        // zone 3 of level 1.
        Phone.press(Phone.DOWN);
        Phone.tick(8);
        Phone.press(Phone.DOWN);
        Phone.tick(8);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.world().scene instanceof BoardScene);
        assertEquals(3, game.zone);
        assertEquals(1, game.level);
        assertEquals(6, game.selected);
    }

    @Test
    public void pauseMenuContinuesRestartsAndLeaves() {
        GameMain.progress[2] = 1;
        Phone.enterZone(2, 1);
        // The stage is kept so a restart, which makes a new object, can be told from a resume.
        Scene stage = Phone.world().scene;
        // SOFT_RIGHT opens the pause menu, which is in phase 1 after twelve ticks, and FIRE on its
        // first row continues and closes the overlay.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.tick(12);
        assertEquals(1, phase(Phone.world().overlay));
        Phone.press(Phone.FIRE);
        Phone.tick(12);
        assertFalse(Phone.world().overlayActive);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.tick(12);
        // The second row restarts the zone: the scene becomes a new GameStage.
        Phone.press(Phone.DOWN);
        Phone.tick(8);
        Phone.press(Phone.FIRE);
        assertNotSame(stage, Phone.world().scene);
        assertTrue(Phone.world().scene instanceof GameStage);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.tick(12);
        // UP from the top row reaches the row that leaves to the main menu.
        Phone.press(Phone.UP);
        Phone.tick(8);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.world().scene instanceof MainMenu);
    }

    @Test
    public void messageDialogsSwallowKeysThenCloseAndHandOver() {
        // Zone 1 of level 1 opens with a dialog in phase 4 after ten ticks, and a FIRE right away
        // is swallowed, so the phase stays 4.
        Phone.enterZone(1, 1);
        Phone.tick(10);
        assertEquals(4, phase(Phone.world().overlay));
        Phone.press(Phone.FIRE);
        assertEquals(4, phase(Phone.world().overlay));
        // After twelve more ticks FIRE is taken, and twenty ticks later the dialog is closed, in
        // phase 0.
        Phone.tick(12);
        Phone.press(Phone.FIRE);
        Phone.tick(20);
        assertEquals(0, phase(Phone.world().overlay));
        assertFalse(Phone.world().overlayActive);
        // a lost game: the failure text, then the pause menu without Continue
        Phone.world().overlay.onMessage((byte) 10, null, new Byte((byte) 2));
        Phone.tick(25);
        Phone.press(Phone.FIRE);
        Phone.tick(30);
        assertEquals(1, phase(Phone.world().overlay));
        Menu panel = (Menu) Phone.get(Phone.world().overlay, "textPanel");
        assertEquals(1, panel.cursorIndex);
        Phone.press(Phone.UP);
        Phone.tick(8);
        assertEquals(3, panel.cursorIndex);
        // a won game: the victory text, then the level list
        Phone.world().overlay.onMessage((byte) 9, null, null);
        Phone.tick(25);
        Phone.press(Phone.FIRE);
        Phone.tick(30);
        assertTrue(Phone.world().scene instanceof SelectionScreen);
    }

    @Test
    public void pauseMenuOptionsFollowTheMessages() {
        Phone.enterZone(1, 2);
        Scene dialog = Phone.world().overlay;
        Menu panel = (Menu) Phone.get(dialog, "textPanel");
        // per message 2 to 5: the first row, then the rows after one and two presses of down
        byte[][] rows = { { 1, 2, 3 }, { 0, 1, 2 }, { 0, 1, 3 }, { 1, 3, 1 } };
        for (byte message = 2; message <= 5; message++) {
            dialog.onMessage((byte) 3, null, new Byte(message));
            Phone.tick(12);
            for (int i = 0; i < 3; i++) {
                assertEquals(rows[message - 2][i], panel.cursorIndex);
                Phone.press(Phone.DOWN);
                Phone.tick(8);
            }
            dialog.onMessage((byte) 4, null, null);
        }
    }
}
