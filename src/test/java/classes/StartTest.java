/*
 * Checks that the main menu is the first scene after start and that play opens the level list on
 * level 1.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class StartTest {
    private GameMain game;

    @Before
    public void setUp() {
        game = Phone.start();
    }

    @Test
    public void theMainMenuIsTheFirstScene() {
        assertTrue(Phone.world().scene instanceof MainMenu);
        assertEquals(GameMain.MAIN_MENU, game.selected);
    }

    @Test
    public void playOpensTheLevelListOnLevelOne() {
        // FIRE on the main menu opens the level list with the cursor on slot 3, level 1, and slots
        // 3 and 4 show orientations 1 and 2.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.world().scene instanceof SelectionScreen);
        GameObject cursor = Phone.world().getObject((byte) 2);
        GameObject slot = Phone.world().getObject((byte) 3);
        assertEquals(1, slot.orientation);
        assertEquals(2, Phone.world().getObject((byte) 4).orientation);
        assertEquals(slot.centerX(), cursor.centerX());
    }
}
