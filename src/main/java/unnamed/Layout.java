/*
 * Groups geometry values and references to an icon and style objects in public fields, with no
 * logic of its own besides the static hooks.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class Layout {
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public int marginLeft;
    public int marginTop;
    public int spacing;
    public Image icon;
    public FontStyle font;
    public ColorScheme colors;
    public BorderStyle border;
    public ScrollBar scroll;
    public Cursor cursor;
    public CheckItem action;

    static {
        CalraRel.classLoaded("f");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("f");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
