/*
 * One static colour blend with no state of its own.
 */
package unnamed;

/**
 * Colour arithmetic for the painted widgets.
 */
public class ColorUtil
{
	/**
	 * Blends the colour r1, g1, b1 into r2, g2, b2 as pos goes from start to end, and returns the
	 * colour at pos as {red, green, blue}. A pos outside start..end is held to the nearer end, and
	 * when start equals end the first colour is returned.
	 */
	public static int[] gradient(int r1, int g1, int b1, int r2, int g2, int b2, int pos,
			int start, int end)
	{
		int span = end - start;
		int step = pos - start;
		// Equal ends would divide by zero; a span of 1 with a step of 0 returns the first colour.
		if (span == 0)
		{
			step = 0;
			span = 1;
		}
		else if (span > 0 ? step < 0 : step > 0)
		{
			step = 0;
		}
		else if (span > 0 ? step > span : step < span)
		{
			step = span;
		}
		int[] rgb = new int[3];
		// Integer division truncates: red from 0 to 255 over 0..10 at pos 5 gives 255 * 5 / 10 =
		// 127.
		rgb[0] = r1 + (r2 - r1) * step / span;
		rgb[1] = g1 + (g2 - g1) * step / span;
		rgb[2] = b1 + (b2 - b1) * step / span;
		return rgb;
	}
}
