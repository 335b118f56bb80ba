import java.util.zip.Deflater;

/**
 * Deflater at the given compression level (0 to 9); nowrap writes raw deflate data without a
 * zlib header and trailer, as zip entries hold it.
 */
public class DeflaterSettings extends Deflater {
    public DeflaterSettings(int level, boolean nowrap) {
        // Level 0 stores the data without compressing it.
        super(level, nowrap);
    }
}
