/*
 * Draws a run of link text. The constructor captures the font style, size and colour current in g,
 * so the link keeps the look in force when it was created; draw always uses a proportional face.
 * When focused it paints a box the size of the text, outlines it dotted and sets
 * Browser.actionLabel.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class LinkText
{

    public String text;
    public int fontStyle = Font.STYLE_PLAIN;
    public int color;
    public int fontSize;

    static
    {
        CalraRel.classLoaded("du");
    }

    public LinkText(Graphics g, String text)
    {
        this.fontStyle = g.getFont().getStyle();
        this.text = text;
        this.color = g.getColor();
        this.fontSize = g.getFont().getSize();
    }

    public void draw(Graphics g, int x, int y, boolean focused)
    {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize));
        if (focused)
        {
            g.setColor(Painter.BOX);
            // fillRect and drawRect get the same size, but drawRect covers one more pixel to the
            // right and below.
            g.fillRect(
                x,
                y,
                g.getFont().stringWidth(text),
                g.getFont().getHeight());
            g.setColor(0, 0, 0);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(
                x,
                y,
                g.getFont().stringWidth(text),
                g.getFont().getHeight());
            Browser.actionLabel = "Open link";
            // The stroke is set back to solid so later drawing with g isn't dotted.
            g.setStrokeStyle(Graphics.SOLID);
        }
        // The captured colour is set after the focus box so the text lands on top of it.
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("du");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

}
