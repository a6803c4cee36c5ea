/*
 * Modal overlay that slides two bars apart over the level map, shows a three-option menu and loads
 * the chosen zone's scene. SelectionScreen starts it with message 3 carrying the chosen slot
 * index. Phase 2 animates open over successive updates, phase 1 shows the menu and takes input,
 * phase 3 animates closed, and message 4 returns it to hidden phase 0. Messages 11 and 22 set and
 * clear busy, which runs the animation in update and blocks onKey.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class LevelSelectScreen implements Scene {
    private Button buttonLeft;
    private Button buttonRight;
    private Menu optionMenu;
    private final Button topBar;
    private final Button bottomBar;
    private boolean busy;
    private short scrollY;
    private short scrollSpeed;
    private byte phase;
    private byte selectedIndex = 0;

    /**
     * Objects 40 and 41 become the menu's side buttons, and object 44 is taken out of the world
     * and handed to the menu. Option labels are texts 19 to 21.
     */
    LevelSelectScreen() {
        GameWorld w = GameMain.instance.world;
        this.buttonLeft = (Button) w.getObject((byte) 40);
        this.buttonRight = (Button) w.getObject((byte) 41);
        Button backBtn = (Button) w.getObject((byte) 44);
        w.remove(backBtn);
        String[] names = new String[3];
        System.arraycopy(GameMain.texts, 19, names, 0, 3);
        boolean[] enabled = new boolean[] { true, true, true };
        this.optionMenu = new Menu(this, (short) 69, (short) 80, (byte) 3, names, w.templates[43], enabled, false, (byte) 0, this.buttonLeft, this.buttonRight, backBtn);
        GameObject template = w.templates[42];
        // Both bars come from template 42, frame 0 for the top and frame 1 for the bottom, and
        // stay hidden until message 3.
        this.topBar = (Button) template.spawnChild((short) 0, (short) 0, (byte) 0);
        this.topBar.setAnimation((byte) 0);
        this.bottomBar = (Button) template.spawnChild((short) 0, (short) 0, (byte) 0);
        this.bottomBar.setAnimation((byte) 1);
        // Centered on a 176 wide screen: (176 - width) / 2.
        this.buttonLeft.x = this.buttonRight.x = (short) (176 - this.buttonLeft.width >> 1);
        this.bottomBar.visible = this.topBar.visible = false;
    }

    @Override
    public final void enter() {}

    /**
     * Each phase change also sets busy through onMessage: 11 for the animated phases 2 and 3, and
     * 22 for phase 1.
     */
    private void setPhase(byte p) {
        this.phase = p;
        if (this.phase == 2) {
            this.onMessage((byte) 11, null, null);
            // Opening starts with a gap of 0 at y 108 and the bars moving apart at speed 5.
            this.scrollY = (short) 108;
            this.scrollSpeed = (short) 0;
            this.bottomBar.speedY = (byte) 5;
            this.topBar.speedY = (byte) -this.bottomBar.speedY;
            this.layoutBars();
        } else if (this.phase == 3) {
            this.buttonRight.visible = false;
            this.buttonLeft.visible = false;
            this.optionMenu.hide();
            this.onMessage((byte) 11, null, null);
            this.topBar.speedY = (byte) 5;
            this.bottomBar.speedY = (byte) -this.topBar.speedY;
            this.layoutBars();
        } else if (this.phase == 1) {
            this.onMessage((byte) 22, null, null);
            this.bottomBar.speedY = this.topBar.speedY = (byte) 0;
        }
    }

    /**
     * The top bar sits just above scrollY and the bottom bar scrollSpeed below it, so scrollSpeed
     * acts as the gap.
     */
    private void layoutBars() {
        this.topBar.y = (short) (this.scrollY - this.topBar.height);
        this.bottomBar.y = (short) (this.scrollY + this.scrollSpeed);
    }

    @Override
    public final boolean isModal() {
        return true;
    }

    @Override
    public final void onKey(KeyState ks) {
        if (!this.busy) {
            if (ks.up() && ks.upTime() == 0) {
                this.optionMenu.handleKey(ks);
            } else if (ks.down() && ks.downTime() == 0) {
                this.optionMenu.handleKey(ks);
            } else if (ks.fire() && ks.fireTime() == 0 || ks.softKeys[1] && ks.softKeyTime[1] == 0) {
                // Options 0, 1 and 2 set zone 1, 2 and 3, which GameStage uses to mark
                // progress[3..5] on a win, and load scene 4, 5 or 6.
                byte selectedOption = this.optionMenu.cursorIndex;
                if (this.phase == 1) {
                    if (selectedOption == 0) {
                        GameMain.instance.zone = 1;
                        GameMain.instance.loadScene(new byte[] { 7 }, new byte[] { 4 }, (byte) 4);
                    } else if (selectedOption == 1) {
                        GameMain.instance.zone = 2;
                        GameMain.instance.loadScene(new byte[] { 7 }, new byte[] { 5 }, (byte) 5);
                    } else if (selectedOption == 2) {
                        GameMain.instance.zone = 3;
                        GameMain.instance.loadScene(new byte[] { 7 }, new byte[] { 6 }, (byte) 6);
                    }
                }
            } else if (ks.softKeys[2] && ks.softKeyTime[2] == 0) {
                // Soft key 2 starts the closing animation.
                this.setPhase((byte) 3);
            }
        }
    }

    @Override
    public final void paint(Graphics g) {
        // The clip is saved here and put back after drawing, so it is the same after paint as
        // before.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setColor(0);
        // Black fill between the bars hides the map behind the overlay.
        g.fillRect(0, this.topBar.y, 176, this.bottomBar.y - this.topBar.y);
        if (this.phase == 1) {
            this.optionMenu.paint(g);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    @Override
    public final void onMessage(byte type, GameObject from, Object data) {
        if (type == 3) {
            // data is a byte[] whose first entry is the selected slot index sent by
            // SelectionScreen.
            this.selectedIndex = ((byte[]) data)[0];
            this.setPhase((byte) 2);
            GameMain.instance.world.overlayActive = true;
            this.bottomBar.visible = this.topBar.visible = true;
        } else if (type == 11) {
            this.busy = true;
        } else if (type == 22) {
            this.busy = false;
        } else if (type == 4) {
            // Ends the closing animation and hides everything, handing input back to the map.
            this.bottomBar.speedY = this.topBar.speedY = (byte) 0;
            this.setPhase((byte) 0);
            GameMain.instance.world.overlayActive = false;
            this.bottomBar.visible = this.topBar.visible = false;
        }
    }

    @Override
    public final void update(KeyState ks) {
        if (this.busy) {
            if (this.phase == 1) {
                this.optionMenu.tick();
            } else if (this.phase == 2 || this.phase == 3) {
                // Opening moves scrollY up by 5 and widens the gap by 10 each update. From 0 the
                // gap reaches 100 after 10 updates, passing 92, and the menu appears with scrollY
                // at 58. Closing reverses this until the gap is 0 or less.
                int speed = this.phase == 2 ? -10 : 10;
                this.scrollY += speed >> 1;
                this.scrollSpeed -= speed;
                if (this.scrollSpeed >= 92) {
                    this.optionMenu.show();
                    this.setPhase((byte) 1);
                    byte count = (byte) this.optionMenu.items.length;
                    for (byte i = 0; i < count; ++i) {
                        Button optionButton = this.optionMenu.items[i];
                        // Option i is hidden when its zone flag progress[i + 3] is 0 and the
                        // chosen slot is at or past progress[2]. Otherwise it shows frame 1.
                        if (GameMain.progress[i + 3] == 0 && this.selectedIndex >= GameMain.progress[2]) {
                            optionButton.visible = false;
                            continue;
                        }
                        optionButton.setAnimation((byte) 1);
                        optionButton.visible = true;
                    }
                } else if (this.scrollSpeed <= 0) {
                    this.onMessage((byte) 4, null, null);
                }
            }
        }
    }
}
