/**
 * The tuning level the server sends with its settings ("4").
 */
public final class Tuning {
    /**
     * Static and shared; 0 until the settings set it.
     */
    public static int level;
}
