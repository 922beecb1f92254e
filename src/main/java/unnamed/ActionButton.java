/*
 * Draws a button sized to its label: a frame, a vertical white-to-blue gradient fill, an optional
 * focus frame, then the label text. Painting it while focused also sets Browser.actionLabel.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class ActionButton
{
	public String		name;
	public String		label;
	public boolean		highlighted	= false;

	static
	{
		CalraRel.classLoaded("bh");
	}

	public ActionButton(String name, String label)
	{
		this.name = name;
		this.label = label;
	}

	public void paint(Graphics g, int x1, int y1, int right, int y2, boolean focused)
	{

		int[] rgb;

		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// The width is the label's pixel width plus 10, so a 40-pixel label drawn at x1 = 20 gives
		// x2 = 70.
		int x2 = x1 + g.getFont().stringWidth(label) + 10;

		Painter.drawButtonFrame(g, x1, x2, y1, y2);
		
		// Vertical gradient fill
		for (int y = y1 + 2; y <= (y2 - 2); y++)
		{
			// Each row from y1+2 to y2-2 takes the colour that ColorUtil.gradient computes from
			// the two RGB end points and the row's position within y1+1..y2-1.
			rgb = ColorUtil.gradient(255,255,255,188,212,246, y,y1+1, y2-1);
			
			g.setColor(rgb[0], rgb[1], rgb[2]);
			g.drawLine(x1 + 1, y, x2 - 1, y);
		}

		if (focused)
		{
			Painter.drawFocusFrame(g, x1, x2, y1, y2);
			Browser.actionLabel = "Go!";
		}
		// The colour is set back to black because the gradient loop changed it; the text sits 6
		// pixels right of x1 and 1 below y1.
		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(label, x1 + 6, y1 + 1, Graphics.TOP | Graphics.LEFT);
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("bh");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

}
