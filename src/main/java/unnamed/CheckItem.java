/*
 * Holds a labelled checkbox state and draws its 12 by 12 icon, picked from MainCanvas by focus and
 * selection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class CheckItem
{
	public String label;
	public boolean selected;

	static
	{
		CalraRel.classLoaded("ac");
	}

	public CheckItem(String label, boolean selected)
	{
		this.selected = false;
		this.label = label;
		this.selected = selected;
	}

	public void paint(Graphics graphics, int x, int y, boolean focused)
	{
		// The icon index is selected ? 1 : 0, plus 2 when focused, so a focused checked box uses
		// icon 3. Drawing starts one pixel below y, and the label is not drawn here.
		if (focused)
			graphics.drawRGB(MainCanvas.getIcon(this.selected ? 3 : 2), 0, 12, x, y + 1, 12, 12, true);
		else
			graphics.drawRGB(MainCanvas.getIcon(this.selected ? 1 : 0), 0, 12, x, y + 1, 12, 12, true);
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("ac");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
