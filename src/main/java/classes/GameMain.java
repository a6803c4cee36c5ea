/*
 * Starts the game once by reading the texts, the templates and the saved progress, then runs a
 * loop thread that updates the world, ages the keys and repaints at a fixed rate. Scene changes go
 * through loadScene: it empties the world, loads the target maps and builds the scene and overlay
 * for the chosen id. Progress is a static 14-byte array kept as one record in the phone's record
 * store. The loop's tick, the canvas callbacks and loadScene all lock this object, so a scene
 * switch cannot happen partway through another thread's tick.
 */
package classes;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: it reads the texts and the saved progress, builds the world and the screen, runs the
 * game loop and switches the scenes.
 */
public final class GameMain extends MIDlet implements Runnable {
    static final byte MAIN_MENU = 1;
    static final byte LEVEL_LIST = 7;
    private static final String STORE = "progress";

    public static GameMain instance;
    public static String[] texts;
    /** [2] levels done, [3..5] zones won on the newest level, [8..13] special-weapon texts shown. */
    public static final byte[] progress = new byte[14];
    public static boolean gameCompleted;

    public GameWorld world;
    public TextFont font;
    public byte level = 1;
    public byte zone = 1;
    /** The scene id now playing. */
    public byte selected;
    final KeyState keys = new KeyState();
    private GameCanvas canvas;
    /**
     * Volatile so that the loop thread sees stopLoop clear it, or a new thread replace it, and
     * leaves its loop.
     */
    private volatile Thread loop;

    protected void startApp() {
        // Setup runs only on the first start; a resume after pauseApp only shows the canvas again
        // and starts a new loop thread.
        if (world == null) {
            instance = this;
            try {
                readTexts();
                world = new GameWorld();
                world.loadTemplates();
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            readProgress();
            font = new TextFont();
            canvas = new GameCanvas(this);
            showMainMenu();
        }
        Display.getDisplay(this).setCurrent(canvas);
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
        stopLoop();
    }

    protected void destroyApp(boolean unconditional) {
        stopLoop();
    }

    /** About 20 ticks a second, until the MIDlet is paused or ends. */
    public void run() {
        Thread self = Thread.currentThread();
        while (loop == self) {
            long start = System.currentTimeMillis();
            tick();
            // Example: a 30 ms tick sleeps 20 ms. A tick of 45 ms or more sleeps the 5 ms floor,
            // so the loop always yields.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    synchronized void tick() {
        world.update(keys);
        // Keys age after the world has read them, so a key's time is 0 on the tick it went down.
        keys.tick();
        canvas.repaint();
    }

    private void stopLoop() {
        Thread running = loop;
        // Clearing loop first makes the running thread leave its while. The join then waits for
        // the current tick to end; it is skipped when called from the loop thread, which cannot
        // wait on itself.
        loop = null;
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join();
            } catch (InterruptedException e) {
                // the loop ends on its own
            }
        }
    }

    /** The texts: "index text" a line; an index not listed is "". */
    private static void readTexts() throws IOException {
        String[] lines = RandomUtil.readLines("/texts.txt");
        // Holds indices 0 to 64. Each line splits at its first space, so "12 Some text" sets
        // texts[12].
        texts = new String[65];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "";
        }
        for (int i = 0; i < lines.length; i++) {
            int space = lines[i].indexOf(' ');
            texts[Integer.parseInt(lines[i].substring(0, space))] = lines[i].substring(space + 1);
        }
    }

    private static void readProgress() {
        for (int i = 0; i < progress.length; i++) {
            progress[i] = 0;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            byte[] saved = store.getRecord(1);
            // A shorter saved record fills only the start, leaving the rest at 0; a longer one is
            // cut to 14 bytes.
            System.arraycopy(saved, 0, progress, 0, saved.length < progress.length ? saved.length : progress.length);
            store.closeRecordStore();
        } catch (Exception e) {
            // nothing saved yet
        }
        // progress[2] counts the levels done, and all 5 done means the game is complete.
        gameCompleted = progress[2] == 5;
    }

    /** Writes the progress to the phone's record store, creating it when asked. */
    public static void saveProgress(boolean create) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, create);
            // The progress is record 1 of the store: the first save adds it, later saves overwrite
            // it.
            if (store.getNumRecords() == 0) {
                store.addRecord(progress, 0, progress.length);
            } else {
                store.setRecord(1, progress, 0, progress.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // the phone keeps no progress this time; the game goes on
        }
    }

    public static void hitFeedback() {
        Display.getDisplay(instance).vibrate(200);
    }

    public static void redraw() {
        instance.canvas.repaint();
    }

    public void showMainMenu() {
        loadScene(new byte[] { selected }, new byte[] { MAIN_MENU }, MAIN_MENU);
    }

    public void backToSelection() {
        loadScene(new byte[] { selected }, new byte[] { LEVEL_LIST }, LEVEL_LIST);
    }

    /** A level was unlocked (levels done so far): it is played next, from the level list. */
    public void levelUnlocked(byte done) {
        // Example: with 2 levels done, level 3 is next; from 5 on it stays at 5.
        level = (byte) (done < 5 ? done + 1 : 5);
        backToSelection();
    }

    /**
     * Leaves the maps in from for those in to and starts scene id on them: 1 the main menu, 7 the
     * level list, 4 the periscope game, 5 and 6 the sea battle. The world holds one map at a time,
     * so all of it goes.
     */
    public synchronized void loadScene(byte[] from, byte[] to, byte id) {
        // clear also drops the scene and overlay, so both are rebuilt below after the maps load.
        world.clear();
        try {
            for (int i = 0; i < to.length; i++) {
                world.load(mapOf(to[i]));
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        selected = id;
        Scene overlay = null;
        if (id == MAIN_MENU) {
            world.scene = new MainMenu();
        } else if (id == LEVEL_LIST) {
            world.scene = new SelectionScreen();
            overlay = new LevelSelectScreen();
        } else {
            // The games take their map's stream; they skip its header.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map" + mapOf(id) + ".txt"));
            world.scene = id == 4 ? (Scene) new GameStage(in) : new BoardScene(in);
            overlay = new DialogScreen();
        }
        // The main menu leaves the overlay null, which update checks before ticking it.
        world.overlay = overlay;
        world.scene.enter();
        if (overlay != null) {
            overlay.enter();
        }
    }

    /** Zone 3 (scene 6) plays the sea battle of zone 2 on its map. */
    private static byte mapOf(byte id) {
        return id == 6 ? 5 : id;
    }
}
