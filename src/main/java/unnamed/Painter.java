/*
 * Paints the common chrome of every screen through static methods that take a Graphics and corner
 * coordinates, setting the colour before each drawing. drawButtonFrame and drawFocusFrame trace
 * the same cornerless outline, so a focus frame lies exactly over a button frame drawn with the
 * same corners. The title bar takes the screen size and text style from MainCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one painter of the screens' shared parts: the background, boxes, title bar, button frames,
 * focus frames and borders. Everything is drawn flat in the few colours below. Boxes and frames
 * take their corners as x1, x2, y1, y2; a frame's lines lie on those edges and a box fills what
 * lies inside them. The background and boxes leave the pen at TEXT, for the text drawn on them.
 */
public class Painter
{
	public static final int BACKGROUND = 0xFFFFFF;
	public static final int BOX = 0xD5E3FA;
	public static final int BAR = 0x3A6EA5;
	public static final int BAR_TEXT = 0xFFFFFF;
	public static final int LINE = 0x7F9DB9;
	public static final int FOCUS = 0x1C3F94;
	public static final int TEXT = 0x000000;

	public static void fillBackground(Graphics g, int width, int height)
	{
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, width, height);
		g.setColor(TEXT);
	}

	/**
	 * Fills the box from x1, y1 up to x2, y2 (the right and bottom edges are where drawBorder puts
	 * its lines): the selected row of a list, or the ground of a text box.
	 */
	public static void fillRect(Graphics g, int x1, int x2, int y1, int y2)
	{
		g.setColor(BOX);
		// Width is x2 - x1, so with x1 = 10 and x2 = 20 columns 10 to 19 are filled and column 20
		// stays free for the border.
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
		g.setColor(TEXT);
	}

	/**
	 * Draws the title strip, height pixels high across the top of the screen, with the title
	 * centred in the text style's font. With footer set, a strip of the same height is drawn along
	 * the bottom edge too, so the screen's content lies between the two strips.
	 */
	public static void drawTitleBar(Graphics g, String title, int height, boolean footer)
	{
		int width = MainCanvas.screenWidth;
		g.setColor(BAR);
		g.fillRect(0, 0, width, height);
		if (footer)
		{
			g.fillRect(0, MainCanvas.screenHeight - height, width, height);
		}
		Font font = MainCanvas.textStyle.getFont();
		g.setFont(font);
		g.setColor(BAR_TEXT);
		// The title is fitted to the bar width less 4 pixels; its top is (height - font height) /
		// 2, so a 20 pixel bar and a 14 pixel font put it at 3.
		g.drawString(MainCanvas.fitText(title, width - 4, g), width / 2,
				(height - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Draws a button's frame: a white inside and an outline with its four corner pixels left out.
	 * The button's own fill is drawn over the inside afterwards.
	 */
	public static void drawButtonFrame(Graphics g, int x1, int x2, int y1, int y2)
	{
		g.setColor(BACKGROUND);
		// Covers x1 + 1 to x2 - 1 and y1 + 1 to y2 - 1, the pixels strictly inside the outline.
		g.fillRect(x1 + 1, y1 + 1, x2 - x1 - 1, y2 - y1 - 1);
		g.setColor(LINE);
		g.drawLine(x1 + 1, y1, x2 - 1, y1);
		g.drawLine(x1 + 1, y2, x2 - 1, y2);
		g.drawLine(x1, y1 + 1, x1, y2 - 1);
		g.drawLine(x2, y1 + 1, x2, y2 - 1);
	}

	/**
	 * Marks the focused button: its outline is drawn again in the focus colour, two pixels thick
	 * (the frame's edges and the line just inside them).
	 */
	public static void drawFocusFrame(Graphics g, int x1, int x2, int y1, int y2)
	{
		g.setColor(FOCUS);
		g.drawLine(x1 + 1, y1, x2 - 1, y1);
		g.drawLine(x1 + 1, y2, x2 - 1, y2);
		g.drawLine(x1, y1 + 1, x1, y2 - 1);
		g.drawLine(x2, y1 + 1, x2, y2 - 1);
		// drawRect spans width + 1 pixels, so this second ring lies on x1 + 1 and x2 - 1, y1 + 1
		// and y2 - 1.
		g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
	}

	/**
	 * Draws a one pixel outline whose lines lie on x1, x2, y1 and y2.
	 */
	public static void drawBorder(Graphics g, int x1, int x2, int y1, int y2)
	{
		g.setColor(LINE);
		// drawRect covers x2 - x1 + 1 pixels, which puts its right and bottom lines on x2 and y2.
		g.drawRect(x1, y1, x2 - x1, y2 - y1);
	}
}
