/*
 * Queues the water cells around a sunk ship from its MoveRecord, then spends the queue one mark a
 * tick, waiting while the scene animates and until the camera shows the cell's board.
 */
package classes;

import java.util.Vector;

/**
 * Puts a miss mark on each cell of water around a wreck, one a tick, once the sinking has played
 * and while the wreck's board is in view.
 */
final class Effects {
    private final BoardScene scene;
    /** Cells to mark, each {x, y, board}. */
    private final Vector pending = new Vector(16);

    Effects(BoardScene scene) {
        this.scene = scene;
    }

    /** Queues the water around a sunk ship, on the board now shot at. */
    void markAround(MoveRecord record) {
        // Board 0 is shot on the player's turn and sits at cameraX 0; board 1 sits at cameraX 176.
        byte board = (byte) (BoardScene.isPlayerTurn(scene) ? 0 : 1);
        // i runs from -1 to length, and the ship's own cells are skipped at side 0. For a length-3
        // ship this gives 5 by 3 minus 3, which is 12 cells, before clipping to 0..9.
        for (int i = -1; i <= record.length; i++) {
            for (int side = -1; side <= 1; side++) {
                if (side == 0 && i >= 0 && i < record.length) {
                    continue;
                }
                byte x = (byte) (record.cellX(i) + (record.horizontal ? side : 0));
                byte y = (byte) (record.cellY(i) + (record.horizontal ? 0 : side));
                if (x >= 0 && x <= 9 && y >= 0 && y <= 9) {
                    pending.addElement(new byte[] { x, y, board });
                }
            }
        }
    }

    void update() {
        if (pending.size() == 0 || BoardScene.isAnimating(scene)) {
            return;
        }
        byte[] cell = (byte[]) pending.elementAt(0);
        // spawnMarkerAt places the mark on the board in view
        if (BoardScene.getWorld(scene).cameraX == cell[2] * 176) {
            pending.removeElementAt(0);
            BoardScene.spawnMarkerAt(scene, cell[0], cell[1]);
        }
    }
}
