/*
 * Holds a cell on a 10 by 10 board and, after every step, has the scene align the given piece to
 * that cell.
 */
package classes;

/** The cell aimed at on a board of the sea battle; each move stops at the edge and aligns the piece. */
final class BoardCursor {
    final BoardScene scene;
    byte x;
    byte y;

    BoardCursor(BoardScene scene) {
        this.scene = scene;
    }

    void moveUp(GameObject piece) {
        // The step is 0 at the edge, so x and y stay within 0 to 9; moveUp at y 0 leaves y at 0
        // but still realigns the piece.
        y -= (byte) (y > 0 ? 1 : 0);
        scene.alignPiece(piece, x, y);
    }

    void moveDown(GameObject piece) {
        y += (byte) (y < 9 ? 1 : 0);
        scene.alignPiece(piece, x, y);
    }

    void moveLeft(GameObject piece) {
        x -= (byte) (x > 0 ? 1 : 0);
        scene.alignPiece(piece, x, y);
    }

    void moveRight(GameObject piece) {
        x += (byte) (x < 9 ? 1 : 0);
        scene.alignPiece(piece, x, y);
    }
}
