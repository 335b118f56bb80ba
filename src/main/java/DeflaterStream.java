import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Stream that deflates what is written to it through the given DeflaterSettings.
 */
public class DeflaterStream extends DeflaterOutputStream {
    public DeflaterStream(OutputStream out, DeflaterSettings settings) {
        super(out, settings);
    }

    /**
     * Bytes of deflated data written so far.
     */
    public int getCompressedSize() {
        // Data the deflater still holds counts only after a flush or finish; the long count is cut
        // to int, so sizes past 2 GiB wrap.
        return (int) def.getBytesWritten();
    }
}
