/*
 * Holds a check box's label and state, and draws it as one of four 12x12 icons from MainCanvas,
 * placed 1 px below y; the label is not drawn here.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class CheckBox3
{

    public String label;
    public boolean checked = false;

    static
    {
        CalraRel.classLoaded("dr");
    }

    public CheckBox3(String label, boolean checked)
    {
        this.label = label;
        this.checked = checked;
    }

    public void draw(Graphics g, int x, int y, boolean focused)
    {
        // The icon index is 0 or 1 when unfocused and 2 or 3 when focused, with checked adding 1.
        // With offset 0 and scan length 12, the icon array must hold at least 144 ARGB values, and
        // its alpha is honoured.
        if (focused)
        {
            g.drawRGB(
                MainCanvas.getIcon(checked ? 3 : 2),
                0,
                12,
                x,
                y + 1,
                12,
                12,
                true);
        }
        else
        {
            g
                .drawRGB(MainCanvas
                    .getIcon(checked
                            ? 1 : 0),
                    0,
                    12,
                    x,
                    y + 1,
                    12,
                    12,
                    true);
        }
    }

    /**
     * Repeats the static initializer's call with the same tag.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("dr");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
