package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Draws text one character at a time, wrapping on pixel width rather than at word boundaries.
 */
public class WrappedText {
    public String title;
    public String text;
    public String hint;
    public int maxLines = 1;
    public int maxWidth = 5;

    static {
        CalraRel.classLoaded("ee");
    }

    public void drawText(Graphics g, int left, int top, int right, int bottom, 
            boolean border) {
        Painter.fillRect(g, left, right, top, bottom);
        if (border) {
            // The border spans maxWidth from left, not up to right.
            Painter.drawBorder(g, left, left + this.maxWidth, top, bottom);
        }
        if (this.text != null && this.text.length() > 0) {
            g.setColor(0, 0, 0);
            // Small, plain, proportional system font.
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            Font f = g.getFont();
            char[] chars = new char[this.text.length()];
            this.text.getChars(0, this.text.length(), chars, 0);
            int lineWidth = 0;
            int offsetX = 0;
            int offsetY = 1;
            int y = top + offsetY;
            int x = left + 2;
            int lineNumber = 1;
            for (int i = 0; i < chars.length; i++) {
                int charWidth = f.charWidth(chars[i]);
                // lineWidth is the width of the current line so far. Example:
                // with maxWidth 100 and 7 px characters, 14 fit (98 px), and the 15th makes 105
                // and starts a new line. Text beyond maxLines lines is not drawn.
                lineWidth += charWidth;
                // wrap once the line is full, stopping after maxLines lines
                if (lineWidth > this.maxWidth) {
                    if (lineNumber >= this.maxLines) {
                        return;
                    }
                    lineNumber++;
                    lineWidth = charWidth;
                    x = left + 2;
                    offsetX = 0;
                    // Lines are the font height plus one pixel apart.
                    y += f.getHeight() + offsetY;
                }
                g.drawChar(chars[i], x + offsetX, y, Graphics.LEFT | 
                        Graphics.TOP);
                offsetX = lineWidth;
            }
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ee");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
