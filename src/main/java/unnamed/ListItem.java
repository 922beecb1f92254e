/*
 * Holds one list row's data. Both constructors only copy their arguments: the first narrows style
 * to a byte, and the second keeps its last argument in path.
 */
package unnamed;

/**
 * One row of a list: a file browser entry (kind is the icon number, path the file's path) or a
 * row of a ListScreen (kind the icon, label, style, suffix, the number it carries and an extra
 * text kept in path).
 */
public class ListItem {
    public int kind;
    public String path;
    public String label;
    public byte style;
    public String suffix;
    /**
     * Boxed so that a row may carry no number. The file browser's constructor leaves it null.
     */
    public Integer value;

    public ListItem(int kind, int style, String path, String label) {
        this.kind = kind;
        this.style = (byte) style;
        this.path = path;
        this.label = label;
    }

    public ListItem(int kind, String label, byte style, String suffix, Integer value, String extra) {
        this.kind = kind;
        this.label = label;
        this.style = style;
        this.suffix = suffix;
        this.value = value;
        this.path = extra;
    }
}
