/**
 * Three parallel arrays of 20 slots each, holding a key with two
 * associated values.
 */
public final class SlotTable {

    public final Object[] keys;
    public final Object[] values;
    public final Object[] extras;

    public SlotTable() {
        this(20);
    }

    /**
     * The size argument is ignored; the capacity is always 20.
     */
    public SlotTable(int size) {
        keys = new Object[20];
        values = new Object[20];
        extras = new Object[20];
    }

    /**
     * Insert into the last free slot. If full, overwrite a randomly
     * chosen slot. Null keys are ignored.
     */
    public final void add(Object key, Object value, Object extra) {
        // A null key would make its slot look free to the next add, so nulls are dropped.
        if (key != null) {
            int index = -1;
            // Scans from the top, so empty slots fill from index 19 downward.
            int i = keys.length;
            while (--i >= 0) {
                if (keys[i] == null) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                // Masking clears the sign bit so the modulo stays within 0..19; for example -5
                // masks to a large positive value before reducing.
                index = (Settings.random.nextInt() & 0x7fffffff) % keys.length;
            }
            keys[index] = key;
            values[index] = value;
            extras[index] = extra;
        }
    }
}
