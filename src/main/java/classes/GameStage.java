/*
 * Runs one level of a torpedo shooting round. Enemies built from templates that still have budget
 * in costTable cross the screen, and the player steers an aim point and fires shots. Hits come
 * back as messages. update drives the timers for spawning, the separate shooting target, the fire
 * cooldown and the damage flash. onMessage handles hits, marker removal and damage, then decides
 * win or loss by comparing sunk with sinkQuota and shotsFired with torpedoes. endLevel sets state
 * to 1, after which onKey and update do nothing, and reports the result to the world overlay.
 */
package classes;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameStage implements Scene {
    /**
     * Indexed by an enemy's animation index after setAnimation. For the target the value is its
     * speed; for a regular enemy it is the top of its random speed range.
     */
    private final byte[] speedTable = new byte[] {0, 4, 3, 3, 2};
    private final GameWorld world = GameMain.instance.world;
    /**
     * SelectionScreen sets level to cursor + 1, so difficulty equals the chosen slot index, 0..4,
     * and picks the costTable row. These initializers read GameMain.instance, so that instance and
     * its world must exist before a stage is built.
     */
    private final byte difficulty = (byte) (GameMain.instance.level - 1);
    private GameObject player = null;
    /**
     * Height of the random band enemies spawn in: 62 at difficulty 0, falling by 9 per step to 26
     * at difficulty 4.
     */
    private final short spawnRange;
    /**
     * One row per difficulty. Column 0 times 10 is torpedoes, column 2 is sinkQuota, and columns
     * 3..6 are per-template spawn budgets that the spawn loop skips when not positive. The table
     * belongs to this instance, so decrements last only for this stage.
     */
    private byte[][] costTable = { { 8, 12, 15, 5, 5, 5, 5 }, { 10, 15, 20, 5, 10, 10, 5 },
            { 12, 18, 25, 10, 15, 10, 5 }, { 14, 21, 30, 10, 20, 15, 5 }, { 16, 24, 35, 20, 20, 15, 0 } };
    private final byte sinkQuota;
    private final short torpedoes;

    /**
     * Counts down each update. At 0 a regular enemy may spawn, and the timer is reloaded with a
     * random value.
     */
    private byte spawnTimer = 40;
    /**
     * Counts down only while no target is active, so the first target appears after 200 updates.
     */
    private short nextSpawnTimer = 200;

    /**
     * Drops by 5 per message 111, so 20 hits from 100 bring it to 0, and update then ends the
     * level with reason 2.
     */
    private byte health = 100;
    private boolean flashing = false;
    /**
     * flashTimer sets how long the border flashes (40 updates) and flashBlinkTimer how often its
     * color toggles (every 4).
     */
    private byte flashTimer = 40;
    private byte flashBlinkTimer = 4;
    private boolean flashVisible = true;
    /**
     * Markers from template 12 left on enemies that are hit but not finished. Each marker's
     * cell[0] holds its enemy's id, which is how markers are found again to move or remove.
     */
    private Vector units = new Vector(9);
    private short shotsFired = 0;
    /**
     * Regular enemies now on screen; spawning is skipped while it is 2 or more. The shooting
     * target is not counted here.
     */
    private byte activeCount = 0;
    private byte sunk = 0;
    private boolean firstLevel;
    private byte cooldown = 10;
    private boolean cooldownActive = false;
    private byte shootTimer = 10;
    private boolean shooting = false;
    private MonsterSprite target = null;
    private boolean targetActive = false;
    private short targetTimer = 0;
    /**
     * Last id handed to a spawned enemy or target.
     */
    private byte nextId = 10;
    private byte state = 0; // 0=running, 1=level over

    /**
     * Two ints and three bytes are read from the stream and thrown away. A read failure is
     * ignored, and the stage is then built from costTable alone.
     */
    public GameStage(DataInputStream in) {
        try {
            in.readInt();
            in.readInt();
            in.readByte();
            in.readByte();
            in.readByte();
        } catch (Exception e) {
            // ignore
        }

        this.sinkQuota = costTable[difficulty][2];
        this.torpedoes = (short) (costTable[difficulty][0] * 10);
        this.spawnRange = (short) (62 - difficulty * 9);
    }

    /**
     * Sizes the world, sets the scroll limits and camera, and centers the player before the first
     * update.
     */
    @Override
    public final void enter() {
        world.width = 240;
        world.height = 223;
        world.setup();

        // Scroll limits are the world size less the view size, so they must be computed after the
        // sizes above are set.
        world.maxScrollX = (short) (world.width - world.viewWidth);
        world.maxScrollY = (short) (world.height - world.viewHeight);
        world.cameraX = (short) 32;

        player = world.placedObjects[1];
        // Shift binds weaker than minus, so this is (240 - width) / 2; a 40 wide player starts at
        // x 100.
        player.x = (short) (world.width - player.width >> 1);
        player.y = (short) (220 - player.height >> 1);
        world.setFocus(player);
        // Makes the first update on difficulty 0 send overlay message 5 once.
        firstLevel = difficulty == 0;
    }

    @Override
    public final boolean isModal() {
        return false;
    }

    /**
     * Each key event moves the player 8 pixels, in one direction only because of the else-if
     * chain. A step is refused once x is at most 16 or at least width - 24, or y is at most 67 or
     * at least 135. Fire counts only on the first frame of a press (fireTime 0) and only while
     * cooldownActive is false.
     */
    @Override
    public final void onKey(KeyState ks) {
        // state 1 means the level has ended.
        if (this.state != 0)
            return; // level over, ignore input
        if (ks.left()) {
            if (this.player.x > 16)
                this.player.x -= 8;
        } else if (ks.right()) {
            if (this.player.x < this.world.width - 24)
                this.player.x += 8;
        } else if (ks.up()) {
            if (this.player.y > 67)
                this.player.y -= 8;
        } else if (ks.down()) {
            if (this.player.y < 135)
                this.player.y += 8;
        } else if (ks.fire() && ks.fireTime() == 0) {
            // Each shot uses a torpedo, so the HUD value torpedoes - shotsFired is the number of
            // shots left. The cooldown spaces shots 10 updates apart.
            if (!this.cooldownActive && this.shotsFired < this.torpedoes) {
                this.cooldownActive = true;
                ++this.shotsFired;

                GameObject shotTemplate = this.world.templates[24];
                // The shot starts 90 pixels right of the camera and is handed the player's center
                // as its aim point.
                short startX = (short) (90 + this.world.cameraX);
                short aimX = this.player.centerX();
                short aimY = (short) (this.player.y + (this.player.height >> 1));
                Shot shot = new Shot(shotTemplate.type, startX, aimX, aimY, shotTemplate.layer);
                shot.setAnimation((byte) 0);
                GameMain.instance.world.add(shot);
            }
        } else if (ks.softKeys[2] && ks.softKeyTime[2] == 0) {
            // Soft key 2 goes to the overlay as message 3 with data 3, via sendMessage.
            sendMessage((byte) 3);
        }
    }

    /**
     * Draws only the HUD, and skips it after the level ends or while the overlay is active. The
     * health bar is health * 72 / 100 wide, so 50 health draws 36 pixels.
     */
    @Override
    public final void paint(Graphics g) {
        if (this.state == 0) {
            if (!GameMain.instance.world.overlayActive) {
                int drawX = GameMain.instance.world.cameraX;

                if (this.flashing) {
                    // Red and white alternate each time update toggles flashVisible.
                    g.setColor(this.flashVisible ? 0xFF0000 : 0xFFFFFF);
                    // Four 3 pixel strips outline a 160 pixel square starting at camera x + 8, y
                    // 25.
                    g.fillRect(drawX + 8, 25, 160, 3);
                    g.fillRect(drawX + 8 + 160 - 3, 25, 3, 160);
                    g.fillRect(drawX + 8, 182, 160, 3);
                    g.fillRect(drawX + 8, 25, 3, 160);
                }

                g.setColor(65280);
                g.fillRect(drawX + 51, 44, this.health * 72 / 100, 5);
                GameMain.instance.font.drawString(g, (int) (this.world.cameraX + 52), 199, new StringBuffer().append("x")
                        .append(this.torpedoes - this.shotsFired).toString());
                GameMain.instance.font.drawString(g, (int) (this.world.cameraX + 141), 199, new StringBuffer().append("x")
                        .append(this.sinkQuota - this.sunk).toString());
            }
        }
    }

    /**
     * Handles object events. 77 drops the markers of the sender's id, 111 is damage, 55 is a hit,
     * 33 records the result and leaves the stage, and 44 forwards message 2 to the overlay.
     */
    @Override
    public final void onMessage(byte type, GameObject from, Object arg) {
        int count;
        if (type == 77) {
            // Message 77 frees a regular-enemy slot, so update can spawn again.
            this.activeCount = (byte) (this.activeCount - 1);
            short deadUnitId = from.id;
            // Builds a new list instead of removing inside the loop, so the indices read with the
            // fixed count stay valid.
            Vector newUnits = new Vector(9);
            count = this.units.size();

            for(byte i = 0; i < count; i++) {
                Bullet u = (Bullet) this.units.elementAt(i);
                // cell holds a byte id. Spawned ids stay within 10..51, so they compare equal to
                // the short id.
                if (deadUnitId == u.cell[0]) {
                    this.world.remove(u);
                } else {
                    newUnits.addElement(u);
                }
            }

            this.units = newUnits;
        } else {
            if(type == 111) {
                this.health = (byte) (this.health - 5);
                this.flashing = true;
                this.flashVisible = true;
                // Returns early, so damage never reaches the quota checks below.
                GameMain.hitFeedback();
                return;
            }

            if(type == 55) {
                // With no sender, arg is a short[] holding x and y. A template 9 object is
                // centered on that x and falls with speedY 2.
                if(from == null) {
                    short[] bpos = (short[]) arg;
                    Bullet review = (Bullet) this.world.templates[9].spawnChild((short) 0, (short) 0, (byte) 0);
                    review.x = (short) (bpos[0] - (review.width >> 1));
                    review.y = bpos[1];
                    review.active = true;
                    review.speedY = 2;
                } else {
                    MonsterSprite enemy = (MonsterSprite) from;
                    // Each hit raises matchType; isMatched decides when the enemy is finished.
                    enemy.matchType++;
                    this.world.templates[11].spawnChild((short) (enemy.x + (enemy.width >> 1)), (short) (enemy.y + (enemy.height >> 1)), (byte) 0);
                    this.world.templates[11].spawnChild((short) (enemy.x + (enemy.width >> 1)), (short) (enemy.y + (enemy.height >> 1)), (byte) 0);
                    // A matched target just clears. Any other matched enemy counts toward
                    // sinkQuota and lowers its template's budget in costTable.
                    if (enemy.isMatched()) {
                        if (enemy == this.target) {
                            this.targetActive = false;
                            this.target = null;
                        } else {
                            this.activeCount = (byte) (this.activeCount - 1);
                            ++this.sunk;
                            // Lowers the budget in the column given by enemy.type, so update's
                            // spawn loop passes over that column once it reaches 0.
                            this.costTable[this.difficulty][enemy.type]--;
                        }

                        // Markers tied to the dying enemy are removed with it before world cleanup
                        // runs.
                        short dyingUnitId = enemy.id;
                        Vector stillAlive = new Vector(8);
                        count = this.units.size();

                        for(byte i = 0; i < count; i++) {
                            Bullet bullet = (Bullet) this.units.elementAt(i);
                            if (dyingUnitId == bullet.cell[0]) {
                                this.world.remove(bullet);
                            } else {
                                stillAlive.addElement(bullet);
                            }
                        }

                        this.units = stillAlive;
                        this.world.cleanup();
                        // One pair per animation-index unit. A template 8 piece is spaced by half
                        // its own width on a layer above the enemy, and a template 9 object sits
                        // at its bottom, falling with speedY 2. With 3 pieces 16 wide they sit at
                        // enemy.x, +8 and +16.
                        byte pieces = enemy.getAnimationIndex();

                        for(byte i = 0; i < pieces; i++) {
                            Bullet b1 = (Bullet) this.world.templates[8].spawnChild((short) 0, (short) 0, (byte) 0);
                            b1.x = (short) (enemy.x + (b1.width >> 1) * i);
                            b1.y = (short) (enemy.y + (enemy.height - b1.height >> 1));
                            b1.layer = (byte) (enemy.layer + 2);
                            b1.active = true;
                            b1.persistent = false;
                            Bullet b2 = (Bullet) this.world.templates[9].spawnChild((short) 0, (short) 0, (byte) 0);
                            b2.x = (short) (b1.x + (b1.width - b2.width >> 1));
                            b2.y = (short) (b1.y + b1.height - b2.height);
                            b2.active = true;
                            b2.speedY = 2;
                        }

                        this.world.remove(enemy);
                    } else {
                        if (enemy.isMatched()) {
                            return;
                        }
                        // The marker goes at the slice chosen by matchType. A 60 wide enemy with 3
                        // segments and matchType 2 gets its marker at x + 20.
                        byte segments = enemy.getAnimationIndex();
                        Bullet marker = (Bullet) this.world.templates[12]
                                .spawnChild((short) (enemy.x + (enemy.width / segments * (enemy.matchType - 1))), (short) (enemy.y + (enemy.height >> 1) - 7), (byte) 0);
                        marker.layer = (byte) (enemy.layer + 1);
                        // Each hit slows the enemy by 1, never below 1.
                        if(enemy.speedX > 1) {
                            enemy.speedX--;
                        }

                        // Existing markers take the new speed; the new marker copies it and stores
                        // the enemy id as a byte.
                        this.updateUnitStatus(enemy);
                        marker.speedX = enemy.speedX;
                        marker.cell = new byte[] { (byte) enemy.id };
                        this.units.addElement(marker);
                    }
                }

                byte stage;
                byte mode;
                // sinkQuota is checked first, and reaching it sends message 9 through endLevel.
                // Running out of shots sends message 10 with reason 1.
                if (this.sunk >= this.sinkQuota) {
                    stage = 0;
                    mode = 0;
                    this.endLevel(stage != 0, mode);
                } else if (this.shotsFired >= this.torpedoes) {
                    stage = 1;
                    mode = 1;
                    this.endLevel(stage != 0, mode);
                }

                // Runs for every message 55, with or without a sender.
                GameMain.hitFeedback();
            } else {
                if(type == 33) {
                    // Only a level beyond the highest recorded in progress[2] advances progress.
                    // The zone (1..3, set by LevelSelectScreen) marks one of progress[3..5]. When
                    // all three are set, progress[2] rises by one and the flags clear, and
                    // reaching 5 sets gameCompleted.
                    if (GameMain.instance.level > GameMain.progress[2]) {
                        GameMain.progress[2 + GameMain.instance.zone] = 1;
                        if (GameMain.progress[3] == 1 && GameMain.progress[4] == 1 && GameMain.progress[5] == 1) {
                            GameMain.progress[2]++;
                            GameMain.progress[3] = 0;
                            GameMain.progress[4] = 0;
                            GameMain.progress[5] = 0;
                            if (GameMain.progress[2] == 5)
                                GameMain.gameCompleted = true;

                            // Both branches save first; this one passes the new highest level to
                            // levelUnlocked instead of returning to selection.
                            GameMain.saveProgress(true);
                            GameMain.instance.levelUnlocked(GameMain.progress[2]);
                        } else {
                            GameMain.saveProgress(true);
                            GameMain.instance.backToSelection();
                        }
                    } else {
                        GameMain.saveProgress(true);
                        GameMain.instance.backToSelection();
                    }

                    return;
                }

                if(type == 44) {
                    this.sendMessage((byte) 2);
                }
            }
        }
    }

    /**
     * Copies the enemy's current speedX to every marker whose cell[0] equals its id, so the
     * markers keep moving with it.
     */
    private void updateUnitStatus(MonsterSprite unit) {
        short id = unit.id;
        int count = this.units.size();

        for(byte i = 0; i < count; i++) {
            Bullet b = (Bullet) this.units.elementAt(i);
            if (id == b.cell[0]) {
                b.speedX = unit.speedX;
            }
        }

    }

    /**
     * Wraps type in a Byte and sends it as the data of message 3 to the overlay. It uses no stage
     * fields, so it can be static.
     */
    private static void sendMessage(byte type) {
        GameMain.instance.world.overlay.onMessage((byte) 3, null, new Byte(type));
    }

    /**
     * Threat grows with the enemy's bottom edge: 40 - (125 - (y + height)), capped at 50. A bottom
     * at 100 gives 15; a bottom at 140 gives 55, which is capped to 50.
     */
    private static byte computeThreat(MonsterSprite enemy) {
        byte distance = 125;
        byte threat = (byte) (40 - (distance - (enemy.y + enemy.height)));
        byte capped = (byte) (threat > 50 ? 50 : threat);
        return capped;
    }

    /**
     * Order within one update: fire cooldown, the one-time first-level message, the health check
     * that can end the level, regular spawning, the target's approach and fire, and finally the
     * damage flash.
     */
    @Override
    public final void update(KeyState ks) {
        if (this.state != 0) {
            return;
        }
        if (cooldownActive) {
            // Counts down after each shot from onKey. At 0 firing is allowed again and the counter
            // reloads to 10.
            if (--cooldown == 0) {
                cooldownActive = false;
                cooldown = 10;
            }
        }
        if (firstLevel) {
            firstLevel = false;
            GameMain.instance.world.overlay.onMessage((byte) 5, null, new Byte((byte) 32));
        }
        // Checked before spawning, so nothing new appears once health is gone.
        if (health <= 0) {
            endLevel(true, (byte) 2);
            return;
        }
        if (--spawnTimer == 0) {
            // The timer reloads before the cap check, so a full screen simply waits for the next
            // cycle.
            spawnTimer = (byte) RandomUtil.range(30, 40);
            if (this.activeCount >= 2)
                return;
            this.activeCount = (byte) (this.activeCount + 1);
            byte type;
            // Starts at a random template index and walks forward, wrapping from 6 to 3, until
            // that column's budget is positive. On difficulty 4, column 6 is 0, so that template
            // is always passed over.
            for (type = (byte) RandomUtil.range(3, 7); costTable[difficulty][type] <= 0; type = (byte) (type + 1 > 6 ? 3 : type + 1))
                ;
            // Ids cycle 11..51 and then 10, so they fit the byte cell field.
            this.nextId = (byte) (this.nextId > 50 ? 10 : this.nextId + 1);
            MonsterSprite enemy = (MonsterSprite) this.world.templates[type].spawnChild((short) 0, (short) 0, this.nextId);
            enemy.setAnimation((byte) 1);
            byte sizeCategory = enemy.getAnimationIndex();
            // Speed is drawn between the table value minus one and the table value for this size.
            enemy.speedX = (byte) RandomUtil.range(speedTable[sizeCategory] - 1, speedTable[sizeCategory]);
            // Starts just left of the world, fully off screen.
            enemy.x = (short) (0 - enemy.width);
            // Works out to 73 - height / 2 plus a random offset from nextInt(spawnRange). A 20
            // high enemy with offset 0 sits at y 63.
            enemy.y = (short) (73 + (enemy.height >> 1) + RandomUtil.nextInt(spawnRange) - enemy.height);
            enemy.setThreat(computeThreat(enemy));
        }
        if (targetActive) {
            // The target first drifts for targetTimer updates, then stops together with its
            // markers and fires on a repeating timer.
            if (shooting) {
                if (--shootTimer == 0) {
                    shootTimer = (byte) RandomUtil.range(40, 20);
                    short playerX = (short) (target.x + (target.width >> 1));
                    short playerY = (short) (target.y + (target.height >> 1));
                    // Each volley launches a template 21 bullet from the target's center with
                    // negative speedY and a small random speedX, plus a template 24 object at the
                    // same point.
                    Bullet enemyBullet = (Bullet) this.world.templates[21].spawnChild((short) 0, (short) 0, (byte) 0);
                    enemyBullet.x = playerX;
                    enemyBullet.y = playerY;
                    enemyBullet.active = true;
                    enemyBullet.speedY = (byte) -RandomUtil.range(1, 2);
                    enemyBullet.speedX = (byte) RandomUtil.range(-1, 1);
                    this.world.templates[24].spawnChild(playerX, playerY, (byte) 0);
                }
            } else if (--targetTimer == 0) {
                target.speedX = 0;
                updateUnitStatus(target);
                shooting = true;
            }
        } else if (--nextSpawnTimer == 0) {
            // Reloaded when a target spawns. Counting resumes only after onMessage clears
            // targetActive for a finished target.
            nextSpawnTimer = (short) RandomUtil.range(150, 200);
            targetActive = true;
            nextId = (byte) (nextId > 50 ? 10 : nextId + 1);
            // Targets come from template 30. Side 0 starts left of the world and moves right at
            // the table speed; side 1 starts at its right edge with the speed negated.
            target = (MonsterSprite) this.world.templates[30].spawnChild((short) 0, (short) 0, nextId);
            byte side = (byte) RandomUtil.nextInt(2);
            target.setAnimation(side);
            byte sizeCategory = target.getAnimationIndex();
            target.speedX = (byte) (side == (byte) 0 ? speedTable[sizeCategory] : -speedTable[sizeCategory]);
            target.x = (short) (side == (byte) 0 ? 0 - target.width : GameMain.instance.world.width);
            target.y = (short) (73 + (target.height >> 1) + RandomUtil.nextInt(spawnRange) - target.height);
            target.setThreat(computeThreat(target));
            // Drift time before stopping depends on the side: a range of 30 to 50 updates from the
            // left, 20 to 40 from the right.
            targetTimer = (short) (side == (byte) 0 ? RandomUtil.range(30, 50) : RandomUtil.range(20, 40));
            shooting = false;
        }
        // The flash lasts 40 updates and toggles color every 4, so about ten toggles per hit.
        if (flashing) {
            if (--flashBlinkTimer == 0) {
                flashBlinkTimer = 4;
                flashVisible = !flashVisible;
            }
            if (--flashTimer == 0) {
                flashing = false;
                flashTimer = 40;
            }
        }
    }

    /**
     * Sets state 1 first, so input and updates stop. A loss sends overlay message 10 with the
     * reason as a Byte (1 out of shots, 2 health gone); a win sends message 9 with no data.
     */
    private void endLevel(boolean failed, byte reason) {
        this.state = 1;
        if (failed) {
            GameMain.instance.world.overlay.onMessage((byte) 10, null, new Byte(reason));
        } else {
            GameMain.instance.world.overlay.onMessage((byte) 9, null, null);
        }
    }
}
