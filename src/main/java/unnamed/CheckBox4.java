/*
 * Holds a labelled on/off state and draws only its 12-by-12 box icon, taken from MainCanvas, one
 * pixel below the given y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class CheckBox4 {

    public CheckBox4(String label, boolean isChecked) {
        this.label = label;
        this.checked = isChecked;
    }

    public void draw(Graphics g, int x, int y, boolean highlight) {
        // Icons 0 and 1 are the unchecked and checked boxes; 2 and 3 are their highlighted forms.
        if (highlight) {
            g.drawRGB(MainCanvas.getIcon(this.checked ? 3 : 2), 0, 12, x, y + 1, 12, 12, true);
        } else {
            g.drawRGB(MainCanvas.getIcon(this.checked ? 1 : 0), 0, 12, x, y + 1, 12, 12, true);
        }
    }

    public String label;
    public boolean checked = false;

    static {
        CalraRel.classLoaded("ey");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ey");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
