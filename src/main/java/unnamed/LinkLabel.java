/*
 * Paints link text in the font style, size and colour that the Graphics held when the label was
 * built. When focused, it first fills a box behind the text, outlines it with a dotted line and
 * sets Browser.actionLabel.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class LinkLabel {
  public String text;
  public int color;
  public int fontStyle = Font.STYLE_PLAIN;
  public int fontSize;

  static {
    CalraRel.classLoaded("bg");
  }

  public LinkLabel(Graphics g, String text) {
    this.fontStyle = g.getFont().getStyle();
    this.text = text;
    this.color = g.getColor();
    this.fontSize = g.getFont().getSize();
  }

  public void paint(Graphics g, int x, int y, boolean focused) {
    // Only the style and size were captured, so the face is always proportional.
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize));

    if (focused) {
      g.setColor(Painter.BOX);
      g.fillRect(x, y, g.getFont().stringWidth(text), g.getFont().getHeight());
      g.setColor(0x000000);
      g.setStrokeStyle(Graphics.DOTTED);
      g.drawRect(x, y, g.getFont().stringWidth(text), g.getFont().getHeight());
      Browser.actionLabel = "Open link";

      // The solid stroke is restored so that later drawing on this Graphics is not dotted.
      g.setStrokeStyle(Graphics.SOLID);
    }
    g.setColor(color);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("bg");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
