package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * A string drawn with the font style, size and colour the Graphics had when the label was built.
 */
public class TextLabel {

    public TextLabel(Graphics g, String text) {
        this.fontStyle = g.getFont().getStyle();
        this.text = text;
        this.color = g.getColor();
        this.fontSize = g.getFont().getSize();
    }

    public void drawText(Graphics g, int vX, int vY, boolean highlight) {
        // 64 is the proportional face.
        g.setFont(Font.getFont(64, this.fontStyle, this.fontSize));
        if (highlight) {
            g.setColor(14017530);
            g.fillRect(vX, vY, g.getFont().stringWidth(this.text), g.getFont().getHeight());
            g.setColor(0, 0, 0);
            g.setStrokeStyle(1);
            g.drawRect(vX, vY, g.getFont().stringWidth(this.text), g.getFont().getHeight());
            // Highlighting also sets the UI action text as a side effect.
            Browser.actionLabel = "Open link";
            g.setStrokeStyle(0);
        }
        g.setColor(this.color);
        // Anchor 20 is TOP | LEFT, so vX and vY are the top-left corner.
        g.drawString(this.text, vX, vY, 20);
    }

    public String text;
    public int color;
    public int fontSize;
    public int fontStyle = 0;

    static {
        CalraRel.classLoaded("fb");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("fb");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
