/*
 * Drives an object with zero starting speed that maps its type to an animation index from 1 to 4,
 * caches that index, and can compare it with matchType. Each update checks the x position; past
 * the world width, the object reports 77 to the world scene and removes itself.
 */
package classes;

public final class MonsterSprite extends GameObject
{
    /**
     * 0 means not yet computed; every computed value is nonzero, so the cache is filled once.
     * Example: type 30 gives 3, and unknown types give 1.
     */
    private byte cachedType;
    public byte matchType;
    public byte homeX;
    public byte homeY;
    public byte cellsLeft;
    
    public MonsterSprite(final byte b, final short n, final short n2, final byte b2, final short n3) {
        super(GameMain.instance.world, b, n, n2, b2, n3);
        this.cachedType = 0;
        this.matchType = 0;
        this.homeX = 0;
        this.homeY = 0;
        this.setAnimation((byte)0);
    }
    
    @Override
    public final GameObject spawnChild(final short n, final short a, final byte b) {
        // Copies only type and orientation; matchType and the other public fields of the copy
        // start at 0.
        final MonsterSprite a2 = new MonsterSprite(this.type, n, a, this.orientation, (short)b);
        a2.setAnimation((byte)0);
        GameMain.instance.world.add(a2);
        return a2;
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
        // Once past the world width the sprite reports event 77 to the scene and removes itself.
        if (this.x > GameMain.instance.world.width) {
            GameMain.instance.world.scene.onMessage((byte)77, this, null);
            GameMain.instance.world.remove(this);
        }
    }
    
    public final byte getAnimationIndex() {
        if (this.cachedType != 0) {
            return this.cachedType;
        }
        switch (this.type) {
            case 3: {
                this.cachedType = 1;
                break;
            }
            case 4: {
                this.cachedType = 2;
                break;
            }
            case 5:
            case 30: {
                this.cachedType = 3;
                break;
            }
            case 6: {
                this.cachedType = 4;
                break;
            }
            default: {
                this.cachedType = 1;
                break;
            }
        }
        return this.cachedType;
    }
    
    /**
     * Deeper rows are drawn behind: the threat is the draw layer, and a ship's markers use the
     * layers above it.
     */
    public final void setThreat(final byte threat) {
        this.layer = threat;
    }
    
    /**
     * Compares the cached index, which stays 0 until getAnimationIndex runs, so before that call a
     * matchType of 0 counts as matched.
     */
    public final boolean isMatched() {
        if (this.cachedType == this.matchType) {
            return true;
        }
        return false;
    }
}
