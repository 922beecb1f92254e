/*
 * Holds a name, type, path and sizes array in public fields. The full constructor sets them all,
 * while the empty one leaves them null.
 */
package unnamed;

import calrarel.CalraRel;

public class ItemInfo {

    static {
        CalraRel.classLoaded("fm");
    }

    public ItemInfo() {
    }

    public ItemInfo(String name, String type, String path, int[] sizes) {
        this.name = name;
        this.type = type;
        this.path = path;
        this.sizes = sizes;
    }

    public String name;
    public String type;
    public String path;
    public int[] sizes;

    public static void staticClinitSuperClone() {
        calrarel.CalraRel.classLoaded("fm");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
