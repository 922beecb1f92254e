/*
 * Holds one key string and one value string in public fields set by the constructor;
 * staticSuperCleaningRoutine does nothing.
 */
package unnamed;

import calrarel.CalraRel;

public class KeyValue {
    public String key;
    public String value;

    static {
        CalraRel.classLoaded("eg");
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("eg");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
