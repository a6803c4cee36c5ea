/*
 * A full-screen canvas that passes paint and key events to the game. Each call locks the GameMain
 * object, the same lock tick holds, so painting and key changes never interleave with a world
 * update.
 */
package classes;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The whole screen: it paints the world and hands the keys to the game's KeyState. */
final class GameCanvas extends Canvas {
    private final GameMain game;

    GameCanvas(GameMain game) {
        this.game = game;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        synchronized (game) {
            game.world.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (game) {
            game.keys.keyPressed(keyCode, getGameAction(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (game) {
            game.keys.keyReleased(keyCode, getGameAction(keyCode));
        }
    }
}
