import java.util.zip.Inflater;

/**
 * Inflater for zip entry data; nowrap reads raw deflate data without a zlib header.
 */
public class Decompressor extends Inflater {
    public Decompressor(boolean nowrap) {
        // With nowrap true the data must carry no zlib header or checksum.
        super(nowrap);
    }
}
