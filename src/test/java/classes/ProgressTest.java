/*
 * Checks how winning zones changes GameMain.progress. In the assertions, index 2 counts the levels
 * passed, and indexes 3 to 5 mark the won zones of the newest level. Wins are forced by sending
 * the victory message straight to the overlay. The last test checks that progress survives a new
 * GameMain.
 */
package classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ProgressTest {
    private GameMain game;

    @Before
    public void setUp() {
        game = Phone.start();
    }

    /** The victory dialog of the game now played, closed with fire. */
    private static void win() {
        // Message 9 opens the victory dialog. Twenty-five ticks let it open, FIRE closes it, and
        // thirty ticks finish the handover.
        Phone.world().overlay.onMessage((byte) 9, null, null);
        Phone.tick(25);
        Phone.press(Phone.FIRE);
        Phone.tick(30);
    }

    @Test
    public void aZoneWonOnTheNewestLevelIsMarked() {
        Phone.enterZone(1, 1);
        win();
        assertTrue(Phone.world().scene instanceof SelectionScreen);
        // The first zone of the newest level is marked, and its zone menu now shows only item 0.
        assertEquals(1, GameMain.progress[3]);
        Phone.press(Phone.FIRE);
        Phone.tick(12);
        Menu zones = (Menu) Phone.get(Phone.world().overlay, "optionMenu");
        assertTrue(zones.items[0].visible);
        assertFalse(zones.items[1].visible);
    }

    @Test
    public void theThirdZoneUnlocksTheNextLevelAndEarlierLevelsChangeNothing() {
        // With zones 1 and 2 already won, winning zone 3 raises progress[2] to 1, clears the zone
        // marks, and moves the level and the cursor on to level 2.
        GameMain.progress[3] = GameMain.progress[4] = 1;
        Phone.enterZone(1, 3);
        win();
        assertEquals(1, GameMain.progress[2]);
        assertEquals(0, GameMain.progress[3] + GameMain.progress[4] + GameMain.progress[5]);
        assertEquals(2, game.level);
        assertEquals(Phone.world().getObject((byte) 4).centerX(), Phone.world().getObject((byte) 2).centerX());
        // Replaying zone 2 of level 1, which is no longer the newest level, leaves progress alone.
        Phone.enterZone(1, 2);
        win();
        assertEquals(1, GameMain.progress[2]);
        assertEquals(0, GameMain.progress[4]);
        // level n plays the rows of difficulty n - 1
        Phone.enterZone(2, 1);
        assertEquals(20, ((Byte) Phone.get(Phone.world().scene, "sinkQuota")).byteValue());
        // progress[2] at 4 opens level 5, and winning its third zone raises it to 5 and completes
        // the game.
        GameMain.progress[2] = 4;
        GameMain.progress[3] = GameMain.progress[4] = 1;
        Phone.enterZone(5, 3);
        win();
        assertEquals(5, GameMain.progress[2]);
        assertTrue(GameMain.gameCompleted);
    }

    @Test
    public void progressIsSavedOnLeavingAndReadBackByANewStart() {
        GameMain.progress[2] = 2;
        GameMain.progress[5] = 1;
        GameMain.progress[9] = 1;
        Phone.enterZone(3, 1);
        // Pausing, two DOWNs and FIRE leave the stage, which saves progress.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.tick(12);
        Phone.press(Phone.DOWN, 2);
        Phone.tick(8);
        Phone.press(Phone.FIRE);
        byte[] saved = (byte[]) GameMain.progress.clone();
        // Clearing progress[2] before the new start shows that startApp restores it from the
        // record store.
        GameMain.progress[2] = 0;
        GameMain restarted = new GameMain();
        restarted.startApp();
        restarted.pauseApp();
        assertArrayEquals(saved, GameMain.progress);
        assertEquals(2, GameMain.progress[2]);
        assertTrue(restarted.world.scene instanceof MainMenu);
    }
}
