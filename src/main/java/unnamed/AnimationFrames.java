/*
 * Keeps animation frame images in the order they are added and returns the one at currentIndex.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class AnimationFrames
{
	public Vector frames = new Vector(1);
	public int currentIndex=0;
	
	static
	{
		CalraRel.classLoaded("cj");
	}
	
	public void addFrame(Image frame){
		frames.addElement(frame);
	}
	public int getFrameCount(){
		return frames.size();
	}
	/**
	 * Returns null if no frame has been added; otherwise currentIndex must lie from 0 to count
	 * minus one.
	 */
	public Image getCurrentFrame(){
		if(getFrameCount()==0)
			return null;
		return (Image)frames.elementAt(currentIndex);
	}
	
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("cj");
	}
	
	public static void staticSuperCleaningRoutine()
	{
	}
}
