/*
 * Paints a check box as a 12x12 icon from MainCanvas.getIcon: index 0 for unchecked and 1 for
 * checked, or 2 and 3 when focused.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class CheckBox {
  public String label;
  public boolean checked = false;

  static {
    CalraRel.classLoaded("bd");
  }

  public CheckBox(String label, boolean checked) {
    this.label = label;
    this.checked = checked;
  }

  public void paint(Graphics g, int x, int y, boolean focused) {
    // The icon is drawn one pixel below y, with scan length 12 and alpha processing on.
    if (focused)
      g.drawRGB(MainCanvas.getIcon(checked ? 3 : 2), 0, 12, x, y + 1, 12, 12, true);
    else
      g.drawRGB(MainCanvas.getIcon(checked ? 1 : 0), 0, 12, x, y + 1, 12, 12, true);
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("bd");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
