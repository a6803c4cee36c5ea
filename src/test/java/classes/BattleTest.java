/*
 * Drives BoardScene through the Phone helper. setUp starts the game, enters zone 2 of level 1,
 * closes the opening dialog and leaves the player placing ships. Tests then press keys, tick
 * frames, read and overwrite the scene's private fields by name, and call its private methods by
 * reflection. Boards are read as grid[x][y]: 0 is an empty cell, a positive value is a ship id, -1
 * is a ruled-out cell and -2 a hit. Tile map 0 is read as tiles[y][x], with the enemy board 11
 * columns to the right.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/** The sea battle of level 1 (zone 2): four ships of four cells a side. */
public class BattleTest {
    private BoardScene battle;
    private BoardCursor cursor;

    @Before
    public void setUp() {
        Phone.start();
        Phone.enterZone(1, 2);
        battle = (BoardScene) Phone.world().scene;
        cursor = (BoardCursor) Phone.get(battle, "cursor");
        Phone.tick(2);
        // Two ticks in, the dialog overlay is at phase 4. After 25 more ticks fire is pressed,
        // then 20 ticks pass before the overlay is checked as closed.
        assertEquals(4, dialogPhase());
        Phone.tick(25);
        Phone.press(Phone.FIRE);
        Phone.tick(20);
        assertFalse(Phone.world().overlayActive);
    }

    private int number(String field) {
        // Fields may be byte or short; going through Number compares them as int.
        return ((Number) Phone.get(battle, field)).intValue();
    }

    private short[][] grid(String name) {
        return (short[][]) Phone.get(battle, name);
    }

    private byte dialogPhase() {
        return ((Byte) Phone.get(Phone.world().overlay, "phase")).byteValue();
    }

    private static int count(int type) {
        int n = 0;
        for (int i = 0; i < Phone.world().objects.size(); i++) {
            n += ((GameObject) Phone.world().objects.elementAt(i)).type == type ? 1 : 0;
        }
        return n;
    }

    private static Object call(Object owner, String name, Class[] types, Object[] args) throws Exception {
        // Looks up a private BoardScene method by its exact parameter types; an owner of null
        // calls a static one.
        Method method = BoardScene.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(owner, args);
    }

    /** The fleet in columns 0, 2, 4 and 6, rows 0 to 3; then the view slides to the enemy. */
    private void placeFleet() {
        // Each fire places the selected ship, and two presses right move the cursor two columns,
        // leaving an empty column between ships.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.FIRE);
            Phone.press(Phone.RIGHT, 2);
        }
        // 40 ticks cover the slide to the enemy board, after which phase 2 takes aimed shots.
        Phone.tick(40);
        assertEquals(2, number("phase"));
        // bonusChance is set to 0, the opposite of the 100 the special-weapon test uses to get
        // grants.
        Phone.set(battle, "bonusChance", new Byte((byte) 0));
    }

    private void aimAndFire(int x, int y) {
        // Relies on nine presses left and up bringing the aim to cell (0, 0) before moving x right
        // and y down. The 22 ticks then let the shot play out.
        Phone.press(Phone.LEFT, 9);
        Phone.press(Phone.UP, 9);
        Phone.press(Phone.RIGHT, x);
        Phone.press(Phone.DOWN, y);
        Phone.press(Phone.FIRE);
        Phone.tick(22);
    }

    /** The cells of one enemy ship, as {x, y} pairs, the first cell first. */
    private byte[][] enemyShip() {
        short[][] enemy = grid("enemyGrid");
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                // Positive values are ship ids. Scanning x then y finds a ship's lowest cell
                // first, since ships run toward larger x or y.
                if (enemy[x][y] > 0) {
                    MonsterSprite ship = (MonsterSprite) Phone.world().getObject((byte) enemy[x][y]);
                    byte[][] cells = new byte[4][];
                    for (int i = 0; i < 4; i++) {
                        // Orientation 1 runs along x and 0 along y; every enemy ship here has four
                        // cells.
                        cells[i] = new byte[] { (byte) (x + (ship.orientation == 1 ? i : 0)), (byte) (y + (ship.orientation == 0 ? i : 0)) };
                    }
                    return cells;
                }
            }
        }
        throw new AssertionError("no enemy ship");
    }

    @Test
    public void placingMovesTheWayTheArrowsPointWrapsTurnsAndKeepsShipsApart() {
        GameObject ship = (GameObject) Phone.get(battle, "selectedPiece");
        Phone.press(Phone.UP);
        // One press up leaves the cursor on row 6, and the sprite y is 26 plus 16 per cell.
        assertEquals(6, cursor.y);
        assertEquals(26 + 6 * 16, ship.y);
        Phone.press(Phone.RIGHT);
        assertEquals(1, cursor.x);
        // Cells are 16 pixels wide, starting at x 9.
        assertEquals(9 + 16, ship.x);
        Phone.press(Phone.LEFT, 2);
        // Left from column 1 goes to 0, then wraps to 9.
        assertEquals(9, cursor.x);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, ship.orientation);
        // Turning the ship to lie along x pulls the cursor from 9 back to 6, so cells 6 to 9 stay
        // on the board.
        assertEquals(6, cursor.x);
        Phone.press(Phone.FIRE);
        for (int x = 6; x < 10; x++) {
            assertEquals(ship.id, grid("playerGrid")[x][6]);
        }
        GameObject next = (GameObject) Phone.get(battle, "selectedPiece");
        assertEquals(1, next.orientation);
        // Firing onto the same cells is refused, and so is row 5, which touches row 6; the piece
        // stays selected.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertSame(next, Phone.get(battle, "selectedPiece"));
        // shipsLeft stays at 2 through the refusals and drops to 1 only when row 4, one clear row
        // away, takes the ship.
        assertEquals(2, number("shipsLeft"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(1, number("shipsLeft"));
        int cells = 0;
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                cells += grid("enemyGrid")[x][y] > 0 ? 1 : 0;
            }
        }
        // The enemy fleet is already laid out, four ships of four cells for 16 in all, with its
        // sprites hidden.
        assertEquals(16, cells);
        assertFalse(Phone.world().getObject((byte) grid("enemyGrid")[enemyShip()[0][0]][enemyShip()[0][1]]).visible);
    }

    @Test
    public void afterTheLastShipTheViewSlidesToTheEnemyBoard() {
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.FIRE);
            Phone.press(Phone.RIGHT, 2);
        }
        Phone.press(Phone.FIRE);
        // The fourth ship starts phase 6, and 19 ticks later phase 3 begins moving the camera.
        assertEquals(6, number("phase"));
        Phone.tick(19);
        assertEquals(3, number("phase"));
        Phone.tick(1);
        // One tick in, the camera has moved 12; 14 ticks later it stands at 176, the enemy board,
        // and phase 2 resumes.
        assertEquals(12, Phone.world().cameraX);
        Phone.tick(14);
        assertEquals(176, Phone.world().cameraX);
        assertEquals(2, number("phase"));
    }

    /** Records what the shell reports. */
    private static final class Listener implements Scene {
        /**
         * Counts every message and keeps the type of the last; the other Scene methods do nothing.
         */
        int reports;
        byte last;

        public void enter() {
        }

        public boolean isModal() {
            return false;
        }

        public void onKey(KeyState ks) {
        }

        public void paint(Graphics g) {
        }

        public void onMessage(byte type, GameObject from, Object data) {
            reports++;
            last = type;
        }

        public void update(KeyState ks) {
        }
    }

    @Test
    public void theShellEndsInMessage55ForEveryCellOfEitherBoard() {
        placeFleet();
        // templates[7] is the shell, and pointing its listener at a Listener captures exactly what
        // it reports.
        ChaserSprite shell = (ChaserSprite) Phone.world().templates[7];
        for (int side = 0; side < 2; side++) {
            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < 10; y++) {
                    Listener listener = new Listener();
                    shell.listener = listener;
                    // where BoardScene starts it: side 1 is the enemy's shot at the player's board
                    shell.spawnChild((short) (9 + side * 176 + 16 * (side == 1 ? x + 1 : x)), (short) (26 + (y << 4)), (byte) 0);
                    // The loop stops at the first report or after 30 updates, so a shell that
                    // never lands fails with 0 reports.
                    for (int t = 0; t < 30 && listener.reports == 0; t++) {
                        Phone.world().update(GameMain.instance.keys);
                    }
                    assertEquals(1, listener.reports);
                    assertEquals(55, listener.last);
                }
            }
        }
    }

    @Test
    public void aHitFiresAgainAndASunkShipShowsAndRulesOutItsSurroundings() {
        placeFleet();
        byte[][] cells = enemyShip();
        short id = grid("enemyGrid")[cells[0][0]][cells[0][1]];
        GameObject ship = Phone.world().getObject((byte) id);
        aimAndFire(cells[0][0], cells[0][1]);
        // A hit turns the cell to -2, leaves one type 12 mark and one type 8 object, and keeps
        // phase 2 so the player shoots again.
        assertEquals(-2, grid("enemyGrid")[cells[0][0]][cells[0][1]]);
        assertEquals(1, count(12));
        assertEquals(1, count(8));
        assertEquals(2, number("phase"));
        for (int i = 1; i < 4; i++) {
            aimAndFire(cells[i][0], cells[i][1]);
        }
        // Four hits sink the ship, and the afloat count drops from 4 to 3.
        assertEquals(3, number("enemyShipsAfloat"));
        byte[][] tiles = Phone.world().getTileMap((byte) 0);
        // Takes the cell just before the ship's first cell along its length, which is only checked
        // when it lies on the board.
        int ringX = cells[0][0] - (ship.orientation == 1 ? 1 : 0);
        int ringY = cells[0][1] - (ship.orientation == 0 ? 1 : 0);
        if (ringX >= 0 && ringY >= 0) {
            assertEquals(-1, grid("enemyGrid")[ringX][ringY]);
            // Ring cells get tile 33 at once, on the enemy half 11 columns over.
            assertEquals(33, tiles[ringY][ringX + 11]);
        }
        // 30 ticks outlast MoveLog's 24-tick blink. By then the ship shows again, its cells hold
        // wreck tile 34, its type 12 marks are gone and type 9 objects remain.
        Phone.tick(30);
        assertTrue(ship.visible);
        assertEquals(34, tiles[cells[0][1]][cells[0][0] + 11]);
        assertEquals(0, count(12));
        assertTrue(count(9) > 0);
        // shotPending ends false once MoveLog's closing message 66 has gone out.
        assertFalse(((Boolean) Phone.get(battle, "shotPending")).booleanValue());
    }

    @Test
    public void aMissIsRuledOutAndTheEnemyTakesItsTurn() {
        placeFleet();
        short[][] enemy = grid("enemyGrid");
        int cell = 0;
        // Finds the first empty cell in x-fastest order, which holds no ship.
        while (enemy[cell % 10][cell / 10] != 0) {
            cell++;
        }
        aimAndFire(cell % 10, cell / 10);
        // A miss rules the cell out as -1.
        assertEquals(-1, enemy[cell % 10][cell / 10]);
        // The splash marks its cell when its animation ends, which some shots reach a few ticks later.
        byte[][] tiles = Phone.world().getTileMap((byte) 0);
        for (int t = 0; t < 10 && tiles[cell / 10][cell % 10 + 11] != 33; t++) {
            Phone.tick(1);
        }
        assertEquals(33, tiles[cell / 10][cell % 10 + 11]);
        assertEquals(1, count(9));
        // The camera slides back to the player's board at x 0 for the enemy's turn.
        for (int t = 0; t < 40 && Phone.world().cameraX > 0; t++) {
            Phone.tick(1);
        }
        assertEquals(0, Phone.world().cameraX);
        int shot = 0;
        // Polls for up to 25 ticks for any negative cell on the player's board, the sign that the
        // enemy has fired.
        for (int t = 0; t < 25 && shot == 0; t++) {
            Phone.tick(1);
            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < 10; y++) {
                    shot += grid("playerGrid")[x][y] < 0 ? 1 : 0;
                }
            }
        }
        assertTrue(shot > 0);
    }

    @Test
    public void theTargeterPicksOnlyFreeCellsAndFollowsUpAHitAlongTheShip() {
        short[][] player = grid("playerGrid");
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                // Only cells where (x + y) % 3 is 0 are free, a third of the board; the rest are
                // ruled out.
                player[x][y] = (short) ((x + y) % 3 == 0 ? 0 : -1);
            }
        }
        Targeter careless = new Targeter(battle, (byte) 0);
        // pickTarget never marks cells itself, so repeats are allowed, but every pick must be free
        // while hits are reported on alternate calls.
        for (int i = 0; i < 200; i++) {
            byte[] cell = careless.pickTarget(i % 2 == 0, false);
            assertEquals(0, player[cell[0]][cell[1]]);
        }
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                player[x][y] = 0;
            }
        }
        // Difficulty 4 is never exceeded by nextInt(5), so after a hit this targeter always
        // follows up.
        Targeter sharp = new Targeter(battle, (byte) 4);
        byte[] first = sharp.pickTarget(false, false);
        player[first[0]][first[1]] = -2;
        byte[] second = sharp.pickTarget(true, false);
        // The second pick sits one cell from the first: the differences in x and y sum to 1.
        assertEquals(1, Math.abs(second[0] - first[0]) + Math.abs(second[1] - first[1]));
        player[second[0]][second[1]] = -2;
        for (int i = 0; i < 3; i++) {
            byte[] next = sharp.pickTarget(true, false);
            // With two hits in a line, later picks keep their shared x, or else their shared y.
            assertTrue(first[0] == second[0] ? next[0] == first[0] : next[1] == first[1]);
            player[next[0]][next[1]] = -2;
        }
    }

    @Test
    public void aMissMayGrantASpecialWeaponWithItsTextOnlyTheFirstTimeAndFourABattle() {
        placeFleet();
        // Kind 1 is marked as seen beforehand, so a kind 1 grant must open no overlay.
        GameMain.progress[9] = 1;
        short[][] enemy = grid("enemyGrid");
        int granted = 0;
        for (int round = 0; round < 6; round++) {
            int cell = 0;
            while (enemy[cell % 10][cell / 10] != 0) {
                cell++;
            }
            // Each round sets the scene up as a shot to a free cell with everything tuned to
            // grant: phase 2, no pending kind, bonusRoll 0 and bonusChance 100. Message 55 then
            // lands it.
            Phone.set(battle, "phase", new Byte((byte) 2));
            Phone.set(battle, "pendingKind", new Byte((byte) -1));
            Phone.set(battle, "bonusRoll", new Byte((byte) 0));
            Phone.set(battle, "bonusChance", new Byte((byte) 100));
            Phone.set(battle, "targetX", new Byte((byte) (cell % 10)));
            Phone.set(battle, "targetY", new Byte((byte) (cell / 10)));
            byte[] seen = { GameMain.progress[8], GameMain.progress[9] };
            battle.onMessage((byte) 55, null, null);
            // Phase 7 means a special weapon was granted and is waiting in pendingKind.
            if (number("phase") == 7) {
                int kind = number("pendingKind");
                assertTrue(kind <= 1);
                assertEquals(seen[kind] == 0, Phone.world().overlayActive);
                assertEquals(1, GameMain.progress[8 + kind]);
                granted++;
            }
            // Message 4 to the overlay ends the round, as the win test also uses it to close the
            // dialog.
            Phone.world().overlay.onMessage((byte) 4, null, null);
        }
        // Six rounds, each set up to grant, yield only four.
        assertEquals(4, granted);
    }

    @Test
    public void eachSpecialWeaponFiresItsCells() throws Exception {
        placeFleet();
        short[][] enemy = grid("enemyGrid");
        // The cells each kind rules out, indexed by kind. Index 0 is not used here, since kind 0
        // is the sonar.
        int[] expected = { 1, 1, 3, 3, 5, 9 };
        for (byte kind = 1; kind <= 5; kind++) {
            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < 10; y++) {
                    enemy[x][y] = 0;
                }
            }
            Phone.set(battle, "phase", new Byte((byte) 7));
            Phone.set(battle, "pendingKind", new Byte(kind));
            Phone.set(battle, "targetX", new Byte((byte) 5));
            Phone.set(battle, "targetY", new Byte((byte) 5));
            battle.onMessage((byte) 55, null, null);
            int shot = 0;
            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < 10; y++) {
                    shot += enemy[x][y] < 0 ? 1 : 0;
                }
            }
            assertEquals(expected[kind], shot);
            assertEquals(-1, enemy[5][5]);
            // (5, 6) lies along y and (6, 5) along x. Kind 2 takes only the first, kind 3 only the
            // second, kinds 4 and 5 take both, and kind 1 neither.
            assertEquals(kind == 2 || kind >= 4 ? -1 : 0, enemy[5][6]);
            assertEquals(kind >= 3 ? -1 : 0, enemy[6][5]);
        }
    }

    @Test
    public void theSonarCountsTheShipsAroundAndRulesOutTheCellsWhenTheyAreGone() throws Exception {
        placeFleet();
        short[][] enemy = grid("enemyGrid");
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                enemy[x][y] = 0;
            }
        }
        // two one-cell ships beside (4, 4)
        MonsterSprite[] ships = new MonsterSprite[2];
        for (int i = 0; i < 2; i++) {
            // Spawns two one-cell ships with 60 and 61 as the id argument and sets them at (3, 4)
            // and (5, 4), left and right of (4, 4).
            ships[i] = (MonsterSprite) Phone.world().templates[3].spawnChild((short) 0, (short) 0, (byte) (60 + i));
            ships[i].getAnimationIndex();
            enemy[3 + 2 * i][4] = ships[i].id;
        }
        Phone.set(battle, "phase", new Byte((byte) 7));
        Phone.set(battle, "pendingKind", new Byte((byte) 0));
        Phone.set(battle, "targetX", new Byte((byte) 4));
        Phone.set(battle, "targetY", new Byte((byte) 4));
        battle.onMessage((byte) 55, null, null);
        // The sonar leaves a type 22 Bullet, the last object added, that counts 2 ships around (4,
        // 4).
        Bullet counter = (Bullet) Phone.world().objects.elementAt(Phone.world().objects.size() - 1);
        assertEquals(22, counter.type);
        assertEquals(2, counter.count);
        // Sinking each neighbour with a normal shot lowers the count by one.
        for (int i = 0; i < 2; i++) {
            Phone.set(battle, "phase", new Byte((byte) 2));
            Phone.set(battle, "targetX", new Byte((byte) (3 + 2 * i)));
            battle.onMessage((byte) 55, null, null);
            assertEquals(1 - i, counter.count);
        }
        // At zero, the cells above and below (4, 4) are ruled out as well.
        assertEquals(-1, enemy[4][3]);
        assertEquals(-1, enemy[4][5]);
        // 21 ticks later the counter has left the world.
        Phone.tick(21);
        assertFalse(Phone.world().objects.contains(counter));
    }

    @Test
    public void shipsMayNotTouchEvenAtACorner() throws Exception {
        // canPlaceShip is static, so call passes null as the owner.
        Class[] types = { short[][].class, MonsterSprite.class, byte.class, byte.class };
        MonsterSprite ship = (MonsterSprite) Phone.get(battle, "selectedPiece");
        short[][] board = new short[10][10];
        // The board has one ship cell at (5, 5), and the selected piece is four cells long.
        board[5][5] = 1;
        // x, y, orientation (0 along y, 1 along x), free
        int[][] cases = { { 0, 0, 0, 1 }, { 0, 6, 0, 1 }, { 0, 7, 0, 0 }, { 9, 6, 0, 1 }, { 4, 1, 0, 0 }, { 4, 0, 0, 1 },
                { 6, 6, 0, 0 }, { 7, 6, 0, 1 }, { 5, 1, 0, 0 }, { 1, 4, 1, 0 }, { 6, 5, 1, 0 }, { 6, 3, 1, 1 }, { 7, 0, 1, 0 } };
        // For example, (4, 1) along y covers (4, 1) to (4, 4), whose corner meets (5, 5), so it is
        // refused. (4, 0) ends at (4, 3) and is free. (0, 7) along y and (7, 0) along x would run
        // off the board.
        for (int i = 0; i < cases.length; i++) {
            ship.setAnimation((byte) cases[i][2]);
            boolean free = ((Boolean) call(null, "canPlaceShip", types,
                    new Object[] { board, ship, new Byte((byte) cases[i][0]), new Byte((byte) cases[i][1]) })).booleanValue();
            assertEquals("case " + i, cases[i][3] == 1, free);
        }
        // around a one-cell ship at a corner of the board: three cells, none off it
        short[][] rings = new short[10][10];
        // Passes the board, the start cell {x, y}, length 1 and a false direction flag.
        call(battle, "markAround", new Class[] { short[][].class, byte[].class, byte.class, boolean.class },
                new Object[] { rings, new byte[] { 0, 0 }, new Byte((byte) 1), Boolean.FALSE });
        assertEquals(-1, rings[1][0]);
        assertEquals(-1, rings[0][1]);
        assertEquals(-1, rings[1][1]);
        assertEquals(0, rings[0][0]);
    }

    @Test
    public void sinkingTheLastEnemyShipWinsAndLosingTheLastOwnLoses() {
        placeFleet();
        // With one enemy ship afloat, sinking it ends the battle, and dialog phase 8 is the win.
        Phone.set(battle, "enemyShipsAfloat", new Byte((byte) 1));
        byte[][] cells = enemyShip();
        for (int i = 0; i < 4; i++) {
            aimAndFire(cells[i][0], cells[i][1]);
        }
        assertEquals(8, dialogPhase());
        // Closing the win dialog and leaving the player one ship afloat sets up the loss.
        Phone.world().overlay.onMessage((byte) 4, null, null);
        Phone.set(battle, "playerShipsAfloat", new Byte((byte) 1));
        Phone.set(battle, "playerTurn", Boolean.TRUE);
        short[][] player = grid("playerGrid");
        ((MonsterSprite) Phone.world().getObject((byte) player[0][0])).matchType = 3;
        Phone.set(battle, "targetX", new Byte((byte) 0));
        Phone.set(battle, "targetY", new Byte((byte) 0));
        // Message 55 with the target at (0, 0), a cell of the player's last ship, brings dialog
        // phase 9.
        battle.onMessage((byte) 55, null, null);
        assertEquals(9, dialogPhase());
    }
}
