/*
 * Runs a two-board ship-hunting match. In phase 1 the player places a fleet with the cursor while
 * the enemy fleet is placed at random; then the sides take turns firing at each other's grid. The
 * phase byte steers control: 1 is placement, 2 is the player aiming, 4 is the enemy firing through
 * Targeter, 7 is a granted special weapon, 6 is a pause after a turn, and 3 is the camera slide
 * whose end (message 11) hands the turn over. A shot starts in startShot, is resolved when message
 * 55 arrives, is applied cell by cell in fireAt, and message 99 then decides whether the same side
 * shoots again. playerTurn reads false while the player aims and true while the enemy fires,
 * because onMessage 11 flips it after choosing the phase.
 */
package classes;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScene implements Scene {
    /**
     * The shared GameWorld: camera, templates, placedObjects and the tile map all come from here.
     */
    private final GameWorld state = GameMain.instance.world;
    private MoveLog moveLog = new MoveLog(this);
    private Effects effects = new Effects(this);
    private byte difficulty;
    private ChainTracker chainTracker;
    /**
     * Indexed [x][y]. 0 is water, a positive value is the id of an unhit ship cell, -1 is water
     * already shot or a cell ruled out by markAround, and -2 is a hit ship cell. The player's grid
     * is drawn on the left board and the enemy's 11 columns further right.
     */
    private short[][] playerGrid = new short[10][10];
    private short[][] enemyGrid = new short[10][10];
    /**
     * One row per difficulty, listing template indices of the ships each side gets. Ships are
     * taken from the last entry down to index 0, so difficulty 0 gives four ships of template 6
     * per side.
     */
    private static final byte[][] shipTypes = new byte[][]{{6, 6, 6, 6}, {4, 4, 5, 5, 6, 6}, {3, 3, 4, 4, 4, 5, 5, 6}, {3, 3, 3, 3, 4, 4, 4, 5, 5, 6}, {3, 3, 3, 3, 4, 4, 4, 5, 5, 6}};
    /**
     * The last valid index of each shipTypes row (row length minus one). enter starts shipsLeft
     * here, so each side has shipsLeft + 1 ships, for example 10 at difficulty 4.
     */
    private static final byte[] shipCounts = new byte[]{3, 5, 7, 9, 9};
    /**
     * Highest special kind per difficulty. fireAt draws the kind from 0 up to this value
     * inclusive, so difficulty 0 yields kind 0 or 1 and difficulty 4 any of 0 to 5.
     */
    private static final byte[] specialLimits = new byte[]{1, 1, 3, 4, 5};
    /**
     * Indexed by special kind 0 to 5. The code is sent to the overlay the first time a kind is
     * granted, and progress[kind + 8] records that it was sent.
     */
    private byte[] messageCodes;
    /**
     * Special weapons granted so far; fireAt grants no more once this reaches 4.
     */
    private byte specialCount;
    /**
     * Index into the difficulty's shipTypes row for the ship now being placed; it counts down to 0
     * during placement.
     */
    private byte shipsLeft;
    /**
     * Decremented as a ship is sunk; reaching 0 sends overlay message 10 (player side) or 9 (enemy
     * side).
     */
    private byte playerShipsAfloat;
    private byte enemyShipsAfloat;
    private boolean playerTurn;
    private byte phase;
    private GameObject selectedPiece;
    private BoardCursor cursor;
    /**
     * Last id handed out; each spawn pre-increments it, so ids follow on from 10 across both
     * fleets and special pieces.
     */
    private byte nextId;
    private Targeter targeter;
    private Image background;
    /**
     * Set by startShot and cleared by fireAt on any hit or when a special is granted. Message 99
     * reads it: still set means the shot missed and the turn ends.
     */
    private boolean busy;
    /**
     * Keeps the fire key from starting another shot until message 66 clears it.
     */
    private boolean shotPending;
    /**
     * -1 except while a granted special is waiting; then it holds the special's kind 0 to 5. While
     * it is not -1, message 55 skips its call to message 99, so phase 7 lasts until the special
     * shot is fired.
     */
    private byte pendingKind;
    /**
     * Cell chosen by startShot; message 55 fires at it.
     */
    private byte targetX;
    private byte targetY;
    /**
     * Frames left before the piece being placed toggles visibility.
     */
    private byte blinkTimer;
    /**
     * Ticks left in phase 6 before the slide starts.
     */
    private byte pauseTimer;
    private boolean introPending;
    private boolean hintActive;
    /**
     * Counts down after startHint; when it reaches 0, chainTracker.expire is called.
     */
    private byte hintTimer;
    private boolean animating;
    /**
     * Set by fireAt and passed to Targeter.pickTarget. During phase 4 playerTurn is true, so
     * lastShotByPlayer records that the enemy's last cell was a hit and lastShotHit that it sank a
     * ship.
     */
    private boolean lastShotByPlayer;
    private boolean lastShotHit;
    /**
     * Hit bullets spawned by fireAt, kept per side: enemyShots while playerTurn is false,
     * playerShots while it is true.
     */
    private Vector enemyShots;
    private Vector playerShots;
    /**
     * Special-weapon piece that follows the cursor in phase 7; it is removed as soon as its shot
     * starts.
     */
    private MonsterSprite bonusPiece;
    private boolean bonusPending;
    /**
     * Misses to let pass before the next grant roll; starts at 0, so the first eligible miss
     * already rolls.
     */
    private byte bonusRoll;
    /**
     * Percent chance of a grant; it drops by 5 per grant, giving 40, 35, 30 and 25 for the four
     * possible grants.
     */
    private byte bonusChance;

    public BoardScene(DataInputStream data) {
        this.messageCodes = new byte[]{55, 56, 57, 58, 59, 60};
        this.specialCount = 0;
        this.playerTurn = true;
        this.selectedPiece = null;
        this.cursor = null;
        // Ids are pre-incremented, so the first piece gets 11. Ids index state.placedObjects and are
        // stored in the grids, so they must stay positive.
        this.nextId = 10;
        this.targeter = null;
        this.background = null;
        this.busy = false;
        this.shotPending = false;
        this.pendingKind = -1;
        this.targetX = 0;
        this.targetY = 0;
        this.blinkTimer = 4;
        this.pauseTimer = 20;
        this.hintActive = false;
        this.hintTimer = 20;
        this.animating = false;
        this.lastShotByPlayer = false;
        this.lastShotHit = false;
        this.enemyShots = new Vector(4);
        this.playerShots = new Vector(4);
        this.bonusPiece = null;
        this.bonusPending = false;
        this.bonusRoll = 0;
        this.bonusChance = 40;
        // Indexes the five rows of shipTypes, shipCounts and specialLimits, so level must be 1 to
        // 5.
        this.difficulty = (byte)(GameMain.instance.level - 1);
        this.chainTracker = new ChainTracker();
        // Two ints and three bytes are read and discarded to move past them in the stream. A short
        // or failing stream is ignored and leaves the defaults set above.
        try {
            data.readInt();
            data.readInt();
            data.readByte();
            data.readByte();
            data.readByte();
        }
        catch (Exception ignored) {
        }
    }

    public final void enter() {
        // The screen holds two 176-pixel boards side by side, and cameraX slides between 0 and 176.
        this.state.width = (short)352;
        this.state.height = (short)220;
        this.state.setup();
        // The extra 5 pixels let the camera scroll slightly past the right edge of the 352-pixel
        // world.
        this.state.maxScrollX = (short)(this.state.width - this.state.viewWidth + 5);
        this.state.maxScrollY = (short)(this.state.height - this.state.viewHeight);
        this.cursor = new BoardCursor(this);
        this.phase = 1;
        // Example: at difficulty 1 shipsLeft is 5, so each side gets 6 ships and both afloat
        // counters start at 6.
        this.shipsLeft = shipCounts[this.difficulty];
        this.playerShipsAfloat = (byte)(this.shipsLeft + 1);
        this.enemyShipsAfloat = (byte)(this.shipsLeft + 1);
        byte remaining = this.shipsLeft;
        // The enemy fleet is spawned first, from the last shipTypes entry down to index 0.
        byte prototype = shipTypes[this.difficulty][remaining];
        // setAnimation sets the orientation, 0 or 1.
        MonsterSprite ship = (MonsterSprite)this.state.templates[prototype].spawnChild((short)0, (short)0, ++this.nextId);
        ship.setAnimation((byte)RandomUtil.nextInt(2));

        // place the enemy fleet at random free positions
        while(true) {
            // Each try draws a fresh cell. The orientation of the ship already spawned stays
            // fixed; variant is used only for the next ship once this one fits, and the loop
            // repeats until every ship has a place.
            byte cellX = (byte)RandomUtil.nextInt(10);
            byte cellY = (byte)RandomUtil.nextInt(10);
            byte variant = (byte)RandomUtil.nextInt(2);
            if(canPlaceShip(this.enemyGrid, ship, cellX, cellY)) {
                placeShip(this.enemyGrid, ship, cellX, cellY);
                // Adding 11 columns moves the ship onto the right board: with cameraX 0, cell 0
                // lands at x = 9 + 176 = 185.
                this.alignPiece(ship, (byte)(cellX + 11), cellY);
                // Hidden until fireAt sinks the ship and shows it.
                ship.visible = false;
                if(remaining != 0) {
                    prototype = shipTypes[this.difficulty][--remaining];
                    ship = (MonsterSprite)this.state.templates[prototype].spawnChild((short)0, (short)0, ++this.nextId);
                    ship.setAnimation(variant);
                    continue;
                }

                // shipsLeft is still at its start value here, so the player's first ship has the
                // same template as the enemy's first.
                prototype = shipTypes[this.difficulty][this.shipsLeft];
                this.selectedPiece = ((MonsterSprite)this.state.templates[prototype]).spawnChild((short)0, (short)0, ++this.nextId);
                // Object 1 stays hidden during placement and becomes the selected piece once the
                // last ship is placed.
                this.state.placedObjects[1].visible = false;
                this.alignPiece(this.selectedPiece, this.cursor.x, this.cursor.y);
                this.targeter = new Targeter(this, this.difficulty);

                try {
                    this.background = RandomUtil.readResource("/dec.fpi", new short[]{1})[0][1];
                } catch (IOException ignored) {
                }

                // Only difficulty 0 queues the intro message, which update sends once.
                this.introPending = this.difficulty == 0;
                return;
            }
        }
    }

    public final boolean isModal() {
        return false;
    }

    /**
     * Returns false and does nothing for a cell already shot (negative). Otherwise it records the
     * target, sets busy and spawns template 7 with this scene as listener; the effect is applied
     * when message 55 arrives. Start x for cell 3: playerTurn false gives 9 + 48 = 57; playerTurn
     * true gives 9 + 176 + 64 = 249.
     */
    private boolean startShot(short[][] grid, byte x, byte y) {
        if(grid[x][y] < 0) {
            return false;
        } else {
            this.busy = true;
            this.targetX = x;
            this.targetY = y;
            ChaserSprite shooter = (ChaserSprite)this.state.templates[7];
            short startX = (short)(9 + (this.playerTurn?176:0) + 16 * (byte)(this.playerTurn?x + 1:x));
            short startY = (short)(26 + (y << 4));
            shooter.listener = this;
            shooter.mirrored = !this.playerTurn;
            shooter.spawnChild(startX, startY, (byte)0);
            return true;
        }
    }

    /**
     * Phase 6 counts this down, then switches to the phase 3 slide.
     */
    private void startPause(byte ticks) {
        this.pauseTimer = ticks;
        this.phase = 6;
    }

    public final void onKey(KeyState input) {
        // In phase 7 the arrows move the cursor and drag the special piece along. Fire needs no
        // pending shot and no running animation.
        if(this.phase == 7) {
            if(input.up() && input.upTime() == 0) {
                this.cursor.moveUp(this.selectedPiece);
                this.centerPiece(this.bonusPiece, this.cursor.x, this.cursor.y);
            } else if(input.down() && input.downTime() == 0) {
                this.cursor.moveDown(this.selectedPiece);
                this.centerPiece(this.bonusPiece, this.cursor.x, this.cursor.y);
            } else if(input.left() && input.leftTime() == 0) {
                this.cursor.moveLeft(this.selectedPiece);
                this.centerPiece(this.bonusPiece, this.cursor.x, this.cursor.y);
            } else if(input.right() && input.rightTime() == 0) {
                this.cursor.moveRight(this.selectedPiece);
                this.centerPiece(this.bonusPiece, this.cursor.x, this.cursor.y);
            } else if(input.fire() && input.fireTime() == 0 && !this.shotPending && !this.animating) {
                this.shotPending = this.startShot(this.enemyGrid, this.cursor.x, this.cursor.y);
                // The special piece is removed only if startShot accepted the cell, so firing at a
                // cell already shot keeps the special for another try.
                if(this.bonusPiece != null && this.shotPending) {
                    this.state.remove(this.bonusPiece);
                    this.bonusPiece = null;
                }
            }
        } else if(input.left() && input.leftTime() == 0) {
            // While placing, moving left past column 0 wraps to the right edge so that the whole
            // ship still fits. Length 4 with orientation 1 (along x) at x 0 goes to 9 - 3 = 6,
            // covering 6 to 9.
            if(this.phase == 1) {
                // wrap the ship being placed to the far edge
                MonsterSprite ship = (MonsterSprite)this.selectedPiece;
                --this.cursor.x;
                if(this.cursor.x < 0) {
                    this.cursor.x = (byte)(9 - (ship.orientation == 1 ? ship.getAnimationIndex() - 1 : 0));
                }
                this.cursor.scene.alignPiece(ship, this.cursor.x, this.cursor.y);
            } else {
                this.cursor.moveLeft(this.selectedPiece);
            }
        } else if(input.right() && input.rightTime() == 0) {
            if(this.phase == 1) {
                MonsterSprite ship = (MonsterSprite)this.selectedPiece;
                ++this.cursor.x;
                // Wraps to column 0 once the ship's far end would pass 9. Length 4 with
                // orientation 1 at x 6 moves to 7; 7 + 3 = 10 > 9, so x becomes 0.
                if(this.cursor.x + (ship.orientation == 1 ? ship.getAnimationIndex() - 1 : 0) > 9) {
                    this.cursor.x = 0;
                }
                this.cursor.scene.alignPiece(ship, this.cursor.x, this.cursor.y);
            } else {
                this.cursor.moveRight(this.selectedPiece);
            }
        } else if(input.up() && input.upTime() == 0) {
            if(this.phase == 1) {
                MonsterSprite ship = (MonsterSprite)this.selectedPiece;
                --this.cursor.y;
                if(this.cursor.y < 0) {
                    // Same wrap as for x, but it only accounts for length when the ship runs along
                    // y (orientation 0).
                    this.cursor.y = (byte)(9 - (ship.orientation == 0 ? ship.getAnimationIndex() - 1 : 0));
                }
                this.cursor.scene.alignPiece(ship, this.cursor.x, this.cursor.y);
            } else {
                this.cursor.moveUp(this.selectedPiece);
            }
        } else if(input.down() && input.downTime() == 0) {
            if(this.phase == 1) {
                MonsterSprite ship = (MonsterSprite)this.selectedPiece;
                ++this.cursor.y;
                if(this.cursor.y + (ship.orientation == 0 ? ship.getAnimationIndex() - 1 : 0) > 9) {
                    this.cursor.y = 0;
                }
                this.cursor.scene.alignPiece(ship, this.cursor.x, this.cursor.y);
            } else {
                this.cursor.moveDown(this.selectedPiece);
            }
        } else if(input.fire() && input.fireTime() == 0) {
            if(this.phase != 1) {
                // Phase 2 shots go to enemyGrid because playerTurn is false there. A visible
                // special piece also blocks this key.
                if(this.phase == 2 && !this.shotPending && !this.animating && this.bonusPiece == null) {
                    this.shotPending = this.startShot(this.playerTurn?this.playerGrid:this.enemyGrid, this.cursor.x, this.cursor.y);
                }
            } else {
                // An illegal placement is ignored, leaving the ship at the cursor.
                if(!canPlaceShip(this.playerGrid, (MonsterSprite)this.selectedPiece, this.cursor.x, this.cursor.y)) {
                    return;
                }

                placeShip(this.playerGrid, (MonsterSprite)this.selectedPiece, this.cursor.x, this.cursor.y);
                // shipsLeft 0 means the ship just placed was the last one.
                if(this.shipsLeft == 0) {
                    this.selectedPiece = this.state.getObject((byte)1);
                    this.startPause((byte)20);
                    // Only paint in phase 1 reads background, so it can be released here.
                    this.background = null;
                } else {
                    // The next ship keeps the previous ship's orientation and appears at the same
                    // cursor cell.
                    byte prototype = shipTypes[this.difficulty][--this.shipsLeft];
                    MonsterSprite template = (MonsterSprite)this.state.templates[prototype];
                    byte orientation = this.selectedPiece.orientation;
                    this.selectedPiece = template.spawnChild((short)0, (short)0, ++this.nextId);
                    this.selectedPiece.setAnimation(orientation);
                    this.alignPiece(this.selectedPiece, this.cursor.x, this.cursor.y);
                }
            }
        } else if(input.softKeys[1] && input.softKeyTime[1] == 0) {
            if(this.phase == 1) {
                // rotate the ship and keep it inside the board
                this.selectedPiece.setAnimation((byte)(this.selectedPiece.orientation == 0?1:0));
                MonsterSprite ship = (MonsterSprite)this.selectedPiece;
                // Both axes are clamped whichever way the ship now points, so x and y end at most
                // 10 - length. With length 4 the cursor (8, 2) becomes (6, 2).
                if(this.cursor.x + ship.getAnimationIndex() > 9) {
                    this.cursor.x = (byte)(10 - ship.getAnimationIndex());
                }

                if(this.cursor.y + ship.getAnimationIndex() > 9) {
                    this.cursor.y = (byte)(10 - ship.getAnimationIndex());
                }

                this.alignPiece(this.selectedPiece, this.cursor.x, this.cursor.y);
            }
        }

        // Soft key 2 posts event 3 in any phase except the slide.
        if(input.softKeys[2] && input.softKeyTime[2] == 0 && this.phase != 3) {
            postEvent((byte)3);
        }

    }

    /**
     * Sends overlay message 3 with the code boxed as a Byte.
     */
    private static void postEvent(byte code) {
        GameMain.instance.world.overlay.onMessage((byte)3, null, new Byte(code));
    }

    // a ship may not touch another one, not even at a corner
    private static boolean canPlaceShip(short[][] grid, MonsterSprite ship, byte cellX, byte cellY) {
        // Checks the three cells just before the ship's start, then each body cell with its two
        // side neighbours, then the three cells just past its end. An out-of-range end cell is
        // skipped by the empty catch, but an out-of-range body cell rejects the placement. Length
        // 3, orientation 0 at (4, 8) needs y up to 10, so grid[4][10] throws and the result is
        // false.
        byte length = ship.getAnimationIndex();
        if(ship.orientation == 0) {
            try {
                if(grid[cellX][cellY - 1] != 0) {
                    return false;
                }
            } catch (Exception ignored) {
            }

            try {
                if(grid[cellX - 1][cellY - 1] != 0) {
                    return false;
                }
            } catch (Exception ignored) {
            }

            try {
                if(grid[cellX + 1][cellY - 1] != 0) {
                    return false;
                }
            } catch (Exception ignored) {
            }
        } else {
            try {
                if(grid[cellX - 1][cellY] != 0) {
                    return false;
                }
            } catch (Exception ignored) {
            }

            try {
                if(grid[cellX - 1][cellY - 1] != 0) {
                    return false;
                }
            } catch (Exception ignored) {
            }

            try {
                if(grid[cellX - 1][cellY + 1] != 0) {
                    return false;
                }
            } catch (Exception ignored) {
            }
        }

        for(byte i = 0; i < length; ++i) {
            try {
                byte low;
                byte high;
                if(ship.orientation == 0) {
                    // The side indexes are clamped to 0 to 9, so on the board edge the check
                    // rereads the body column instead of throwing.
                    low = (byte)(cellX - 1 >= 0?cellX - 1:0);
                    high = (byte)(cellX + 1 <= 9?cellX + 1:9);
                    if(grid[cellX][cellY + i] != 0 || grid[low][cellY + i] != 0 || grid[high][cellY + i] != 0) {
                        return false;
                    }
                } else {
                    low = (byte)(cellY - 1 >= 0?cellY - 1:0);
                    high = (byte)(cellY + 1 <= 9?cellY + 1:9);
                    if(grid[cellX + i][cellY] != 0 || grid[cellX + i][high] != 0 || grid[cellX + i][low] != 0) {
                        return false;
                    }
                }
            } catch (Exception outside) {
                return false;
            }
        }

        if(ship.orientation == 0) {
            try {
                if(grid[cellX][cellY + length] != 0) {
                    return false;
                }
            } catch (Exception ignored) {
            }

            try {
                if(grid[cellX - 1][cellY + length] != 0) {
                    return false;
                }
            } catch (Exception ignored) {
            }

            try {
                if(grid[cellX + 1][cellY + length] != 0) {
                    return false;
                }
            } catch (Exception ignored) {
            }
        } else {
            try {
                if(grid[cellX + length][cellY] != 0) {
                    return false;
                }
            } catch (Exception ignored) {
            }

            try {
                if(grid[cellX + length][cellY - 1] != 0) {
                    return false;
                }
            } catch (Exception ignored) {
            }

            try {
                if(grid[cellX + length][cellY + 1] != 0) {
                    return false;
                }
            } catch (Exception ignored) {
            }
        }

        return true;
    }

    /**
     * Fills length cells from (cellX, cellY): along the second index for orientation 0, along the
     * first for orientation 1. enter hides enemy ships again after this sets them visible.
     */
    private static void placeShip(short[][] grid, MonsterSprite ship, byte cellX, byte cellY) {
        ship.visible = true;
        ship.homeX = cellX;
        ship.homeY = cellY;
        --ship.cellsLeft;
        byte length = ship.getAnimationIndex();

        for(byte i = 0; i < length; ++i) {
            if(ship.orientation == 0) {
                grid[cellX][cellY + i] = (short)ship.id;
            } else {
                grid[cellX + i][cellY] = (short)ship.id;
            }
        }

    }

    public final void paint(Graphics g) {
        if(this.phase == 1) {
            // The background is drawn bottom-aligned: its top is at 220 minus its height.
            g.drawImage(this.background, 0, 220 - this.background.getHeight(), 0);
            GameMain.instance.font.drawString(g, this.state.cameraX + 5, 199, GameMain.texts[22]);
            GameMain.instance.font.drawString(g, this.state.cameraX + 130, 199, GameMain.texts[37]);
        } else {
            // During phase 2 playerTurn is false, so the enemy fleet's count is shown while the
            // player aims, and the player's count while the enemy fires.
            GameMain.instance.font.drawString(g, this.state.cameraX + 48, 199, (new StringBuffer()).append("x").append(this.playerTurn?this.playerShipsAfloat:this.enemyShipsAfloat).toString());
            GameMain.instance.font.drawString(g, this.state.cameraX + 130, 199, GameMain.texts[37]);
        }

    }

    private void startHint() {
        this.hintTimer = 20;
        this.hintActive = true;
    }

    public final void update(KeyState input) {
        // Sent once, on the first update after enter.
        if(this.introPending) {
            this.introPending = false;
            GameMain.instance.world.overlay.onMessage((byte)5, null, new Byte((byte)33));
        }

        if(this.phase == 1) {
            // The piece being placed shows for 16 frames and hides for 4.
            if(--this.blinkTimer == 0) {
                this.selectedPiece.visible = !this.selectedPiece.visible;
                this.blinkTimer = this.selectedPiece.visible?(byte)16:4;
            }
        } else if(this.phase == 6) {
            if(this.animating) {
                this.moveLog.tick();
            }

            this.effects.update();
            // The slide waits for any sinking replay in the move log to finish, even after the
            // timer runs out.
            if(--this.pauseTimer <= 0 && !this.animating) {
                this.phase = 3;
            }
        } else if(this.phase == 3) {
            // slide the view over to the other board
            if(this.playerTurn) {
                // 12 pixels per tick, so going from 0 to 176 takes 15 ticks: the 15th step reaches
                // 180 and is clamped to 176.
                this.state.cameraX = (short)(this.state.cameraX + 12);
                if(this.state.cameraX >= 176) {
                    this.state.cameraX = (short)176;
                    this.onMessage((byte)11, null, null);
                }
            } else {
                this.state.cameraX = (short)(this.state.cameraX - 12);
                if(this.state.cameraX <= 0) {
                    this.state.cameraX = (short)0;
                    this.onMessage((byte)11, null, null);
                }
            }
        } else if(this.phase != 4 && this.phase != 2 && this.phase != 7 || !this.animating) {
            this.effects.update();
        } else {
            this.moveLog.tick();
        }

        if(this.hintActive && --this.hintTimer == 0) {
            this.chainTracker.expire();
        }

    }

    public final void centerPiece(GameObject piece, byte cellX, byte cellY) {
        if(piece != null) {
            // The board origin is (9 + cameraX, 26) with 16-px cells. A 32-px-wide piece at cellX 2
            // with cameraX 0 gets x = 9 + 32 - 8 = 33.
            piece.x = (short)(9 + (cellX << 4) + this.state.cameraX - (piece.width - 16) / 2);
            piece.y = (short)(26 + (cellY << 4) - (piece.height - 16) / 2);
        }

    }

    /**
     * Places a piece over its top-left cell using the same board origin as centerPiece. On the
     * axis the ship runs along, the sprite is centred over length cells; across it, orientation 0
     * centres on one cell and orientation 1 aligns the bottom edge. Orientation 0 with width 20
     * and height 70 at length 4: offsetX 2, offsetY (70 - 64) >> 1 = 3. Orientation 1 with height
     * 20: offsetY 4.
     */
    public final void alignPiece(GameObject piece, byte cellX, byte cellY) {
        byte offsetX;
        byte offsetY;
        if(piece.orientation == 0) {
            offsetX = 0;
            if(piece.width > 16) {
                offsetX = (byte)(piece.width - 16 >> 1);
            }

            offsetY = 0;
            if(piece.height > 16) {
                byte length = ((MonsterSprite)piece).getAnimationIndex();
                offsetY = (byte)(piece.height - (length << 4) >> 1);
            }

            piece.x = (short)(9 + this.state.cameraX + (cellX << 4) - offsetX);
            piece.y = (short)(26 + (cellY << 4) - offsetY);
        } else {
            offsetX = 0;
            if(piece.width > 16) {
                byte length = ((MonsterSprite)piece).getAnimationIndex();
                offsetX = (byte)(piece.width - (length << 4) >> 1);
            }

            offsetY = 0;
            if(piece.height > 16) {
                offsetY = (byte)(piece.height - 16);
            }

            piece.x = (short)(9 + this.state.cameraX + (cellX << 4) - offsetX);
            piece.y = (short)(26 + (cellY << 4) - offsetY);
        }

    }

    public final void onMessage(byte id, GameObject sender, Object data) {
        // Message 11 ends the slide. The piece is realigned because alignPiece adds cameraX, which
        // has just changed.
        if(id == 11) {
            this.alignPiece(this.selectedPiece, this.cursor.x, this.cursor.y);
            // The selected piece shows only on the move into phase 2; it is hidden while the enemy
            // fires.
            this.selectedPiece.visible = this.playerTurn;
            this.phase = this.playerTurn?(byte)2:(byte)4;
            this.playerTurn = !this.playerTurn;
            if(this.phase == 4) {
                // The enemy fires at once on reaching phase 4, with no key input.
                byte[] target = this.targeter.pickTarget(this.lastShotByPlayer, this.lastShotHit);
                this.startShot(this.playerGrid, target[0], target[1]);
            }
        } else if(id == 55) {
            if(this.playerTurn) {
                this.fireAt(this.playerGrid, this.targetX, this.targetY);
            } else if(this.phase == 7) {
                this.busy = true;
                byte cellX = this.targetX;
                byte cellY = this.targetY;
                // Each fireAt call resets lastShotHit, lastShotByPlayer and bonusPending, so after
                // a pattern they reflect only the last cell fired. In case 4 the centre is fired
                // twice, and the second call finds a negative cell and only resets the flags.
                switch(this.pendingKind) {
                case 0:
                    this.fireAt(this.enemyGrid, cellX, cellY);
                    // bonusPending is still true only if the single cell was open water, so a miss
                    // with kind 0 reveals how many ships touch it.
                    if(this.bonusPending) {
                        this.bonusPending = false;
                        byte shipCount = 0;
                        Vector neighbours = new Vector(4);

                        // collect the distinct ships around the target cell
                        for(int dy = -1; dy <= 1; ++dy) {
                            for(int dx = -1; dx <= 1; ++dx) {
                                byte nx = (byte)(cellX + dx);
                                byte ny = (byte)(cellY + dy);
                                if(inBounds(nx, ny) && this.enemyGrid[nx][ny] > 0) {
                                    MonsterSprite neighbour = (MonsterSprite)this.state.placedObjects[this.enemyGrid[nx][ny]];
                                    // Types 3 to 6 match the ship template indices used in
                                    // shipTypes, and contains() stops a ship with two adjacent
                                    // cells from counting twice.
                                    if(neighbour.type >= 3 && neighbour.type <= 6 && !neighbours.contains(neighbour)) {
                                        ++shipCount;
                                        neighbours.addElement(neighbour);
                                    }
                                }
                            }
                        }

                        // The counter shows the number of distinct ships counted, centred on the
                        // target cell; its cell is reused when chains are cleared.
                        Bullet counter = (Bullet)this.state.templates[22].spawnChild((short)0, (short)0, (byte)0);
                        counter.setCount(shipCount);
                        this.centerPiece(counter, cellX, cellY);
                        counter.cell = new byte[]{cellX, cellY};
                        int size;
                        // With ships around, the chain waits for them to sink. With none, the
                        // whole 3x3 ring is ruled out right away and the hint starts.
                        if((size = neighbours.size()) > 0) {
                            MonsterSprite[] ships = new MonsterSprite[size];

                            for(int k = 0; k < size; ++k) {
                                ships[k] = (MonsterSprite)neighbours.elementAt(k);
                            }

                            this.chainTracker.addChain(counter, ships);
                            break;
                        }

                        this.chainTracker.addChain(counter, null);
                        this.markAround(this.enemyGrid, counter.cell, (byte)1, false);
                        this.startHint();
                    }
                    break;
                case 1:
                    this.fireAt(this.enemyGrid, cellX, cellY);
                    break;
                case 2:
                    // Case 2 fires along y at cellY - 1, cellY and cellY + 1; off-board cells are
                    // skipped.
                    for(int d = -1; d <= 1; ++d) {
                        byte ny = (byte)(cellY + d);
                        if(inBounds(cellX, ny)) {
                            this.fireAt(this.enemyGrid, cellX, ny);
                        }
                    }
                    break;
                // Case 3 fires along x at cellX - 1, cellX and cellX + 1.
                case 3:
                    for(int d = -1; d <= 1; ++d) {
                        byte nx = (byte)(cellX + d);
                        if(inBounds(nx, cellY)) {
                            this.fireAt(this.enemyGrid, nx, cellY);
                        }
                    }
                    break;
                // Case 4 fires a plus shape: the column, then the row.
                case 4:
                    for(int d = -1; d <= 1; ++d) {
                        byte ny = (byte)(cellY + d);
                        if(inBounds(cellX, ny)) {
                            this.fireAt(this.enemyGrid, cellX, ny);
                        }
                    }

                    for(int d = -1; d <= 1; ++d) {
                        byte nx = (byte)(cellX + d);
                        if(inBounds(nx, cellY)) {
                            this.fireAt(this.enemyGrid, nx, cellY);
                        }
                    }
                    break;
                // Case 5 fires all nine cells of the 3x3 block that fit on the board.
                case 5:
                    for(int dy = -1; dy <= 1; ++dy) {
                        for(int dx = -1; dx <= 1; ++dx) {
                            byte nx = (byte)(cellX + dx);
                            byte ny = (byte)(cellY + dy);
                            if(inBounds(nx, ny)) {
                                this.fireAt(this.enemyGrid, nx, ny);
                            }
                        }
                    }
                    break;
                default:
                    break;
                }

                // Resetting to -1 makes the check below send message 99, ending phase 7 like a
                // normal shot.
                this.pendingKind = (byte)-1;
            } else {
                this.fireAt(this.enemyGrid, this.targetX, this.targetY);
            }

            // A grant inside fireAt sets pendingKind, which skips message 99 so the player stays
            // in phase 7 to fire the special.
            if(this.pendingKind == -1) {
                this.onMessage((byte)99, null, null);
            }

            GameMain.redraw();
        } else if(id == 99) {
            // startShot sets busy and fireAt clears it on a hit. A miss therefore ends the
            // turn: a pause, then the phase 3 slide. A hit gives the same side another shot. The
            // longer pause leaves room for a sinking to replay.
            if(this.busy) {
                this.selectedPiece.visible = false;
                this.startPause(this.animating?(byte)50:(byte)20);
                this.busy = false;
            } else if(this.phase == 4) {
                byte[] target = this.targeter.pickTarget(this.lastShotByPlayer, this.lastShotHit);
                this.startShot(this.playerGrid, target[0], target[1]);
            } else {
                this.phase = 2;
                this.selectedPiece.visible = true;
            }
        } else if(id == 66) {
            if(data != null && ((byte[])data)[2] == 0) {
                byte cellX = ((byte[])data)[0];
                byte cellY = ((byte[])data)[1];
                this.markSunkCell(cellX, cellY);
                this.spawnMarker(cellX, cellY);
            }

            this.shotPending = false;
        } else if(id == 33) {
            // If this level is above progress[2], the current stage is flagged in progress[3..5].
            // Once all three flags are set, progress[2] advances, the flags reset and the next
            // level loads instead of the victory screen. Reaching 5 sets gameCompleted.
            if(GameMain.instance.level > GameMain.progress[2]) {
                GameMain.progress[2 + GameMain.instance.zone] = 1;
                if(GameMain.progress[3] == 1 && GameMain.progress[4] == 1 && GameMain.progress[5] == 1) {
                    ++GameMain.progress[2];
                    GameMain.progress[3] = 0;
                    GameMain.progress[4] = 0;
                    GameMain.progress[5] = 0;
                    if(GameMain.progress[2] == 5) {
                        GameMain.gameCompleted = true;
                    }

                    GameMain.saveProgress(true);
                    GameMain.instance.levelUnlocked(GameMain.progress[2]);
                    return;
                }
            }

            GameMain.saveProgress(true);
            GameMain.instance.backToSelection();
        } else if(id == 44) {
            postEvent((byte)2);
        }

    }

    /**
     * The tile map is indexed [row y][column x]. Columns are offset by 11 when playerTurn is
     * false, the enemy board. Tiles already 34 are kept; any other becomes 33.
     */
    private void markSunkCell(byte localX, byte localY) {
        byte[][] tiles = this.state.getTileMap((byte)0);
        if(tiles[localY][localX + (this.playerTurn?0:11)] != 34) {
            tiles[localY][localX + (this.playerTurn?0:11)] = 33;
        }
    }

    /**
     * Spawns template 9 centred on the cell, already active, with animKind 2.
     */
    private void spawnMarker(byte x, byte y) {
        Bullet marker = (Bullet)this.state.templates[9].spawnChild((short)0, (short)0, (byte)0);
        this.centerPiece(marker, x, y);
        marker.active = true;
        marker.animKind = 2;
    }

    private static boolean inBounds(byte x, byte y) {
        if(x >= 0 && x <= 9 && y >= 0 && y <= 9) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves one cell. A ship cell becomes -2: the ship gets a hit or is sunk, and busy is
     * cleared so the shooter fires again. Water becomes -1: it counts as a miss and may grant a
     * special. A negative cell changes nothing beyond resetting the three flags.
     */
    private void fireAt(short[][] grid, byte cellX, byte cellY) {
        this.lastShotHit = false;
        this.lastShotByPlayer = false;
        this.bonusPending = false;
        if(grid[cellX][cellY] > 0) {
            // The cell value is the ship id, which indexes placedObjects.
            MonsterSprite ship = (MonsterSprite)this.state.placedObjects[grid[cellX][cellY]];
            this.lastShotByPlayer = this.playerTurn;
            Bullet hit = (Bullet)this.state.templates[12].spawnChild((short)0, (short)0, (byte)0);
            this.centerPiece(hit, cellX, cellY);
            hit.cell = new byte[]{(byte)ship.id};
            Vector shots = this.playerTurn?this.playerShots:this.enemyShots;
            shots.addElement(hit);
            // matchType counts hits on this ship; isMatched then decides whether it is sunk.
            ++ship.matchType;
            grid[cellX][cellY] = (short)-2;
            if(ship.isMatched()) {
                // count the sunk ship down on every chain marker that waits for it
                Vector cleared = null;
                // Each chain holds a counter marker and the ships that were next to its cell.
                // Sinking one of them lowers the count, and a count reaching 0 collects the
                // marker's cell for clearing.
                if(this.chainTracker.chains != null) {
                    Vector reached = new Vector(8);

                    for(int i = 0; i < this.chainTracker.chains.size(); ++i) {
                        Chain chain = (Chain)this.chainTracker.chains.elementAt(i);
                        MonsterSprite[] members = chain.pieces;
                        Bullet marker = chain.marker;
                        byte count = marker.count;
                        // Markers already at 0 are skipped, so a cleared chain is never counted
                        // below zero.
                        if(count > 0) {
                            for(int k = 0; k < members.length; ++k) {
                                if(members[k] == ship) {
                                    byte left = (byte)(count - 1);
                                    chain.marker.setCount(left);
                                    if(left == 0) {
                                        reached.addElement(marker.cell);
                                    }
                                }
                            }
                        }
                    }

                    if(reached.size() > 0) {
                        cleared = reached;
                    }
                }

                if(cleared != null) {
                    for(int i = 0; i < cleared.size(); ++i) {
                        // Length 1, not horizontal: rules out all eight neighbours of the
                        // counter's cell.
                        this.markAround(this.enemyGrid, (byte[])cleared.elementAt(i), (byte)1, false);
                    }

                    this.startHint();
                }

                // True only when a sinking happens while playerTurn is true, which is phase 4.
                this.lastShotHit = this.playerTurn;
                this.animating = true;
                // Records id, length, home cell and orientation so the move log can replay the
                // sinking; animating holds off the turn change until it is done.
                this.moveLog.entries.addElement(new MoveRecord((byte)ship.id, ship.getAnimationIndex(), ship.homeX, ship.homeY, ship.orientation == 0));
                ship.visible = true;
                if(this.playerTurn) {
                    if(--this.playerShipsAfloat <= 0) {
                        GameMain.instance.world.overlay.onMessage((byte)10, null, null);
                    }
                } else if(--this.enemyShipsAfloat <= 0) {
                    GameMain.instance.world.overlay.onMessage((byte)9, null, null);
                }

                // Every cell around the sunk ship is set to -1 so that no later shot can target
                // it; placement rules leave no ship there.
                this.markAround(this.playerTurn?this.playerGrid:this.enemyGrid, new byte[]{ship.homeX, ship.homeY}, ship.getAnimationIndex(), ship.orientation == 0);
            } else {
                // Template 8 stays on the cell as a persistent marker of a hit that did not sink
                // the ship.
                Bullet flame = (Bullet)this.state.templates[8].spawnChild((short)0, (short)0, (byte)0);
                this.centerPiece(flame, cellX, cellY);
                flame.active = true;
                flame.persistent = true;
                flame.cell = new byte[]{cellX, cellY, (byte)1};
            }

            this.busy = false;
        } else if(grid[cellX][cellY] == 0) {
            // A pendingKind 0 shot that misses spawns the ship counter by this.
            this.bonusPending = true;
            Bullet splash = (Bullet)this.state.templates[10].spawnChild((short)0, (short)0, (byte)0);
            this.centerPiece(splash, cellX, cellY);
            splash.active = true;
            splash.cell = new byte[]{cellX, cellY, (byte)0};
            // Marked as shot so startShot refuses this cell from now on.
            grid[cellX][cellY] = (short)-1;
            // after a miss the player may be granted a special weapon
            if(!this.playerTurn && this.phase != 7 && this.specialCount < 4 && --this.bonusRoll < 0 && RandomUtil.nextInt(100) < this.bonusChance) {
                // Only the player's own misses outside phase 7 qualify. bonusRoll is decremented
                // only when the earlier tests pass, and the random roll is made only once it drops
                // below 0. After a grant it is reset to a value from RandomUtil.range(1, 3),
                // delaying the next roll by that many eligible misses.
                this.bonusRoll = (byte)RandomUtil.range(1, 3);
                this.bonusChance = (byte)(this.bonusChance - 5);
                // busy is cleared and pendingKind is set, so message 99 neither ends the turn nor
                // runs; phase 7 waits for the special shot.
                this.busy = false;
                this.selectedPiece.visible = false;
                this.phase = 7;
                byte variant = (byte)RandomUtil.nextInt(specialLimits[this.difficulty] + 1);
                MonsterSprite special = (MonsterSprite)this.state.templates[13].spawnChild((short)0, (short)0, ++this.nextId);
                special.setAnimation(variant);
                special.visible = true;
                this.centerPiece(special, this.cursor.x, this.cursor.y);
                this.bonusPiece = special;
                // The special piece's orientation doubles as its kind, which selects the pattern
                // in message 55 and the entry in messageCodes.
                this.pendingKind = special.orientation;
                byte kind = this.pendingKind;
                if(GameMain.progress[kind + 8] == 0) {
                    GameMain.progress[kind + 8] = 1;
                    GameMain.instance.world.overlay.onMessage((byte)5, null, new Byte(this.messageCodes[kind]));
                }

                Bullet banner = (Bullet)this.state.templates[23].spawnChild((short)0, (short)0, (byte)0);
                banner.setCount((byte)0);
                // Centred on the current board: with cameraX 176 and width 100, x = 176 + 38 =
                // 214.
                banner.x = (short)(this.state.cameraX + (176 - banner.width >> 1));
                banner.y = (short)(220 - banner.height >> 1);
                banner.visible = true;
                banner.active = true;
                ++this.specialCount;
            }

        }
    }

    // marks every cell around a sunk ship as already shot
    private void markAround(short[][] grid, byte[] cell, byte length, boolean horizontal) {
        // When horizontal is true the ring is walked along the second index, matching orientation
        // 0 ships, and across the first index when false. With length 1 and false it covers all
        // eight neighbours of one cell. Off-board cells throw on the grid write before
        // markSunkCell runs, so they are skipped.
        byte x = cell[0];
        byte y = cell[1];
        if(horizontal) {
            try {
                grid[x - 1][y - 1] = -1;
                this.markSunkCell((byte)(x - 1), (byte)(y - 1));
            } catch (Exception ignored) {
            }

            try {
                grid[x][y - 1] = -1;
                this.markSunkCell(x, (byte)(y - 1));
            } catch (Exception ignored) {
            }

            try {
                grid[x + 1][y - 1] = -1;
                this.markSunkCell((byte)(x + 1), (byte)(y - 1));
            } catch (Exception ignored) {
            }
        } else {
            try {
                grid[x - 1][y - 1] = -1;
                this.markSunkCell((byte)(x - 1), (byte)(y - 1));
            } catch (Exception ignored) {
            }

            try {
                grid[x - 1][y] = -1;
                this.markSunkCell((byte)(x - 1), y);
            } catch (Exception ignored) {
            }

            try {
                grid[x - 1][y + 1] = -1;
                this.markSunkCell((byte)(x - 1), (byte)(y + 1));
            } catch (Exception ignored) {
            }
        }

        for(byte i = 0; i < length; ++i) {
            if(horizontal) {
                try {
                    grid[x - 1][y + i] = -1;
                    this.markSunkCell((byte)(x - 1), (byte)(y + i));
                } catch (Exception ignored) {
                }

                try {
                    grid[x + 1][y + i] = -1;
                    this.markSunkCell((byte)(x + 1), (byte)(y + i));
                } catch (Exception ignored) {
                }
            } else {
                try {
                    grid[x + i][y - 1] = -1;
                    this.markSunkCell((byte)(x + i), (byte)(y - 1));
                } catch (Exception ignored) {
                }

                try {
                    grid[x + i][y + 1] = -1;
                    this.markSunkCell((byte)(x + i), (byte)(y + 1));
                } catch (Exception ignored) {
                }
            }
        }

        if(horizontal) {
            try {
                grid[x - 1][y + length] = -1;
                this.markSunkCell((byte)(x - 1), (byte)(y + length));
            } catch (Exception ignored) {
            }

            try {
                grid[x][y + length] = -1;
                this.markSunkCell(x, (byte)(y + length));
            } catch (Exception ignored) {
            }

            try {
                grid[x + 1][y + length] = -1;
                this.markSunkCell((byte)(x + 1), (byte)(y + length));
            } catch (Exception ignored) {
            }
        } else {
            try {
                grid[x + length][y - 1] = -1;
                this.markSunkCell((byte)(x + length), (byte)(y - 1));
            } catch (Exception ignored) {
            }

            try {
                grid[x + length][y] = -1;
                this.markSunkCell((byte)(x + length), y);
            } catch (Exception ignored) {
            }

            try {
                grid[x + length][y + 1] = -1;
                this.markSunkCell((byte)(x + length), (byte)(y + 1));
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Static accessors let other classes in the package read and change this scene's private
     * state.
     */
    static byte getPlayerShipsAfloat(BoardScene scene) {
        return scene.playerShipsAfloat;
    }

    static byte getEnemyShipsAfloat(BoardScene scene) {
        return scene.enemyShipsAfloat;
    }

    static short[][] getPlayerGrid(BoardScene scene) {
        return scene.playerGrid;
    }

    static void spawnMarkerAt(BoardScene scene, byte x, byte y) {
        scene.spawnMarker(x, y);
    }

    static boolean isPlayerTurn(BoardScene scene) {
        return scene.playerTurn;
    }

    static GameWorld getWorld(BoardScene scene) {
        return scene.state;
    }

    /**
     * Returns its argument, so the call can be used inside an expression.
     */
    static boolean setAnimating(BoardScene scene, boolean animating) {
        scene.animating = animating;
        return animating;
    }

    static Vector getPlayerShots(BoardScene scene) {
        return scene.playerShots;
    }

    static Vector getEnemyShots(BoardScene scene) {
        return scene.enemyShots;
    }

    static Effects getEffects(BoardScene scene) {
        return scene.effects;
    }

    static boolean isAnimating(BoardScene scene) {
        return scene.animating;
    }
}
