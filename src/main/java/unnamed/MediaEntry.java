/*
 * Holds a name, label, path and int array of offsets in public fields; the no-argument constructor
 * leaves all four null, and the other sets them as given.
 */
package unnamed;

import calrarel.CalraRel;

public class MediaEntry {
    public String name;
    public String path;
    public String label;
    public int[] offsets;

    static {
        CalraRel.classLoaded("ef");
    }

    public MediaEntry() {
    }

    public MediaEntry(String name, String label, String path, 
            int[] offsets) {
        this.name = name;
        this.label = label;
        this.path = path;
        this.offsets = offsets;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ef");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
