import java.io.ByteArrayOutputStream;

/**
 * A growable byte sink whose backing array can be read without a copy.
 */
public final class ByteBuffer extends ByteArrayOutputStream {

    public ByteBuffer(int size) {
        super(size);
    }

    /**
     * The backing array; bytes from size() on are zero or left from before a reset.
     */
    public byte[] getBuffer() {
        // The live array: a later write or reserve may replace it, leaving a held reference stale.
        return buf;
    }

    /**
     * Makes room for n more bytes after the ones written.
     */
    public void reserve(int n) {
        if (count + n > buf.length) {
            // Grows to exactly count + n, e.g. count 10, n 5, length 12 gives 15.
            byte[] b = new byte[count + n];
            System.arraycopy(buf, 0, b, 0, count);
            buf = b;
        }
    }
}
