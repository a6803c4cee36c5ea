package classes;

import javax.microedition.lcdui.Graphics;

/**
 * A thing of the world: the template of its type, or a copy of the template placed or spawned in
 * the world. The art is blank: every frame is a plain rectangle of the animation's size and
 * color.
 */
public abstract class GameObject {
    protected final GameWorld world;
    public short x;
    public short y;
    public short width;
    public short height;
    public short id;
    public byte type;
    /** The current animation. */
    public byte orientation;
    /** The world draws lower layers first. */
    public byte layer;
    /** The world moves every object by its speed each tick. */
    public byte speedX;
    public byte speedY;
    public boolean visible = true;
    public boolean mirrored;
    /** Per animation: width, height and number of frames. */
    short[][] animations;
    /** Per animation; the last one serves the animations after it. */
    int[] colors;
    byte frameIndex;

    public GameObject(GameWorld world, byte type, short x, short y, byte orientation, short id) {
        this.world = world;
        this.type = type;
        this.x = x;
        this.y = y;
        this.id = id;
        // These hooks run inside the constructor, so subclasses set their start speeds before any
        // field of their own is assigned.
        this.speedX = getStartSpeedX();
        this.speedY = getStartSpeedY();
        GameObject template = world.templates[type];
        // While the templates load, the slot is still empty, so a template gets its animations and
        // colors from loadTemplates afterwards.
        if (template != null) {
            this.animations = template.animations;
            this.colors = template.colors;
            this.layer = template.layer;
            this.mirrored = template.mirrored;
        }
        setAnimation(orientation);
    }

    /** A copy of this template at (x, y), added to the world, with id (ids above 0 are placed). */
    public abstract GameObject spawnChild(short x, short y, byte id);

    /** The speed across that a new object starts with. */
    protected byte getStartSpeedX() {
        return 0;
    }

    /** The speed down that a new object starts with. */
    protected byte getStartSpeedY() {
        return 0;
    }

    /** What the object does on each tick, after the world has moved it. */
    protected abstract void updateBehavior();

    public void setAnimation(byte animation) {
        orientation = animation;
        frameIndex = 0;
        // Without animations the size is left as it was.
        if (animations != null) {
            width = animations[animation][0];
            height = animations[animation][1];
        }
    }

    byte frameCount() {
        return (byte) animations[orientation][2];
    }

    public void draw(Graphics g) {
        if (visible) {
            // Example: with two colors, animations 1 to 3 all use colors[1].
            g.setColor(colors[orientation < colors.length ? orientation : colors.length - 1]);
            g.fillRect(x, y, width, height);
        }
    }

    public short centerX() {
        // Integer halving: a width of 15 gives x + 7.
        return (short) (x + width / 2);
    }
}
