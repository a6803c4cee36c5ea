/*
 * Tests the torpedo stage of zone 1 on level 2: crosshair movement, hits and misses, the gunship's
 * shot, winning, losing and spawning. setUp enters the zone with level 2 open, then pushes
 * spawnTimer and nextSpawnTimer far out. No ship comes unless a test places one or resets those
 * timers. Ships are built straight from the world's templates and put under the crosshair, object
 * 1. count tallies world objects by type, so effects such as torpedoes, type 24, can be checked
 * after a set number of ticks.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Zone 1 of level 2 (no intro), with the stage's own spawning held off unless a test wants it. */
public class PeriscopeTest {
    private GameStage stage;
    private GameObject crosshair;

    @Before
    public void setUp() {
        Phone.start();
        GameMain.progress[2] = 1;
        Phone.enterZone(2, 1);
        stage = (GameStage) Phone.world().scene;
        Phone.set(stage, "spawnTimer", new Byte((byte) 127));
        Phone.set(stage, "nextSpawnTimer", new Short((short) 1000));
        crosshair = Phone.world().getObject((byte) 1);
    }

    /**
     * Reads any numeric private field of the stage as an int, whatever its boxed type.
     */
    private int number(String field) {
        return ((Number) Phone.get(stage, field)).intValue();
    }

    private static int count(int type) {
        // Walks the world's object list and counts the entries whose type matches; the result is
        // zero when none do.
        int n = 0;
        for (int i = 0; i < Phone.world().objects.size(); i++) {
            n += ((GameObject) Phone.world().objects.elementAt(i)).type == type ? 1 : 0;
        }
        return n;
    }

    /** A still ship of the given type under the crosshair. */
    private MonsterSprite shipUnderCrosshair(int type) {
        // The ship gets id 20 so tests can find it with getObject, and animation 1 is set and read
        // before its width and height are used.
        MonsterSprite ship = (MonsterSprite) Phone.world().templates[type].spawnChild((short) 0, (short) 0, (byte) 20);
        ship.setAnimation((byte) 1);
        ship.getAnimationIndex();
        // Centers the ship on the crosshair: with the crosshair center at 100 and a ship 30 wide,
        // x becomes 85, and y lines up their vertical middles the same way.
        ship.x = (short) (crosshair.centerX() - ship.width / 2);
        ship.y = (short) (crosshair.y + crosshair.height / 2 - ship.height / 2);
        return ship;
    }

    /** Fires and lets the torpedo run to its aim. */
    private void fire() {
        Phone.press(Phone.FIRE);
        Phone.tick(12);
    }

    private byte dialogPhase() {
        return ((Byte) Phone.get(Phone.world().overlay, "phase")).byteValue();
    }

    @Test
    public void theCrosshairMovesByEightWithinItsBoundsAndTheViewFollows() {
        short x = crosshair.x;
        // One RIGHT moves the crosshair by 8, and the camera keeps the crosshair center 88 pixels
        // from the view's left edge.
        Phone.press(Phone.RIGHT);
        assertEquals(x + 8, crosshair.x);
        assertEquals(crosshair.centerX() - 88, Phone.world().cameraX);
        // Twenty more presses stop it short of 16 from the world's right edge with the camera at
        // maxScrollX, and twenty UPs stop y between 60 and 66.
        Phone.press(Phone.RIGHT, 20);
        assertTrue(crosshair.x < Phone.world().width - 16);
        assertEquals(Phone.world().maxScrollX, Phone.world().cameraX);
        Phone.press(Phone.UP, 20);
        assertTrue(crosshair.y >= 60 && crosshair.y < 67);
    }

    @Test
    public void aTorpedoHitsTwiceToSinkAndAMissSplashes() {
        MonsterSprite ship = shipUnderCrosshair(4);
        ship.speedX = 2;
        Phone.set(stage, "activeCount", new Byte((byte) 1));
        Phone.press(Phone.FIRE);
        assertEquals(1, count(24));
        // The ship moves while the torpedo leaves, then stops so it is under the aim when the
        // torpedo arrives.
        ship.speedX = 0;
        Phone.tick(12);
        // The first hit removes the torpedo, raises matchType to 1 and adds one type 12 object.
        assertEquals(0, count(24));
        assertEquals(1, ship.matchType);
        assertEquals(1, count(12));
        Phone.tick(5);
        fire();
        // The second hit sinks the ship: object 20 is gone and sunk is 1. The type 12 object goes
        // too, and objects of types 11, 8 and 9 appear, with types 8 and 9 gone after twenty
        // ticks.
        assertNull(Phone.world().getObject((byte) 20));
        assertEquals(1, number("sunk"));
        assertEquals(0, count(12));
        assertTrue(count(11) > 0 && count(8) == 2 && count(9) == 2);
        Phone.tick(20);
        assertEquals(0, count(8) + count(9));
        // A shot at empty water leaves one type 9 object moving down at speed 2, and all three
        // shots count in shotsFired.
        fire();
        assertEquals(1, count(9));
        assertEquals(2, ((GameObject) Phone.world().objects.lastElement()).speedY);
        assertEquals(3, number("shotsFired"));
    }

    @Test
    public void aShipLeavingTakesItsFireWithIt() {
        MonsterSprite ship = shipUnderCrosshair(5);
        fire();
        assertEquals(1, count(12));
        // The ship is put on the world's last column moving right, and two ticks later both it and
        // its type 12 object are gone.
        ship.x = (short) (Phone.world().width - 1);
        ship.speedX = 3;
        Phone.tick(2);
        assertEquals(0, count(12));
        assertEquals(0, count(5));
    }

    @Test
    public void theGunshipStopsAndItsShotCostsHealth() {
        // nextSpawnTimer at 1 makes the next tick spawn, and the stage's target is a type 30 ship.
        Phone.set(stage, "nextSpawnTimer", new Short((short) 1));
        Phone.tick(1);
        MonsterSprite target = (MonsterSprite) Phone.get(stage, "target");
        assertNotNull(target);
        assertEquals(30, target.type);
        // targetTimer at 1 stops the ship on the next tick. Ten ticks later it has added one type
        // 21 and one type 24 object, and twelve more leave health at 95 with flashing set.
        Phone.set(stage, "targetTimer", new Short((short) 1));
        Phone.tick(1);
        assertEquals(0, target.speedX);
        Phone.tick(10);
        assertEquals(1, count(21));
        assertEquals(1, count(24));
        Phone.tick(12);
        assertEquals(95, number("health"));
        assertTrue(((Boolean) Phone.get(stage, "flashing")).booleanValue());
    }

    @Test
    public void sinkingTheLastShipWinsEvenOnTheLastTorpedo() {
        // With one ship short of sinkQuota and one torpedo left, the hit wins and shows phase 8,
        // not the loss in phase 9.
        Phone.set(stage, "sunk", new Byte((byte) (number("sinkQuota") - 1)));
        Phone.set(stage, "shotsFired", new Short((short) (number("torpedoes") - 1)));
        shipUnderCrosshair(3);
        fire();
        assertEquals(8, dialogPhase());
    }

    @Test
    public void theLastTorpedoMissingLoses() {
        // With no ship present, the last torpedo misses, and the loss dialog in phase 9 shows the
        // start of texts[62]. FIRE then sets the stage's state to 1.
        Phone.set(stage, "shotsFired", new Short((short) (number("torpedoes") - 1)));
        fire();
        assertEquals(9, dialogPhase());
        ChoiceMenu text = (ChoiceMenu) Phone.get(Phone.world().overlay, "choiceMenu");
        assertTrue(GameMain.texts[62].startsWith(((String[]) Phone.get(text, "items"))[0]));
        Phone.press(Phone.FIRE);
        assertEquals(1, number("state"));
    }

    @Test
    public void noHealthLoses() {
        // Health is set to 5 before message 111, and the next tick brings the loss dialog with
        // texts[61].
        Phone.set(stage, "health", new Byte((byte) 5));
        stage.onMessage((byte) 111, null, null);
        Phone.tick(1);
        assertEquals(9, dialogPhase());
        ChoiceMenu text = (ChoiceMenu) Phone.get(Phone.world().overlay, "choiceMenu");
        assertTrue(GameMain.texts[61].startsWith(((String[]) Phone.get(text, "items"))[0]));
    }

    @Test
    public void torpedoesAreTenTicksApart() {
        // A second FIRE one tick after the first launches nothing, and the third FIRE, seen ten
        // ticks after the first, launches.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, count(24));
        Phone.tick(8);
        Phone.press(Phone.FIRE);
        assertEquals(2, count(24));
        assertEquals(2, number("shotsFired"));
    }

    @Test
    public void shipsComeOnlyOfTypesWithBudgetLeftAndTwoAtATime() {
        byte[][] costs = (byte[][]) Phone.get(stage, "costTable");
        // Zeroing row 1's costs for types 3, 4 and 6 leaves type 5 as the only ship with budget,
        // and spawnTimer at 1 restarts spawning.
        costs[1][3] = costs[1][4] = costs[1][6] = 0;
        Phone.set(stage, "spawnTimer", new Byte((byte) 1));
        for (int i = 0; i < 100; i++) {
            Phone.tick(1);
            // Over 100 ticks activeCount never goes above 2, and exactly two type 5 ships are
            // there at the end.
            assertTrue(number("activeCount") <= 2);
        }
        assertEquals(2, count(5));
        assertEquals(0, count(3) + count(4) + count(6));
        MonsterSprite ship = (MonsterSprite) Phone.world().objects.elementAt(Phone.world().objects.size() - 1);
        // The newest ship moves right on a layer no higher than 50, and no dialog has opened.
        assertTrue(ship.speedX > 0 && ship.layer <= 50);
        assertFalse(Phone.world().overlayActive);
    }
}
