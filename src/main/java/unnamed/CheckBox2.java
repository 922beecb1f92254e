/*
 * Draws a check box as one of four 12x12 icons from MainCanvas, picked by its checked and focused
 * state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class CheckBox2
{
	public String label;
	public boolean checked = false;
	
	static
	{
		CalraRel.classLoaded("ck");
	}
	
	public CheckBox2(String label, boolean checked)
	{
		this.label = label;
		this.checked = checked;		
	}
	
	public void paint(Graphics g, int xPos, int yPos,boolean isFocused)
	{
		if(isFocused){
			// The icon index is 0 or 1 for unchecked or checked, plus 2 when focused; it is drawn
			// one row down with alpha blending on.
			g.drawRGB(MainCanvas.getIcon(checked ? 3 : 2), 0, 12, xPos, yPos+1, 12, 12, true);
		}else{
			g.drawRGB(MainCanvas.getIcon(checked ? 1 : 0), 0, 12, xPos, yPos+1, 12, 12, true);
		}
	}
	
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("ck");
	}
	
	public static void staticSuperCleaningRoutine()
	{
	}
}
