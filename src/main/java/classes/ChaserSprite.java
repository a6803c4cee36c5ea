/*
 * Runs a falling object that ends itself at the first of several exits and reports how it ended to
 * a Scene listener. Each tick updateBehavior adds one to vertical speed and steps horizontal
 * speed. It then checks, in order, for leaving a fixed band around the world, an object found by
 * world.findAt, a nonzero tile, and a second findAt query. The listener and aggressive flag must
 * be set through spawnWithListener before any exit, because every exit but one sends a code chosen
 * by aggressive.
 */
package classes;

final class ChaserSprite extends GameObject
{
    Scene listener;
    /**
     * When true, every hit sends 88 with no partner object and leaving the band sends nothing;
     * when false, hits send 55 and leaving sends 66.
     */
    public boolean aggressive;
    byte stepSize;
    byte stepInterval;
    private byte stepCounter;
    final boolean[] blockedTiles;
    final byte[] spawnWeights;
    
    public ChaserSprite(final byte b, final short n, final short n2, final byte b2, final short n3) {
        super(GameMain.instance.world, b, n, n2, b2, n3);
        listener = null;
        aggressive = false;
        stepSize = 0;
        stepInterval = 1;
        stepCounter = stepInterval;
        blockedTiles = new boolean[] { false, false, true, false, true, false, true };
        spawnWeights = new byte[] { 100, 5, 5, 4, 4, 3, 3 };
    }
    
    @Override
    protected final byte getStartSpeedX() {
        return 0;
    }
    
    @Override
    protected final byte getStartSpeedY() {
        return 0;
    }
    
    @Override
    protected final void updateBehavior() {
        ++speedY;
        GameObject gameObject = null;
        // speedX grows by stepSize once every stepInterval ticks; with the default interval of 1
        // that is every tick.
        --stepCounter;
        if (stepCounter == 0) {
            stepCounter = stepInterval;
            speedX += stepSize;
        }
        final GameWorld world = GameMain.instance.world;
        // The band covers x from 0 to the world width and y from -110 down through 330 pixels.
        if (!RandomUtil.inBounds(x, y, width, height, 0, -110, world.width, 330)) {
            if (!aggressive) {
                listener.onMessage((byte)66, null, null);
            }
            GameMain.instance.world.remove(this);
        }
        else if ((gameObject = world.findAt(this, (byte)20, (byte)20)) != null) {
            if (aggressive) {
                listener.onMessage((byte)88, this, null);
            }
            else {
                listener.onMessage((byte)55, this, gameObject);
            }
            GameMain.instance.world.remove(this);
        }
        else {
            // Tile grid cells are 16 pixels, offset by the map origin
            final byte[][] tileMap = world.getTileMap((byte)1);
            try {
                // A cell outside the map throws and is caught, so the check falls through to the
                // second object query. Java division truncates toward zero, so every y from 11 to
                // 41 maps to row 0.
                if (tileMap[(y - 26) / 16][(x - 9) / 16] > 0) {
                    if (aggressive) {
                        listener.onMessage((byte)88, this, null);
                    }
                    else {
                        listener.onMessage((byte)55, this, null);
                    }
                    GameMain.instance.world.remove(this);
                    // Returning here keeps the removed object from also running the later object
                    // check.
                    return;
                }
            }
            catch (Exception ex) {}
            if ((gameObject = world.findAt(this, (byte)3, (byte)6)) != null) {
                listener.onMessage(aggressive ? (byte)88 : (byte)55, this, gameObject);
                GameMain.instance.world.remove(this);
            }
        }
    }
    
    /**
     * Sets these fields before spawning so the copy inherits them; the new object still starts
     * with stepSize 0 and stepInterval 1.
     */
    public final GameObject spawnWithListener(final short x, final short n, final boolean aggressive, final Scene listener) {
        this.listener = listener;
        this.aggressive = aggressive;
        return spawnChild(x, n, (byte)0);
    }
    
    @Override
    public final GameObject spawnChild(final short n, final short a, final byte b) {
        final ChaserSprite a2 = new ChaserSprite(this.type, n, a, this.orientation, (short)b);
        a2.setAnimation((byte)0);
        GameMain.instance.world.add(a2);
        a2.listener = listener;
        a2.aggressive = aggressive;
        return a2;
    }
}
