/*
 * Paints a label rectangle with an optional border, then draws its text wrapped by measured
 * character widths into at most maxLines lines of lineWidth pixels; text that does not fit is
 * dropped.
 */
package unnamed;

import calrarel.CalraRel;

public class WrappedLabel {

    public int maxLines = 1;
    public int lineWidth = 5;
    public String title;
    public String text;
    public String detail;

    static {
        CalraRel.classLoaded("fl");
    }

    public void drawLabel(javax.microedition.lcdui.Graphics g, int x, int y, int right, int bottom, boolean selected) {
        Painter.fillRect(g, x, right, y, bottom);
        if (selected) {
            // The selection border spans from x to x + lineWidth.
            Painter.drawBorder(g, x, x + lineWidth, y, bottom);
        }
        if (text == null || text.length() <= 0) {
            return;
        }
        g.setColor(0, 0, 0);
        g.setFont(javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL));
        javax.microedition.lcdui.Font font = g.getFont();
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int charX = x + 2;
        int lines = 1;
        int width = 0;
        // Insets the text by 1 px from the top and 2 px from the left edge.
        y++;
        x = x + 2;
        for (int i = 0; i < chars.length; i++) {
            char current = chars[i];
            int charSize = font.charWidth(current);
            width += charSize;
            // Example: lineWidth 20 and 6-px characters. The widths run 6, 12, 18, then 24 > 20,
            // so the fourth character starts a new line at x with width reset to 6; once lines
            // reaches maxLines the loop stops instead.
            if (width > lineWidth) {
                if (lines >= maxLines) {
                    break;
                }
                charX = x;
                lines++;
                y += font.getHeight() + 1;
                width = charSize;
            }
            g.drawChar(current, charX, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            // The next character goes right after the text measured so far on this line.
            charX = x + width;
        }
    }

    public static void staticClinitSuperClone() {
        calrarel.CalraRel.classLoaded("fl");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
