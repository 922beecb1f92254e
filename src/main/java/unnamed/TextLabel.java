/*
 * Holds a text with the font style, size and colour that a Graphics context had when the label was
 * made, and draws it at a given point, marking it as the selected link when highlighted.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class TextLabel {

    /**
     * Captures the context's current font and colour, so later changes to g do not affect the
     * label.
     */
    public TextLabel(Graphics g, String text) {
        this.fontStyle = g.getFont().getStyle();
        this.text = text;
        this.color = g.getColor();
        this.fontSize = g.getFont().getSize();
    }

    public void drawText(Graphics g, int x, int y, boolean highlight) {
        // The face is always proportional; only style and size come from the captured font.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, this.fontStyle, this.fontSize));
        if (highlight) {
            // The box spans the string's width and the font's height; a dotted outline is drawn
            // around it and the stroke is set back to solid afterwards.
            g.setColor(Painter.BOX);
            g.fillRect(x, y, g.getFont().stringWidth(this.text), g.getFont().getHeight());
            g.setColor(0, 0, 0);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(x, y, g.getFont().stringWidth(this.text), g.getFont().getHeight());
            // Highlighting also sets the browser's action label to offer opening the link.
            Browser.actionLabel = "Open link";
            g.setStrokeStyle(Graphics.SOLID);
        }
        g.setColor(this.color);
        g.drawString(this.text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public String text;
    public int color;
    public int fontSize;
    public int fontStyle = Font.STYLE_PLAIN;

    static {
        CalraRel.classLoaded("fb");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("fb");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
