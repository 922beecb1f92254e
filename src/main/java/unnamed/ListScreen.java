/*
 * Keeps rows in a Vector with a selection index and paints them under a title and optional text.
 * Painting scrolls so that the selected row stays on screen. Rows come in through addItem, whose
 * number is an action code, or addNumberedItem, which carries a number and extra text. setMessage
 * and setText both set the text drawn above the rows. moveSelection keeps the index within the
 * rows and asks the host canvas to repaint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A titled list of rows (rooms, participants, blocked users, category items) or a titled text,
 * drawn by the canvas when its screen is current.
 */
public class ListScreen {
    private MainCanvas host;
    public int screenType;
    public String title;
    public int backScreen;
    public String text;
    private Vector items = new Vector();
    /**
     * Starts at 0 even when the list is empty, so callers check itemCount before calling
     * itemAt(selected).
     */
    public int selected = 0;

    public ListScreen(MainCanvas host, int screenType, String title, int backScreen) {
        this.host = host;
        this.screenType = screenType;
        this.title = title;
        this.backScreen = backScreen;
    }

    public void addItem(int icon, String label, byte style, String suffix, int action) {
        this.items.addElement(new ListItem(icon, label, style, suffix, new Integer(action), null));
    }

    public void addNumberedItem(int icon, int number, String label, byte style, String extra) {
        this.items.addElement(new ListItem(icon, label, style, null, new Integer(number), extra));
    }

    public void setItemSuffix(int index, String suffix) {
        ((ListItem) this.items.elementAt(index)).suffix = suffix;
    }

    public int itemCount() {
        return this.items.size();
    }

    public ListItem itemAt(int index) {
        return (ListItem) this.items.elementAt(index);
    }

    public void setMessage(String text) {
        this.text = text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void moveSelection(int delta) {
        int next = this.selected + delta;
        // A move past either end is dropped, so with 5 rows selected stays in 0..4. The repaint
        // happens either way.
        if (next >= 0 && next < this.items.size()) {
            this.selected = next;
        }
        this.host.repaint();
    }

    public void paint(Graphics g) {
        // Each row is the font height plus 2 pixels of spacing.
        int line = MainCanvas.font.getHeight() + 2;
        Painter.fillBackground(g, MainCanvas.screenWidth, MainCanvas.screenHeight);
        Painter.drawTitleBar(g, this.title, MainCanvas.titleHeight, false);
        int y = MainCanvas.titleHeight + 2;
        g.setFont(MainCanvas.font);
        if (this.text != null) {
            // The wrapped text pushes the rows down, and y becomes the first row's top.
            y = MainCanvas.drawWrapped(g, this.text, 4, y, MainCanvas.screenWidth - 8);
        }
        // Picks the first row to draw so that the selected row is the last one fitting below y.
        // For example, with 20-pixel rows and 200 pixels left, 10 rows fit, so selected 12 starts
        // drawing at row 3 and ends on row 12.
        int first = Math.max(0, this.selected - (MainCanvas.screenHeight - y) / line + 1);
        // Stops at the last row or once y passes the bottom edge; a partly visible last row is
        // still drawn.
        for (int i = first; i < this.items.size() && y < MainCanvas.screenHeight; i++) {
            ListItem item = (ListItem) this.items.elementAt(i);
            String row = item.label == null ? "" : item.label;
            if (item.suffix != null) {
                row = row + " " + item.suffix;
            }
            if (i == this.selected) {
                Painter.fillRect(g, 0, MainCanvas.screenWidth, y, y + line);
            }
            // Style 2 rows are drawn grey; all others use the painter's text colour.
            g.setColor(item.style == 2 ? 0x808080 : Painter.TEXT);
            // The label plus suffix is cut with ".." to the width inside the 4-pixel margins.
            g.drawString(MainCanvas.fitText(row, MainCanvas.screenWidth - 8, g), 4, y + 1, Graphics.TOP | Graphics.LEFT);
            y += line;
        }
    }
}
