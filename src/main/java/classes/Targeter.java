/*
 * Chooses the enemy's next cell on the player's grid, where a value of 0 or more marks a cell not
 * yet shot. pickTarget first records or forgets hits based on the outcome of its own previous
 * pick, held in lastX and lastY, so the caller must report each result on the next call. It then
 * tries followUp. When that is skipped or finds nothing, it scans all 100 cells starting from a
 * random one.
 */
package classes;

/**
 * The enemy's aim at the player's board: a cell not shot yet, next to the hits of a ship that is
 * still afloat when it follows them up. It follows up with a chance that grows with the difficulty,
 * from one in five at difficulty 0 to always at 4.
 */
final class Targeter {
    private final BoardScene scene;
    private final byte difficulty;
    /** The hits on the ship being hunted, in cells. */
    private final byte[] hitX = new byte[10];
    private final byte[] hitY = new byte[10];
    private byte hits;
    private byte lastX;
    private byte lastY;

    Targeter(BoardScene scene, byte difficulty) {
        this.scene = scene;
        this.difficulty = difficulty;
    }

    /** lastHit: the last cell picked was a hit; lastSunk: that hit sank the ship. */
    byte[] pickTarget(boolean lastHit, boolean lastSunk) {
        short[][] grid = BoardScene.getPlayerGrid(scene);
        if (lastSunk) {
            hits = 0;
        } else if (lastHit && hits < hitX.length) {
            hitX[hits] = lastX;
            hitY[hits] = lastY;
            hits++;
        }
        // nextInt(5) is 0 to 4. At difficulty 2 the follow-up is skipped on a 3 or 4, so it is
        // tried three times in five.
        if (hits == 0 || RandomUtil.nextInt(5) > difficulty || !followUp(grid)) {
            // a free cell, scanning on from a random one
            int start = RandomUtil.nextInt(100);
            // cell % 10 is x and cell / 10 is y. If every cell has been shot, lastX and lastY stay
            // as they were and the old cell is returned.
            for (int i = 0; i < 100; i++) {
                int cell = (start + i) % 100;
                if (grid[cell % 10][cell / 10] >= 0) {
                    lastX = (byte) (cell % 10);
                    lastY = (byte) (cell / 10);
                    break;
                }
            }
        }
        return new byte[] { lastX, lastY };
    }

    /**
     * Picks a free cell beside a hit, starting from a random side; with two hits or more only
     * along their line. False when there is none.
     */
    private boolean followUp(short[][] grid) {
        // Hits (3, 4) and (4, 4) share y, so alongX holds and only the left and right sides, d 0
        // and 1, are tried.
        boolean alongX = hits > 1 && hitY[0] == hitY[1];
        boolean alongY = hits > 1 && hitX[0] == hitX[1];
        int side = RandomUtil.nextInt(4);
        // Hits are tried in the order recorded, so the first hit's sides come first.
        for (int h = 0; h < hits; h++) {
            for (int s = 0; s < 4; s++) {
                int d = (side + s) % 4;
                int x = hitX[h] + (d == 0 ? -1 : (d == 1 ? 1 : 0));
                int y = hitY[h] + (d == 2 ? -1 : (d == 3 ? 1 : 0));
                if ((d < 2 ? !alongY : !alongX) && x >= 0 && x <= 9 && y >= 0 && y <= 9 && grid[x][y] >= 0) {
                    lastX = (byte) x;
                    lastY = (byte) y;
                    return true;
                }
            }
        }
        return false;
    }
}
