/*
 * Holds one sunk ship's cells as a start cell and a run along one axis.
 */
package classes;

/** A sunk ship as MoveLog replays it: its id, length, first cell and direction. */
final class MoveRecord {
    final byte id;
    final byte length;
    final byte homeX;
    final byte homeY;
    /** As BoardScene passes it: true for a ship along the second index (y). */
    final boolean horizontal;

    MoveRecord(byte id, byte length, byte homeX, byte homeY, boolean horizontal) {
        this.id = id;
        this.length = length;
        this.homeX = homeX;
        this.homeY = homeY;
        this.horizontal = horizontal;
    }

    /**
     * With horizontal true, x stays homeX and y walks: a length-3 ship at (2, 5) covers (2, 5),
     * (2, 6) and (2, 7).
     */
    byte cellX(int i) {
        return (byte) (homeX + (horizontal ? 0 : i));
    }

    byte cellY(int i) {
        return (byte) (homeY + (horizontal ? i : 0));
    }
}
