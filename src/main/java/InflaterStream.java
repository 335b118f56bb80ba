import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stream that inflates the data read from its source through the given Decompressor.
 */
public class InflaterStream extends InflaterInputStream {
    /**
     * Kept under its own type; the superclass holds it only as an Inflater.
     */
    protected final Decompressor inflater;

    public InflaterStream(InputStream in, Decompressor inflater) {
        super(in, inflater);
        this.inflater = inflater;
    }
}
