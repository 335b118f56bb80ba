/**
 * The display configuration text kept in record "n".
 */
public final class DisplayConfig {
    /**
     * Null until a value is set; readers go through getCurrentValue.
     */
    public static String currentValue;

    // the stored form: never null
    public static String getCurrentValue() {
        return currentValue == null ? "" : currentValue;
    }
}
