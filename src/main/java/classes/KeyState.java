/*
 * Turns the canvas's key events into per-tick state for the four directions, fire and the two soft
 * keys. A press sets a key down with time 0. A release only marks the key, and tick, called once
 * after each world update, lets marked keys go and adds one to the time of the others. Scenes
 * detect a fresh press as a key down with time 0, and consume clears all keys so one press is not
 * handled twice.
 */
package classes;

import javax.microedition.lcdui.Canvas;

/**
 * The keys as the game reads them on a tick: whether each is down and for how many ticks it has
 * been (0 on the tick it went down). softKeys[1] is the left soft key, softKeys[2] the right one.
 */
public final class KeyState {
    /**
     * Indices into the arrays of the directional and fire keys.
     */
    private static final byte UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, FIRE = 4;

    private final boolean[] held = new boolean[5];
    private final short[] heldTime = new short[5];
    /**
     * Marked on release while the key is down; the next tick lets it go.
     */
    private final boolean[] released = new boolean[5];
    /**
     * Index 0 is unused, since softKey returns 0 for no soft key.
     */
    public final boolean[] softKeys = new boolean[3];
    public final short[] softKeyTime = new short[3];
    private final boolean[] softReleased = new boolean[3];

    public boolean up() {
        return held[UP];
    }

    public boolean down() {
        return held[DOWN];
    }

    public boolean left() {
        return held[LEFT];
    }

    public boolean right() {
        return held[RIGHT];
    }

    public boolean fire() {
        return held[FIRE];
    }

    public short upTime() {
        return heldTime[UP];
    }

    public short downTime() {
        return heldTime[DOWN];
    }

    public short leftTime() {
        return heldTime[LEFT];
    }

    public short rightTime() {
        return heldTime[RIGHT];
    }

    public short fireTime() {
        return heldTime[FIRE];
    }

    /** Drops the keys of this tick: a key still held counts again only when pressed anew. */
    public void consume() {
        for (byte i = 0; i < held.length; i++) {
            // Clearing released too drops a pending release, and the times are left as they are,
            // since keys that are up are not read.
            held[i] = released[i] = false;
        }
        for (byte i = 0; i < softKeys.length; i++) {
            softKeys[i] = softReleased[i] = false;
        }
    }

    /** The phone's key codes: -6 and -7 are the soft keys, the others go by their game action. */
    public void keyPressed(int keyCode, int gameAction) {
        byte soft = softKey(keyCode);
        if (soft > 0) {
            // A press resets the time to 0 and cancels a pending release, so a quick second press
            // keeps the key down.
            press(softKeys, softKeyTime, softReleased, soft);
        } else if (key(gameAction) >= 0) {
            press(held, heldTime, released, key(gameAction));
        }
    }

    /** A key let go is still seen on the next tick, so that a short tap is not lost. */
    public void keyReleased(int keyCode, int gameAction) {
        byte soft = softKey(keyCode);
        if (soft > 0) {
            // Only a key that is down gets marked, so releasing a key already consumed does
            // nothing.
            softReleased[soft] = softKeys[soft];
        } else if (key(gameAction) >= 0) {
            released[key(gameAction)] = held[key(gameAction)];
        }
    }

    /** Called after each tick of the world: held keys age by one tick, released ones go up. */
    public void tick() {
        age(held, heldTime, released);
        age(softKeys, softKeyTime, softReleased);
    }

    private static void press(boolean[] down, short[] time, boolean[] up, byte key) {
        down[key] = true;
        time[key] = 0;
        up[key] = false;
    }

    private static void age(boolean[] down, short[] time, boolean[] up) {
        for (byte i = 0; i < down.length; i++) {
            // Example: a tap pressed and released between two ticks is seen down with time 0 on
            // one tick, then this clears it.
            if (up[i]) {
                down[i] = up[i] = false;
            } else if (down[i]) {
                time[i]++;
            }
        }
    }

    private static byte softKey(int keyCode) {
        // Any other code gives 0, which keyPressed treats as no soft key.
        return (byte) (keyCode == -6 ? 1 : (keyCode == -7 ? 2 : 0));
    }

    private static byte key(int gameAction) {
        switch (gameAction) {
            case Canvas.UP:
                return UP;
            case Canvas.DOWN:
                return DOWN;
            case Canvas.LEFT:
                return LEFT;
            case Canvas.RIGHT:
                return RIGHT;
            case Canvas.FIRE:
                return FIRE;
        }
        // Keys whose game action is none of these five are ignored.
        return -1;
    }
}
