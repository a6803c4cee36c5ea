/*
 * One menu line, drawn either as text in the given font or as a sprite template centered across a
 * 176 wide screen; a spriteIndex of -127 selects text.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class MenuEntry {
    private GameObject sprite = null;
    private String text = null;
    private TextFont textFont = null;
    private short x;

    public MenuEntry(GameWorld world, byte spriteIndex, String text, TextFont font) {
        if (spriteIndex == -127) {
            this.text = text;
            this.textFont = font;
        } else {
            this.sprite = world.templates[spriteIndex];
            this.sprite.x = (short) (176 - this.sprite.width >> 1);
        }
        this.x = 7;
    }

    /**
     * Text draws at x 7. A sprite entry moves the template object itself to y and then draws it.
     */
    protected final void draw(Graphics g, short y) {
        if (this.text != null) {
            this.textFont.drawString(g, this.x, y, this.text);
        } else {
            this.sprite.y = y;
            this.sprite.draw(g);
        }
    }
}
