/*
 * Keeps animation frames in the order they were added, plus the index of the frame to show;
 * nothing here moves currentIndex, so callers set it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class FrameList
{

    public Vector frames = new Vector(1);
    public int currentIndex = 0;

    static
    {
        CalraRel.classLoaded("dq");
    }

    public void addFrame(Image frame)
    {
        frames.addElement(frame);
    }

    public int getFrameCount()
    {
        return frames.size();
    }

    /**
     * Returns null for an empty list; otherwise currentIndex must lie in 0..count-1, or elementAt
     * throws.
     */
    public Image getCurrentFrame()
    {
        if (getFrameCount() == 0)
        {
            return null;
        }
        return (Image) frames.elementAt(currentIndex);
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("dq");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

}
