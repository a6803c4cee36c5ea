/*
 * Static helpers shared by the game: one Random behind nextInt and range, a half-open rectangle
 * test, a closed range test, word wrapping by measured width, and resource loading. readResource
 * builds on the others. readLines yields trimmed lines that are not comments, numbers takes each
 * line's leading group, width and height, and colors gives its fill, so each matching line becomes
 * one solid image.
 */
package classes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Random numbers, rectangle tests, text wrapping and the reading of the game's resources. */
public final class RandomUtil {
    private static final Random random = new Random();

    /** A number in [0, n). */
    public static int nextInt(int n) {
        // Random.nextInt throws IllegalArgumentException when n is zero or below.
        return random.nextInt(n);
    }

    /** A number in [a, b); the bounds may come in either order, and equal bounds give a. */
    public static int range(int a, int b) {
        int low = a < b ? a : b;
        int high = a < b ? b : a;
        // Equal bounds skip nextInt, which would reject zero. range(5, 2) is 2 + nextInt(3), so 2,
        // 3 or 4.
        return high == low ? low : low + random.nextInt(high - low);
    }

    /** Whether the rectangles (x, y, w, h) and (rx, ry, rw, rh) overlap. */
    public static boolean inBounds(int x, int y, int w, int h, int rx, int ry, int rw, int rh) {
        // Edges are exclusive: (0, 0, 10, 10) and (10, 0, 5, 5) only touch, and the test gives
        // false.
        return x < rx + rw && rx < x + w && y < ry + rh && ry < y + h;
    }

    /** Whether lo <= v <= hi. */
    public static boolean inRange(short v, short lo, short hi) {
        return v >= lo && v <= hi;
    }

    /** Breaks text at spaces into lines no wider than width; a longer word stands alone. */
    public static String[] wrapText(String text, int width, TextFont font) {
        Vector lines = new Vector(8);
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            start = end + 1;
            // Runs of spaces and leading or trailing spaces give empty words, which are skipped.
            if (word.length() == 0) {
                continue;
            }
            String joined = line.length() == 0 ? word : line + " " + word;
            // An empty line takes the next word without measuring it, so a word wider than width
            // still gets a line of its own.
            if (line.length() > 0 && font.stringWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
        }
        // Empty or all-space text gives an array of length zero.
        if (line.length() > 0) {
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Reads the frames of the asked groups from a pack (.fpi): each line is "group width height
     * 0xcolor" and adds one frame to its group. The art is blank: each frame is a plain rectangle.
     */
    public static Image[][] readResource(String name, short[] groups) throws IOException {
        String[] lines = readLines(name);
        Image[][] result = new Image[groups.length][];
        for (int g = 0; g < groups.length; g++) {
            Vector frames = new Vector(4);
            // Every line is scanned again for each group. Frames keep the order of their lines,
            // and a group with no line gets an empty array.
            for (int i = 0; i < lines.length; i++) {
                // For "3 16 8 0x00AA00", numbers gives {3, 16, 8} and stops at the colour word,
                // which Short.parseShort refuses.
                short[] v = numbers(lines[i]);
                if (v[0] == groups[g]) {
                    Image frame = Image.createImage(v[1], v[2]);
                    Graphics fg = frame.getGraphics();
                    // Each matching line must carry a 0x colour, because element 0 is read without
                    // a check.
                    fg.setColor(colors(lines[i])[0]);
                    fg.fillRect(0, 0, v[1], v[2]);
                    frames.addElement(frame);
                }
            }
            result[g] = new Image[frames.size()];
            frames.copyInto(result[g]);
        }
        return result;
    }

    /** The lines of a text resource, leaving out empty lines and comments (#). */
    static String[] readLines(String name) throws IOException {
        InputStream in = RandomUtil.class.getResourceAsStream(name);
        if (in == null) {
            // A missing resource becomes an IOException carrying its name.
            throw new IOException(name);
        }
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        Vector lines = new Vector(64);
        StringBuffer line = new StringBuffer();
        for (int c = reader.read(); ; c = reader.read()) {
            // End of stream also flushes the line, so a last line without a newline is kept. trim
            // drops any '\r' before the '\n'.
            if (c == '\n' || c < 0) {
                String s = line.toString().trim();
                // # only counts as a comment at the start of the trimmed line.
                if (s.length() > 0 && s.charAt(0) != '#') {
                    lines.addElement(s);
                }
                line.setLength(0);
                if (c < 0) {
                    break;
                }
            } else {
                line.append((char) c);
            }
        }
        reader.close();
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The colors a line of data ends with, each written 0xRRGGBB. */
    static int[] colors(String line) {
        Vector found = new Vector(2);
        for (int at = line.indexOf("0x"); at >= 0; at = line.indexOf("0x", at + 2)) {
            // The hex digits run to the next space or the end of the line, so "a 0x10 0x20" gives
            // {16, 32}.
            int end = line.indexOf(' ', at);
            found.addElement(new Integer(Integer.parseInt(line.substring(at + 2, end < 0 ? line.length() : end), 16)));
        }
        int[] result = new int[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) found.elementAt(i)).intValue();
        }
        return result;
    }

    /** The leading whole numbers of a line of words, as many as there are before another word. */
    static short[] numbers(String line) {
        Vector values = new Vector(8);
        int start = 0;
        while (start < line.length()) {
            int end = line.indexOf(' ', start);
            if (end < 0) {
                end = line.length();
            }
            // end equal to start means two spaces in a row, and the empty token is skipped rather
            // than parsed.
            if (end > start) {
                try {
                    values.addElement(new Short(Short.parseShort(line.substring(start, end))));
                } catch (NumberFormatException e) {
                    // The first word that is not a short ends the scan, and any numbers after it
                    // are ignored.
                    break;
                }
            }
            start = end + 1;
        }
        short[] result = new short[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Short) values.elementAt(i)).shortValue();
        }
        return result;
    }
}
