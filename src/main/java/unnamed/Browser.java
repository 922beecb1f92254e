package unnamed;

import java.util.Vector;

/**
 * What the built-in browser shares with the rest of the program.
 */
public class Browser
{
	/**
	 * The soft key label; the focused widget sets it each time it is painted.
	 */
	public static String actionLabel;

	/**
	 * The tokens of the page the last 998 request fetched.
	 */
	public static Vector pageTokens;
}
