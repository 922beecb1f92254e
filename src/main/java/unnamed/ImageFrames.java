/*
 * Holds images in the order they were added, with a public current index that starts at 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class ImageFrames
{
	public Vector	frames	= new Vector(1);
	public int		index	= 0;

	static
	{
		CalraRel.classLoaded("bc");
	}

	public ImageFrames()
	{

	}

	public void addFrame(Image img)
	{
		frames.addElement(img);
	}

	public int frameCount()
	{
		return frames.size();
	}

	public Image currentFrame()
	{
		// An empty list returns null instead of calling elementAt.
		if (frameCount() == 0)
			return null;

		return (Image) frames.elementAt(index);
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("bc");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
