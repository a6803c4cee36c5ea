/*
 * Drives the game inside MicroEmulator for the tests. start launches it only on first use, stops
 * its loop with pauseApp and resets progress, keys and level, so every test begins on the main
 * menu. After that, play advances only through tick, which calls GameMain.tick directly. press
 * delivers a key press and release before one tick, get and set reach private fields by
 * reflection, and enterZone chains presses through the level list and the zone menu.
 */
package classes;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

/**
 * Starts the game once as the emulator does (MicroEmulator's headless runner, in-memory record
 * store), stops its loop as a phone does on pause, and plays it tick by tick.
 */
final class Phone {
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The game on its main menu, with no progress, its loop stopped. */
    static GameMain start() {
        if (GameMain.instance == null) {
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "classes.GameMain" });
        }
        GameMain game = GameMain.instance;
        game.pauseApp();
        for (int i = 0; i < GameMain.progress.length; i++) {
            GameMain.progress[i] = 0;
        }
        GameMain.gameCompleted = false;
        game.keys.consume();
        game.level = 1;
        game.showMainMenu();
        return game;
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            GameMain.instance.tick();
        }
    }

    /** A short press of a game key (UP ... FIRE) or a soft key (SOFT_LEFT, SOFT_RIGHT), seen on one tick. */
    static void press(int key) {
        // Negative keys are soft key codes sent with action 0, and game keys go as actions with
        // code 0.
        int code = key < 0 ? key : 0;
        int action = key < 0 ? 0 : key;
        // Press and release both arrive before the tick, so the game sees one short press on that
        // tick.
        GameMain.instance.keys.keyPressed(code, action);
        GameMain.instance.keys.keyReleased(code, action);
        tick(1);
    }

    /** Presses a key again and again, leaving a menu's cursor the ticks to reach each row. */
    static void press(int key, int times) {
        // Each press is followed by three extra ticks, and times of 0 presses nothing.
        for (int i = 0; i < times; i++) {
            press(key);
            tick(3);
        }
    }

    static GameWorld world() {
        return GameMain.instance.world;
    }

    /** A private field of the game's own code, read as the player would see its effect. */
    static Object get(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's runtime class, not its superclasses. A
            // missing field or a value of the wrong type becomes an AssertionError that fails the
            // test.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Plays the level list to zone z (1..3) of level l. */
    static void enterZone(int level, int zone) {
        GameMain.instance.backToSelection();
        // Four LEFTs bring the cursor back to level 1 from as far as level 5, then level - 1
        // RIGHTs pick the level. For example, enterZone(2, 1) presses RIGHT once, then FIRE, waits
        // twelve ticks for the zone menu, presses no DOWN, and presses FIRE.
        press(LEFT, 4);
        press(RIGHT, level - 1);
        press(FIRE);
        tick(12);
        press(DOWN, zone - 1);
        press(FIRE);
    }
}
