import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Unpacks a raw DEFLATE block into the output array given at construction.
 */
public final class BlockInflater {
    private final byte[] out;
    /**
     * Raw mode: the stream carries no zlib header or checksum, so input must be bare DEFLATE data.
     */
    private final Inflater inflater = new Inflater(true);

    public BlockInflater(byte[] out, byte mode) {
        this.out = out;
    }

    public void setInput(byte[] data, int off, int len) {
        // The raw format needs one spare byte after the stream.
        byte[] in = new byte[len + 1];
        // The spare byte after the copied data stays zero.
        System.arraycopy(data, off, in, 0, len);
        inflater.setInput(in);
    }

    /** Fills target (or the construction array when null) from off with len unpacked bytes. */
    public int inflate(byte[] target, int off, int len) throws DataFormatException {
        if (target == null) {
            target = out;
        }
        int done = 0;
        while (done < len) {
            int n = inflater.inflate(target, off + done, len - done);
            // No output with the stream ended or starved means len can never be reached, so this
            // fails instead of looping.
            if (n == 0 && (inflater.finished() || inflater.needsInput())) {
                throw new DataFormatException();
            }
            done += n;
        }
        // Only returned after a full fill, so it always equals len.
        return done;
    }
}
