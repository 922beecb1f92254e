/*
 * Holds a key string and a value string in public fields that the constructor sets.
 */
package unnamed;

import calrarel.CalraRel;

public class KeyValuePair {

    public String key;
    public String value;

    static {
        CalraRel.classLoaded("fn");
    }
    
    public KeyValuePair(String in_Key, String in_Value)
    {
        key = in_Key;
        value = in_Value;
    }
    
    public static void staticClinitSuperClone() {
        calrarel.CalraRel.classLoaded("fn");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
