/*
 * Draws a text link in the font style, size and colour that the Graphics held when the label was
 * built. When focused, it fills a box the size of the text, outlines it dotted and sets
 * Browser.actionLabel. It restores the solid stroke before drawing the text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class HyperlinkLabel
{
	public String text;
	public int color;
	public int fontSize;
	public int fontStyle = Font.STYLE_PLAIN;
	
	static
	{
		CalraRel.classLoaded("cn");
	}
	
	public HyperlinkLabel(Graphics g, String text)
	{
		super();
		this.fontStyle = g.getFont().getStyle();
		this.text = text;
		this.color = g.getColor();
		this.fontSize = g.getFont().getSize();		
	}
	
	public void paint(Graphics g, int x, int y, boolean isFocused)
	{
		// Only the style and size are kept; the face is always proportional.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize));
		if (isFocused)
		{
			g.setColor(Painter.BOX);
			g.fillRect(x,y,g.getFont().stringWidth(text),g.getFont().getHeight());
			g.setColor(0,0,0);
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawRect(x,y,g.getFont().stringWidth(text),g.getFont().getHeight());
			Browser.actionLabel = "Open link";
			g.setStrokeStyle(Graphics.SOLID);
		}
		
		g.setColor(color);
		g.drawString(text,x,y,Graphics.LEFT | Graphics.TOP);
	}
	
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("cn");
	}
	
	public static void staticSuperCleaningRoutine()
	{
	}
}
