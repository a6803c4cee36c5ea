/*
 * Runs effect objects: each tick an active one advances its frame, and at the end of its animation
 * it reports its cell to the scene once, then loops, freezes on its last frame or removes itself.
 */
package classes;

import javax.microedition.lcdui.Graphics;

/**
 * A small effect or marker: a flame, a splash, a hit mark, a counter. An active one plays its
 * animation once and goes, unless it keeps looping (persistent) or stays on its last frame
 * (animKind 2).
 */
public final class Bullet extends GameObject {
    /** A ship's id for a hit mark, or the cell {x, y, flag} reported to the scene as message 66. */
    public byte[] cell;
    public boolean active;
    public boolean persistent;
    public byte animKind;
    /** The number a counter shows; -1 for none. */
    public byte count = -1;
    private boolean reported;

    public Bullet(byte type, short x, short y, byte orientation, short id) {
        super(GameMain.instance.world, type, x, y, orientation, id);
    }

    @Override
    public final GameObject spawnChild(short x, short y, byte id) {
        Bullet bullet = new Bullet(type, x, y, orientation, id);
        world.add(bullet);
        return bullet;
    }

    public void setCount(byte count) {
        this.count = count;
    }

    @Override
    protected final void updateBehavior() {
        // The frame advances only while active. With 4 frames, indices 1 to 3 return early, and
        // reaching 4 runs the end-of-animation step.
        if (!active || ++frameIndex < frameCount()) {
            return;
        }
        // The cell is reported once, so that a flame that keeps burning does not report again
        // while a later shot is under way.
        if (cell != null && cell.length == 3 && !reported) {
            reported = true;
            world.scene.onMessage((byte) 66, this, cell);
        }
        if (persistent) {
            frameIndex = 0;
        } else if (animKind == 2) {
            // Stepping back to the last valid frame keeps the finished picture shown, and clearing
            // active stops the advance and lets draw show the count.
            frameIndex--;
            active = false;
        } else {
            world.remove(this);
        }
    }

    @Override
    public void draw(Graphics g) {
        super.draw(g);
        // The count appears only once the animation has stopped, 4 px right of and 2 px below the
        // object's corner.
        if (visible && count >= 0 && !active) {
            GameMain.instance.font.drawString(g, x + 4, y + 2, String.valueOf(count));
        }
    }
}
