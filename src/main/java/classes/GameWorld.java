/*
 * Holds everything one screen plays with, and runs its ticks and drawing. Templates, read once,
 * are the models that map objects and effects are copied from; objects lists every live object,
 * and placedObjects indexes those with an id above 0 so scenes can fetch them by id. Removal is
 * deferred: remove only queues, and cleanup drops the queued objects after every object has had
 * its turn, so the list does not change while it is iterated. The camera follows an optional focus
 * and is clamped to the world each tick.
 */
package classes;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * What a scene plays in: the templates of every type, the objects of the map and those spawned
 * since, the tile layers, the camera, and the scene with its overlay.
 */
public final class GameWorld {
    /** Objects from this layer up belong to the overlays: drawn over them, and moved while they are open. */
    static final byte OVERLAY_LAYER = 100;

    /**
     * Indexed by type; load expects a template for every type a map places.
     */
    public final GameObject[] templates = new GameObject[64];
    /**
     * Ids of placed objects must stay below 128.
     */
    public final GameObject[] placedObjects = new GameObject[128];
    final Vector objects = new Vector(64);
    /**
     * Objects queued here are skipped by update and findAt until cleanup drops them.
     */
    private final Vector removed = new Vector(8);
    /** The layers of tiles, each [row][column], in cells of 16 px from (9, 26). Layer 0 is drawn. */
    private byte[][][] tileLayers = new byte[0][][];
    private int background;
    private GameObject focus;

    public Scene scene;
    public Scene overlay;
    public boolean overlayActive;
    public short width = 176;
    public short height = 220;
    public short cameraX;
    public short cameraY;
    public short maxScrollX;
    public short maxScrollY;
    public final short viewWidth = 176;
    public final short viewHeight = 220;

    /** Reads the templates: "class type layer (width height frames)... (0xcolor)..." a line. */
    void loadTemplates() throws IOException {
        String[] lines = RandomUtil.readLines("/templates.txt");
        for (int i = 0; i < lines.length; i++) {
            // v[0] is the type and v[1] the layer, then a triple for each animation. Example: v =
            // {3, 10, 16, 16, 4, 8, 8, 2} gives type 3 on layer 10 with a 16 by 16 animation of 4
            // frames and an 8 by 8 one of 2.
            short[] v = RandomUtil.numbers(lines[i].substring(2));
            byte type = (byte) v[0];
            GameObject template;
            switch (lines[i].charAt(0)) {
                case 'M':
                    template = new MonsterSprite(type, (short) 0, (short) 0, (byte) 0, (short) 0);
                    break;
                case 'W':
                    template = new WanderSprite(type, (short) 0, (short) 0, (byte) 0, (short) 0);
                    break;
                case 'C':
                    template = new ChaserSprite(type, (short) 0, (short) 0, (byte) 0, (short) 0);
                    break;
                case 'U':
                    template = new Bullet(type, (short) 0, (short) 0, (byte) 0, (short) 0);
                    break;
                case 'S':
                    template = new Shot(type, (short) 0, (short) 0, (short) 0, (byte) 0);
                    break;
                default:
                    template = new Button(type, (short) 0, (short) 0, (byte) 0, (short) 0);
            }
            template.layer = (byte) v[1];
            template.colors = RandomUtil.colors(lines[i]);
            template.animations = new short[(v.length - 2) / 3][];
            for (int a = 0; a < template.animations.length; a++) {
                template.animations[a] = new short[] { v[2 + a * 3], v[3 + a * 3], v[4 + a * 3] };
            }
            // Gives the template the size of its animation 0.
            template.setAnimation((byte) 0);
            // A later line for the same type replaces the earlier template.
            templates[type] = template;
        }
    }

    /** Empties the world for the next map. */
    void clear() {
        objects.removeAllElements();
        removed.removeAllElements();
        for (int i = 0; i < placedObjects.length; i++) {
            placedObjects[i] = null;
        }
        tileLayers = new byte[0][][];
        scene = null;
        overlay = null;
        overlayActive = false;
        width = viewWidth;
        height = viewHeight;
        // The size is back to one view, so setup sets both scroll limits to 0.
        setup();
    }

    /**
     * Reads a map: "bg 0xcolor", "obj id type x y animation" for each placed object, and "tiles
     * layer rows" followed by the rows, a digit a cell.
     */
    void load(byte map) throws IOException {
        String[] lines = RandomUtil.readLines("/map" + map + ".txt");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("bg")) {
                background = RandomUtil.colors(line)[0];
            } else if (line.startsWith("obj")) {
                short[] v = RandomUtil.numbers(line.substring(4));
                // v is {id, type, x, y, animation}; spawnChild adds the copy and places it under
                // its id when that is above 0.
                templates[v[1]].spawnChild(v[2], v[3], (byte) v[0]).setAnimation((byte) v[4]);
            } else if (line.startsWith("tiles")) {
                short[] v = RandomUtil.numbers(line.substring(6));
                byte[][] layer = new byte[v[1]][];
                for (int r = 0; r < layer.length; r++) {
                    // The rows that follow the "tiles" line are consumed here, so the outer loop
                    // resumes after them.
                    String row = lines[++i];
                    layer[r] = new byte[row.length()];
                    for (int c = 0; c < row.length(); c++) {
                        // Each character becomes its digit value: '0' to '9' give 0 to 9.
                        layer[r][c] = (byte) (row.charAt(c) - '0');
                    }
                }
                // The array grows to fit the highest layer index seen; layers skipped over stay
                // null.
                if (v[0] >= tileLayers.length) {
                    byte[][][] grown = new byte[v[0] + 1][][];
                    System.arraycopy(tileLayers, 0, grown, 0, tileLayers.length);
                    tileLayers = grown;
                }
                tileLayers[v[0]] = layer;
            }
        }
    }

    /** Lays the world out after a change of its size: the camera back at the origin, free. */
    public void setup() {
        // Example: a world 352 wide gives maxScrollX 176, so the camera can show a second view
        // side by side.
        maxScrollX = (short) (width - viewWidth);
        maxScrollY = (short) (height - viewHeight);
        cameraX = 0;
        cameraY = 0;
        focus = null;
    }

    /** The camera keeps obj in the middle of the view, as far as the world reaches. */
    public void setFocus(GameObject obj) {
        focus = obj;
    }

    public GameObject getObject(byte id) {
        return placedObjects[id];
    }

    public byte[][] getTileMap(byte layer) {
        return tileLayers[layer];
    }

    /** Adds obj; one with an id above 0 is also placed under its id. */
    public void add(GameObject obj) {
        objects.addElement(obj);
        if (obj.id > 0) {
            placedObjects[obj.id] = obj;
        }
    }

    /** Takes obj out at the end of the tick, or at the next cleanup. */
    public void remove(GameObject obj) {
        // Queuing an object only once means cleanup removes it once.
        if (!removed.contains(obj)) {
            removed.addElement(obj);
        }
    }

    /** Drops the removed objects now. */
    public void cleanup() {
        for (int i = 0; i < removed.size(); i++) {
            GameObject obj = (GameObject) removed.elementAt(i);
            objects.removeElement(obj);
            // The slot is cleared only while it still holds this object, so a newer object placed
            // under the same id stays.
            if (obj.id > 0 && placedObjects[obj.id] == obj) {
                placedObjects[obj.id] = null;
            }
        }
        removed.removeAllElements();
    }

    /** An object of a type from lo to hi that overlaps obj, or null. */
    public GameObject findAt(GameObject obj, byte lo, byte hi) {
        for (int i = 0; i < objects.size(); i++) {
            GameObject o = (GameObject) objects.elementAt(i);
            if (o != obj && o.type >= lo && o.type <= hi && !removed.contains(o)
                    && RandomUtil.inBounds(obj.x, obj.y, obj.width, obj.height, o.x, o.y, o.width, o.height)) {
                return o;
            }
        }
        return null;
    }

    /**
     * One tick: the keys go to the overlay while it is open, else to the scene; the scene is
     * stopped under a modal overlay, the overlay ticks always. Then every object moves by its
     * speed and does its own part (only the overlays' own while an overlay is open), and the
     * camera follows its focus.
     */
    void update(KeyState ks) {
        if (overlayActive) {
            // Only one of the two gets the keys on a tick.
            overlay.onKey(ks);
        } else {
            scene.onKey(ks);
        }
        if (!overlayActive || !overlay.isModal()) {
            scene.update(ks);
        }
        if (overlay != null) {
            overlay.update(ks);
        }
        // Iterating over a copy lets objects spawn others during the loop; the new ones first move
        // on the next tick.
        GameObject[] moving = new GameObject[objects.size()];
        objects.copyInto(moving);
        for (int i = 0; i < moving.length; i++) {
            GameObject o = moving[i];
            // While an overlay is open, objects below layer 100 stay frozen in place.
            if ((!overlayActive || o.layer >= OVERLAY_LAYER) && !removed.contains(o)) {
                o.x += o.speedX;
                o.y += o.speedY;
                o.updateBehavior();
            }
        }
        cleanup();
        if (focus != null) {
            // Centers the focus: a focus whose centerX is 200 gives cameraX 112 before clamping.
            cameraX = (short) (focus.centerX() - viewWidth / 2);
            cameraY = (short) (focus.y + focus.height / 2 - viewHeight / 2);
        }
        // Clamping after the follow stops the camera at the world's edges; with maxScrollX 0 it
        // stays at 0.
        cameraX = (short) (cameraX < 0 ? 0 : (cameraX > maxScrollX ? maxScrollX : cameraX));
        cameraY = (short) (cameraY < 0 ? 0 : (cameraY > maxScrollY ? maxScrollY : cameraY));
    }

    /**
     * Draws through the camera: the background, the scene, the tiles of layer 0, the objects by
     * layer, then the overlay while it is open and the objects of the overlays.
     */
    void paint(Graphics g) {
        // After this, everything is drawn in world coordinates.
        g.translate(-cameraX, -cameraY);
        g.setColor(background);
        // With the translation in force, filling at the camera position covers exactly the visible
        // area.
        g.fillRect(cameraX, cameraY, viewWidth, viewHeight);
        scene.paint(g);
        if (tileLayers.length > 0) {
            byte[][] tiles = tileLayers[0];
            for (int r = 0; r < tiles.length; r++) {
                for (int c = 0; c < tiles[r].length; c++) {
                    // Cell (r, c) goes at (9 + 16c, 26 + 16r); for example, row 2, column 3 is
                    // drawn at (57, 58).
                    drawTile(g, tiles[r][c], 9 + (c << 4), 26 + (r << 4));
                }
            }
        }
        GameObject[] drawn = new GameObject[objects.size()];
        objects.copyInto(drawn);
        // insertion sort by layer keeps the order of adding among equals
        for (int i = 1; i < drawn.length; i++) {
            GameObject o = drawn[i];
            int j = i - 1;
            for (; j >= 0 && drawn[j].layer > o.layer; j--) {
                drawn[j + 1] = drawn[j];
            }
            drawn[j + 1] = o;
        }
        int i = 0;
        // The sorted array splits at layer 100: the objects below it are drawn before the overlay
        // paints over them, and the overlays' own objects are drawn on top.
        for (; i < drawn.length && drawn[i].layer < OVERLAY_LAYER; i++) {
            drawn[i].draw(g);
        }
        if (overlayActive) {
            overlay.paint(g);
        }
        for (; i < drawn.length; i++) {
            drawn[i].draw(g);
        }
        // Undoing the translation leaves the Graphics as paint received it.
        g.translate(cameraX, cameraY);
    }

    /** Tile 1 is a cell of a board, 33 a cell ruled out, 34 a wreck; 0 is left empty. */
    private static void drawTile(Graphics g, byte tile, int x, int y) {
        if (tile == 1) {
            g.setColor(0x6080C0);
            g.drawRect(x, y, 15, 15);
        } else if (tile > 1) {
            g.setColor(tile == 34 ? 0x603020 : 0x506070);
            g.fillRect(x + 1, y + 1, 15, 15);
        }
    }
}
