/*
 * Holds images in a Vector with a current index, starting with room for one image.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class ImageList
{
	public Vector images;
	public int index;

	static
	{
		CalraRel.classLoaded("ab");
	}

	public ImageList()
	{
		this.images = new Vector(1);
		this.index = 0;
	}

	public void addImage(Image image)
	{
		this.images.addElement(image);
	}

	public int getCount()
	{
		return this.images.size();
	}

	public Image getCurrent()
	{
		if (getCount() == 0)
			return null;
		// Nothing in this class changes index, so getCurrent returns the first image unless a
		// caller sets index; an index outside the Vector makes elementAt throw.
		return (Image)this.images.elementAt(this.index);
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("ab");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
