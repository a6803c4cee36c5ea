/*
 * Moves a torpedo sprite from its start to its aim in a fixed 12 ticks, covering a share of the
 * remaining distance each tick. It then removes itself and tells world.scene where it ended. An
 * outgoing torpedo reports the front-most visible MonsterSprite at its aim point, or the bare
 * point when none is there; an incoming one only signals its arrival.
 */
package classes;

/**
 * A torpedo of the periscope game. The player's runs from the bottom of the view to the point
 * aimed at and reports message 55 there; the target ship's (spawnChild) runs from the ship to the
 * bottom of the view and reports message 111.
 */
public final class Shot extends GameObject {
    private static final byte FLIGHT = 12;
    private final short aimX;
    private final short aimY;
    private byte ticksLeft = FLIGHT;
    private boolean incoming;

    public Shot(byte type, short startX, short aimX, short aimY, byte layer) {
        super(GameMain.instance.world, type, startX, (short) 0, (byte) 0, (short) 0);
        // The x and y from super are overwritten once width and height are known, centring the
        // shot on startX and resting it on the view's bottom edge.
        this.x = (short) (startX - width / 2);
        this.y = (short) (world.cameraY + world.viewHeight - height);
        this.aimX = aimX;
        this.aimY = aimY;
        this.layer = layer;
    }

    @Override
    public final GameObject spawnChild(short x, short y, byte id) {
        // The start and aim passed here point at the bottom middle of the view; the start is then
        // replaced by the spawn point.
        Shot shot = new Shot(type, (short) (world.cameraX + world.viewWidth / 2), (short) (world.cameraX + world.viewWidth / 2),
                (short) (world.cameraY + world.viewHeight), layer);
        shot.x = (short) (x - shot.width / 2);
        shot.y = (short) (y - shot.height / 2);
        shot.incoming = true;
        world.add(shot);
        return shot;
    }

    @Override
    protected final void updateBehavior() {
        // Dividing the remaining distance by the ticks left lands exactly on the aim at the last
        // tick: 120 pixels go as 10 a tick.
        x += (aimX - width / 2 - x) / ticksLeft;
        y += (aimY - height / 2 - y) / ticksLeft;
        if (--ticksLeft > 0) {
            return;
        }
        world.remove(this);
        if (incoming) {
            world.scene.onMessage((byte) 111, this, null);
            return;
        }
        // The ship in front (highest layer) under the point is the one hit.
        GameObject enemy = null;
        for (int i = 0; i < world.objects.size(); i++) {
            GameObject o = (GameObject) world.objects.elementAt(i);
            // A 1 by 1 box at the aim point means the point must lie inside the sprite; hidden
            // ships are skipped.
            if (o instanceof MonsterSprite && o.visible && RandomUtil.inBounds(aimX, aimY, 1, 1, o.x, o.y, o.width, o.height)
                    && (enemy == null || o.layer > enemy.layer)) {
                enemy = o;
            }
        }
        // data carries the aim point only when nothing was hit.
        world.scene.onMessage((byte) 55, enemy, enemy == null ? new short[] { aimX, aimY } : null);
    }
}
