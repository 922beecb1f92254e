/*
 * Keeps a growing list of images and a current index that callers move; getCurrent returns the
 * image at that index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class ImageList2 {

    public int getCount() {
        return this.images.size();
    }

    public Image getCurrent() {
        // An empty list gives null; otherwise index must lie within 0 to getCount() - 1 or
        // elementAt throws.
        if (this.getCount() == 0) {
            return null;
        }
        return (Image)this.images.elementAt(this.index);
    }

    public void addImage(Image image) {
        this.images.addElement(image);
    }

    public int index = 0;
    public Vector images = new Vector(1);

    static {
        CalraRel.classLoaded("ex");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ex");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
