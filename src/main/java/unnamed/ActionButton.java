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

	public void paint(Graphics g, int _x1, int _y1, int _x2, int _y2, boolean focused)
	{

		int[] c;

		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int x1 = _x1;
		int y1 = _y1;
		int x2 = _x1 + g.getFont().stringWidth(label) + 10;
		int y2 = _y2;

		Painter.drawButtonFrame(g, x1, x2, y1, y2);
		
		// Vertical gradient fill
		for (int _y = y1 + 2; _y <= (y2 - 2); _y++)
		{
			c = ColorUtil.gradient(255,255,255,188,212,246, _y,y1+1, y2-1);
			
			g.setColor(c[0], c[1], c[2]);
			g.drawLine(x1 + 1, _y, x2 - 1, _y);
		}

		if (focused)
		{
			Painter.drawFocusFrame(g, x1, x2, y1, y2);
			Browser.actionLabel = "Go!";
		}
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
