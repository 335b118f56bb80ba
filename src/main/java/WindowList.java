import java.util.Vector;

/**
 * The open-window list of the server's mode two: at most limit windows; a smaller limit drops the
 * oldest.
 */
public final class WindowList {
    /**
     * Null until something assigns it.
     */
    public static WindowList instance;
    public final Vector windows = new Vector();
    private int limit = 20;

    public void setLimit(int limit) {
        // Kept as given, even when negative.
        this.limit = limit;
        while (windows.size() > Settings.maxInt(limit, 0)) {
            // The oldest window sits at index 0, so it goes first.
            windows.removeElementAt(0);
        }
    }
}
