/*
 * Draws a push button sized to its label: a Painter frame, a gradient fill drawn row by row, a
 * focus frame when focused, and then the label. Painting with focus also sets the shared
 * Browser.actionLabel.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class ActionButton2
{
	public String actionId;
	public String label;
	public boolean pressed = false;
	
	static
	{
		CalraRel.classLoaded("co");
	}
	
	public ActionButton2(String actionId, String label)
	{
		this.actionId = actionId;
		this.label = label;
	}
	
	public void paint(Graphics g, int x1, int y1, int right, int y2, boolean isFocused){
		
		g.setColor(0,0,0);
		
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		// The button is the label width plus 10 pixels. With the text at x1+6, that leaves 6
		// pixels on the left and 4 on the right.
		int x2=x1+g.getFont().stringWidth(label)+10;
		
		Painter.drawButtonFrame(g, x1, x2, y1, y2);

		for(int i=y1+2;i<=y2-2;i++){
		
			int gradientData[]=ColorUtil.gradient(0xff,0xff,0xff,0xbc,0xd4,0xf6,i,y1+1,y2-1);
			
			g.setColor(gradientData[0],gradientData[1],gradientData[2]);
			
			g.drawLine(x1+1,i,x2-1,i);

		}
		
		if(isFocused){
			
			Painter.drawFocusFrame(g, x1, x2, y1, y2);
			
			Browser.actionLabel = "Go!";
			
		}
		
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		g.setColor(0,0,0);
		
		g.drawString(label,x1+6,y1+1,Graphics.LEFT | Graphics.TOP);
	}
	
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("co");
	}
	
	public static void staticSuperCleaningRoutine()
	{
	}
}
