import java.util.Enumeration;

/**
 * {@link java.util.Enumeration} view over an {@link Object} array. Yields
 * elements in array order without mutating the source.
 */
public final class ArrayEnumeration implements Enumeration {

    private final Object[] items;
    private final int length;
    private int position;

    public ArrayEnumeration(Object[] items) {
        this.items = items;
        // Length is captured once; a null array fails here with NullPointerException.
        this.length = this.items.length;
        this.position = 0;
    }

    public final boolean hasMoreElements() {
        if (position < length) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Advances before the bounds check, so calls past the end keep returning null instead of
     * throwing NoSuchElementException.
     */
    public final Object nextElement() {
        position++;
        if (position <= length) {
            return items[position - 1];
        }
        else {
            return null;
        }
    }
}
