import java.util.Hashtable;

/**
 * Tree of paths kept in nested Hashtables, one level per path segment: a folder segment ends
 * with '/' and maps to the table of its children, a file segment maps to itself.
 */
public final class TableUtil {

    /**
     * Adds the path, making the folders on the way; "a/b/c.txt" adds "a/", "b/" beneath it and
     * "c.txt" beneath that.
     */
    public static void add(Hashtable tree, String path) {
        int length;
        // Each segment up to and including a slash is a folder; a path ending in '/' adds only
        // folders.
        while ((length = path.indexOf('/') + 1) > 0) {
            String segment = path.substring(0, length);
            Hashtable child = (Hashtable) tree.get(segment);
            if (child == null)
                tree.put(segment, child = new Hashtable());
            tree = child;
            path = path.substring(length);
        }
        // Only a non-empty remainder becomes a file, so an empty path changes nothing.
        if (path.length() > 0)
            tree.put(path, path);
    }

    /**
     * Removes the last segment of the path with everything beneath it; nothing happens when the
     * path is not in the tree.
     */
    public static void remove(Hashtable tree, String path) {
        int length;
        // a folder's own slash belongs to its last segment
        while ((length = path.indexOf('/') + 1) > 0 && length < path.length()) {
            // Stops quietly when a folder on the way is missing.
            if ((tree = (Hashtable) tree.get(path.substring(0, length))) == null)
                return;
            path = path.substring(length);
        }
        // "a/b/" removes "b/" under "a/", since the loop stops when the slash is the last
        // character.
        tree.remove(path);
    }
}
