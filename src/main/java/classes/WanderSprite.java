package classes;

final class WanderSprite extends GameObject
{
    public WanderSprite(final byte b, final short n, final short n2, final byte b2, final short n3) {
        super(GameMain.instance.world, b, n, n2, b2, n3);
    }
    
    @Override
    public final GameObject spawnChild(final short n, final short a, final byte b) {
        final WanderSprite a2 = new WanderSprite(this.type, n, a, this.orientation, (short)b);
        a2.setAnimation((byte)RandomUtil.range(1, 3));
        GameMain.instance.world.add(a2);
        return a2;
    }
    
    @Override
    protected final byte getStartSpeedX() {
        // Each call draws a fresh random value, so every piece starts at its own speed.
        return (byte)RandomUtil.range(-4, 4);
    }
    
    @Override
    protected final byte getStartSpeedY() {
        // It starts upward: the negation of a value drawn between 5 and 11.
        return (byte)(-RandomUtil.range(5, 11));
    }
    
    @Override
    protected final void updateBehavior() {
        ++speedY;
        // Removed as soon as it leaves the 176 by 220 camera view.
        if (!RandomUtil.inBounds(x, y, width, height, GameMain.instance.world.cameraX, GameMain.instance.world.cameraY, 176, 220)) {
            GameMain.instance.world.remove(this);
        }
    }
}
