/*
 * Draws a push button sized to its caption. The button has a frame, a vertical gradient fill
 * painted one line per row, an optional focus frame and the caption in a small plain proportional
 * font. Drawing it focused also writes the shared Browser.actionLabel, so the last focused element
 * drawn sets that label.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class ActionButton3
{

    public String target;
    public String caption;
    public boolean pressed = false;

    static
    {
        CalraRel.classLoaded("dv");
    }

    public ActionButton3(String target, String caption)
    {
        this.target = target;
        this.caption = caption;
    }

    public void draw(Graphics g, int x, int y, int width, int bottom,
        boolean focused)
    {
        g.setColor(0, 0, 0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The button is the caption width plus 10 px; the text sits 6 px in from x. For example, a
        // caption 40 px wide gives a button from x to x+50.
        int buttonWidth = g.getFont().stringWidth(caption) + 10;
        Painter.drawButtonFrame(g, x, x + buttonWidth, y, bottom);
        // Each row from y+2 to bottom-2 gets one line, and its colour is taken from the row's
        // place between y+1 and bottom-1. The line runs from x+1 to x+buttonWidth-1, so it stays
        // inside the frame's edges.
        for (int i = y + 2; i <= bottom - 2; i++)
        {
            // TODO handle width
            int clr[] = ColorUtil.gradient(
                0xFF,
                0xFF,
                0xFF,
                0xBC,
                0xD4,
                0xF6,
                (i),
                y + 1,
                (bottom - 1));
            g.setColor(clr[0], clr[1], clr[2]);
            g.drawLine(x + 1, i, x + buttonWidth - 1, i);
        }
        if (focused)
        {
            Painter.drawFocusFrame(
                g,
                x,
                x + g.getFont().stringWidth(caption) + 10,
                y,
                bottom);
            Browser.actionLabel = "Go!";
        }

        // Font and colour are set again because the gradient loop leaves the last row's colour in
        // g, and the caption must be drawn in black.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0, 0, 0);
        g.drawString(caption, x + 6, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Repeats the static initializer's call with the same tag, so that step can be run again on
     * demand.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("dv");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
