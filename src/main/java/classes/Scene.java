/*
 * Lists what every screen or overlay supplies. Messages carry a type byte, and their from and data
 * may be null, as the callers shown pass them.
 */
package classes;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game, or the overlay drawn over one. The world hands it the keys, ticks it and
 * paints it; the parts of the game talk to it through onMessage.
 */
public interface Scene {
    void enter();

    /** An overlay that is modal stops the scene under it while it is open. */
    boolean isModal();

    void onKey(KeyState ks);

    void paint(Graphics g);

    void onMessage(byte type, GameObject from, Object data);

    void update(KeyState ks);
}
