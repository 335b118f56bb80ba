/**
 * The view mode kept in record "n".
 */
public final class ViewState {
    /**
     * Static and shared; 0 until set.
     */
    public static int mode;
}
