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

    public void drawText(Graphics g, int xl, int yt, int xr, int yb, 
            boolean border) {
        Painter.fillRect(g, xl, xr, yt, yb);
        if (border) {
            // The border spans maxWidth from xl, not up to xr.
            Painter.drawBorder(g, xl, xl + this.maxWidth, yt, yb);
        }
        if (this.text != null && this.text.length() > 0) {
            g.setColor(0, 0, 0);
            // Small, plain, proportional system font.
            g.setFont(Font.getFont(64, 0, 8));
            Font f = g.getFont();
            char[] arr = new char[this.text.length()];
            this.text.getChars(0, this.text.length(), arr, 0);
            int wordWidth = 0;
            int offsetX = 0;
            int offsetY = 1;
            int y = yt + offsetY;
            int x = xl + 2;
            int lineNumber = 1;
            for (int c = 0; c < arr.length; c++) {
                int charWidth = f.charWidth(arr[c]);
                // Despite its name, wordWidth is the width of the current line so far. Example:
                // with maxWidth 100 and 7 px characters, 14 fit (98 px), and the 15th makes 105
                // and starts a new line. Text beyond maxLines lines is not drawn.
                wordWidth += charWidth;
                // wrap once the line is full, stopping after maxLines lines
                if (wordWidth > this.maxWidth) {
                    if (lineNumber >= this.maxLines) {
                        return;
                    }
                    lineNumber++;
                    wordWidth = charWidth;
                    x = xl + 2;
                    offsetX = 0;
                    // Lines are the font height plus one pixel apart.
                    y += f.getHeight() + offsetY;
                }
                g.drawChar(arr[c], x + offsetX, y, Graphics.LEFT | 
                        Graphics.TOP);
                offsetX = wordWidth;
            }
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ee");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
