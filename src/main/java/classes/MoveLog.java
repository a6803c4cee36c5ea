/*
 * Works through entries, a queue of MoveRecord handled one at a time across tick calls. Each
 * record takes 24 ticks of blinking its ship, then gets wreck tiles and a ring of marks and is
 * dropped. The scene's animating flag is only ever cleared here: on any tick that finds the queue
 * empty, and as the last record ends.
 */
package classes;

import java.util.Vector;

/**
 * Replays the sinking of the ships sunk, one after the other: the ship blinks, then its hit marks
 * go, its cells become wrecks (tile 34), and Effects marks the water around it.
 */
final class MoveLog {
    private static final byte SINKING = 24;
    final Vector entries = new Vector(2);
    private final BoardScene scene;
    private byte timer;

    MoveLog(BoardScene scene) {
        this.scene = scene;
    }

    void tick() {
        if (entries.size() == 0) {
            BoardScene.setAnimating(scene, false);
            return;
        }
        MoveRecord record = (MoveRecord) entries.elementAt(0);
        GameWorld world = BoardScene.getWorld(scene);
        GameObject ship = world.placedObjects[record.id];
        if (++timer < SINKING) {
            // The timer's 4 bit flips every four ticks, so the ship hides and shows in four-tick
            // spans for ticks 1 to 23.
            ship.visible = (timer & 4) == 0;
            return;
        }
        timer = 0;
        ship.visible = true;
        // Both shot lists lose the marks whose cell[0] is this ship's id.
        removeMarks(BoardScene.getPlayerShots(scene), world, record.id);
        removeMarks(BoardScene.getEnemyShots(scene), world, record.id);
        // the board of the side shot at: the player's while the enemy shoots
        byte[][] tiles = world.getTileMap((byte) 0);
        byte offset = (byte) (BoardScene.isPlayerTurn(scene) ? 0 : 11);
        // tiles is indexed [y][x], so cellY gives the row and cellX plus the offset gives the
        // column.
        for (int i = 0; i < record.length; i++) {
            tiles[record.cellY(i)][record.cellX(i) + offset] = 34;
        }
        BoardScene.getEffects(scene).markAround(record);
        entries.removeElementAt(0);
        if (entries.size() == 0) {
            BoardScene.setAnimating(scene, false);
            // the sinking shot left no flame or splash to free the fire key: this does
            scene.onMessage((byte) 66, null, new byte[] { record.homeX, record.homeY, 1 });
        }
    }

    private static void removeMarks(Vector shots, GameWorld world, byte id) {
        // Walking down from the end keeps the indexes still to visit valid while elements are
        // removed.
        for (int i = shots.size() - 1; i >= 0; i--) {
            Bullet mark = (Bullet) shots.elementAt(i);
            if (mark.cell[0] == id) {
                world.remove(mark);
                shots.removeElementAt(i);
            }
        }
    }
}
