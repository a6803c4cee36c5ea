/*
 * Wraps the platform's small plain system font with a colour field that drawString applies on
 * every call, so callers set color before drawing.
 */
package classes;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game's text face: the phone's own small font, drawn in color (white unless set). */
public final class TextFont {
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public final short lineHeight = (short) font.getHeight();
    public int color = 0xFFFFFF;

    public void drawString(Graphics g, int x, int y, String text) {
        g.setFont(font);
        g.setColor(color);
        // x, y is the text's top-left corner.
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }
}
