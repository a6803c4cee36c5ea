/*
 * A still picture: it moves only by the speed the world applies and has no behavior of its own on
 * a tick.
 */
package classes;

/** A plain picture of the screens: a bar, a cursor, a mark; it does nothing on its own. */
public final class Button extends GameObject {
    public Button(byte type, short x, short y, byte orientation, short id) {
        super(GameMain.instance.world, type, x, y, orientation, id);
    }

    @Override
    public final GameObject spawnChild(short x, short y, byte id) {
        Button button = new Button(type, x, y, orientation, id);
        world.add(button);
        return button;
    }

    @Override
    protected final void updateBehavior() {
    }
}
