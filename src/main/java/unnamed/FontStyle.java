/*
 * Wraps one lcdui Font so that a text style can be passed around and read back later.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A text style; for now it holds only its font.
 */
public class FontStyle
{
	private Font font;

	public FontStyle(Font font)
	{
		this.font = font;
	}

	public Font getFont()
	{
		return font;
	}
}
